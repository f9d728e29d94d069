/*
 * Maps one log entry of a run to prv_run_log, with optional structured details kept in a separate
 * owned StoredValues row. All values arrive through the public constructor, and the class exposes
 * getters only. The id is filled in from a database sequence when the row is persisted, so it is
 * null before then.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

@Entity
@Table(name = "prv_run_log")
public class RunLogEntity {

    /**
     * Ids are reserved from the sequence in blocks of 50, so they can skip values and need not
     * follow insertion order across processes.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "prv_run_log_seq")
    @SequenceGenerator(name = "prv_run_log_seq", sequenceName = "prv_run_log_seq", allocationSize = 50)
    private Long id;

    /**
     * Stored as a plain UUID column, not as a relationship to RunEntity.
     */
    @Column(name = "run_id", nullable = false)
    private UUID runId;

    @Column(name = "logged_at", nullable = false)
    private Instant loggedAt;

    @Column(name = "log_level", nullable = false, length = 30)
    private String logLevel;

    @Column(nullable = false, length = 30)
    private String phase;

    @Column(nullable = false, length = 100)
    private String step;

    @Column(nullable = false, length = 30)
    private String event;

    /**
     * Object id, object name, row count and duration are optional columns, left null when an entry
     * has no such value.
     */
    @Column(name = "object_id")
    private UUID objectId;

    @Column(name = "object_name", length = 1000)
    private String objectName;

    @Column(name = "row_count")
    private Long rowCount;

    @Column(name = "duration_ms")
    private Long durationMs;

    /**
     * The message column is required and has no practical length limit.
     */
    @Column(nullable = false, length = Integer.MAX_VALUE)
    private String message;

    /**
     * Owned child row: the PERSIST cascade inserts it with this entity, and orphan removal deletes
     * it once it is detached.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
    @JoinColumn(name = "details_value_id")
    private StoredValues.AttributeValue details;

    @Column(name = "error_code", length = 100)
    private String errorCode;

    protected RunLogEntity() {
    }

    public RunLogEntity(
        UUID runId, Instant loggedAt, String logLevel, String phase, String step,
        String event, UUID objectId, String objectName, Long rowCount, Long durationMs,
        String message, Map<String, Object> details, String errorCode
    ) {
        this.runId = runId;
        this.loggedAt = loggedAt;
        this.logLevel = logLevel;
        this.phase = phase;
        this.step = step;
        this.event = event;
        this.objectId = objectId;
        this.objectName = objectName;
        this.rowCount = rowCount;
        this.durationMs = durationMs;
        this.message = message;
        // A null map and an empty map both reach AttributeValue.of as null, so the two cases are
        // stored the same way.
        this.details = StoredValues.AttributeValue.of(
            details == null || details.isEmpty() ? null : details);
        this.errorCode = errorCode;
    }

    public Long getId() {
        return id;
    }

    public UUID getRunId() {
        return runId;
    }

    public Instant getLoggedAt() {
        return loggedAt;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getPhase() {
        return phase;
    }

    public String getStep() {
        return step;
    }

    public String getEvent() {
        return event;
    }

    public UUID getObjectId() {
        return objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public Long getRowCount() {
        return rowCount;
    }

    public Long getDurationMs() {
        return durationMs;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Reads the details back from the owned row through StoredValueMaps.map.
     */
    public Map<String, Object> getDetails() {
        return StoredValueMaps.map(details);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
