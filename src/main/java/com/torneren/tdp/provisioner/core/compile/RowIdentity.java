package com.torneren.tdp.provisioner.core.compile;

/**
 * How a row of a table is named.
 */
public enum RowIdentity {
    PRIMARY_KEY,
    UNIQUE_KEY,
    LOGICAL_KEY,
    /** No key; a physical row address identifies the row. */
    ROW_ADDRESS,
    /** No key; the row's column values identify it. */
    ROW_CONTENT;

    /**
     * ROW_ADDRESS and ROW_CONTENT are not keys; a new constant counts as one only if it is listed
     * here.
     */
    public boolean key() {
        return this == PRIMARY_KEY || this == UNIQUE_KEY || this == LOGICAL_KEY;
    }
}
