package com.torneren.tdp.provisioner.spi.target;

import java.util.List;

/**
 * A native masking-predicate probe over rows of the declared columns.
 */
public interface NativeMaskCheck extends AutoCloseable {
    /** The probed columns, in row-array order. */
    List<String> columns();

    /** Checks a batch of rows. */
    void check(List<Object[]> rows);

    /**
     * This redeclaration drops the checked exception of AutoCloseable.close, so try-with-resources
     * callers need no catch.
     */
    @Override
    void close();
}
