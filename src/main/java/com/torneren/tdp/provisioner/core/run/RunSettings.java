package com.torneren.tdp.provisioner.core.run;

import java.time.Duration;

/**
 * Execution settings for a run.
 *
 * @param fetchSize source fetch hint and streaming window
 * @param keyBatch number of source keys materialized before selected set finalization
 * @param writeBatch number of transformed rows submitted per target batch
 * @param storeLimit maximum selected identities accepted by the store
 * @param progressInterval observer publication interval
 * @param dropIndexesFrom target row count at which eligible indexes are dropped
 * @param scanShare repeatable source-scan work share
 * @param workers logical target write workers
 * @param partRows rows per partition dispatch unit
 * @param allowSourceReadLock request repeatable-read or stronger source coverage
 * @param confirmedSchemaFingerprint schema gate value approved by the caller
 * @param createTarget request provider support to create absent target objects
 * @param alignTarget request portable alignment of affected existing target objects
 * @param alignFingerprint canonical fingerprint of the accepted alignment plan
 */
public record RunSettings(int fetchSize,
                          int keyBatch,
                          int writeBatch,
                          long storeLimit,
                          Duration progressInterval,
                          long dropIndexesFrom,
                          double scanShare,
                          int workers,
                          int partRows,
                          boolean allowSourceReadLock,
                          String confirmedSchemaFingerprint,
                          boolean createTarget,
                          boolean alignTarget,
                          String alignFingerprint) {

    /** Constructor defaulting to one worker and 50,000 rows per part. */
    public RunSettings(int fetchSize, int keyBatch, int writeBatch, long storeLimit,
                       Duration progressInterval, long dropIndexesFrom, double scanShare) {
        // Fills in one worker and 50,000 rows per part, then chains down through the shorter
        // constructors. Each remaining optional value takes the default of the next constructor in
        // the chain.
        this(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval, dropIndexesFrom,
                scanShare, 1, 50_000);
    }

    /** Constructor that does not allow a source read lock. */
    public RunSettings(int fetchSize, int keyBatch, int writeBatch, long storeLimit,
                       Duration progressInterval, long dropIndexesFrom, double scanShare,
                       int workers, int partRows) {
        this(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, false);
    }

    /** Constructor without a confirmed schema fingerprint. */
    public RunSettings(int fetchSize, int keyBatch, int writeBatch, long storeLimit,
                       Duration progressInterval, long dropIndexesFrom, double scanShare,
                       int workers, int partRows, boolean allowSourceReadLock) {
        this(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, allowSourceReadLock,
                null);
    }

    /** Constructor that does not create target objects. */
    public RunSettings(int fetchSize, int keyBatch, int writeBatch, long storeLimit,
                       Duration progressInterval, long dropIndexesFrom,
                       double scanShare, int workers, int partRows,
                       boolean allowSourceReadLock,
                       String confirmedSchemaFingerprint) {
        this(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, allowSourceReadLock,
                confirmedSchemaFingerprint, false);
    }

    /** Constructor that does not align target objects. */
    public RunSettings(int fetchSize, int keyBatch, int writeBatch, long storeLimit,
                       Duration progressInterval, long dropIndexesFrom,
                       double scanShare, int workers, int partRows,
                       boolean allowSourceReadLock,
                       String confirmedSchemaFingerprint,
                       boolean createTarget) {
        // End of the chain. Alignment is off and the alignment fingerprint is null, so a caller
        // using any shorter constructor gets no read lock, no schema confirmation, no target
        // creation and no alignment.
        this(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, allowSourceReadLock,
                confirmedSchemaFingerprint, createTarget, false, null);
    }

    /** Validates orchestration invariants at the configuration boundary. */
    public RunSettings {
        // Every constructor and every with-method passes through this check, so an invalid copy
        // throws instead of being built. For example, withWorkers(0, 50_000) fails here. Only
        // these sizing fields are range-checked. The fingerprints may be null.
        if (fetchSize < 1 || keyBatch < 1 || writeBatch < 1 || storeLimit < 1
                || workers < 1 || partRows < 1) {
            throw new IllegalArgumentException("Run settings must be positive");
        }
        // Zero is rejected but 1 is allowed, so the whole scan may be treated as repeatable work.
        // For example, 0.5 passes and 1.5 throws.
        if (scanShare <= 0 || scanShare > 1) {
            throw new IllegalArgumentException("scanShare must be in (0, 1]");
        }
    }

    /** Returns practical operational defaults. */
    public static RunSettings defaults() {
        // Long.MAX_VALUE leaves the store with no practical identity cap. These defaults use the
        // nine-argument constructor, so they also mean no source read lock, no confirmed
        // fingerprint, and no target creation or alignment.
        return new RunSettings(10_000, 10_000, 10_000, Long.MAX_VALUE,
                Duration.ofSeconds(30), 1_000_000, 0.5, 4, 50_000);
    }

    /** Returns these settings with source-coverage handling changed. */
    public RunSettings withSourceReadLock(boolean allowed) {
        // Copies every other component unchanged. Only the named value differs.
        return new RunSettings(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, allowed,
                confirmedSchemaFingerprint, createTarget, alignTarget, alignFingerprint);
    }

    /** Returns these settings with a revised execution tuning. */
    public RunSettings withWorkers(int workers, int partRows) {
        return new RunSettings(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, allowSourceReadLock,
                confirmedSchemaFingerprint, createTarget, alignTarget, alignFingerprint);
    }

    /** Returns these settings with an explicit schema-confirmation value. */
    public RunSettings withSchemaConfirmation(String fingerprint) {
        // Null is accepted and stored as given.
        return new RunSettings(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, allowSourceReadLock,
                fingerprint, createTarget, alignTarget, alignFingerprint);
    }

    /** Returns these settings with absent-table creation changed. */
    public RunSettings withCreateTarget(boolean create) {
        return new RunSettings(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, allowSourceReadLock,
                confirmedSchemaFingerprint, create, alignTarget, alignFingerprint);
    }

    /** Returns these settings with portable target alignment. */
    public RunSettings withAlignTarget(boolean align) {
        return new RunSettings(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, allowSourceReadLock,
                confirmedSchemaFingerprint, createTarget, align, alignFingerprint);
    }

    /** Returns these settings with an explicit accepted-plan fingerprint. */
    public RunSettings withAlignFingerprint(String fingerprint) {
        return new RunSettings(fetchSize, keyBatch, writeBatch, storeLimit, progressInterval,
                dropIndexesFrom, scanShare, workers, partRows, allowSourceReadLock,
                confirmedSchemaFingerprint, createTarget, alignTarget, fingerprint);
    }
}
