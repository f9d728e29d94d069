/*
 * Keeps the undo data for one action a run took on a target, as a row of prv_run_restore with its
 * key-value data in an owned StoredValues row. A record starts OPEN and can have its database
 * identity bound once through bindDatabase. It leaves OPEN at most once, through close, which also
 * records when and by whom. open() is the state test that close relies on.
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
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Undo data for one target action of a run (prv_run_restore).
 */
@Entity
@Table(name = "prv_run_restore")
public class RunRestoreEntity {

    /**
     * IDENTITY generation makes the database assign the id during the insert, so getId returns
     * null before the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "run_id", nullable = false)
    private UUID runId;

    @Column(name = "target_connection_id", nullable = false)
    private UUID targetConnectionId;

    /** Undo identity; bound once and never updated. */
    @Column(name = "database_identity", length = 1000, updatable = false)
    private String databaseIdentity;

    @Column(nullable = false, length = 100)
    private String kind;

    @Column(name = "object_name", nullable = false, length = 1000)
    private String objectName;

    /**
     * The join column is non-null, so each record needs a data row; the constructor builds it from
     * the data map.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
    @JoinColumn(name = "data_value_id", nullable = false)
    private StoredValues.RestoreData data;

    /**
     * OPEN from the constructor; close stores whatever state string it is given.
     */
    @Column(nullable = false, length = 30)
    private String state;

    @Column(name = "opened_at", nullable = false)
    private Instant openedAt;

    @Column(name = "closed_at")
    private Instant closedAt;

    @Column(name = "closed_by", length = 255)
    private String closedBy;

    @Column(name = "closed_by_issuer", length = 500)
    private String closedByIssuer;

    /**
     * No-argument constructor that JPA needs to load rows.
     */
    protected RunRestoreEntity() {
    }

    public RunRestoreEntity(
        UUID runId, UUID targetConnectionId, String kind, String objectName,
        Map<String, String> data, Instant openedAt
    ) {
        this.runId = runId;
        this.targetConnectionId = targetConnectionId;
        this.kind = kind;
        this.objectName = objectName;
        this.data = StoredValues.RestoreData.of(data);
        this.state = "OPEN";
        this.openedAt = openedAt;
    }

    public boolean open() {
        return "OPEN".equals(state);
    }

    public String getDatabaseIdentity() {
        return databaseIdentity;
    }

    /** Binds the undo identity; exactly one binding per record. */
    public void bindDatabase(String identity) {
        // Once set, the identity stays fixed: a second call throws IllegalStateException even with
        // the same value, and a null argument throws NullPointerException without binding. Because
        // the column is not updatable, only a binding made before the first insert reaches the
        // table.
        if (this.databaseIdentity != null) {
            throw new IllegalStateException("Undo identity is immutable");
        }
        this.databaseIdentity = Objects.requireNonNull(identity);
    }

    /**
     * Only a call made while the record is OPEN has effect; later calls return silently and keep
     * the first closing state, time and actor. A null actor throws after state and closedAt have
     * already changed.
     */
    public void close(String state, Instant at, Actor by) {
        if (!open()) {
            return; // immutable once closed
        }
        this.state = state;
        this.closedAt = at;
        this.closedBy = by.id();
        this.closedByIssuer = by.issuer();
    }

    public Long getId() {
        return id;
    }

    public UUID getRunId() {
        return runId;
    }

    public UUID getTargetConnectionId() {
        return targetConnectionId;
    }

    public String getKind() {
        return kind;
    }

    public String getObjectName() {
        return objectName;
    }

    /**
     * Returns the map rebuilt from the owned row by StoredValueMaps.map.
     */
    public Map<String, String> getData() {
        return StoredValueMaps.map(data);
    }

    public String getState() {
        return state;
    }

    public Instant getOpenedAt() {
        return openedAt;
    }

    public Instant getClosedAt() {
        return closedAt;
    }

    public String getClosedBy() {
        return closedBy;
    }

    public String getClosedByIssuer() {
        return closedByIssuer;
    }
}
