package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** Records which owner holds restore mode on a target database.*/
@Entity
@Table(name = "prv_target_lock")
public class TargetLockEntity {

    /**
     * There is one row per target database, keyed by its identity.
     */
    @Id
    @Column(name = "database_identity", length = 1000)
    private String databaseIdentity;

    @Column(name = "restore_owner")
    private UUID restoreOwner;

    @Column(name = "restore_until")
    private Instant restoreUntil;

    /** Checks whether an unexpired restore currently owns the target.*/
    public boolean restoring(Instant now) {
        // The window is strictly open-ended: at exactly restoreUntil it counts as over. A null
        // restoreUntil means no restore.
        return restoreUntil != null && restoreUntil.isAfter(now);
    }

    /** Checks whether the given owner holds the current restore window.*/
    public boolean restoreOwnedBy(UUID owner) {
        // A null owner throws NullPointerException, and a row with no owner is owned by nobody.
        return owner.equals(restoreOwner);
    }

    /** Starts or extends restore ownership.*/
    public void restore(UUID owner, Instant until) {
        // There is no ownership check here; this replaces any current owner and window.
        this.restoreOwner = owner;
        this.restoreUntil = until;
    }

    protected TargetLockEntity() {
    }

    public TargetLockEntity(String databaseIdentity) {
        this.databaseIdentity = Objects.requireNonNull(databaseIdentity);
    }
}
