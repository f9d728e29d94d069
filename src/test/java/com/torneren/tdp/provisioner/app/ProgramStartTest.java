/*
 * Checks the program's modes through Stack.cli and a started application: usage on a bare call,
 * the algorithm list, repeated migration, key files and the serve mode's health check. Tests that
 * need the store skip unless scripts/databases.sh has set its variables; the algorithm list and
 * usage need none.
 */
package com.torneren.tdp.provisioner.app;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.UUID;

import static com.torneren.tdp.provisioner.app.Stack.cli;
import static org.assertj.core.api.Assertions.assertThat;

/** The program's modes against the store of scripts/databases.sh. */
class ProgramStartTest {

    @Test
    void bareCommandPrintsUsage() {
        var result = cli();
        // With no arguments the program exits with 2 and prints usage on standard output.
        assertThat(result.exit()).isEqualTo(2);
        assertThat(result.out()).contains("Usage: tdp-provisioner", "migrate", "algorithms");
    }

    @Test
    void algorithmsAreListedWithoutTheStore() {
        var result = cli("algorithms");
        assertThat(result.exit()).isZero();
        // No assumeDatabases here: the algorithm list must come out without the store.
        assertThat(result.json().findValuesAsString("code")).contains("KEEP", "FF1_INTEGER", "FAKE_CITY");
    }

    @Test
    void migrateTwiceChangesNothingTheSecondTime() {
        Stack.assumeDatabases();
        // Running migrate a second time must still exit 0 and report migrated true.
        for (int i = 0; i < 2; i++) {
            var result = cli("migrate");
            assertThat(result.exit()).isZero();
            assertThat(result.json().get("migrated").asBoolean()).isTrue();
        }
    }

    @Test
    void keysAreGeneratedAddedListedAndRetired() throws Exception {
        Stack.assumeDatabases();
        Path folder = Files.createDirectories(Path.of(System.getenv("TDP_SECRETS_DIR"), "test-keys"));
        Path file = folder.resolve(UUID.randomUUID() + ".key");
        assertThat(cli("key", "generate", "--file", file.toString()).exit()).isZero();
        // The generated key file is readable and writable by its owner only.
        assertThat(PosixFilePermissions.toString(Files.getPosixFilePermissions(file))).isEqualTo("rw-------");

        String name = "TEST_" + UUID.randomUUID().toString().substring(0, 8);
        var first = cli("key", "add", "--name", name, "--file", file.toString()).json();
        var second = cli("key", "add", "--name", name, "--file", file.toString()).json();
        // Adding the same name again makes a version one higher; the list then shows the earlier
        // one SUPERSEDED and the newer ACTIVE.
        assertThat(second.get("version").asInt()).isEqualTo(first.get("version").asInt() + 1);
        var listed = cli("key", "list").json();
        assertThat(listed.findParents("name").stream().filter(k -> k.get("name").asString().equals(name))
                .map(k -> k.get("status").asString())).containsExactlyInAnyOrder("SUPERSEDED", "ACTIVE");

        var retired = cli("key", "retire", "--id", second.get("id").asString());
        assertThat(retired.exit()).isZero();
        assertThat(retired.json().get("status").asString()).isEqualTo("RETIRED");
        // A key file outside the secrets folder is refused with INVALID_SECRET_REF.
        var outside = cli("key", "add", "--name", name, "--file", "/tmp/elsewhere.key");
        assertThat(outside.exit()).isEqualTo(1);
        assertThat(outside.err()).contains("INVALID_SECRET_REF");
    }

    @Test
    void serveAnswersHealthAndRefusesCallsWithoutToken() {
        Stack.assumeDatabases();
        // health() gives 1 while no server runs, 0 while the started context runs and 1 again
        // after it closes.
        assertThat(Application.health()).isEqualTo(1);
        try (var context = SpringApplication.run(Application.class)) {
            assertThat(Application.health()).isZero();
            var health = Stack.api(8093, "GET", "/actuator/health", null, null);
            assertThat(health.body()).contains("\"status\":\"UP\"");
            // The actuator health endpoint answers without a token, while the API refuses the same
            // call with 401.
            assertThat(Stack.api(8093, "GET", "/api/v1/runs", null, null).statusCode()).isEqualTo(401);
        }
        assertThat(Application.health()).isEqualTo(1);
    }
}
