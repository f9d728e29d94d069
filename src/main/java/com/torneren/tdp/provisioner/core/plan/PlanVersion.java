package com.torneren.tdp.provisioner.core.plan;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * A version of a plan under {@code planId}, with its content, hashes and status;
 * {@code approvedAt} is null until approval.
 */
public record PlanVersion(UUID planId,
	UUID versionId,
	Integer number,
	PlanStatus status,
	String contentSha256,
	String computedSha256,
	PlanContent content,
	Instant approvedAt) {

	/** Without an approval time. */
	public PlanVersion(UUID planId, UUID versionId, Integer number, PlanStatus status, String contentSha256,
		String computedSha256, PlanContent content) {
		// Without an approval time, approvedAt stays null.
		this(planId, versionId, number, status, contentSha256, computedSha256, content, null);
	}

	public PlanVersion {
		Objects.requireNonNull(planId, "planId");
		Objects.requireNonNull(status, "status");
		// The versionId, number and both hashes may be null.
		Objects.requireNonNull(content, "content");
	}

	/** A draft has no version identity yet. */
	public boolean draft() {
		// This looks only at versionId, not at status.
		return versionId == null;
	}
}
