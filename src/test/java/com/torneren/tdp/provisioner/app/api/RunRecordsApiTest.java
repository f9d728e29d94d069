/*
 * Checks, over HTTP, what one in-process application records about runs, with metrics switched on
 * and flushed every 200ms. The first test starts a run, waits for it to finish, and checks three
 * things: the key names it used, that its evidence verifies against the published public key, and
 * that its PROVISION metric run has COMPILE, SELECT and LOAD domains. The second sends requests
 * that carry a run header and finds them as a SERVE metric run under that root. The third writes
 * two metric runs straight into the store and applies retention. The context, port and viewer
 * token are set once in start; the helpers get and poll read through them, and poll retries
 * because metric pages fill only after a flush.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.Application;
import com.torneren.tdp.provisioner.app.Stack;
import com.torneren.tdp.provisioner.app.service.RunEvidence;
import com.torneren.tdp.provisioner.app.store.MetricRecords;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.MetricStore;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.RunRow;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import tools.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import static com.torneren.tdp.provisioner.app.Stack.JSON;
import static com.torneren.tdp.provisioner.app.Stack.api;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * What a finished run leaves behind, read through the API: the key versions it used, its signed
 * evidence and its metric run; and the metric runs of peers' requests and their retention.
 */
class RunRecordsApiTest {
    /**
     * Null until start creates it, so stop closes it only when the context was created.
     */
    static ConfigurableApplicationContext context;
    static int port;
    static String viewer;

    @BeforeAll
    static void start() {
        Stack.assumeStubs();
        // Port 0 lets the server pick a free port, read back from local.server.port below. The
        // metrics settings are the ones the polled metric pages and the LOAD object listing in the
        // first test depend on.
        context = SpringApplication.run(Application.class, "--server.port=0", "--tdp.metrics.enabled=true",
                "--tdp.metrics.flush-interval=200ms", "--tdp.metrics.object-threshold=1ms");
        port = Integer.parseInt(context.getEnvironment().getProperty("local.server.port"));
        // Every read made through get uses this Viewer token, so each endpoint read that way must
        // answer 200 for that role.
        viewer = Stack.userToken("vera", "Viewer");
    }

    @AfterAll
    static void stop() {
        if (context != null) {
            context.close();
        }
    }

    @Test
    void aFinishedRunHasItsKeysSignedEvidenceAndMetrics() throws Exception {
        String admin = Stack.userToken("alice", "Admin", "Operator");
        // The source gets a fixed source id and a database built from the shop script; the target
        // passes null, so its request body has no sourceId at all.
        String source = connection(admin, "SOURCE", "5a000000-0000-4000-8000-000000000001",
                Stack.database("TDP_TEST_PG_SOURCE_URL", "tdp_records_src", Stack.project("stubs/data/shop.sql")));
        String target = connection(admin, "TARGET", null,
                Stack.database("TDP_TEST_PG_SOURCE_URL", "tdp_records_tgt", null));
        var started = api(port, "POST", "/api/v1/runs", admin, Map.of(
                "planVersionId", "f1000000-0000-4000-8000-000000000001",
                "sourceConnectionId", source, "targetConnectionId", target, "createTarget", true));
        String run = JSON.readTree(started.body()).path("id").asString();
        // finishedAt becomes non-null once the run ends whatever its outcome, so the status is
        // checked separately, with the whole run printed if it is not SUCCEEDED.
        var finished = poll("/api/v1/runs/" + run, r -> r.hasNonNull("finishedAt"));
        assertThat(finished.get("status").asString()).as(finished.toString()).isEqualTo("SUCCEEDED");

        assertThat(get("/api/v1/runs/" + run + "/keys").findValuesAsString("name")).containsExactly("shop");

        var evidence = get("/api/v1/runs/" + run + "/evidence");
        // The key list is requested without a token. The key whose keyId matches the evidence is
        // picked, and orElseThrow fails the test if that key is not listed.
        var key = JSON.readTree(api(port, "GET", "/api/v1/evidence-keys", null, null).body()).valueStream()
                .filter(k -> k.get("keyId").equals(evidence.get("keyId"))).findFirst().orElseThrow();
        // A null retiredAt means the signing key is still current.
        assertThat(key.get("retiredAt").isNull()).isTrue();
        // verify is given the evidence content, its SHA-256, its signature and the public key, and
        // must accept all four together.
        assertThat(RunEvidence.verify(evidence.get("content").asString(), evidence.get("sha256").asString(),
                evidence.get("signature").asString(), key.get("publicKey").asString())).isTrue();
        // The content is itself JSON text, so it is parsed again to reach the run id it names.
        assertThat(JSON.readTree(evidence.get("content").asString()).at("/run/id").asString()).isEqualTo(run);

        // The metric run is matched by kind PROVISION and subject id equal to the run id.
        // asString("") gives an empty string while the page has no first item yet, so polling goes
        // on instead of failing.
        var metric = poll("/api/v1/metrics/runs?kind=PROVISION&subjectId=" + run,
                page -> page.at("/items/0/status").asString("").equals("DONE")).at("/items/0");
        // findValuesAsString gathers every "domain" field anywhere under the item, so nesting
        // depth does not matter.
        assertThat(metric.findValuesAsString("domain")).contains("COMPILE", "SELECT", "LOAD");
        var loads = get("/api/v1/metrics/runs/" + metric.get("id").asString() + "/objects?domain=LOAD");
        assertThat(loads.findValuesAsString("objectName")).contains("shop.customers", "shop.orders");
    }

    @Test
    void aPeerJobRequestWithARunHeaderIsAnApiStepOfThatRun() throws Exception {
        // A fresh root id keeps the rootId filter below from seeing metric runs of other tests or
        // earlier runs.
        UUID root = UUID.randomUUID();
        // The same header is sent once with the job token and once with the Viewer token; both
        // requests must succeed.
        for (String token : List.of(Stack.jobToken(), viewer)) {
            var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1/evidence-keys"))
                    .header("Authorization", "Bearer " + token).header("TDP-Run", "DESIGNER/PUBLISH/" + root);
            assertThat(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding())
                    .statusCode()).isEqualTo(200);
        }
        var page = poll("/api/v1/metrics/runs?rootId=" + root,
                p -> p.at("/items/0/domains/0/domain").asString("").equals("API"));
        // Two requests carried the header, yet the root has a single metric run, and its first
        // step below counts one call.
        assertThat(page.get("total").asLong()).isEqualTo(1);
        var detail = get("/api/v1/metrics/runs/" + page.at("/items/0/id").asString());
        assertThat(detail.at("/run/kind").asString()).isEqualTo("SERVE");
        assertThat(detail.at("/domains/0/steps/0/parts/0/part").asString()).isEqualTo("GET /api/v1/evidence-keys");
        assertThat(detail.at("/domains/0/steps/0/calls").asLong()).isEqualTo(1);
    }

    @Test
    void retentionDeletesOnlyMetricRunsOlderThanTheKeptDays() {
        var records = context.getBean(MetricRecords.class);
        UUID old = UUID.randomUUID();
        UUID recent = UUID.randomUUID();
        for (UUID id : List.of(old, recent)) {
            // One row is 31 days old and one is 1 day old, so they fall on either side of the
            // retention window the test relies on.
            Instant at = Instant.now().minus(Duration.ofDays(id.equals(old) ? 31 : 1));
            // Each row uses its id as both run id and subject id, and the flush adds no domains
            // and no objects.
            records.write(List.of(new MetricStore.Flush(new RunRow(id, "PROVISIONER", "test", "PROVISION", id, null,
                    new RunRef("PROVISIONER", "PROVISION", id), MetricStatus.DONE, null, at, at, at, 0L),
                    Map.of(), List.of())));
        }
        // Retention runs once, then each row's presence is checked on its own.
        context.getBean(MetricsRetentionJob.class).apply();
        assertThat(records.exists(old)).isFalse();
        assertThat(records.exists(recent)).isTrue();
    }

    private static String connection(String admin, String role, String sourceId, String url) {
        // A mutable HashMap is needed because sourceId is added only when given. Map.of rejects
        // null values, so it also throws if TDP_TEST_DB_USER is unset.
        var body = new HashMap<String, Object>(Map.of("name", "records-" + UUID.randomUUID(),
                "role", role, "url", url, "user", System.getenv("TDP_TEST_DB_USER"),
                "secretRef", "file:" + Stack.passwordFile()));
        if (sourceId != null) {
            body.put("sourceId", sourceId);
        }
        var created = api(port, "POST", "/api/v1/connections", admin, body);
        // A created connection answers 201, and the body shows up in the failure message
        // otherwise; the new id is taken from that body.
        assertThat(created.statusCode()).as(created.body()).isEqualTo(201);
        return JSON.readTree(created.body()).get("id").asString();
    }

    private static JsonNode get(String path) {
        var answer = api(port, "GET", path, viewer, null);
        assertThat(answer.statusCode()).as(answer.body()).isEqualTo(200);
        return JSON.readTree(answer.body());
    }

    /** Reads the path until the answer passes the test, for at most a minute. */
    private static JsonNode poll(String path, Predicate<JsonNode> done) throws InterruptedException {
        // The first read happens before any sleep, and the last answer is returned even if it
        // never passed the test, leaving the failure to the caller's assertions. Each read also
        // asserts status 200.
        JsonNode answer = get(path);
        for (int i = 0; i < 300 && !done.test(answer); i++) {
            Thread.sleep(200);
            answer = get(path);
        }
        return answer;
    }
}
