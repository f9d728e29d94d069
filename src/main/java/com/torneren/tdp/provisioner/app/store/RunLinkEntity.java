/*
 * Holds per-run figures for one link, keyed by run id and link id through the Key record. The
 * constructor records the identity and name, leaving zero counts and the NONE strategy. Later,
 * counts overwrites all four figures together.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.UUID;

@Entity
@Table(name = "prv_run_link")
@IdClass(RunLinkEntity.Key.class)
public class RunLinkEntity {

    @Id
    @Column(name = "run_id")
    private UUID runId;

    @Id
    @Column(name = "link_id")
    private UUID linkId;

    @Column(name = "link_name", length = 1000)
    private String linkName;

    /**
     * These primitive longs map to non-null columns and stay zero until counts is called.
     */
    @Column(name = "rows_to_parents", nullable = false)
    private long rowsToParents;

    @Column(name = "rows_to_children", nullable = false)
    private long rowsToChildren;

    @Column(name = "missing_parents", nullable = false)
    private long missingParents;

    @Column(name = "cycle_strategy", nullable = false, length = 30)
    private String cycleStrategy = "NONE";

    protected RunLinkEntity() {
    }

    public RunLinkEntity(UUID runId, UUID linkId, String linkName) {
        this.runId = runId;
        this.linkId = linkId;
        this.linkName = linkName;
    }

    /**
     * Replaces every count and the strategy rather than adding to them, so calling it twice keeps
     * only the second set of values.
     */
    public void counts(long toParents, long toChildren, long missing, String strategy) {
        this.rowsToParents = toParents;
        this.rowsToChildren = toChildren;
        this.missingParents = missing;
        this.cycleStrategy = strategy;
    }

    public UUID getRunId() {
        return runId;
    }

    public UUID getLinkId() {
        return linkId;
    }

    public String getLinkName() {
        return linkName;
    }

    public long getRowsToParents() {
        return rowsToParents;
    }

    public long getRowsToChildren() {
        return rowsToChildren;
    }

    public long getMissingParents() {
        return missingParents;
    }

    public String getCycleStrategy() {
        return cycleStrategy;
    }

    public record Key(UUID runId, UUID linkId) implements Serializable {

        public Key() {
            this(null, null);
        }
    }
}
