package com.torneren.tdp.provisioner.spi.query;

import java.util.List;

/**
 * Keep at most {@code limit} rows per distinct value of {@code partition},
 * choosing them by {@code order}.
 */
public record PerParentLimit(List<String> partition, List<Order> order, long limit) {

    /**
     * The lists are copied before the checks, so the checks see exactly what is stored. An empty
     * partition, an empty order or a limit below 1 throws.
     */
    public PerParentLimit(List<String> partition, List<Order> order, long limit) {
        partition = List.copyOf(partition);
        order = List.copyOf(order);
        if (partition.isEmpty() || order.isEmpty() || limit < 1) {
            throw new IllegalArgumentException(
                    "Per parent limit needs a partition, an order and a limit");
        }
        this.partition = partition;
        this.order = order;
        this.limit = limit;
    }
}
