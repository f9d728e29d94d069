package com.torneren.tdp.provisioner.core.plan;

/**
 * Recorded policy for columns introduced by a newer indexer revision: block, or set them null.
 */
public enum UnknownColumnAction {
	/**
	 * PlanContent requires one of these two values.
	 */
	BLOCK,
	SET_NULL
}
