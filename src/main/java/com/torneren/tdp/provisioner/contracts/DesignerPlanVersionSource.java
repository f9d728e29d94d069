package com.torneren.tdp.provisioner.contracts;

import com.torneren.tdp.provisioner.core.plan.PlanContent;
import com.torneren.tdp.provisioner.core.plan.PlanStatus;
import com.torneren.tdp.provisioner.core.plan.PlanVersion;
import com.torneren.tdp.provisioner.core.ports.PlanVersionSource;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.shared.json.CanonicalJson;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Plan versions, test request approvals and privacy re-checks from the designer, the service
 * where plans are edited and approved. The designer's content hash is kept as the declared one;
 * the provisioner computes its own over the canonical text of the content as received, so a run
 * can tell the two apart.
 */
public final class DesignerPlanVersionSource implements PlanVersionSource {

    private final Client designer;

    public DesignerPlanVersionSource(Client designer) {
        this.designer = designer;
    }

    /**
     * The designer client.
     *
     * @param url     tdp.designer.url, the base the paths of {@link Client} follow
     * @param tokens  the bearer token of each call
     * @param timeout bounds each call; null means 30 seconds
     */
    public static Client client(String url, Supplier<String> tokens, Duration timeout) {
        return new Client(new PeerHttp("designer", url, tokens, timeout,
                "DESIGNER_UNAVAILABLE", "DESIGNER_UNAVAILABLE"));
    }

    @Override
    public PlanVersion planVersion(UUID planVersionId) {
        return designer.planVersion(planVersionId);
    }

    @Override
    public void checkPrivacy(UUID planVersionId) {
        designer.checkPrivacy(planVersionId, () -> false);
    }

    @Override
    public void checkPrivacy(UUID planVersionId, BooleanSupplier cancelled) {
        designer.checkPrivacy(planVersionId, cancelled);
    }

    @Override
    public void checkTestRequest(UUID requestId, UUID version, UUID source, UUID target,
                                 String approver) {
        designer.checkTestRequest(requestId, version, source, target, approver);
    }

    /**
     * HTTP client of the designer. Paths are relative to tdp.designer.url; every call sends a
     * bearer token.
     *
     * <ul>
     *   <li>{@code GET /api/v1/plan-versions/{versionId}}: answers {"planId": UUID,
     *       "versionId": UUID, "number": int|null, "status": "DRAFT"|"PROPOSED"|"APPROVED"|
     *       "REJECTED"|"RETIRED", "contentSha256": hex|null, "approvedAt": ISO-8601 instant|null,
     *       "content": PlanContent}, where content has the PlanContent form of the provisioner
     *       API (read by {@link PlanContentJson}). 404 gives PLAN_VERSION_NOT_FOUND. Other
     *       members are ignored.</li>
     *   <li>{@code POST /api/v1/test-requests/{requestId}/checks} with {"planVersionId",
     *       "sourceConnectionId", "targetConnectionId", "approver"}: 200 or 204 when the request
     *       is approved by that approver for exactly that version, source and target; 404 or
     *       409 give APPROVED_TEST_REQUEST_REQUIRED.</li>
     *   <li>{@code POST /api/v1/plan-versions/{versionId}/privacy-checks} without a body: 200 or
     *       204 when the version still passes its privacy rules; 409 {"code", "message"} when
     *       not, passed on with that code (PRIVACY_CHECK_FAILED when the body has none).</li>
     * </ul>
     *
     * <p>Other error answers are {"code", "message"} with a 4xx status and are passed on. A
     * designer that does not answer, answers 5xx, 401 or 403, or answers outside these forms
     * gives DESIGNER_UNAVAILABLE.
     */
    public static final class Client {

        private final PeerHttp http;

        Client(PeerHttp http) {
            this.http = http;
        }

        /** One plan version with its content. */
        public PlanVersion planVersion(UUID versionId) {
            PeerHttp.Answer answer = http.exchange("GET", "/api/v1/plan-versions/" + versionId, null);
            if (answer.status() == 404) {
                throw new SourceException("PLAN_VERSION_NOT_FOUND", "Plan version not found");
            }
            JsonNode body = http.okBody(answer);
            try {
                PlanVersion version = planVersion(body);
                if (!versionId.equals(version.versionId())) {
                    throw new ContentException("The designer sent another plan version");
                }
                return version;
            } catch (ContentException e) {
                throw http.contract(e);
            }
        }

        private static PlanVersion planVersion(JsonNode body) throws ContentException {
            JsonFields.object(body, "The plan version");
            JsonNode content = JsonFields.required(body, "content");
            PlanContent parsed = PlanContentJson.parse(content);
            String computed;
            try {
                // The same hash a draft gets: over the canonical form of the content's text.
                computed = CanonicalJson.sha256Json(content.toString());
            } catch (IllegalArgumentException e) {
                throw new ContentException("The plan content has no canonical form");
            }
            String approvedAt = JsonFields.text(body, "approvedAt");
            try {
                return new PlanVersion(JsonFields.requiredUuid(body, "planId"),
                        JsonFields.requiredUuid(body, "versionId"),
                        JsonFields.optionalInt(body, "number"),
                        JsonFields.requiredEnum(body, "status", PlanStatus.class),
                        JsonFields.text(body, "contentSha256"),
                        computed,
                        parsed,
                        approvedAt == null ? null : Instant.parse(approvedAt));
            } catch (DateTimeParseException e) {
                throw new ContentException("The field approvedAt is not an instant");
            }
        }

        /** Passes only when the approver approved this request for this version, source and target. */
        public void checkTestRequest(UUID requestId, UUID version, UUID source, UUID target,
                                     String approver) {
            ObjectNode body = PeerHttp.object();
            body.put("planVersionId", version.toString());
            body.put("sourceConnectionId", source.toString());
            body.put("targetConnectionId", target.toString());
            body.put("approver", approver);
            PeerHttp.Answer answer = http.exchange("POST",
                    "/api/v1/test-requests/" + requestId + "/checks", body);
            if (answer.status() == 404 || answer.status() == 409) {
                throw new SourceException("APPROVED_TEST_REQUEST_REQUIRED",
                        "An approved test request is required");
            }
            http.ok(answer);
        }

        /** Passes only when the version still passes its privacy rules; stops when cancelled. */
        public void checkPrivacy(UUID versionId, BooleanSupplier cancelled) {
            PeerHttp.Answer answer = http.exchange("POST",
                    "/api/v1/plan-versions/" + versionId + "/privacy-checks", null, cancelled);
            if (answer.status() == 409) {
                SourceException refused = http.failure(answer);
                // A refusal without its own code still has to stop the run as a privacy failure.
                throw "DESIGNER_UNAVAILABLE".equals(refused.code())
                        ? new SourceException("PRIVACY_CHECK_FAILED",
                                "The plan version no longer passes its privacy check")
                        : refused;
            }
            http.ok(answer);
        }
    }
}
