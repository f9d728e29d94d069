/*
 * Checks that the CLI run command and the HTTP API both need the peer services. A dry run with a
 * SOURCE connection registered through the CLI must find the known plan version. A random plan
 * version must fail with PLAN_VERSION_NOT_FOUND. The connections endpoint answers 200 only to a
 * token from Stack.userToken, and 401 without a token or with a changed one.
 */
package com.torneren.tdp.provisioner.app;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import java.util.UUID;

import static com.torneren.tdp.provisioner.app.Stack.cli;
import static org.assertj.core.api.Assertions.assertThat;

/** Runs and API calls go through the stand-ins for the Designer, the Indexer and the issuer. */
class StandInsTest {
    /**
     * Plan version id that the dry run must find; it must also appear in the run's output.
     */
    static final String PLAN_VERSION = "f1000000-0000-4000-8000-000000000001";
    static final String SOURCE_ID = "5a000000-0000-4000-8000-000000000001";

    @Test
    void aDryRunReadsItsPlanVersionAndStructureFromThePeers() throws Exception {
        Stack.assumeStubs();
        String url = Stack.database("TDP_TEST_PG_SOURCE_URL", "tdp_standins", Stack.project("stubs/data/shop.sql"));
        // A random suffix gives each run of the test its own connection name.
        String name = "standins-" + UUID.randomUUID();
        assertThat(cli("connection", "add", "--name", name, "--role", "SOURCE", "--source-id", SOURCE_ID,
                "--url", url, "--user", System.getenv("TDP_TEST_DB_USER"),
                "--password-file", Stack.passwordFile().toString()).exit()).isZero();

        var result = cli("run", "--plan-version", PLAN_VERSION, "--source", name, "--dry-run");
        assertThat(result.out()).as(result.err()).contains(PLAN_VERSION);
        var run = result.json();
        // An empty errorCode passes; a code naming the Designer or Indexer, or a missing plan
        // version, fails the test.
        assertThat(run.path("errorCode").asString(""))
                .doesNotContain("DESIGNER", "INDEXER").isNotEqualTo("PLAN_VERSION_NOT_FOUND");

        // A fresh random UUID is a plan version no peer knows, so the CLI must exit 1 and print
        // the code.
        var unknown = cli("run", "--plan-version", UUID.randomUUID().toString(), "--source", name, "--dry-run");
        assertThat(unknown.exit()).isEqualTo(1);
        assertThat(unknown.out() + unknown.err()).contains("PLAN_VERSION_NOT_FOUND");
    }

    @Test
    void theApiTakesUserTokensOfTheIssuerOnly() {
        Stack.assumeStubs();
        // Port 0 lets the server pick a free port, which is read back from local.server.port;
        // try-with-resources closes the context at the end.
        try (var context = SpringApplication.run(Application.class, "--server.port=0")) {
            int port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
            String token = Stack.userToken("alice", "Viewer");
            assertThat(Stack.api(port, "GET", "/api/v1/connections", token, null).statusCode()).isEqualTo(200);
            assertThat(Stack.api(port, "GET", "/api/v1/connections", null, null).statusCode()).isEqualTo(401);
            // A token changed by one trailing character must be refused just like a missing one.
            assertThat(Stack.api(port, "GET", "/api/v1/connections", token + "x", null).statusCode()).isEqualTo(401);
        }
    }
}
