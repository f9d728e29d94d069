/*
 * Pairs one column id with the algorithm reference applied to it.
 */
package com.torneren.tdp.provisioner.core.plan;

import java.util.Objects;
import java.util.UUID;

/** One column's algorithm reference. */
public record ColumnRule(UUID columnId, AlgorithmRef algorithm) {

	/**
	 * Both parts are required.
	 */
	public ColumnRule {
		Objects.requireNonNull(columnId, "columnId");
		Objects.requireNonNull(algorithm, "algorithm");
	}
}
