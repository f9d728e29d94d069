/*
 * Runs the masking key API as an Admin and a Viewer. A key file is generated under the secrets
 * directory and registered twice under one name to get two versions, which are listed, and the
 * newer one is retired. The test then checks refusals for an unknown id, a Viewer, and a secret
 * reference to another path. Finally it checks the default key answer and the algorithm list.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.Application;
import com.torneren.tdp.provisioner.app.Stack;
import com.torneren.tdp.provisioner.app.service.MaskingKeyService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import static com.torneren.tdp.provisioner.app.Stack.JSON;
import static com.torneren.tdp.provisioner.app.Stack.api;
import static org.assertj.core.api.Assertions.assertThat;

/** Masking keys and algorithms through the API, as an Admin and a Viewer call them. */
class MaskingKeysApiTest {

    @Test
    void anAdminAddsVersionsOfAKeyFileAndRetiresThem() throws Exception {
        Stack.assumeStubs();
        // The key file gets a random name in a test-keys folder below TDP_SECRETS_DIR; the later
        // reference to /tmp points outside that folder and is refused.
        Path file = Files.createDirectories(Path.of(System.getenv("TDP_SECRETS_DIR"), "test-keys"))
                .resolve(UUID.randomUUID() + ".key");
        // The file must hold a generated key before it is registered.
        MaskingKeyService.generate(file);
        // A random eight-character suffix keeps the name unique, so the listing filter below finds
        // only this test's two versions.
        String name = "API_" + UUID.randomUUID().toString().substring(0, 8);
        var add = Map.of("name", name, "secretRef", "file:" + file);
        try (var context = SpringApplication.run(Application.class, "--server.port=0")) {
            int port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
            String admin = Stack.userToken("alice", "Admin");
            String viewer = Stack.userToken("vera", "Viewer");

            var first = api(port, "POST", "/api/v1/masking-keys", admin, add);
            var second = api(port, "POST", "/api/v1/masking-keys", admin, add);
            assertThat(second.statusCode()).as(second.body()).isEqualTo(201);
            var secondId = JSON.readTree(second.body()).get("id").asString();
            // Posting the same name again must give a version exactly one higher than the first.
            assertThat(JSON.readTree(second.body()).get("version").asInt())
                    .isEqualTo(JSON.readTree(first.body()).get("version").asInt() + 1);
            var listed = JSON.readTree(api(port, "GET", "/api/v1/masking-keys", viewer, null).body());
            // Keeps only entries with this name; their statuses must read ACTIVE then SUPERSEDED,
            // in listing order.
            assertThat(listed.findParents("name").stream().filter(k -> k.get("name").asString().equals(name))
                    .map(k -> k.get("status").asString())).containsExactly("ACTIVE", "SUPERSEDED");

            // Retires the second version by the id from its creation answer.
            var retired = api(port, "POST", "/api/v1/masking-keys/" + secondId + "/retire", admin, null);
            assertThat(JSON.readTree(retired.body()).get("status").asString()).isEqualTo("RETIRED");
            assertThat(api(port, "POST", "/api/v1/masking-keys/" + UUID.randomUUID() + "/retire", admin, null)
                    .statusCode()).isEqualTo(404);
            assertThat(api(port, "POST", "/api/v1/masking-keys", viewer, add).statusCode()).isEqualTo(403);
            assertThat(api(port, "POST", "/api/v1/masking-keys", admin,
                    Map.of("name", name, "secretRef", "file:/tmp/elsewhere.key")).body())
                    .contains("INVALID_SECRET_REF");

            // The whole body is compared, so the answer must hold nothing but available set to
            // true.
            assertThat(api(port, "GET", "/api/v1/masking-keys/default", viewer, null).body())
                    .isEqualTo("{\"available\":true}");
            assertThat(JSON.readTree(api(port, "GET", "/api/v1/algorithms", viewer, null).body())
                    .findValuesAsString("code")).contains("KEEP", "FF1_TEXT", "HASH");
        }
    }
}
