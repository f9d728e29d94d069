/*
 * Exercises connection management through the command line run in this process by Stack.cli and
 * through the HTTP API of an application started on a free port. Each test creates its own
 * PostgreSQL databases beside the one of TDP_TEST_PG_SOURCE_URL and adds random name suffixes, so
 * repeated runs do not collide on connection names. The command-line test adds, lists, probes and
 * changes connections and checks the error codes for a wrong password, an unknown name and an
 * unreachable indexer. The API test creates, patches, probes, tests ad hoc and deletes
 * connections, including one whose password is typed in.
 */
package com.torneren.tdp.provisioner.app;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.torneren.tdp.provisioner.app.Stack.cli;
import static org.assertj.core.api.Assertions.assertThat;

/** Connections from the command line and the API, against databases of their own. */
class ConnectionJobsTest {
    /**
     * Name of the environment variable, not a URL; Stack.database makes each test's databases
     * beside that database.
     */
    static final String PG = "TDP_TEST_PG_SOURCE_URL";
    /**
     * Source id given to SOURCE connections; the add output must echo it back.
     */
    static final String SHOP = "5a000000-0000-4000-8000-000000000001";

    @Test
    void commandLineAddsListsProbesAndChangesConnections() throws Exception {
        Stack.assumeDatabases();
        // Eight characters of a random UUID keep connection names apart between runs.
        String tag = UUID.randomUUID().toString().substring(0, 8);
        String user = System.getenv("TDP_TEST_DB_USER");
        // The password is handed over as a file path, never as text on the command line.
        String password = Stack.passwordFile().toString();
        String sourceUrl = Stack.database(PG, "tdp_conn_src", null);
        String targetUrl = Stack.database(PG, "tdp_conn_tgt", null);
        String source = "conn-src-" + tag;
        String target = "conn-tgt-" + tag;

        var added = cli("connection", "add", "--name", source, "--role", "SOURCE", "--source-id", SHOP,
                "--url", sourceUrl, "--user", user, "--password-file", password);
        // as(added.err()) puts the error output into the failure message when the exit code is not
        // zero.
        assertThat(added.exit()).as(added.err()).isZero();
        assertThat(added.json().get("sourceId").asString()).isEqualTo(SHOP);
        assertThat(cli("connection", "add", "--name", target, "--role", "TARGET", "--url", targetUrl,
                "--user", user, "--password-file", password).exit()).isZero();
        assertThat(cli("connection", "list").json().findValuesAsString("name")).contains(source, target);

        var probe = cli("connection", "probe", "--name", target).json();
        assertThat(probe.get("engine").asString()).isEqualTo("postgresql");
        assertThat(probe.get("version").asString()).isNotBlank();
        // The capability names are matched with their quotes in the JSON text, so a longer name
        // containing them would not pass.
        assertThat(probe.get("capabilities").toString()).contains("\"SWITCH_OFF_TRIGGERS\"", "\"SHARED_SNAPSHOT\"");

        // One set call changes URL, status and schema map; the map is written source=target, so
        // shop=shop_t reads back with target shop_t.
        var set = cli("connection", "set", "--name", target, "--url", targetUrl + "?connectTimeout=20",
                "--status", "DISABLED", "--schema-map", "shop=shop_t");
        assertThat(set.exit()).as(set.err()).isZero();
        assertThat(set.json().get("url").asString()).endsWith("?connectTimeout=20");
        assertThat(set.json().get("status").asString()).isEqualTo("DISABLED");
        assertThat(set.json().get("schemaMap").get(0).get("target").asString()).isEqualTo("shop_t");

        // The wrong password file lies under the secrets folder, so only the password itself is
        // wrong and the failure is CONNECTION_FAILED.
        Path wrong = Files.createDirectories(Path.of(System.getenv("TDP_SECRETS_DIR"), "test-keys"))
                .resolve(tag + ".password");
        Files.writeString(wrong, "not-the-password");
        var refused = cli("connection", "add", "--name", "conn-bad-" + tag, "--role", "SOURCE", "--source-id", SHOP,
                "--url", sourceUrl, "--user", user, "--password-file", wrong.toString());
        // Failures exit with 1 and name their error code on standard error.
        assertThat(refused.exit()).isEqualTo(1);
        assertThat(refused.err()).contains("CONNECTION_FAILED");
        var unknown = cli("connection", "probe", "--name", "conn-none-" + tag);
        assertThat(unknown.exit()).isEqualTo(1);
        assertThat(unknown.err()).contains("NOT_FOUND");

        // A target is checked against the indexer's sources; an indexer that does not answer is
        // reported with its code.
        String noIndexer = Stack.database(PG, "tdp_conn_noidx", null);
        // Points the indexer at port 9 of this host, where the test expects nothing to answer.
        System.setProperty("tdp.indexer.url", "http://127.0.0.1:9");
        try {
            var down = cli("connection", "add", "--name", "conn-noidx-" + tag, "--role", "TARGET",
                    "--url", noIndexer, "--user", user, "--password-file", password);
            assertThat(down.exit()).isEqualTo(1);
            assertThat(down.err()).contains("INDEXER_UNAVAILABLE");
        } finally {
            // Cleared in finally so later tests in the same JVM do not inherit the unreachable
            // indexer URL.
            System.clearProperty("tdp.indexer.url");
        }
    }

    @Test
    void apiCreatesReadsChangesProbesTestsAndDeletesConnections() throws Exception {
        Stack.assumeStubs();
        String url = Stack.database(PG, "tdp_conn_api", null);
        // A second database, for the connection created with a typed password.
        String typedUrl = Stack.database(PG, "tdp_conn_typed", null);
        // The file: prefix turns the password file into a secret reference instead of a password
        // value.
        String secret = "file:" + Stack.passwordFile();
        // Port 0 lets Spring pick a free port, read back below from local.server.port.
        try (var context = SpringApplication.run(Application.class, "--server.port=0")) {
            int port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
            String admin = Stack.userToken("ada", "Admin");
            String path = "/api/v1/connections";
            var created = Stack.api(port, "POST", path, admin, Map.of("name", "conn-api-" + UUID.randomUUID(),
                    "role", "TARGET", "url", url, "user", System.getenv("TDP_TEST_DB_USER"), "secretRef", secret));
            assertThat(created.statusCode()).as(created.body()).isEqualTo(201);
            // The resource path of the created connection, reused for GET, PATCH, probe and
            // DELETE.
            String id = path + "/" + Stack.JSON.readTree(created.body()).get("id").asString();

            assertThat(Stack.api(port, "GET", id, admin, null).body()).contains("\"role\":\"TARGET\"");
            var patched = Stack.api(port, "PATCH", id, admin, Map.of("status", "DISABLED",
                    "schemaMap", List.of(Map.of("source", "shop", "target", "shop_t"))));
            assertThat(patched.statusCode()).as(patched.body()).isEqualTo(200);
            assertThat(patched.body()).contains("\"status\":\"DISABLED\"", "\"target\":\"shop_t\"");
            var probe = Stack.api(port, "POST", id + "/probe", admin, null);
            assertThat(Stack.JSON.readTree(probe.body()).get("engine").asString()).isEqualTo("postgresql");

            var test = Map.of("url", url, "user", System.getenv("TDP_TEST_DB_USER"), "secretRef", secret);
            // Probing at the collection path checks unsaved details and answers 204 with no body,
            // unlike probing a stored connection, which answers 200.
            assertThat(Stack.api(port, "POST", path + "/probe", admin, test).statusCode()).isEqualTo(204);
            var refused = Stack.api(port, "POST", path + "/probe", admin,
                    Map.of("url", url, "user", System.getenv("TDP_TEST_DB_USER"), "password", "not-the-password"));
            assertThat(refused.statusCode()).isEqualTo(400);
            assertThat(refused.body()).contains("CONNECTION_FAILED");

            // A typed password is stored sealed with the password key of the secrets folder.
            var typed = Stack.api(port, "POST", path, admin, Map.of("name", "conn-typed-" + UUID.randomUUID(),
                    "role", "TARGET", "url", typedUrl, "user", System.getenv("TDP_TEST_DB_USER"),
                    "password", Files.readString(Stack.passwordFile()).strip()));
            assertThat(typed.statusCode()).as(typed.body()).isEqualTo(201);
            var sealed = Stack.JSON.readTree(typed.body());
            // storedPassword true with a null secretRef shows the service keeps the typed password
            // itself rather than a reference to it.
            assertThat(sealed.get("storedPassword").asBoolean()).isTrue();
            assertThat(sealed.get("secretRef").isNull()).isTrue();
            String typedId = path + "/" + sealed.get("id").asString();
            assertThat(Stack.api(port, "POST", typedId + "/probe", admin, null).statusCode()).isEqualTo(200);
            assertThat(Stack.api(port, "DELETE", typedId, admin, null).statusCode()).isEqualTo(204);

            assertThat(Stack.api(port, "DELETE", id, admin, null).statusCode()).isEqualTo(204);
            // After DELETE the same path answers 404 with NOT_FOUND.
            var gone = Stack.api(port, "GET", id, admin, null);
            assertThat(gone.statusCode()).isEqualTo(404);
            assertThat(gone.body()).contains("NOT_FOUND");
        }
    }
}
