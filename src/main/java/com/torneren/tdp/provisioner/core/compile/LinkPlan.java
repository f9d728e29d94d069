package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.provisioner.core.model.LinkOrigin;
import com.torneren.tdp.provisioner.core.plan.ChildMode;
import com.torneren.tdp.provisioner.core.plan.Condition;
import com.torneren.tdp.provisioner.core.plan.Rate;
import com.torneren.tdp.provisioner.spi.query.Order;

import java.util.List;
import java.util.UUID;

/**
 * A resolved link in the compiled {@linkplain ExecutionPlan plan}: the child and parent tables, their
 * columns, and how children are followed, filtered, sampled, ordered and limited.
 */
public record LinkPlan(
        UUID id, String name, LinkOrigin origin, UUID child, UUID parent,
        List<String> childColumns, List<String> parentColumns,
        boolean followParents, ChildMode childMode, Condition childFilter, Rate childSample,
        List<String> sampleColumns, List<Order> childOrder, Long childLimit,
        boolean childIndexed, boolean parentIdentity, boolean forParentRows) {

    /**
     * Copies keep the record fixed; every list must be given, empty when unused.
     */
    public LinkPlan {
        childColumns = List.copyOf(childColumns);
        parentColumns = List.copyOf(parentColumns);
        sampleColumns = List.copyOf(sampleColumns);
        childOrder = List.copyOf(childOrder);
    }

    /**
     * Every child mode except NONE follows children.
     */
    public boolean followChildren() {
        return childMode != ChildMode.NONE;
    }

    /** {@code true} when the link is {@link LinkOrigin#DECLARED declared}. */
    public boolean enforced() {
        // Every origin other than DECLARED counts as not enforced.
        return origin == LinkOrigin.DECLARED;
    }

    /** {@code true} for a link that refers back into its own table. */
    public boolean selfReference() {
        // Such a link appears in both parentLinks and childLinks of its table.
        return child.equals(parent);
    }
}
