package com.torneren.tdp.provisioner.contracts;

import com.torneren.tdp.dbmodel.schema.SchemaSnapshot;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * A source schema snapshot as JSON, so that target tables can be planned offline from a saved
 * snapshot. The form is the plain JSON of the snapshot records: one member per record component,
 * under the component's name, with enums by name. Unknown fields fail on reading.
 */
public final class SchemaSnapshotJson {

    private static final JsonMapper JSON = JsonMapper.builder()
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .build();

    private SchemaSnapshotJson() {}

    /** The snapshot as a JSON tree. */
    public static JsonNode write(SchemaSnapshot snapshot) {
        return JSON.valueToTree(snapshot);
    }

    /** Reads a snapshot written by {@link #write}. */
    public static SchemaSnapshot parse(JsonNode json) throws ContentException {
        JsonFields.object(json, "The schema snapshot");
        try {
            return JSON.treeToValue(json, SchemaSnapshot.class);
        } catch (JacksonException | IllegalArgumentException e) {
            // Jackson's message can quote the input, so only a fixed text leaves here.
            throw new ContentException("The schema snapshot is not valid");
        }
    }
}
