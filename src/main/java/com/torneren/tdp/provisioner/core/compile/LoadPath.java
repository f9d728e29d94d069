package com.torneren.tdp.provisioner.core.compile;

/** How a table's rows are loaded. */
public enum LoadPath {
    /**
     * The constant order defines ordinal() and compareTo, so reordering changes both.
     */
    FULL,
    LOOKUP,
    SCAN
}
