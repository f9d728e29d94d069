package com.alnetro.extractor.iceberg;

/** Scans the files of Iceberg snapshots. */
public final class SnapshotFileScanner {

    private SnapshotFileScanner() {
    }

    /** Which files of each snapshot are emitted. */
    public enum EmitScope {
        /** Added data files only. */
        DATA_ADDED,
        /** Added data and delete files. */
        ALL_ADDED,
        /** Added data and delete files, then removed data and delete files. */
        ALL_ADDED_REMOVED
    }
}
