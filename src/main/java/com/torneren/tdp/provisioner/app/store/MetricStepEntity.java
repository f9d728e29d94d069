/*
 * Stores the totals of one step key of one run in prv_metric_step. MetricRecords builds an entity
 * from the run id and the identifying parts of the key, saves it, and then calls write. A later
 * flush of the same key finds this row by its key and calls write again. Readers turn it back into
 * a StepKey and a StepSums.Sum through key and sum.
 */
package com.torneren.tdp.provisioner.app.store;

import com.torneren.tdp.shared.metrics.ObjectKind;
import com.torneren.tdp.shared.metrics.StepKey;
import com.torneren.tdp.shared.metrics.StepSums;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

/**
 * The sums of one step key in a metric run: domain, step, optional part and optional catalog
 * object. A key has one row per run, which every write of the key overwrites with its new
 * totals. Times are milliseconds.
 */
@Entity
@Table(name = "prv_metric_step")
public class MetricStepEntity {

    /**
     * The sequence hands out ids 50 at a time, so the inserts of one batch seldom need a call to
     * the sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "prv_metric_step_seq")
    @SequenceGenerator(name = "prv_metric_step_seq", sequenceName = "prv_metric_step_seq", allocationSize = 50)
    private Long id;

    @Column(name = "run_id", nullable = false)
    private UUID runId;

    @Column(nullable = false, length = 64)
    private String domain;

    @Column(nullable = false, length = 64)
    private String step;

    @Column(length = 200)
    private String part;

    @Enumerated(EnumType.STRING)
    @Column(name = "object_kind", length = 30)
    private ObjectKind objectKind;

    @Column(name = "object_id")
    private UUID objectId;

    @Column(name = "object_name", length = 200)
    private String objectName;

    @Column(nullable = false)
    private long calls;

    @Column(name = "total_ms", nullable = false)
    private long totalMs;

    @Column(name = "max_ms", nullable = false)
    private long maxMs;

    /** Null while no measure of the key counted rows. */
    @Column(name = "row_count")
    private Long rows;

    @Column(name = "item_count")
    private Long items;

    @Column(nullable = false)
    private long failures;

    @Column(name = "first_started_at")
    private Instant firstStartedAt;

    @Column(name = "last_finished_at")
    private Instant lastFinishedAt;

    protected MetricStepEntity() {
    }

    /**
     * Sets only the parts that identify the key; objectName and every count stay unset until
     * write, which the caller runs right after save.
     */
    MetricStepEntity(UUID runId, StepKey key) {
        this.runId = runId;
        this.domain = key.domain();
        this.step = key.step();
        this.part = key.part();
        this.objectKind = key.objectKind();
        this.objectId = key.objectId();
    }

    /** Takes the totals of a write; the object's name follows its latest spelling. */
    void write(StepSums.Sum sum) {
        // The name is not part of the identity, so a renamed object updates this row instead of
        // adding one.
        objectName = sum.key().objectName();
        calls = sum.counts().calls();
        totalMs = sum.counts().totalMs();
        maxMs = sum.counts().maxMs();
        // rows and items are boxed, so a null in the counts stays null rather than becoming zero.
        rows = sum.counts().rows();
        items = sum.counts().items();
        failures = sum.counts().failures();
        firstStartedAt = sum.firstStartedAt();
        lastFinishedAt = sum.lastFinishedAt();
    }

    UUID runId() {
        return runId;
    }

    /**
     * A null objectId marks a domain-level sum, and then objectKind and objectName are not read;
     * domainTotals selects exactly those rows.
     */
    StepKey key() {
        StepKey key = StepKey.of(domain, step).part(part);
        return objectId == null ? key : key.object(objectKind, objectId, objectName);
    }

    StepSums.Sum sum() {
        return new StepSums.Sum(key(), new StepSums.Counts(calls, totalMs, maxMs, rows, items, failures),
                firstStartedAt, lastFinishedAt);
    }
}
