package com.torneren.tdp.provisioner.core.model;

/** Where a link or key comes from. */
public enum LinkOrigin {
	/**
	 * Only DECLARED keys count in Table.indexed and only DECLARED links are enforced.
	 */
	DECLARED,
	INFERRED,
	MANUAL
}
