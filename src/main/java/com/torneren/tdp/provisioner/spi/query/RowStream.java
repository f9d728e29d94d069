package com.torneren.tdp.provisioner.spi.query;

import java.util.List;

/** A source of rows read in batches. */
public interface RowStream extends AutoCloseable {

    /**
     * The next batch of rows.
     */
    List<Object[]> next(int batchSize);

    /**
     * Narrowed to throw no checked exception, so try-with-resources around a RowStream needs no
     * catch.
     */
    @Override
    void close();
}
