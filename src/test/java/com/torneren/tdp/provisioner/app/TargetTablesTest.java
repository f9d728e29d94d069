/*
 * Exercises target-tables end to end. A live preview runs against a SOURCE made from the shop
 * script and a TARGET that already holds shop.customers, and it saves a snapshot file. The test
 * then plans offline from that snapshot for five engines and checks the failures from an edited
 * snapshot, an unknown engine and a malformed file. Finally the API preview must return the same
 * statements and alignment fingerprint as the live CLI result. The snapshot file is overwritten
 * step by step, so the offline checks depend on their order.
 */
package com.torneren.tdp.provisioner.app;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import tools.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import static com.torneren.tdp.provisioner.app.Stack.cli;
import static org.assertj.core.api.Assertions.assertThat;

/** The subset's tables on a target: live from the databases, offline from a saved snapshot, and through the API. */
class TargetTablesTest {
    static final String PLAN = "f1000000-0000-4000-8000-000000000001";

    @Test
    void livePreviewSavesTheSnapshotThatPlansOfflineForEveryEngine() throws Exception {
        Stack.assumeStubs();
        // Eight characters of a UUID give the source and target names a shared tag for this run.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        var source = add("SOURCE", Stack.database("TDP_TEST_PG_SOURCE_URL", "tdp_tables_src",
                Stack.project("stubs/data/shop.sql")), tag);
        String targetUrl = Stack.database("TDP_TEST_PG_TARGET_URL", "tdp_tables_tgt", null);
        // Only customers is created on the target, so the preview must report it as existing and
        // create just the other two tables.
        try (Connection c = Stack.open("TDP_TEST_PG_TARGET_URL", targetUrl); Statement st = c.createStatement()) {
            st.execute("create schema shop; create table shop.customers (customer_id integer primary key,"
                    + " first_name varchar(50) not null, last_name varchar(50) not null, email varchar(100) not null,"
                    + " phone varchar(30), city varchar(100), created_at timestamp not null)");
        }
        var target = add("TARGET", targetUrl, tag);
        Path snapshot = Files.createTempFile("snapshot", ".json");

        var live = cli("target-tables", "--plan-version", PLAN, "--source", source.get("name").asString(),
                "--target", target.get("name").asString(), "--save-snapshot", snapshot.toString());
        assertThat(live.exit()).as(live.err()).isZero();
        JsonNode preview = live.json();
        // containsExactly also checks order: order_items, then orders, then customers.
        assertThat(preview.get("tables").findValuesAsString("target")).containsExactly(
                "shop.order_items", "shop.orders", "shop.customers");
        // findValuesAsString gives the booleans as text, in the same order as the targets above.
        assertThat(preview.get("tables").findValuesAsString("exists")).containsExactly("false", "false", "true");
        // The statements are checked as serialised JSON, so the quotes around identifiers appear
        // escaped; the existing customers table gets no create table.
        assertThat(preview.get("statements").toString()).contains("create table \\\"shop\\\".\\\"orders\\\"")
                .doesNotContain("create table \\\"shop\\\".\\\"customers\\\"");
        // Aligning the existing table must propose exactly these two automatic changes, in this
        // order.
        assertThat(preview.get("alignment").get("automatic").findValuesAsString("kind"))
                .containsExactly("WIDEN_COLUMN", "ADD_INDEX");

        // Map.of has no defined iteration order, so each engine is checked on its own; the release
        // is passed as text, e.g. "16".
        for (var engine : Map.of("postgresql", 16, "mariadb", 11, "mysql", 8, "oracle", 19, "sqlserver", 16).entrySet()) {
            var offline = cli("target-tables", "--snapshot", snapshot.toString(), "--target-engine", engine.getKey(),
                    "--target-release", engine.getValue().toString());
            assertThat(offline.exit()).as(engine + offline.err()).isZero();
            assertThat(offline.json().get("targetEngine").asString()).isEqualTo(engine.getKey());
            // isGreaterThan(3) means each engine must produce at least four statements from the
            // same snapshot.
            assertThat(offline.json().get("statements").size()).as(engine.getKey()).isGreaterThan(3);
        }
        // Replaces the first "NO" string in the snapshot with "UNKNOWN"; offline planning must
        // then stop with NULLABILITY_UNKNOWN and exit 1.
        Files.writeString(snapshot, Files.readString(snapshot).replaceFirst("\"NO\"", "\"UNKNOWN\""));
        var blocked = cli("target-tables", "--snapshot", snapshot.toString(), "--target-engine", "mysql",
                "--target-release", "8");
        assertThat(blocked.exit()).isEqualTo(1);
        assertThat(blocked.json().findValuesAsString("code")).contains("NULLABILITY_UNKNOWN");
        // db2 is not an accepted engine name, so the command rejects the request as
        // INVALID_REQUEST.
        var engine = cli("target-tables", "--snapshot", snapshot.toString(), "--target-engine", "db2",
                "--target-release", "11");
        assertThat(engine.exit()).isEqualTo(1);
        assertThat(engine.err()).contains("INVALID_REQUEST", "Unknown database engine");
        // A snapshot whose tables field is a number must be rejected as an invalid request with
        // exit 1.
        Files.writeString(snapshot, "{\"tables\": 1}");
        var broken = cli("target-tables", "--snapshot", snapshot.toString(), "--target-engine", "mysql",
                "--target-release", "8");
        assertThat(broken.exit()).isEqualTo(1);
        assertThat(broken.err()).contains("INVALID_REQUEST");

        try (var context = SpringApplication.run(Application.class, "--server.port=0")) {
            int port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
            // The API takes connection ids rather than names, with an Operator token, and its
            // answer must match the live CLI preview.
            var answer = Stack.api(port, "POST", "/api/v1/target-tables/preview", Stack.userToken("olga", "Operator"),
                    Map.of("planVersionId", PLAN, "sourceConnectionId", source.get("id").asString(),
                            "targetConnectionId", target.get("id").asString()));
            assertThat(answer.statusCode()).as(answer.body()).isEqualTo(200);
            JsonNode api = Stack.JSON.readTree(answer.body());
            assertThat(api.get("statements")).isEqualTo(preview.get("statements"));
            assertThat(api.get("alignment").get("fingerprint")).isEqualTo(preview.get("alignment").get("fingerprint"));
        }
    }

    /**
     * Registers a connection through the CLI; only a SOURCE gets a source id, and the name prefix
     * keeps a source apart from the target that shares its tag.
     */
    private static JsonNode add(String role, String url, String tag) {
        var added = role.equals("SOURCE")
                ? cli("connection", "add", "--name", "tables-src-" + tag, "--role", role, "--url", url,
                        "--source-id", "5a000000-0000-4000-8000-000000000001", "--user", System.getenv("TDP_TEST_DB_USER"),
                        "--password-file", Stack.passwordFile().toString())
                : cli("connection", "add", "--name", "tables-tgt-" + tag, "--role", role, "--url", url,
                        "--user", System.getenv("TDP_TEST_DB_USER"), "--password-file", Stack.passwordFile().toString());
        assertThat(added.exit()).as(added.err()).isZero();
        // The returned JSON holds both the name, used by the CLI calls, and the id, used by the
        // API call.
        return added.json();
    }
}
