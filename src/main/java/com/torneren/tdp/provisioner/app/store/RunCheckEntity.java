/*
 * Stores one verification result of a run as a row in prv_run_check. A row is built once through
 * the full constructor and only read afterwards, since the class has no setters. The RunChecks
 * repository lists a run's rows ordered by kind, then object name.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

/** One verification result of a run. */
@Entity
@Table(name = "prv_run_check")
public class RunCheckEntity {

    /**
     * Not generated, so the caller must pass a fresh UUID to the constructor before saving.
     */
    @Id
    private UUID id;

    @Column(name = "run_id", nullable = false)
    private UUID runId;

    @Column(nullable = false, length = 30)
    private String kind;

    /**
     * Nullable, like objectName and errorCode, so a check need not refer to a specific object.
     */
    @Column(name = "object_id")
    private UUID objectId;

    @Column(name = "object_name", length = 1000)
    private String objectName;

    /**
     * Both counts are stored as given, and neither is compared here; status carries the outcome.
     */
    @Column(nullable = false)
    private long expected;

    @Column(nullable = false)
    private long actual;

    @Column(nullable = false, length = 30)
    private String status;

    @Column(name = "error_code", length = 100)
    private String errorCode;

    /**
     * Required by JPA to instantiate rows it loads.
     */
    protected RunCheckEntity() {
    }

    public RunCheckEntity(UUID id, UUID runId, String kind, UUID objectId, String objectName,
                          long expected, long actual, String status, String errorCode) {
        this.id = id;
        this.runId = runId;
        this.kind = kind;
        this.objectId = objectId;
        this.objectName = objectName;
        this.expected = expected;
        this.actual = actual;
        this.status = status;
        this.errorCode = errorCode;
    }

    public UUID getId() {
        return id;
    }

    public UUID getRunId() {
        return runId;
    }

    public String getKind() {
        return kind;
    }

    public UUID getObjectId() {
        return objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public long getExpected() {
        return expected;
    }

    public long getActual() {
        return actual;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
