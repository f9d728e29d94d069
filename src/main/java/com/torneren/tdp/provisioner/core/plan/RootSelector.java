package com.torneren.tdp.provisioner.core.plan;

import java.util.List;

/**
 * Root selection: a condition, a sample, an order and a limit; {@link #all()} selects every row.
 */
public record RootSelector(Condition condition, Rate sample, List<SortKey> order, Long limit) {

	public RootSelector {
		order = order == null ? List.of() : List.copyOf(order);
	}

	public static RootSelector all() {
		// No condition, sample, order or limit.
		return new RootSelector(null, null, List.of(), null);
	}
}
