package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.provisioner.core.plan.Condition;
import com.torneren.tdp.provisioner.core.plan.Rate;
import com.torneren.tdp.provisioner.spi.query.Order;

import java.util.List;

/**
 * How the root rows of a table are picked: the filter, the sample, the order and the limit.
 */
public record RootPlan(Condition condition, Rate sample, List<String> sampleColumns,
                                List<Order> order, Long limit) {

    /**
     * Lists are copied and must not be null; pass empty lists when there is no sample column or
     * order.
     */
    public RootPlan {
        sampleColumns = List.copyOf(sampleColumns);
        order = List.copyOf(order);
    }
}
