/*
 * Records one row per pair of run and masking key in prv_run_key, with the nested Key record as
 * the composite identity.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.UUID;

/** Binds a masking key to a run (prv_run_key). */
@Entity
@Table(name = "prv_run_key")
@IdClass(RunKeyEntity.Key.class)
public class RunKeyEntity {

    @Id
    @Column(name = "run_id")
    private UUID runId;

    @Id
    @Column(name = "masking_key_id")
    private UUID maskingKeyId;

    protected RunKeyEntity() {
    }

    public RunKeyEntity(UUID runId, UUID maskingKeyId) {
        this.runId = runId;
        this.maskingKeyId = maskingKeyId;
    }

    public UUID getRunId() {
        return runId;
    }

    public UUID getMaskingKeyId() {
        return maskingKeyId;
    }

    public record Key(UUID runId, UUID maskingKeyId) implements Serializable {

        public Key() {
            this(null, null);
        }
    }
}
