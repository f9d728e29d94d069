/*
 * Holds one Envers revision row in prv_revision. When Envers opens a revision it calls
 * RevisionActor.newRevision, which passes the thread-local actor set by RevisionActor.as to
 * changedBy. So every audited change written inside that call carries the actor's id and issuer.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/**
 * The Envers revision row. {@code changedBy} is the actor's id, {@code changedByIssuer} the actor's issuer.
 */
@Entity
@Table(name = "prv_revision")
@RevisionEntity(RevisionActor.class)
public class Revision {

    /**
     * Assigned by the database identity column and used by Envers as the revision number.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    @RevisionNumber
    private Long id;

    /**
     * Envers fills this when it creates the revision.
     */
    @RevisionTimestamp
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "changed_by", length = 255)
    private String changedBy;

    @Column(name = "changed_by_issuer", length = 500)
    private String changedByIssuer;

    public Long getId() {
        return id;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public String getChangedBy() {
        return changedBy;
    }

    public String getChangedByIssuer() {
        return changedByIssuer;
    }

    /** Stamps the revision with the actor; a null actor clears both fields. */
    void changedBy(Actor actor) {
        // Outside RevisionActor.as the thread-local is empty, so both columns are stored as null.
        changedBy = actor == null ? null : actor.id();
        changedByIssuer = actor == null ? null : actor.issuer();
    }
}
