package com.torneren.tdp.provisioner.core.plan;

import com.torneren.tdp.provisioner.core.model.LinkOrigin;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A relationship carried into a version: its origin, the tables, the column pairs and the
 * decision.
 */
public record PlanLink(UUID linkId,
	LinkOrigin origin,
	UUID childTableId,
	UUID parentTableId,
	List<Pair> pairs,
	LinkDecision decision) {

	/** One column pair, child side first. */
	public record Pair(UUID childColumnId, UUID parentColumnId) {}

	public PlanLink {
		Objects.requireNonNull(linkId, "linkId");
		Objects.requireNonNull(origin, "origin");
		// Null pairs become empty, and the given pair order is kept. The decision may stay null.
		pairs = pairs == null ? List.of() : List.copyOf(pairs);
	}
}
