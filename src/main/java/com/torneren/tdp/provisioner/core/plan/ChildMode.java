package com.torneren.tdp.provisioner.core.plan;

/** How a link's child rows are taken: all, a subset, or none. */
public enum ChildMode {
	/**
	 * LinkDecision requires exactly one of these modes per link.
	 */
	ALL,
	SUBSET,
	NONE
}
