package com.torneren.tdp.provisioner.contracts;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.provisioner.core.ports.StoredSample;
import com.torneren.tdp.provisioner.core.ports.StructureSource;
import com.torneren.tdp.provisioner.core.run.SchemaWarning;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * HTTP client of the indexer, the service that scans source databases and publishes their
 * structure. Paths are relative to tdp.indexer.url; every call sends a bearer token and answers
 * JSON in the forms described on {@link StructureJson}.
 *
 * <ul>
 *   <li>{@code GET /api/v1/sources/{sourceId}/structure?revision={revision}}: the structure of a
 *       source at an indexer revision; without {@code revision}, as it stands now. Answers a
 *       Structure.</li>
 *   <li>{@code GET /api/v1/sources/{sourceId}/generations/{generation}/structure}: the structure
 *       of a published facts generation. Answers a Structure; 409 FACTS_PREPARING while the
 *       generation is not published.</li>
 *   <li>{@code POST /api/v1/sources/{sourceId}/run-structure} with {"revision": long,
 *       "tableIds": [UUID]}: the structure a run works from, compared with the live source for
 *       the plan's tables. Answers {"structure": Structure, "warnings": [SchemaWarning]}.</li>
 *   <li>{@code POST /api/v1/sources/{sourceId}/scans} without a body: starts a background scan;
 *       answers 202 or 204 without waiting for it.</li>
 *   <li>{@code GET /api/v1/tables/{tableId}/stored-sample}: the values the last scan stored for a
 *       table, read with the caller's token. Answers a StoredSample; 409 VALUES_DISABLED when
 *       the indexer stores no values.</li>
 *   <li>{@code GET /api/v1/source-identities}: the identities of the databases the indexer
 *       scans. Answers [DatabaseIdentity].</li>
 * </ul>
 *
 * <p>An error answer is {"code", "message"} with a 4xx status, e.g. 404 NOT_FOUND for an unknown
 * source or table, 409 STRUCTURE_CHANGED_SINCE_APPROVAL; its code and message are passed on.
 * A peer that does not answer, or answers 5xx, 401 or 403, gives INDEXER_UNAVAILABLE; an answer
 * outside these forms gives INDEXER_CONTRACT.
 */
public final class IndexerClient {

    private final PeerHttp http;

    IndexerClient(PeerHttp http) {
        this.http = http;
    }

    /** The source's structure at a revision, or the current one when the revision is null. */
    public Structure structure(UUID sourceId, Long revision) {
        return structure(http.exchange("GET", "/api/v1/sources/" + sourceId + "/structure"
                + (revision == null ? "" : "?revision=" + revision), null));
    }

    /** The structure of a published facts generation. */
    public Structure generation(UUID sourceId, long generation) {
        return structure(http.exchange("GET", "/api/v1/sources/" + sourceId + "/generations/"
                + generation + "/structure", null));
    }

    /** The structure a run works from, with the differences the indexer found for its tables. */
    public StructureSource.ForRun forRun(UUID sourceId, long revision, Collection<UUID> tableIds) {
        ObjectNode body = PeerHttp.object();
        body.put("revision", revision);
        var tables = body.putArray("tableIds");
        tableIds.forEach(id -> tables.add(id.toString()));
        JsonNode answer = http.okBody(http.exchange("POST",
                "/api/v1/sources/" + sourceId + "/run-structure", body));
        try {
            JsonFields.object(answer, "The run structure");
            Structure structure = StructureJson.structure(JsonFields.required(answer, "structure"));
            List<SchemaWarning> warnings = JsonFields.list(answer, "warnings", StructureJson::warning);
            return new StructureSource.ForRun(structure, warnings == null ? List.of() : warnings);
        } catch (ContentException e) {
            throw http.contract(e);
        }
    }

    /** Starts a background scan of a source. */
    public void scan(UUID sourceId) {
        http.ok(http.exchange("POST", "/api/v1/sources/" + sourceId + "/scans", null));
    }

    /** The values the last scan stored for a table. */
    public StoredSample storedSample(UUID tableId) {
        JsonNode answer = http.okBody(http.exchange("GET",
                "/api/v1/tables/" + tableId + "/stored-sample", null));
        try {
            return StructureJson.storedSample(answer);
        } catch (ContentException e) {
            throw http.contract(e);
        }
    }

    /** The identities of the databases the indexer scans. */
    public Set<DatabaseIdentity> sourceIdentities() {
        JsonNode answer = http.okBody(http.exchange("GET", "/api/v1/source-identities", null));
        if (!answer.isArray()) {
            throw http.contract(new ContentException("The source identities are not an array"));
        }
        Set<DatabaseIdentity> identities = new HashSet<>();
        try {
            for (JsonNode identity : answer) {
                identities.add(StructureJson.identity(identity));
            }
        } catch (ContentException e) {
            throw http.contract(e);
        }
        return Set.copyOf(identities);
    }

    private Structure structure(PeerHttp.Answer answer) {
        try {
            return StructureJson.structure(http.okBody(answer));
        } catch (ContentException e) {
            throw http.contract(e);
        }
    }
}
