/*
 * Tests the value-reading endpoints against one server and one SOURCE connection that all tests
 * share. start launches the application on a free port, makes an Admin token and registers the
 * connection; stop closes the context. Each test calls endpoints with tokens of different roles
 * and checks both answers and refusals. The areas covered are column samples and treatment
 * previews with their audit trail, stored and synthetic previews and rule checks, subset filter
 * checks, and a masked preview followed by a dry run whose row traces are read. post requires a
 * 2xx answer and returns its JSON, while get reads as the Admin without checking the status.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.Application;
import com.torneren.tdp.provisioner.app.Stack;
import tools.jackson.databind.JsonNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.torneren.tdp.provisioner.app.Stack.JSON;
import static com.torneren.tdp.provisioner.app.Stack.api;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * Value previews, rule checks, subset filter checks and row traces through the API, on a database
 * of the example script registered as the example's Indexer source.
 */
class ColumnPreviewsApiTest {
    static final String SHOP = "5a000000-0000-4000-8000-000000000001";
    static final String CUSTOMERS = "7a000000-0000-4000-8000-000000000001";
    static final String FIRST_NAME = "c1000000-0000-4000-8000-000000000002";
    static final String EMAIL = "c1000000-0000-4000-8000-000000000004";
    /**
     * One FF1_TEXT rule with a consistency key, used by both the stored and the synthetic preview;
     * the tests expect its masked emails to keep the domain after "@".
     */
    static final Map<String, Object> FF1_EMAIL = Map.of("code", "FF1_TEXT", "version", 1, "consistencyKey", "shop",
            "parameters", Map.of("alphabet", "LOWER_ALNUM", "keepFrom", "@"));

    static ConfigurableApplicationContext context;
    static int port;
    static String admin;
    static String source;

    @BeforeAll
    static void start() throws Exception {
        Stack.assumeStubs();
        String url = Stack.database("TDP_TEST_PG_SOURCE_URL", "tdp_previews", Stack.project("stubs/data/shop.sql"));
        context = SpringApplication.run(Application.class, "--server.port=0");
        port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
        admin = Stack.userToken("ada", "Admin");
        // The source is registered after the Admin token exists, because connection posts with
        // admin.
        source = connection(SHOP, url);
    }

    @AfterAll
    static void stop() {
        // The null check lets stop run even when start ended before the server was launched.
        if (context != null) {
            context.close();
        }
    }

    @Test
    void liveValuesAreReadTreatedAndAuditedNewestFirst() {
        String reader = Stack.userToken("rita", "ValueReader");
        // limit 2 must return the first two email values of customers.
        var samples = post(reader, "/api/v1/column-samples", Map.of("sourceConnectionId", source, "limit", 2,
                "columns", List.of(Map.of("tableId", CUSTOMERS, "columnId", EMAIL))));
        assertThat(samples.at("/columns/0/originals").findValuesAsString("text"))
                .containsExactly("ana.silva@example.com", "bruno.costa@example.com");

        // skip 1 with limit 2 reads the second and third first names; the constant turns both into
        // "x", which does not match [A-Z][a-z]+, so formatKept counts zero matches.
        var preview = post(reader, "/api/v1/treatment-previews", Map.of("sourceConnectionId", source,
                "tableId", CUSTOMERS, "columnId", FIRST_NAME, "limit", 2, "skip", 1, "formatPattern", "[A-Z][a-z]+",
                "treatments", List.of(Map.of("code", "CONSTANT", "version", 1, "parameters", Map.of("value", "x")))));
        assertThat(preview.get("originals").findValuesAsString("text")).containsExactly("Bruno", "Carla");
        assertThat(preview.at("/treatments/0/values").findValuesAsString("text")).containsExactly("x", "x");
        assertThat(preview.at("/treatments/0/formatKept/matched").asInt()).isZero();

        // A random column id is unknown: a ValueReader gets NOT_FOUND in the body, while an
        // Operator is refused with 403.
        var unknown = Map.of("sourceConnectionId", source, "tableId", CUSTOMERS, "columnId", UUID.randomUUID(),
                "treatments", List.of(Map.of("code", "KEEP", "version", 1)));
        assertThat(api(port, "POST", "/api/v1/treatment-previews", reader, unknown).body()).contains("NOT_FOUND");
        assertThat(api(port, "POST", "/api/v1/treatment-previews", Stack.userToken("otto", "Operator"), unknown)
                .statusCode()).isEqualTo(403);
        // A binary value is withheld and long text is cut, in every preview.
        assertThat(MaskedPreviewsController.cell(new byte[] {1}).withheld()).isTrue();
        assertThat(MaskedPreviewsController.cell("y".repeat(501)).truncated()).isTrue();

        String auditor = Stack.userToken("aud", "Auditor");
        var reads = JSON.readTree(api(port, "GET", "/api/v1/value-reads?limit=2", auditor, null).body());
        // Reads are listed newest first, so the first entry must be a treatment preview that
        // failed with NOT_FOUND.
        assertThat(reads.at("/0/kind").asString()).isEqualTo("TREATMENT_PREVIEW");
        assertThat(reads.at("/0/errorCode").asString()).isEqualTo("NOT_FOUND");
        var next = JSON.readTree(api(port, "GET", "/api/v1/value-reads?limit=2&offset=1", auditor, null).body());
        // offset 1 shifts the page by one, so the first entry of the next page equals the second
        // entry of the first.
        assertThat(next.at("/0/id")).isEqualTo(reads.at("/1/id"));
        // Only the Auditor may list reads; a ValueReader gets 403.
        assertThat(api(port, "GET", "/api/v1/value-reads", reader, null).statusCode()).isEqualTo(403);
    }

    @Test
    void storedAndSyntheticPreviewsAndRuleChecksUseTheIndexerFacts() {
        String reader = Stack.userToken("rita", "ValueReader");
        var stored = post(reader, "/api/v1/stored-treatment-previews", Map.of("sourceId", SHOP, "tableId", CUSTOMERS,
                "columnId", EMAIL, "limit", 4, "treatments", List.of(FF1_EMAIL)));
        // limit 4 covers four stored values: the first masks to text that keeps @example.com, and
        // the fourth carries STORED_VALUE_CUT instead of a value.
        assertThat(stored.at("/treatments/0/values/0/masked/text").asString()).endsWith("@example.com");
        assertThat(stored.at("/treatments/0/values/3/failure/code").asString()).isEqualTo("STORED_VALUE_CUT");

        var synthetic = post(Stack.userToken("vera", "Viewer"), "/api/v1/synthetic-treatment-previews", Map.of(
                "sourceId", SHOP, "tableId", CUSTOMERS, "columnId", EMAIL, "semanticType", "EMAIL",
                "treatments", List.of(FF1_EMAIL)));
        assertThat(synthetic.get("originals").findValuesAsString("text")).isNotEmpty();
        // Masked synthetic values end in @example.test, unlike the stored ones.
        assertThat(synthetic.at("/treatments/0/values/0/masked/text").asString()).endsWith("@example.test");

        var checks = post(Stack.userToken("vera", "Viewer"), "/api/v1/rule-checks", Map.of("sourceId", SHOP, "rules",
                List.of(Map.of("id", "ok", "columnId", FIRST_NAME, "rule", Map.of("code", "FAKE_FIRST_NAME",
                                "version", 1, "consistencyKey", "shop")),
                        Map.of("id", "key", "columnId", EMAIL, "rule", Map.of("code", "HASH", "version", 1)),
                        Map.of("id", "gone", "columnId", UUID.randomUUID(), "rule", Map.of("code", "KEEP",
                                "version", 1)))));
        // Three rules give two codes in rule order: the HASH rule lacks a consistency key and the
        // random column is unknown; the "ok" rule has no findings.
        assertThat(checks.get("results").findValuesAsString("code"))
                .containsExactly("MISSING_CONSISTENCY_KEY", "COLUMN_NOT_FOUND");
        assertThat(checks.at("/results/0/findings").isEmpty()).isTrue();
    }

    @Test
    void subsetFilterConditionsAreCheckedAndKeptForAWhile() throws Exception {
        String author = Stack.userToken("sam", "SqlAuthor");
        var valid = post(author, "/api/v1/subset-filter-checks", Map.of("sourceConnectionId", source,
                "tableId", CUSTOMERS, "condition", "city = 'Lisboa'"));
        assertThat(valid.get("status").asString()).isEqualTo("VALID");
        // Three customers in the script's data are in Lisboa; a Viewer can then read the stored
        // check back by its id.
        assertThat(valid.get("matchingRows").asLong()).isEqualTo(3);
        assertThat(api(port, "GET", "/api/v1/subset-filter-checks/" + valid.get("id").asString(),
                Stack.userToken("vera", "Viewer"), null).body()).contains("\"matchingRows\":3");

        var invalid = post(author, "/api/v1/subset-filter-checks", Map.of("sourceConnectionId", source,
                "tableId", CUSTOMERS, "condition", "no_such_column = 1"));
        assertThat(invalid.get("status").asString()).isEqualTo("INVALID");
        // A condition that carries a second statement is refused as an invalid request, not
        // reported as an INVALID check.
        assertThat(api(port, "POST", "/api/v1/subset-filter-checks", author, Map.of("sourceConnectionId", source,
                "tableId", CUSTOMERS, "condition", "1 = 1; drop table shop.orders")).body()).contains("INVALID_REQUEST");
        // A source the Indexer does not know answers its code, not a 500.
        String unindexed = connection(UUID.randomUUID().toString(),
                Stack.database("TDP_TEST_PG_SOURCE_URL", "tdp_unindexed", null));
        // This connection has a random source id and a database made without a script, so the
        // check must answer 404.
        var unknown = api(port, "POST", "/api/v1/subset-filter-checks", author, Map.of("sourceConnectionId", unindexed,
                "tableId", CUSTOMERS, "condition", "1 = 1"));
        assertThat(unknown.statusCode()).as(unknown.body()).isEqualTo(404);
    }

    @Test
    void aMaskedPreviewAndTheRowTracesOfADryRunFollowThePlan() throws Exception {
        String plan = "f1000000-0000-4000-8000-000000000001";
        var masked = post(Stack.userToken("rita", "ValueReader"), "/api/v1/masked-previews", Map.of(
                "planVersionId", plan, "sourceConnectionId", source, "tableId", CUSTOMERS, "limit", 2));
        // Index 3 of a row is the email, which must differ after masking but keep its domain.
        assertThat(masked.get("columns").findValuesAsString("algorithmCode")).contains("FF1_TEXT", "NULL");
        assertThat(masked.at("/rows/0/original/3/text").asString()).isEqualTo("ana.silva@example.com");
        assertThat(masked.at("/rows/0/masked/3/text").asString()).isNotEqualTo("ana.silva@example.com").endsWith("@example.com");

        // The dry run answers at once; post accepts status codes up to 202.
        var started = post(Stack.userToken("otto", "Operator"), "/api/v1/runs", Map.of("planVersionId", plan,
                "sourceConnectionId", source, "dryRun", true));
        String run = "/api/v1/runs/" + started.get("id").asString();
        // Polls every 500 ms, up to 120 times (about a minute), until finishedAt is set.
        for (int i = 0; i < 120 && !get(run).hasNonNull("finishedAt"); i++) {
            Thread.sleep(500);
        }
        var items = get(run + "/tables/7a000000-0000-4000-8000-000000000003/rows");
        // The dry run must have selected 18 rows of this table.
        assertThat(items.size()).isEqualTo(18);
        var chain = get(run + "/rows/" + items.at("/0/rowId").asString() + "/trace");
        // The trace has three steps, two CHILD and then ROOT, and the root step lies in customers.
        assertThat(chain.findValuesAsString("reason")).containsExactly("CHILD", "CHILD", "ROOT");
        assertThat(chain.at("/2/tableId").asString()).isEqualTo(CUSTOMERS);
        // A row id the run never selected has no trace and answers 404.
        assertThat(api(port, "GET", run + "/rows/" + UUID.randomUUID() + "/trace", admin, null).statusCode())
                .isEqualTo(404);
    }

    /**
     * Registers a SOURCE through the API with a random name and a file secret reference, requires
     * 201 and returns the new id.
     */
    private static String connection(String sourceId, String url) {
        var created = api(port, "POST", "/api/v1/connections", admin, Map.of("name", "previews-" + UUID.randomUUID(),
                "role", "SOURCE", "sourceId", sourceId, "url", url, "user", System.getenv("TDP_TEST_DB_USER"),
                "secretRef", "file:" + Stack.passwordFile()));
        assertThat(created.statusCode()).as(created.body()).isEqualTo(201);
        return JSON.readTree(created.body()).get("id").asString();
    }

    private static JsonNode post(String token, String path, Object body) {
        var answer = api(port, "POST", path, token, body);
        // isBetween is inclusive, so 200, 201 and 202 all pass.
        assertThat(answer.statusCode()).as(answer.body()).isBetween(200, 202);
        return JSON.readTree(answer.body());
    }

    /**
     * Reads as the Admin and parses the body without checking the status, which the polling loop
     * relies on.
     */
    private static JsonNode get(String path) {
        return JSON.readTree(api(port, "GET", path, admin, null).body());
    }
}
