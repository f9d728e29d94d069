/*
 * Runs the example plan from the command line and through the API into targets that start empty.
 * All tests share one source database and connection, created once in source; each test builds its
 * own target from the shop script and truncates it. The first test checks the subset, the masking,
 * the sequence reset and the reports. The second cancels a run blocked on a table lock, then fakes
 * a process that stopped mid-run and checks that the next run undoes the left-over change. The
 * third covers approval by test request, the scan of the test database, and a run held for schema
 * confirmation. The runningOn and finished helpers poll the repository or the API for up to a
 * minute, and rows and sql talk to the databases directly.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.app.Application;
import com.torneren.tdp.provisioner.app.Stack;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RunEntity;
import com.torneren.tdp.provisioner.spi.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.transaction.support.TransactionTemplate;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.torneren.tdp.provisioner.app.Stack.cli;
import static org.assertj.core.api.Assertions.assertThat;

/** Runs of the example plan from the command line and the API, each into a target of its own. */
class RunJobsTest {
    /**
     * Used as the environment variable name for the source and for every target database alike.
     */
    static final String PG = "TDP_TEST_PG_SOURCE_URL";
    static final String VERSION = "f1000000-0000-4000-8000-000000000001";
    /**
     * The source id that the third test patches onto its target as testDatabaseSourceId, and whose
     * scans it counts.
     */
    static final String TEST_DATABASE = "5a000000-0000-4000-8000-000000000002";
    /**
     * Fixed for the class, so every connection name gets the same suffix and the add helper can
     * rebuild a name without reading the command output.
     */
    static final String TAG = UUID.randomUUID().toString().substring(0, 8);
    static String sourceUrl;
    static String source;

    @BeforeAll
    static void source() throws Exception {
        Stack.assumeStubs();
        sourceUrl = Stack.database(PG, "tdp_jobs_run_src", Stack.project("stubs/data/shop.sql"));
        // The source connection gets the fixed source id and the short name "src".
        source = add("SOURCE", sourceUrl, "5a000000-0000-4000-8000-000000000001", "src");
    }

    @Test
    void runSubsetsAndMasksIntoAnEmptyTargetAndIsShown() throws Exception {
        String url = emptyTarget("tdp_jobs_run_tgt");
        String target = add("TARGET", url, null, "tgt");
        // A dry run reports 35 selected rows but writes nothing, which the count of 0 customers
        // below confirms.
        var dry = cli("run", "--plan-version", VERSION, "--source", source, "--target", target, "--dry-run");
        assertThat(dry.exit()).as(dry.out() + dry.err()).isZero();
        assertThat(dry.json().get("selectedRows").asLong()).isEqualTo(35);
        assertThat(rows(url, "select count(*) from shop.customers")).containsExactly("0");

        var run = cli("run", "--plan-version", VERSION, "--source", source, "--target", target);
        assertThat(run.exit()).as(run.out() + run.err()).isZero();
        String id = run.json().get("id").asString();
        // The real run keeps 7 customers, 10 of their orders and 18 order items.
        assertThat(rows(url, "select customer_id from shop.customers order by 1"))
                .containsExactly("1", "2", "4", "5", "8", "9", "12");
        assertThat(rows(url, "select count(*) from shop.orders where customer_id in (1, 2, 4, 5, 8, 9, 12)"))
                .containsExactly("10");
        assertThat(rows(url, "select count(*) from shop.order_items i join shop.orders o using (order_id)"))
                .containsExactly("18");
        // The emptied target's counter started again at 1; the run sets it past the loaded keys.
        long largest = Long.parseLong(rows(url, "select max(order_id) from shop.orders").getFirst());
        // The insert must yield a key above the largest loaded one; otherwise it would collide
        // with or fall below loaded rows.
        assertThat(rows(url, "insert into shop.orders (customer_id, ordered_at, total) values (1, now(), 0)"
                + " returning order_id")).singleElement()
                .satisfies(key -> assertThat(Long.parseLong(key)).isGreaterThan(largest));
        List<String> emails = rows(url, "select email from shop.customers");
        // Every email ends in @example.com, none is the source's ana.silva address and none
        // repeats. No phone survives, and no first name is Ana.
        assertThat(emails).allMatch(e -> e.endsWith("@example.com")).doesNotContain("ana.silva@example.com");
        assertThat(emails).doesNotHaveDuplicates();
        assertThat(rows(url, "select count(*) from shop.customers where phone is not null or first_name = 'Ana'"))
                .containsExactly("0");

        var show = cli("show", "--run", id).json();
        assertThat(show.findValuesAsString("status")).containsOnly("SUCCEEDED", "PASSED");
        // writtenRows appears in the JSON as the string "18", not as a number.
        assertThat(show.get("tables").toString()).contains("\"writtenRows\":\"18\"");
        assertThat(cli("runs", "--limit", "5").json().findValuesAsString("id")).contains(id);
        // The log line's count of 7 matches the customers checked above.
        assertThat(cli("log", "--run", id).json().toString()).contains("Loaded 7 rows into shop.customers");
        var plan = cli("plan", "--run", id).json();
        assertThat(plan.get("tables").findValuesAsString("name")).contains("shop.customers", "shop.order_items");

        // The draft is the content of the shop-v1 plan version written to a temp file, so its dry
        // run selects the same 35 rows as the plan version.
        Path content = Files.createTempFile("jobs-draft", ".json");
        Files.writeString(content, Stack.JSON.readTree(Stack.project("stubs/data/designer/plan-versions/shop-v1.json")
                .toFile()).get("content").toString());
        var draft = cli("draft-dry-run", "--plan-id", "f0000000-0000-4000-8000-000000000001",
                "--content", content.toString(), "--source", source);
        assertThat(draft.exit()).as(draft.out() + draft.err()).isZero();
        assertThat(draft.json().get("kind").asString()).isEqualTo("DRAFT_DRY_RUN");
        assertThat(draft.json().get("selectedRows").asLong()).isEqualTo(35);

        // Order 103 is first taken as the parent of its item; reached again as its customer's child,
        // it follows its other item after all.
        var reached = (ObjectNode) Stack.JSON.readTree(content.toFile());
        ((ObjectNode) reached.get("tables").get(0)).put("mode", "REACHED").remove("selector");
        ((ObjectNode) reached.get("tables").get(2)).put("mode", "ROOT").set("selector", Stack.JSON.readTree(
                "{\"condition\": {\"kind\": \"SQL\", \"sql\": \"order_id = 103 and line_no = 1\"}}"));
        ((ObjectNode) reached.get("links").get(1).get("decision")).put("forParentRows", false);
        draft = cli("draft-dry-run", "--plan-id", "f0000000-0000-4000-8000-000000000001",
                "--content", write(content, reached).toString(), "--source", source);
        assertThat(draft.json().get("selectedRows").asLong()).as(draft.out() + draft.err()).isEqualTo(4);
    }

    /**
     * A run waits on a lock of the target and is cancelled. Then the target is left as a
     * provisioner that stopped during a load leaves it: the run RUNNING on a lapsed lease, a
     * trigger switched off with its undo record open. The next start fails the run as
     * INTERRUPTED; the next run first undoes the trigger change.
     */
    @Test
    void cancelStopsARunAndAfterAStoppedProcessTheNextRunUndoesItsChanges() throws Exception {
        String url = emptyTarget("tdp_jobs_cancel_tgt");
        String target = add("TARGET", url, null, "cancel");
        UUID id;
        // Two resources share this try: the application context, and a plain JDBC connection to
        // the target used to hold a lock.
        try (var context = SpringApplication.run(Application.class, "--server.port=0");
             Connection lock = Stack.open(PG, url); Statement st = lock.createStatement()) {
            ConnectionEntity t = context.getBean(Repositories.Connections.class).findByName(target).orElseThrow();
            lock.setAutoCommit(false);
            // ACCESS SHARE conflicts only with ACCESS EXCLUSIVE in PostgreSQL, so the run blocks
            // only when it needs an exclusive lock on order_items.
            st.execute("lock table shop.order_items in access share mode");
            // The command runs on another thread because it blocks on that lock until cancelled.
            var running = CompletableFuture.supplyAsync(
                    () -> cli("run", "--plan-version", VERSION, "--source", source, "--target", target));
            id = runningOn(context, t.getId());
            var cancel = cli("cancel", "--run", id.toString());
            assertThat(cancel.exit()).as(cancel.err()).isZero();
            var cancelled = running.get(60, TimeUnit.SECONDS);
            // A cancelled run exits with code 4 and status CANCELLED, within the 60 seconds
            // allowed.
            assertThat(cancelled.exit()).as(cancelled.out() + cancelled.err()).isEqualTo(4);
            assertThat(cancelled.json().get("status").asString()).isEqualTo("CANCELLED");
            lock.rollback();

            // The same connection, its lock now released, creates the trigger, and commit makes it
            // visible to the connector's session.
            st.execute("create function shop.touch() returns trigger language plpgsql as 'begin return new; end';"
                    + " create trigger touch before insert on shop.orders for each row execute function shop.touch()");
            lock.commit();
            Databases.Opened opened = context.getBean(Databases.class).open(t);
            try (Session session = opened.session()) {
                // The journal belongs to the cancelled run, so the open record counts as that
                // run's left-over change.
                session.onChange(context.getBean(RestoreService.class).journal(id, t)::open);
                opened.connector().prepareTarget(session);
                opened.connector().disableTriggers(session, new QualifiedName("shop", "orders"), List.of("touch"));
                opened.connector().commit(session);
            }
            // In one transaction the run row is locked and marked started, with a new lease owner
            // whose lease ran out a second ago. This is the state a process that stopped while
            // running would leave.
            context.getBean(TransactionTemplate.class).executeWithoutResult(s -> {
                RunEntity row = context.getBean(Repositories.Runs.class).lock(id).orElseThrow();
                row.start(Instant.now());
                row.lease(UUID.randomUUID(), Instant.now().minusSeconds(1));
            });
        }
        // With the context closed, show reports the run failed as INTERRUPTED with one restore
        // record still open.
        var show = cli("show", "--run", id.toString()).json();
        assertThat(show.get("errorCode").asString()).isEqualTo("INTERRUPTED");
        assertThat(show.get("openRestores").asLong()).isEqualTo(1);

        var next = cli("run", "--plan-version", VERSION, "--source", source, "--target", target);
        assertThat(next.exit()).as(next.out() + next.err()).isZero();
        var log = cli("log", "--run", next.json().get("id").asString()).json().toString();
        // The next run first recovers the target, undoing exactly that change; the old run then
        // has no open restores and the trigger is enabled again.
        assertThat(log).contains("RECOVER_TARGET", "Undid 1 change(s)");
        assertThat(cli("show", "--run", id.toString()).json().get("openRestores").asLong()).isZero();
        assertThat(rows(url, "select tgenabled::text from pg_trigger where tgname = 'touch'")).containsExactly("O");
    }

    /**
     * Through the API: an Approver without Operator runs only with an approved test request; the
     * target's test database is scanned after the load; a run over a changed structure waits for
     * the schema confirmation and goes on after it.
     */
    @Test
    void apiRunsWithATestRequestScansTheTestDatabaseAndWaitsForSchemaConfirmation() throws Exception {
        String target = add("TARGET", emptyTarget("tdp_jobs_api_tgt"), null, "api");
        // Files written into the stub data are collected here so the finally block removes them
        // even when an assertion fails.
        Path data = Stack.project("stubs/data");
        List<Path> files = new ArrayList<>();
        try (var context = SpringApplication.run(Application.class, "--server.port=0")) {
            int port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
            var connections = context.getBean(Repositories.Connections.class);
            UUID sourceId = connections.findByName(source).orElseThrow().getId();
            UUID targetId = connections.findByName(target).orElseThrow().getId();
            String admin = Stack.userToken("ada", "Admin", "Operator");
            assertThat(Stack.api(port, "PATCH", "/api/v1/connections/" + targetId, admin,
                    Map.of("testDatabaseSourceId", TEST_DATABASE)).statusCode()).isEqualTo(200);
            // Scans counted before the run, so the assertion later checks for exactly one new
            // scan.
            int scans = scans(admin).size();

            // The request id is also the run's id, which finished and runPath rely on.
            UUID request = UUID.randomUUID();
            Map<String, Object> start = Map.of("planVersionId", VERSION, "sourceConnectionId", sourceId,
                    "targetConnectionId", targetId, "requestId", request);
            String approver = Stack.userToken("jobs-bob", "Approver");
            // The Approver token alone is refused with 403 until a matching approved test request
            // exists.
            assertThat(Stack.api(port, "POST", "/api/v1/runs", approver, start).statusCode()).isEqualTo(403);
            // The request file names the same plan version and connections as the start body, and
            // is approved by the same user as the Approver token.
            files.add(write(data.resolve("designer/test-requests/jobs-" + request + ".json"), Map.of(
                    "id", request, "planVersionId", VERSION, "sourceConnectionId", sourceId,
                    "targetConnectionId", targetId, "requestedBy", "user:alice", "approvedBy", "user:jobs-bob",
                    "approvedAt", "2024-07-02T09:00:00Z")));
            var started = Stack.api(port, "POST", "/api/v1/runs", approver, start);
            assertThat(started.statusCode()).as(started.body()).isEqualTo(202);
            assertThat(finished(port, admin, request.toString()).get("status").asString()).isEqualTo("SUCCEEDED");
            String runPath = "/api/v1/runs/" + request;
            assertThat(Stack.api(port, "GET", runPath + "/tables", admin, null).body()).contains("shop.order_items");
            assertThat(Stack.api(port, "GET", runPath + "/log", admin, null).body()).contains("LOAD_TABLE");
            assertThat(Stack.api(port, "GET", runPath + "/plan", admin, null).body()).contains("fingerprint");
            assertThat(Stack.api(port, "GET", "/api/v1/runs?limit=5", admin, null).body()).contains(request.toString());
            // Loading into this target added exactly one scan of its test database.
            assertThat(scans(admin)).hasSize(scans + 1);

            // A source of its own whose structure changed after the plan's revision: city got a default.
            String drifted = UUID.randomUUID().toString();
            String version = UUID.randomUUID().toString();
            var r1 = (ObjectNode) Stack.JSON.readTree(data.resolve("indexer/structures/shop-r1.json").toFile());
            // The copied structure keeps all content but is filed under the new source id, as
            // revision 1.
            r1.put("sourceId", drifted);
            files.add(write(data.resolve("indexer/structures/jobs-" + drifted + "-r1.json"), r1));
            var r2 = r1.deepCopy();
            // Revision 2 differs only in the column at index 5 of one table, which now has the
            // default that the drift database gets below.
            r2.put("revision", 2).put("generation", 2);
            var city = (ObjectNode) r2.get("tables").get("7a000000-0000-4000-8000-000000000001").get("columns").get(5);
            city.put("hasDefault", true);
            ((ObjectNode) city.get("expressions")).put("defaultExpression", "'Lisboa'::character varying");
            files.add(write(data.resolve("indexer/structures/jobs-" + drifted + "-r2.json"), r2));
            // The plan version copy gets a new version id and points its content at the drifted
            // source, so it was made against revision 1.
            var v1 = (ObjectNode) Stack.JSON.readTree(data.resolve("designer/plan-versions/shop-v1.json").toFile());
            v1.put("versionId", version);
            ((ObjectNode) v1.get("content")).put("sourceId", drifted);
            files.add(write(data.resolve("designer/plan-versions/jobs-" + version + ".json"), v1));
            String driftUrl = Stack.database(PG, "tdp_jobs_drift_src", Stack.project("stubs/data/shop.sql"));
            // The live source database gets the same default, so its structure matches revision 2
            // rather than the plan's revision.
            sql(driftUrl, "alter table shop.customers alter column city set default 'Lisboa'");
            UUID driftSource = connections.findByName(add("SOURCE", driftUrl, drifted, "drift")).orElseThrow().getId();

            var waiting = Stack.api(port, "POST", "/api/v1/runs", admin, Map.of("planVersionId", version,
                    "sourceConnectionId", driftSource, "targetConnectionId", targetId));
            assertThat(waiting.statusCode()).as(waiting.body()).isEqualTo(202);
            var stopped = finished(port, admin, Stack.JSON.readTree(waiting.body()).get("id").asString());
            // finished stops polling at any status other than QUEUED or RUNNING, so it also
            // returns the run held in AWAITING_CONFIRMATION.
            assertThat(stopped.get("status").asString()).isEqualTo("AWAITING_CONFIRMATION");
            String confirmed = UUID.randomUUID().toString();
            // The confirmation sends back the fingerprint from the held run, and the continued run
            // is then polled by the confirmation's requestId.
            var confirm = Stack.api(port, "POST", "/api/v1/runs/" + stopped.get("id").asString() + "/schema-confirmation",
                    admin, Map.of("fingerprint", stopped.get("schemaWarningFingerprint").asString(),
                            "acknowledged", true, "note", "city got a default", "requestId", confirmed));
            assertThat(confirm.statusCode()).as(confirm.body()).isEqualTo(202);
            assertThat(finished(port, admin, confirmed).get("status").asString()).isEqualTo("SUCCEEDED");
        } finally {
            for (Path file : files) {
                Files.deleteIfExists(file);
            }
        }
    }

    private static String emptyTarget(String name) throws Exception {
        String url = Stack.database(PG, name, Stack.project("stubs/data/shop.sql"));
        // restart identity resets the tables' sequences, which is why the first test's counter
        // started again at 1.
        sql(url, "truncate shop.customers, shop.orders, shop.order_items restart identity");
        return url;
    }

    private static String add(String role, String url, String sourceId, String name) {
        // The name built here is returned directly instead of being read from the command output.
        var args = new ArrayList<>(List.of("connection", "add", "--name", "jobs-" + name + "-" + TAG, "--role", role,
                "--url", url, "--user", System.getenv("TDP_TEST_DB_USER"),
                "--password-file", Stack.passwordFile().toString()));
        if (sourceId != null) {
            args.addAll(List.of("--source-id", sourceId));
        }
        var added = cli(args.toArray(String[]::new));
        assertThat(added.exit()).as(added.err()).isZero();
        return "jobs-" + name + "-" + TAG;
    }

    /** The first run of this target connection, once it runs. */
    private static UUID runningOn(ConfigurableApplicationContext context, UUID target) throws InterruptedException {
        var runs = context.getBean(Repositories.Runs.class);
        // Checks all runs every half second for up to 60 seconds and returns the first RUNNING run
        // on the target; otherwise it throws.
        for (int i = 0; i < 120; i++) {
            var found = runs.findAll().stream().filter(r -> target.equals(r.getTargetConnectionId())
                    && "RUNNING".equals(r.getStatus())).findFirst();
            if (found.isPresent()) {
                return found.get().getId();
            }
            Thread.sleep(500);
        }
        throw new AssertionError("The run did not start");
    }

    private static JsonNode finished(int port, String token, String id) throws InterruptedException {
        // Polls every half second for up to 60 seconds, and throws if the run is still QUEUED or
        // RUNNING after that.
        for (int i = 0; i < 120; i++) {
            JsonNode run = Stack.JSON.readTree(Stack.api(port, "GET", "/api/v1/runs/" + id, token, null).body());
            if (!List.of("QUEUED", "RUNNING").contains(run.path("status").asString())) {
                return run;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("Run " + id + " did not finish");
    }

    private static JsonNode scans(String token) throws Exception {
        // Goes to the fixed local port 8097, not to the port of the application started by the
        // test, and reads the body whatever the status.
        var answer = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:8097/api/v1/sources/" + TEST_DATABASE + "/scans"))
                .header("Authorization", "Bearer " + token).build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        return Stack.JSON.readTree(answer.body());
    }

    private static Path write(Path file, Object json) throws Exception {
        // Serialises any value, a Map or a JSON node, and returns the path so calls can be
        // chained.
        Files.writeString(file, Stack.JSON.writeValueAsString(json));
        return file;
    }

    private static void sql(String url, String script) throws Exception {
        try (Connection c = Stack.open(PG, url); Statement st = c.createStatement()) {
            st.execute(script);
        }
    }

    private static List<String> rows(String url, String query) throws Exception {
        // The first column of each row is read as a string, so counts and ids come back as text.
        List<String> out = new ArrayList<>();
        try (Connection c = Stack.open(PG, url); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }
}
