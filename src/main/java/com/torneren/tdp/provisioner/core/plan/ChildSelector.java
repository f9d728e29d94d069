package com.torneren.tdp.provisioner.core.plan;

import java.util.List;

/**
 * Child selection: a sample, and an {@code order} and limit applied per parent.
 */
public record ChildSelector(Rate sample, List<SortKey> order, Long limitPerParent) {

	public ChildSelector {
		// A null order means no ordering. The sample and limitPerParent may stay null.
		order = order == null ? List.of() : List.copyOf(order);
	}
}
