package com.torneren.tdp.provisioner.core.ports;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.plan.PlanContent;
import com.torneren.tdp.provisioner.core.run.SchemaWarning;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The structure facet a processor runs from — the areas, tables, columns and links the plan
 * refers to. A processor only ever sees the model, never how it was obtained.
 *
 * <p>{@link #structure} is the design-time read. {@link #current} reads the database's structure
 * as it stands now; sources without an indexer refuse it.
 */
public interface StructureSource {

    int RULE_CHECK_COLUMNS = 100;

    Structure structure(PlanContent content);

    /** The structure used for display and validation. The default is identical to
     *  {@link #structure}. */
    default Structure forPreview(PlanContent content) { return structure(content); }

    /** The database's structure as it stands right now. Sources with no database to read behind
     *  them refuse rather than guessing at a structure. */
    default Structure current(UUID sourceId) {
        // Throwing stops callers from quietly working on a guessed structure. Every default below
        // that delegates here refuses the same way.
        throw new SourceException("INDEXER_NOT_CONFIGURED",
                "Set tdp.indexer.url to read the indexer structure");
    }

    /** Structure facts for the column-mapping preview of the given tables. */
    default Structure forColumnPreview(UUID sourceId, java.util.Set<UUID> tableIds) {
        // The table set is ignored and the whole current structure is returned, so this also
        // refuses without an indexer.
        return current(sourceId);
    }

    /** Structure facts for the field-rule checks of the given columns. */
    default Structure forRuleChecks(UUID sourceId, java.util.Set<UUID> columnIds) {
        // The column set is ignored. The result and the refusal are the same as for current.
        return current(sourceId);
    }

    /** Facts from the given published generation; unavailable without an indexer. */
    default Structure forRuleChecks(
            UUID sourceId, java.util.Set<UUID> columnIds, long generation) {
        // Unlike the two-argument overload, this never falls back to current, even where current
        // is overridden.
        throw new SourceException(
                "INDEXER_NOT_CONFIGURED", "Published facts are unavailable");
    }

    /** Structure facts for a read-time filter on one table. */
    default Structure forFilter(UUID sourceId, UUID tableId) {
        // The table id is ignored, so a filter sees the same current structure as the other
        // previews.
        return current(sourceId);
    }

    /** Reads the structure for a run together with the warnings about how it differs from the
     *  plan. The default reports no warnings. */
    default ForRun forRun(PlanContent content) {
        // With no warnings, the run treats its structure as matching the plan exactly.
        return new ForRun(structure(content), java.util.List.of());
    }

    /** The structure the run works from and the differences it found. */
    record ForRun(Structure structure, List<SchemaWarning> warnings) {
        public ForRun {
            // The copy makes the warnings fixed after construction. A null list or a null element
            // throws.
            warnings = List.copyOf(warnings);
        }
    }

    /** Scans the test database; requires an indexer. */
    default void scanTestDatabase(UUID testDatabaseSourceId) {
        throw new SourceException("INDEXER_NOT_CONFIGURED",
                "Set tdp.indexer.url to scan the test database");
    }

    /** Values already stored for the table's columns; requires an indexer. */
    default StoredSample storedSample(UUID tableId) {
        throw new SourceException("INDEXER_NOT_CONFIGURED",
                "Set tdp.indexer.url to read stored values");
    }

    /** Identities of the source databases this structure source reads; none by default. */
    default java.util.Set<DatabaseIdentity> sourceIdentities() {
        return java.util.Set.of();
    }
}
