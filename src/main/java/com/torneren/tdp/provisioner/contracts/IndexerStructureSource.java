package com.torneren.tdp.provisioner.contracts;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.plan.PlanContent;
import com.torneren.tdp.provisioner.core.plan.PlanTable;
import com.torneren.tdp.provisioner.core.ports.StoredSample;
import com.torneren.tdp.provisioner.core.ports.StructureSource;

import java.util.Set;
import java.util.UUID;

/**
 * The structure source backed by the indexer. A plan's structure is read at the indexer revision
 * the plan was made against; the previews, filters and rule checks without a generation read the
 * current structure.
 */
public final class IndexerStructureSource implements StructureSource {

    private final IndexerClient indexer;

    public IndexerStructureSource(IndexerClient indexer) {
        this.indexer = indexer;
    }

    @Override
    public Structure structure(PlanContent content) {
        return indexer.structure(content.sourceId(), content.indexerRevision());
    }

    @Override
    public Structure current(UUID sourceId) {
        return indexer.structure(sourceId, null);
    }

    @Override
    public Structure forRuleChecks(UUID sourceId, Set<UUID> columnIds, long generation) {
        return indexer.generation(sourceId, generation);
    }

    /** The indexer compares the plan's revision with the live source for the plan's tables. */
    @Override
    public ForRun forRun(PlanContent content) {
        return indexer.forRun(content.sourceId(), content.indexerRevision(),
                content.tables().stream().map(PlanTable::tableId).toList());
    }

    @Override
    public void scanTestDatabase(UUID testDatabaseSourceId) {
        indexer.scan(testDatabaseSourceId);
    }

    @Override
    public StoredSample storedSample(UUID tableId) {
        return indexer.storedSample(tableId);
    }

    @Override
    public Set<DatabaseIdentity> sourceIdentities() {
        return indexer.sourceIdentities();
    }
}
