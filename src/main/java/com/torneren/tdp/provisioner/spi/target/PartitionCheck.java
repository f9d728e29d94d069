package com.torneren.tdp.provisioner.spi.target;

import java.util.List;

/**
 * A partition's routing predicate, probed natively: which candidate rows the
 * database will not accept into this partition.
 */
public interface PartitionCheck {
    /** The columns a candidate row must carry. */
    List<String> columns();

    /** The number of rows the partition rejects. */
    long unroutable(List<Object[]> rows);
}
