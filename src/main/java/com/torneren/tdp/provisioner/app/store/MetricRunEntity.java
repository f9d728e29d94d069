/*
 * Stores one metric run in prv_metric_run and its facts in prv_metric_fact, keyed by run id.
 * MetricRecords creates an entity with only an id, calls write to fill every column, and only then
 * persists it; an existing run is found and written again in place. Readers get the state back
 * through row, which rebuilds the RunRow, and facts, which unwraps the stored values.
 */
package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.shared.metrics.FactValue;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.RunRow;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.MapKeyEnumerated;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One metric run as last written: its row and its facts. Every write replaces the whole state,
 * so a run written again after a lost write ends up the same.
 */
@Entity
@Table(name = "prv_metric_run")
public class MetricRunEntity {

    @Id
    private UUID id;

    @Column(nullable = false, length = 64)
    private String component;

    @Column(length = 100)
    private String version;

    @Column(nullable = false, length = 64)
    private String kind;

    @Column(name = "subject_id")
    private UUID subjectId;

    @Column(name = "source_id")
    private UUID sourceId;

    /** The root work; a run that is its own root names itself here. */
    @Column(name = "root_component", nullable = false, length = 64)
    private String rootComponent;

    @Column(name = "root_kind", nullable = false, length = 64)
    private String rootKind;

    @Column(name = "root_id", nullable = false)
    private UUID rootId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private MetricStatus status;

    @Column(name = "error_code", length = 100)
    private String errorCode;

    @Column(name = "started_at", nullable = false)
    private Instant startedAt;

    @Column(name = "last_seen_at", nullable = false)
    private Instant lastSeenAt;

    @Column(name = "finished_at")
    private Instant finishedAt;

    @Column(name = "duration_ms")
    private Long durationMs;

    /** Facts by name; read with the run, since every reader shows them. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "prv_metric_fact", joinColumns = @JoinColumn(name = "run_id"))
    @MapKeyEnumerated(EnumType.STRING)
    @MapKeyColumn(name = "fact", length = 64)
    private Map<MetricFact, MetricFactValue> facts = new HashMap<>();

    /**
     * JPA needs this constructor to load rows; every field stays null except the empty fact map.
     */
    protected MetricRunEntity() {
    }

    /**
     * The required columns stay null after this, so write must run before persist or the insert
     * breaks the not-null constraints.
     */
    MetricRunEntity(UUID id) {
        this.id = id;
    }

    /** Takes the row and the facts of a write, replacing what was stored. */
    void write(RunRow row, Map<MetricFact, FactValue> values) {
        component = row.component();
        version = row.version();
        kind = row.kind();
        subjectId = row.subjectId();
        sourceId = row.sourceId();
        // The root reference is kept as three separate columns, so MetricRecords can filter on
        // root_id; row joins them back into one RunRef.
        rootComponent = row.root().component();
        rootKind = row.root().kind();
        rootId = row.root().id();
        status = row.status();
        errorCode = row.errorCode();
        startedAt = row.startedAt();
        lastSeenAt = row.lastSeenAt();
        finishedAt = row.finishedAt();
        durationMs = row.durationMs();
        // Clearing first drops facts the new write no longer carries: a run stored with facts A
        // and B, then written with only A, keeps only A.
        facts.clear();
        values.forEach((fact, value) -> facts.put(fact, new MetricFactValue(value)));
    }

    /**
     * Field for field the inverse of write, so reading a run just written gives back the same
     * RunRow.
     */
    RunRow row() {
        return new RunRow(id, component, version, kind, subjectId, sourceId,
                new RunRef(rootComponent, rootKind, rootId), status, errorCode, startedAt, lastSeenAt,
                finishedAt, durationMs);
    }

    /**
     * Returns a new EnumMap, which iterates in MetricFact declaration order, and callers changing
     * it leave the entity untouched.
     */
    Map<MetricFact, FactValue> facts() {
        Map<MetricFact, FactValue> out = new EnumMap<>(MetricFact.class);
        facts.forEach((fact, value) -> out.put(fact, value.value()));
        return out;
    }
}
