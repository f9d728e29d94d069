/*
 * Persists one RowTrace of a run, keyed by the trace's own row id, with the run id added because
 * RowTrace carries none. The constructor flattens the trace into columns and trace() builds it
 * again in the same component order.
 */
package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.provisioner.core.run.RowTrace;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

@Entity
@Table(name = "prv_run_trace")
public class RunTraceEntity {

    /**
     * Taken from row.rowId() instead of being generated, so saving the same row id twice conflicts
     * on the primary key.
     */
    @Id
    private UUID id;

    @Column(name = "run_id", nullable = false)
    private UUID runId;

    @Column(name = "table_id", nullable = false)
    private UUID tableId;

    @Column(name = "row_ordinal", nullable = false)
    private long ordinal;

    @Column(length = 20, nullable = false)
    private String reason;

    @Column(name = "link_id")
    private UUID linkId;

    @Column(name = "cause_row_id")
    private UUID causeRowId;

    protected RunTraceEntity() {
    }

    public RunTraceEntity(UUID runId, RowTrace row) {
        this.id = row.rowId();
        this.runId = runId;
        this.tableId = row.tableId();
        this.ordinal = row.ordinal();
        this.reason = row.reason();
        this.linkId = row.linkId();
        this.causeRowId = row.causeRowId();
    }

    public UUID getId() {
        return id;
    }

    public UUID getRunId() {
        return runId;
    }

    public RowTrace trace() {
        // The run id is not part of RowTrace, so it is left out of the rebuilt trace.
        return new RowTrace(id, tableId, ordinal, reason, linkId, causeRowId);
    }
}
