/*
 * Maps prv_run_evidence, holding one signed evidence record per run keyed by the run id. Values
 * enter only through the public constructor, and the class offers getters alone.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import org.hibernate.annotations.Immutable;

/**
 * Signed evidence of one run. Rows are never updated; the signed content is stored verbatim.
 */
@Entity
@Immutable
@Table(name = "prv_run_evidence")
public class RunEvidenceEntity {

    /**
     * The run id doubles as the primary key, so a run can have at most one evidence row.
     */
    @Id
    @Column(name = "run_id")
    private UUID runId;

    @Column(name = "format_version", nullable = false)
    private int formatVersion;

    @Column(nullable = false, length = Integer.MAX_VALUE)
    private String content;

    /**
     * Supplied by the caller; nothing here computes it or compares it with content.
     */
    @Column(name = "content_sha256", nullable = false, length = 64)
    private String contentSha256;

    /**
     * Signature and key id are stored exactly as passed in.
     */
    @Column(nullable = false, length = 200)
    private String signature;

    @Column(name = "key_id", nullable = false, length = 100)
    private String keyId;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /**
     * No-argument constructor that JPA needs to load rows.
     */
    protected RunEvidenceEntity() {
    }

    public RunEvidenceEntity(
        UUID runId, int formatVersion, String content, String contentSha256,
        String signature, String keyId, Instant createdAt
    ) {
        this.runId = runId;
        this.formatVersion = formatVersion;
        this.content = content;
        this.contentSha256 = contentSha256;
        this.signature = signature;
        this.keyId = keyId;
        this.createdAt = createdAt;
    }

    public UUID getRunId() {
        return runId;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public String getContent() {
        return content;
    }

    public String getContentSha256() {
        return contentSha256;
    }

    public String getSignature() {
        return signature;
    }

    public String getKeyId() {
        return keyId;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
