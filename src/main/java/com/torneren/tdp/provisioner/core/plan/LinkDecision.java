package com.torneren.tdp.provisioner.core.plan;

import java.util.Objects;

/**
 * One relationship's decision: the child mode, selector and filter; {@code forParentRows}
 * defaults to true.
 */
public record LinkDecision(ChildMode mode,
	ChildSelector selector,
	Condition filter,
	boolean forParentRows) {

	public LinkDecision {
		// The selector and filter may be null.
		Objects.requireNonNull(mode, "mode");
	}

	public LinkDecision(ChildMode mode, ChildSelector selector, Condition filter) {
		this(mode, selector, filter, true);
	}

	public static LinkDecision of(ChildMode mode) {
		// No selector and no filter, and forParentRows is true.
		return new LinkDecision(mode, null, null);
	}
}
