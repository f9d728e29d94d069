import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the TDP Designer, the service where plans are edited and approved. It answers the
 * provisioner's three calls (DesignerPlanVersionSource.Client) from plan versions, test requests
 * and column classifications held as JSON files in its folder, read afresh on every call:
 *
 * <ul>
 *   <li>{@code plan-versions/*.json}: {planId, versionId, createdAt, events: [{action: PROPOSE|
 *       APPROVE|REJECT|RETIRE, by: "user:NAME", at: instant}], content: PlanContent}.</li>
 *   <li>{@code test-requests/*.json}: {id, planVersionId, sourceConnectionId, targetConnectionId,
 *       requestedBy, approvedBy|null, approvedAt|null}.</li>
 *   <li>{@code classifications.json}: [{tableId, columnId, domains: [name]}], what the Designer
 *       now knows to be personal data.</li>
 * </ul>
 *
 * What a version is follows from its events, in time order: PROPOSE makes a draft PROPOSED, APPROVE
 * by someone other than the proposer makes it APPROVED (approvedAt is then), REJECT makes it
 * REJECTED, RETIRE makes an approved version RETIRED; any other step is a fault of the data. Its
 * number is its place among the plan's proposed versions, by proposal time; its content hash is
 * the SHA-256 of the canonical JSON of its content (as CanonicalJson.sha256Json computes it), fixed
 * once proposed. A draft has neither.
 */
final class Designer {

    /** The table modes that copy rows (TableMode.takesRows). */
    private static final Set<String> TAKES_ROWS = Set.of("ROOT", "REACHED", "ALL_ROWS");

    private final Path folder;

    Designer(Path folder) {
        this.folder = folder;
    }

    StubHttp http(StubHttp.TokenCheck tokens) {
        return new StubHttp("designer", tokens)
                .guarded("GET", "/api/v1/plan-versions/([^/]+)", this::planVersion)
                .guarded("POST", "/api/v1/plan-versions/([^/]+)/privacy-checks", this::privacyCheck)
                .guarded("POST", "/api/v1/test-requests/([^/]+)/checks", this::testRequestCheck);
    }

    /** A held version with what follows from its events. */
    private record Version(UUID planId, UUID versionId, String status, Instant proposedAt,
                           Instant approvedAt, String approvedBy, JsonNode content) {}

    private StubHttp.Answer planVersion(StubHttp.Call call) {
        UUID id = StubHttp.uuid(call.group(0), "Plan version");
        List<Version> versions = versions();
        Version v = find(versions, id);
        List<Version> proposed = versions.stream()
                .filter(o -> o.planId().equals(v.planId()) && o.proposedAt() != null)
                .sorted(Comparator.comparing(Version::proposedAt).thenComparing(Version::versionId))
                .toList();
        ObjectNode body = StubHttp.JSON.createObjectNode();
        body.put("planId", v.planId().toString());
        body.put("versionId", v.versionId().toString());
        if (v.proposedAt() == null) {
            body.putNull("number");
            body.putNull("contentSha256");
        } else {
            body.put("number", proposed.indexOf(v) + 1);
            body.put("contentSha256", sha256(v.content()));
        }
        body.put("status", v.status());
        body.put("approvedAt", v.approvedAt() == null ? null : v.approvedAt().toString());
        body.put("approvedBy", v.approvedBy());
        body.set("content", v.content());
        return StubHttp.Answer.json(200, body);
    }

    /**
     * Passes when every column now classified as personal data, in a table whose rows the version
     * copies, is masked (has a rule other than KEEP, or no rule, so it is not copied as it is) and
     * was known as such when the version was made (its privacyEvidence names every current domain).
     */
    private StubHttp.Answer privacyCheck(StubHttp.Call call) {
        Version v = find(versions(), StubHttp.uuid(call.group(0), "Plan version"));
        Map<String, String> rules = new HashMap<>();
        Set<String> copied = new HashSet<>();
        for (JsonNode table : v.content().path("tables")) {
            if (!TAKES_ROWS.contains(StubHttp.text(table, "mode"))) {
                continue;
            }
            copied.add(StubHttp.text(table, "tableId"));
            for (JsonNode column : table.path("columns")) {
                String code = StubHttp.text(column.path("algorithm"), "code");
                if (code != null) {
                    rules.put(StubHttp.text(column, "columnId"), code);
                }
            }
        }
        Map<String, Set<String>> evidence = new HashMap<>();
        for (JsonNode entry : v.content().path("privacyEvidence")) {
            Set<String> domains = evidence.computeIfAbsent(StubHttp.text(entry, "columnId"), k -> new HashSet<>());
            entry.path("domains").forEach(d -> domains.add(d.asString()));
        }
        StubHttp.Held held = classifications();
        for (JsonNode entry : held == null ? List.<JsonNode>of() : held.json().values()) {
            String column = StubHttp.text(entry, "columnId");
            if (!copied.contains(StubHttp.text(entry, "tableId")) || entry.path("domains").isEmpty()) {
                continue;
            }
            if ("KEEP".equals(rules.get(column))) {
                throw new StubHttp.Refusal(409, "PRIVACY_CHECK_FAILED",
                        "Column " + column + " holds personal data and is copied unmasked");
            }
            Set<String> known = evidence.getOrDefault(column, Set.of());
            for (JsonNode domain : entry.path("domains")) {
                if (!known.contains(domain.asString())) {
                    throw new StubHttp.Refusal(409, "PRIVACY_CHECK_FAILED", "Column " + column
                            + " was classified as " + domain.asString() + " after the version was made");
                }
            }
        }
        return new StubHttp.Answer(204, null, null);
    }

    /** Passes when the request is approved by this approver for exactly this version, source and target. */
    private StubHttp.Answer testRequestCheck(StubHttp.Call call) {
        UUID id = StubHttp.uuid(call.group(0), "Test request");
        JsonNode asked = call.body();
        JsonNode request = null;
        for (StubHttp.Held held : StubHttp.readAll(folder.resolve("test-requests"))) {
            if (id.toString().equalsIgnoreCase(StubHttp.text(held.json(), "id"))) {
                request = held.json();
            }
        }
        if (request == null) {
            throw new StubHttp.Refusal(404, "NOT_FOUND", "Test request not found");
        }
        if (StubHttp.text(request, "approvedBy") == null) {
            throw notApproved("The test request is not approved");
        }
        if (!StubHttp.text(request, "approvedBy").equals(StubHttp.text(asked, "approver"))) {
            throw notApproved("The test request was approved by someone else");
        }
        for (String field : List.of("planVersionId", "sourceConnectionId", "targetConnectionId")) {
            String held = StubHttp.text(request, field);
            String sent = StubHttp.text(asked, field);
            if (held == null || sent == null || !held.equalsIgnoreCase(sent)) {
                throw notApproved("The test request was approved for another " + field);
            }
        }
        return new StubHttp.Answer(204, null, null);
    }

    private static StubHttp.Refusal notApproved(String message) {
        return new StubHttp.Refusal(409, "APPROVED_TEST_REQUEST_REQUIRED", message);
    }

    private StubHttp.Held classifications() {
        Path file = folder.resolve("classifications.json");
        if (!file.toFile().isFile()) {
            return null;
        }
        StubHttp.Held held = StubHttp.read(file);
        if (!held.json().isArray()) {
            throw held.invalid("not an array of {tableId, columnId, domains}");
        }
        return held;
    }

    private static Version find(List<Version> versions, UUID id) {
        return versions.stream().filter(v -> v.versionId().equals(id)).findFirst()
                .orElseThrow(() -> new StubHttp.Refusal(404, "PLAN_VERSION_NOT_FOUND",
                        "Plan version not found"));
    }

    private List<Version> versions() {
        List<Version> out = new ArrayList<>();
        for (StubHttp.Held held : StubHttp.readAll(folder.resolve("plan-versions"))) {
            out.add(version(held));
        }
        return out;
    }

    /** Replays a version's events. */
    private static Version version(StubHttp.Held held) {
        JsonNode json = held.json();
        UUID planId;
        UUID versionId;
        try {
            planId = UUID.fromString(String.valueOf(StubHttp.text(json, "planId")));
            versionId = UUID.fromString(String.valueOf(StubHttp.text(json, "versionId")));
        } catch (IllegalArgumentException e) {
            throw held.invalid("planId and versionId must be UUIDs");
        }
        if (!json.path("content").isObject()) {
            throw held.invalid("content must be an object");
        }
        record Event(String action, String by, Instant at) {}
        List<Event> events = new ArrayList<>();
        for (JsonNode e : json.path("events")) {
            try {
                events.add(new Event(StubHttp.text(e, "action"), StubHttp.text(e, "by"),
                        Instant.parse(String.valueOf(StubHttp.text(e, "at")))));
            } catch (DateTimeParseException x) {
                throw held.invalid("an event's at is not an instant");
            }
        }
        events.sort(Comparator.comparing(Event::at));
        String status = "DRAFT";
        Instant proposedAt = null;
        String proposedBy = null;
        Instant approvedAt = null;
        String approvedBy = null;
        for (Event e : events) {
            String next = switch (status + " " + e.action()) {
                case "DRAFT PROPOSE" -> "PROPOSED";
                case "PROPOSED APPROVE" -> e.by() != null && !e.by().equals(proposedBy) ? "APPROVED" : null;
                case "PROPOSED REJECT" -> "REJECTED";
                case "APPROVED RETIRE" -> "RETIRED";
                default -> null;
            };
            if (next == null) {
                throw held.invalid(e.action() + " by " + e.by() + " at " + e.at() + " cannot follow "
                        + status + (status.equals("PROPOSED") ? " (the proposer cannot approve)" : ""));
            }
            if (next.equals("PROPOSED")) {
                proposedAt = e.at();
                proposedBy = e.by();
            } else if (next.equals("APPROVED")) {
                approvedAt = e.at();
                approvedBy = e.by();
            }
            status = next;
        }
        return new Version(planId, versionId, status, proposedAt, approvedAt, approvedBy, json.get("content"));
    }

    /**
     * The lower-case hex SHA-256 of the canonical JSON text: object keys sorted by UTF-16 code
     * units, no whitespace, the shortest string escapes, integers in plain decimal. A number with
     * a fraction has no canonical form.
     */
    static String sha256(JsonNode content) {
        StringBuilder text = new StringBuilder();
        canonical(content, text);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void canonical(JsonNode node, StringBuilder out) {
        switch (node.getNodeType()) {
            case OBJECT -> {
                TreeMap<String, JsonNode> sorted = new TreeMap<>();
                node.properties().forEach(e -> sorted.put(e.getKey(), e.getValue()));
                out.append('{');
                String comma = "";
                for (var e : sorted.entrySet()) {
                    out.append(comma);
                    comma = ",";
                    string(e.getKey(), out);
                    out.append(':');
                    canonical(e.getValue(), out);
                }
                out.append('}');
            }
            case ARRAY -> {
                out.append('[');
                String comma = "";
                for (JsonNode element : node.values()) {
                    out.append(comma);
                    comma = ",";
                    canonical(element, out);
                }
                out.append(']');
            }
            case STRING -> string(node.stringValue(), out);
            case NUMBER -> {
                BigDecimal n = node.decimalValue().stripTrailingZeros();
                if (n.scale() > 0) {
                    throw new IllegalStateException("The content holds a number with a fraction");
                }
                BigInteger value = n.toBigIntegerExact();
                out.append(value);
            }
            case BOOLEAN -> out.append(node.booleanValue());
            case NULL -> out.append("null");
            default -> throw new IllegalStateException("Not a JSON value: " + node.getNodeType());
        }
    }

    private static void string(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        out.append('"');
    }
}
