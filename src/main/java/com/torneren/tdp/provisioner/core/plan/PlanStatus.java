package com.torneren.tdp.provisioner.core.plan;

/** The status of a plan version. */
public enum PlanStatus {
	/**
	 * DRAFT is separate from PlanVersion.draft(), which tests only for a missing versionId.
	 */
	DRAFT,
	PROPOSED,
	APPROVED,
	REJECTED,
	RETIRED
}
