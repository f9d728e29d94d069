/*
 * Persists metadata for one version of a named masking key: its secret reference, an optional
 * material digest and a status. Status starts as ACTIVE in the constructor and moves only through
 * retire or supersede. No method returns it to ACTIVE. All other fields are fixed once
 * constructed.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import org.hibernate.envers.Audited;

/**
 * Metadata of a deterministic-masking key. The secret bytes live in the secret
 * store behind {@code secretRef}, never in this row.
 */
@Entity
@Table(name = "prv_masking_key")
@Audited
public class MaskingKeyEntity {

  @Id private UUID id;

  @Column(nullable = false, length = 200)
  private String name;

  @Column(nullable = false)
  private int version;

  @Column(name = "secret_ref", nullable = false, length = 1000)
  private String secretRef;

  /**
   * Sized for a 64-character hex SHA-256 digest; null when the four-argument constructor is used.
   */
  @Column(name = "material_sha256", length = 64)
  private String materialSha256;

  @Column(nullable = false, length = 30)
  private String status;

  @Column(name = "created_at", nullable = false)
  private Instant createdAt;

  protected MaskingKeyEntity() {}

  public MaskingKeyEntity(UUID id, String name, int version,
      String secretRef, Instant now) {
    // Same as the full constructor with no material digest.
    this(id, name, version, secretRef, null, now);
  }

  public MaskingKeyEntity(UUID id, String name, int version,
      String secretRef, String materialSha256, Instant now) {
    this.id = id;
    this.name = name;
    this.version = version;
    this.secretRef = secretRef;
    this.materialSha256 = materialSha256;
    this.status = "ACTIVE";
    this.createdAt = now;
  }

  public UUID getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getVersion() {
    return version;
  }

  public String getSecretRef() {
    return secretRef;
  }

  public String getMaterialSha256() {
    return materialSha256;
  }

  public String getStatus() {
    return status;
  }

  public Instant getCreatedAt() {
    return createdAt;
  }

  /**
   * Replaces whatever status the key had, including SUPERSEDED.
   */
  public void retire() {
    this.status = "RETIRED";
  }

  /** A newer version of the same key exists. */
  public void supersede() {
    // Replaces whatever status the key had, including RETIRED.
    this.status = "SUPERSEDED";
  }
}
