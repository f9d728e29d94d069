/*
 * Persists a trusted evidence public key under its key ID, with the instant it became valid and an
 * optional retirement instant. retire and reactivate only set and clear that instant; no other
 * field changes after construction.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/** A public key trusted for evidence. Private material never enters the store. */
@Entity
@Table(name = "prv_evidence_key")
public class EvidenceKeyEntity {

  @Id
  @Column(name = "key_id", length = 100)
  private String keyId;

  @Column(name = "public_key", nullable = false, length = 1000)
  private String publicKey;

  @Column(name = "valid_from", nullable = false)
  private Instant validFrom;

  /**
   * Null while the key is in use; reactivate returns it to null.
   */
  @Column(name = "retired_at")
  private Instant retiredAt;

  protected EvidenceKeyEntity() {}

  public EvidenceKeyEntity(String keyId, String publicKey, Instant validFrom) {
    this.keyId = keyId;
    this.publicKey = publicKey;
    this.validFrom = validFrom;
  }

  public void retire(Instant at) {
    retiredAt = at;
  }

  public void reactivate() {
    retiredAt = null;
  }

  public String getKeyId() {
    return keyId;
  }

  public String getPublicKey() {
    return publicKey;
  }

  public Instant getValidFrom() {
    return validFrom;
  }

  public Instant getRetiredAt() {
    return retiredAt;
  }
}
