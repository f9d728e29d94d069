import com.nimbusds.jwt.JWTClaimsSet;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the TDP Indexer, the service that scans source databases and publishes their
 * structure. It answers the provisioner's calls (IndexerClient) from published structures and
 * stored samples held as JSON files in its folder, read afresh on every call:
 *
 * <ul>
 *   <li>{@code structures/*.json}: one Structure each, in the form StructureJson reads, with two
 *       members of the indexer's own: {@code generation} (the facts generation published with
 *       that revision, optional) and {@code published} (false while that generation is being
 *       prepared; default true). The highest revision of a source is its current structure.</li>
 *   <li>{@code samples/*.json}: {tableId, runId (the scan that stored them), columnIds, rows:
 *       [[text|null]]}, the values the last scan stored for a table.</li>
 * </ul>
 *
 * A run's structure is the source's current one; its tables of the plan are compared with the
 * plan's revision: a table or column gone, or a column of another value type or generation, is
 * 409 STRUCTURE_CHANGED_SINCE_APPROVAL; a column added or otherwise changed is a warning. Stored
 * values are cut to {@link #STORED_TEXT} characters, as the indexer stores them, and only columns
 * the table still has are given; they need a token with the ValueReader role (or Admin, which
 * includes it), since the caller's own token is sent. Scan requests are kept in memory and listed
 * by {@code GET /api/v1/sources/{sourceId}/scans}.
 */
final class Indexer {

    /** How many characters of a value the indexer stores. */
    static final int STORED_TEXT = 24;

    private final Path folder;
    private final boolean storesValues;
    private final List<ObjectNode> scans = new CopyOnWriteArrayList<>();

    /**
     * @param storesValues false answers every stored-sample call with VALUES_DISABLED
     */
    Indexer(Path folder, boolean storesValues) {
        this.folder = folder;
        this.storesValues = storesValues;
    }

    StubHttp http(StubHttp.TokenCheck tokens) {
        return new StubHttp("indexer", tokens)
                .guarded("GET", "/api/v1/sources/([^/]+)/structure", this::structure)
                .guarded("GET", "/api/v1/sources/([^/]+)/generations/([^/]+)/structure", this::generation)
                .guarded("POST", "/api/v1/sources/([^/]+)/run-structure", this::runStructure)
                .guarded("POST", "/api/v1/sources/([^/]+)/scans", this::scan)
                .guarded("GET", "/api/v1/sources/([^/]+)/scans", this::scans)
                .guarded("GET", "/api/v1/tables/([^/]+)/stored-sample", this::storedSample)
                .guarded("GET", "/api/v1/source-identities", this::identities);
    }

    /** A held structure file. */
    private record Published(UUID sourceId, long revision, Long generation, boolean published,
                             ObjectNode structure) {}

    private StubHttp.Answer structure(StubHttp.Call call) {
        List<Published> source = source(StubHttp.uuid(call.group(0), "Source"));
        String revision = call.query().get("revision");
        if (revision == null) {
            return StubHttp.Answer.json(200, source.getLast().structure());
        }
        long wanted;
        try {
            wanted = Long.parseLong(revision);
        } catch (NumberFormatException e) {
            throw new StubHttp.Refusal(400, "INVALID_REQUEST", "The revision is not a number");
        }
        return StubHttp.Answer.json(200, at(source, wanted).structure());
    }

    private StubHttp.Answer generation(StubHttp.Call call) {
        List<Published> source = source(StubHttp.uuid(call.group(0), "Source"));
        Published found = source.stream()
                .filter(p -> p.generation() != null && call.group(1).equals(p.generation().toString()))
                .findFirst()
                .orElseThrow(() -> new StubHttp.Refusal(404, "NOT_FOUND", "Facts generation not found"));
        if (!found.published()) {
            throw new StubHttp.Refusal(409, "FACTS_PREPARING", "The facts generation is not published yet");
        }
        return StubHttp.Answer.json(200, found.structure());
    }

    /** The current structure, with the differences of the plan's tables since the plan's revision. */
    private StubHttp.Answer runStructure(StubHttp.Call call) {
        List<Published> source = source(StubHttp.uuid(call.group(0), "Source"));
        JsonNode body = call.body();
        if (body == null || !body.path("revision").canConvertToLong() || !body.path("tableIds").isArray()) {
            throw new StubHttp.Refusal(400, "INVALID_REQUEST", "Send {revision, tableIds}");
        }
        Published planned = at(source, body.path("revision").longValue());
        Published current = source.getLast();
        ArrayNode warnings = StubHttp.JSON.createArrayNode();
        for (JsonNode id : body.path("tableIds")) {
            JsonNode before = planned.structure().path("tables").path(id.asString());
            if (before.isMissingNode()) {
                throw new StubHttp.Refusal(404, "NOT_FOUND", "Table " + id.asString()
                        + " is not in revision " + planned.revision());
            }
            JsonNode now = current.structure().path("tables").path(id.asString());
            String table = name(before);
            if (now.isMissingNode()) {
                throw changed("Table " + table + " was removed");
            }
            compare(table, before, now, planned.revision(), warnings);
        }
        ObjectNode answer = StubHttp.JSON.createObjectNode();
        answer.set("structure", current.structure());
        answer.set("warnings", warnings);
        return StubHttp.Answer.json(200, answer);
    }

    private static void compare(String table, JsonNode before, JsonNode now, long revision, ArrayNode warnings) {
        Set<String> known = new LinkedHashSet<>();
        for (JsonNode old : before.path("columns")) {
            String id = StubHttp.text(old, "id");
            known.add(id);
            String column = table + "." + StubHttp.text(old, "name");
            JsonNode fresh = column(now, id);
            if (fresh == null) {
                throw changed("Column " + column + " was removed");
            }
            if (!old.path("type").equals(fresh.path("type"))
                    || !old.path("generation").equals(fresh.path("generation"))) {
                throw changed("Column " + column + " changed its value type or generation");
            }
            for (String field : List.of("name", "nativeType", "nullable", "hasDefault", "length",
                    "precision", "scale", "expressions", "enumerated")) {
                if (!Objects.equals(present(old.get(field)), present(fresh.get(field)))) {
                    warnings.add(warning("COLUMN_CHANGED", column, "Column " + column + " changed its "
                            + field + " after revision " + revision));
                    break;
                }
            }
        }
        for (JsonNode fresh : now.path("columns")) {
            if (!known.contains(StubHttp.text(fresh, "id"))) {
                String column = table + "." + StubHttp.text(fresh, "name");
                warnings.add(warning("COLUMN_ADDED", column, "Column " + column
                        + " was added after revision " + revision));
            }
        }
    }

    /** A JSON null and an absent member are the same. */
    private static JsonNode present(JsonNode value) {
        return value == null || value.isNull() ? null : value;
    }

    private static JsonNode column(JsonNode table, String id) {
        for (JsonNode column : table.path("columns")) {
            if (id.equals(StubHttp.text(column, "id"))) {
                return column;
            }
        }
        return null;
    }

    private static String name(JsonNode table) {
        String schema = StubHttp.text(table.path("name"), "schema");
        return (schema == null ? "" : schema + ".") + StubHttp.text(table.path("name"), "name");
    }

    private static ObjectNode warning(String code, String object, String message) {
        ObjectNode w = StubHttp.JSON.createObjectNode();
        w.put("code", code);
        w.put("object", object);
        w.put("message", message);
        return w;
    }

    private static StubHttp.Refusal changed(String message) {
        return new StubHttp.Refusal(409, "STRUCTURE_CHANGED_SINCE_APPROVAL", message);
    }

    /** Records a scan request; the stand-in scans nothing. */
    private StubHttp.Answer scan(StubHttp.Call call) {
        UUID sourceId = StubHttp.uuid(call.group(0), "Source");
        source(sourceId);
        ObjectNode scan = StubHttp.JSON.createObjectNode();
        scan.put("scanId", UUID.randomUUID().toString());
        scan.put("sourceId", sourceId.toString());
        scan.put("requestedBy", StubHttp.caller(call.token()));
        scan.put("requestedAt", Instant.now().toString());
        scans.add(scan);
        return StubHttp.Answer.json(202, scan);
    }

    private StubHttp.Answer scans(StubHttp.Call call) {
        UUID sourceId = StubHttp.uuid(call.group(0), "Source");
        return StubHttp.Answer.json(200, scans.stream()
                .filter(s -> sourceId.toString().equals(StubHttp.text(s, "sourceId"))).toList());
    }

    private StubHttp.Answer storedSample(StubHttp.Call call) {
        if (!storesValues) {
            throw new StubHttp.Refusal(409, "VALUES_DISABLED", "This indexer stores no values");
        }
        String tableId = StubHttp.uuid(call.group(0), "Table").toString();
        JsonNode table = null;
        for (List<Published> source : sources()) {
            JsonNode found = source.getLast().structure().path("tables").path(tableId);
            if (!found.isMissingNode()) {
                table = found;
            }
        }
        if (table == null) {
            throw new StubHttp.Refusal(404, "NOT_FOUND", "Table not found");
        }
        JWTClaimsSet token = call.token();
        Set<String> roles = StubHttp.roles(token);
        if (!roles.contains("ValueReader") && !roles.contains("Admin")) {
            throw new StubHttp.Refusal(403, "FORBIDDEN", "Reading stored values needs the ValueReader role");
        }
        ObjectNode answer = StubHttp.JSON.createObjectNode();
        ArrayNode columnIds = answer.putArray("columnIds");
        ArrayNode rows = answer.putArray("rows");
        answer.putNull("runId");
        for (StubHttp.Held held : StubHttp.readAll(folder.resolve("samples"))) {
            if (!tableId.equalsIgnoreCase(StubHttp.text(held.json(), "tableId"))) {
                continue;
            }
            answer.put("runId", StubHttp.text(held.json(), "runId"));
            // Only the columns the table still has, in the order stored.
            List<Integer> kept = new ArrayList<>();
            JsonNode stored = held.json().path("columnIds");
            for (int i = 0; i < stored.size(); i++) {
                if (column(table, stored.get(i).asString()) != null) {
                    kept.add(i);
                    columnIds.add(stored.get(i).asString());
                }
            }
            for (JsonNode row : held.json().path("rows")) {
                if (row.size() != stored.size()) {
                    throw held.invalid("a row does not have one value per column");
                }
                ArrayNode cells = rows.addArray();
                for (int i : kept) {
                    JsonNode value = row.get(i);
                    if (value.isNull()) {
                        cells.addNull();
                        continue;
                    }
                    String text = value.asString();
                    boolean cut = text.codePointCount(0, text.length()) > STORED_TEXT;
                    ObjectNode cell = cells.addObject();
                    cell.put("text", cut ? text.substring(0, text.offsetByCodePoints(0, STORED_TEXT)) : text);
                    cell.put("cut", cut);
                }
            }
        }
        return StubHttp.Answer.json(200, answer);
    }

    /** The database identities of the sources as they stand now. */
    private StubHttp.Answer identities(StubHttp.Call call) {
        Set<JsonNode> out = new LinkedHashSet<>();
        for (List<Published> source : sources()) {
            JsonNode identity = source.getLast().structure().get("databaseIdentity");
            if (identity != null && identity.isObject()) {
                out.add(identity);
            }
        }
        return StubHttp.Answer.json(200, out);
    }

    private static Published at(List<Published> source, long revision) {
        return source.stream().filter(p -> p.revision() == revision).findFirst()
                .orElseThrow(() -> new StubHttp.Refusal(404, "NOT_FOUND", "No structure at revision " + revision));
    }

    /** A source's structures by revision; 404 for a source never scanned. */
    private List<Published> source(UUID sourceId) {
        return sources().stream().filter(s -> s.getFirst().sourceId().equals(sourceId)).findFirst()
                .orElseThrow(() -> new StubHttp.Refusal(404, "NOT_FOUND", "Source not found"));
    }

    /** The held structures, grouped by source, each group by ascending revision. */
    private List<List<Published>> sources() {
        List<Published> all = new ArrayList<>();
        for (StubHttp.Held held : StubHttp.readAll(folder.resolve("structures"))) {
            ObjectNode json = held.json() instanceof ObjectNode o ? o.deepCopy() : null;
            if (json == null || !json.path("revision").canConvertToLong() || !json.path("tables").isObject()) {
                throw held.invalid("not a structure with revision and tables");
            }
            UUID sourceId;
            try {
                sourceId = UUID.fromString(String.valueOf(StubHttp.text(json, "sourceId")));
            } catch (IllegalArgumentException e) {
                throw held.invalid("sourceId must be a UUID");
            }
            JsonNode generation = json.remove("generation");
            JsonNode published = json.remove("published");
            all.add(new Published(sourceId, json.path("revision").longValue(),
                    generation == null || generation.isNull() ? null : generation.longValue(),
                    published == null || published.isNull() || published.booleanValue(), json));
        }
        all.sort(Comparator.comparing((Published p) -> p.sourceId().toString()).thenComparingLong(Published::revision));
        List<List<Published>> out = new ArrayList<>();
        for (Published p : all) {
            if (out.isEmpty() || !out.getLast().getFirst().sourceId().equals(p.sourceId())) {
                out.add(new ArrayList<>());
            }
            out.getLast().add(p);
        }
        return out;
    }
}
