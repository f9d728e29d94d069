/*
 * Builds a filled target with a command-line run, then reproduces what a stopped run leaves
 * behind. It opens a connector session whose changes are recorded in that run's restore journal
 * and disables two triggers, then drops one of them. The test then exercises the records in order:
 * it lists them from the command line, and applies them through the API while a held table lock
 * keeps the apply waiting. During that wait it checks that the target reports restoring and that
 * discard is refused. Once the lock goes, it checks each record's result, re-applies, and discards
 * what is left. The helpers open plain JDBC connections to the target to lock tables, run
 * statements and read rows.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.app.Application;
import com.torneren.tdp.provisioner.app.Stack;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.core.run.RestoreJournal;
import com.torneren.tdp.provisioner.spi.Session;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import tools.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import static com.torneren.tdp.provisioner.app.Stack.cli;
import static org.assertj.core.api.Assertions.assertThat;

/** Undo records of a target, from the command line and the API. */
class RestoreTest {
    /**
     * The environment variable name passed to Stack.database and Stack.open together with every
     * target URL.
     */
    static final String TARGET = "TDP_TEST_PG_TARGET_URL";

    /**
     * A run fills the target; then the target is left as a run that stopped after switching off
     * two triggers leaves it: the triggers disabled through the connector and their records open.
     * One of them is dropped since, so its undo fails.
     */
    @Test
    void openRecordsAreListedUndoneUnderTheLeaseAndDiscarded() throws Exception {
        Stack.assumeStubs();
        // Eight characters of a random UUID make the connection names unique for each execution.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String source = add("SOURCE", Stack.database("TDP_TEST_PG_SOURCE_URL", "tdp_restore_src",
                Stack.project("stubs/data/shop.sql")), tag);
        String targetUrl = Stack.database(TARGET, "tdp_restore_tgt", null);
        String target = add("TARGET", targetUrl, tag);
        var run = cli("run", "--plan-version", "f1000000-0000-4000-8000-000000000001", "--source", source,
                "--target", target, "--create-target");
        assertThat(run.exit()).as(run.out() + run.err()).isZero();
        UUID runId = UUID.fromString(run.json().get("id").asString());
        try (Connection c = Stack.open(TARGET, targetUrl); Statement st = c.createStatement()) {
            // The function and both triggers are created after the run, so the run itself never
            // touched them.
            st.execute("create function shop.keep() returns trigger language plpgsql as 'begin return new; end';"
                    + " create trigger kept before insert on shop.orders for each row execute function shop.keep();"
                    + " create trigger gone before insert on shop.orders for each row execute function shop.keep()");
        }

        try (var context = SpringApplication.run(Application.class, "--server.port=0")) {
            int port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
            String operator = Stack.userToken("olga", "Operator");
            ConnectionEntity t = context.getBean(Repositories.Connections.class).findByName(target).orElseThrow();
            // The journal ties any record it opens to the finished run's id and this target
            // connection.
            RestoreJournal journal = context.getBean(RestoreService.class).journal(runId, t);
            Databases.Opened opened = context.getBean(Databases.class).open(t);
            try (Session session = opened.session()) {
                // The listener is attached before prepareTarget and the trigger changes, so each
                // change made through the session opens a journal record.
                session.onChange(journal::open);
                opened.connector().prepareTarget(session);
                for (String trigger : List.of("kept", "gone")) {
                    // Each trigger is disabled and committed on its own, giving two separate open
                    // records, one older than the other.
                    opened.connector().disableTriggers(session, new QualifiedName("shop", "orders"), List.of(trigger));
                    opened.connector().commit(session);
                }
            }
            // Dropping the trigger after its record was written is what makes that record's undo
            // fail later.
            sql(targetUrl, "drop trigger gone on shop.orders");

            var listed = cli("restore", "list", "--target", target).json();
            assertThat(listed.findValuesAsString("state")).containsExactly("OPEN", "OPEN");
            assertThat(listed.findValuesAsString("runId")).containsOnly(runId.toString());
            // The list is newest first, so the first id is the largest, and it belongs to the
            // record for gone, which was disabled last.
            long newest = listed.get(0).get("id").asLong();
            assertThat(listed.get(1).get("id").asLong()).isLessThan(newest);
            // --open with --limit 1 must return only that newest record.
            assertThat(cli("restore", "list", "--target", target, "--open", "--limit", "1").json()
                    .findValuesAsString("id")).containsExactly(String.valueOf(newest));

            // The pass waits for a lock on the table while the lease job keeps the target locked.
            var lock = locked(targetUrl);
            Instant started = Instant.now();
            String path = "/api/v1/connections/" + t.getId() + "/restores";
            // The apply runs on another thread because it blocks on the table lock held by the
            // JDBC connection above.
            var applying = CompletableFuture.supplyAsync(() -> Stack.api(port, "POST", path + "/apply", operator, null));
            var locks = context.getBean(Repositories.TargetLocks.class);
            // Polls every half second, failing after 30 seconds, until the target's lock row
            // reports restoring for an instant 123 seconds after the start.
            while (!locks.findById(t.getDatabaseIdentity()).orElseThrow().restoring(started.plusSeconds(123))) {
                assertThat(Duration.between(started, Instant.now())).isLessThan(Duration.ofSeconds(30));
                Thread.sleep(500);
            }
            // While the apply holds the target, discard exits with 1 and TARGET_BUSY.
            var busy = cli("restore", "discard", "--target", target);
            assertThat(busy.exit()).isEqualTo(1);
            assertThat(busy.err()).contains("TARGET_BUSY");
            // Rolling back releases the access exclusive lock, which lets the waiting apply go on.
            lock.rollback();
            lock.close();

            JsonNode applied = Stack.JSON.readTree(applying.get().body());
            // Results come newest first. The record for gone fails because its trigger no longer
            // exists, while the one for kept is restored and its record is closed.
            assertThat(applied.findValuesAsString("result")).containsExactly("FAILED", "RESTORED");
            assertThat(applied.get(1).get("record").get("state").asString()).isEqualTo("CLOSED");
            assertThat(locks.findById(t.getDatabaseIdentity()).orElseThrow().restoring(Instant.now())).isFalse();
            // In pg_trigger, tgenabled 'O' means the trigger fires again normally.
            assertThat(rows(targetUrl, "select tgenabled::text from pg_trigger where tgname = 'kept'")).containsExactly("O");

            // Only the failed record is still open, so a second apply exits with 1 and reports
            // OBJECT_NOT_FOUND again.
            var again = cli("restore", "apply", "--target", target);
            assertThat(again.exit()).isEqualTo(1);
            assertThat(again.json().findValuesAsString("errorCode")).containsExactly("OBJECT_NOT_FOUND");
            // Discard closes that remaining record, the newest one, as DISCARDED, after which the
            // API lists no open records.
            var discarded = cli("restore", "discard", "--target", target);
            assertThat(discarded.exit()).as(discarded.err()).isZero();
            assertThat(discarded.json().findValuesAsString("id")).containsExactly(String.valueOf(newest));
            assertThat(discarded.json().findValuesAsString("state")).containsExactly("DISCARDED");
            var open = Stack.api(port, "GET", path + "?open=true", operator, null);
            assertThat(Stack.JSON.readTree(open.body()).size()).as(open.body()).isZero();
        }
    }

    private static String add(String role, String url, String tag) {
        // The name is "restore-" plus the lower-cased role and the tag. Only a SOURCE gets the
        // fixed source id, and the name is read back from the command's JSON output.
        var args = new ArrayList<>(List.of("connection", "add", "--name", "restore-" + role.toLowerCase() + "-" + tag,
                "--role", role, "--url", url, "--user", System.getenv("TDP_TEST_DB_USER"),
                "--password-file", Stack.passwordFile().toString()));
        if (role.equals("SOURCE")) {
            args.addAll(List.of("--source-id", "5a000000-0000-4000-8000-000000000001"));
        }
        var added = cli(args.toArray(String[]::new));
        assertThat(added.exit()).as(added.err()).isZero();
        return added.json().get("name").asString();
    }

    /** A transaction that holds an exclusive lock on shop.orders until it is rolled back. */
    private static Connection locked(String url) throws Exception {
        Connection c = Stack.open(TARGET, url);
        // Auto-commit is off so the lock lasts for the whole transaction, not just the one
        // statement.
        c.setAutoCommit(false);
        try (Statement st = c.createStatement()) {
            st.execute("lock table shop.orders in access exclusive mode");
        }
        return c;
    }

    private static void sql(String url, String script) throws Exception {
        try (Connection c = Stack.open(TARGET, url); Statement st = c.createStatement()) {
            st.execute(script);
        }
    }

    private static List<String> rows(String url, String query) throws Exception {
        // The first column of every row is collected as a string, in the order the query returns
        // them.
        try (Connection c = Stack.open(TARGET, url); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            var out = new ArrayList<String>();
            while (rs.next()) {
                out.add(rs.getString(1));
            }
            return out;
        }
    }
}
