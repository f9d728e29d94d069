/*
 * Enforces who may start runs and restores. Three grant sets are built from configuration strings:
 * plans allowed per target, operators allowed per target, and actors allowed to see source values.
 * run checks target access, then whether the plan may use the target, then the age of the plan
 * version's approval against a configured maximum. A null target skips both target-based checks.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.core.plan.PlanVersion;
import com.torneren.tdp.shared.security.ResourceGrants;

import java.time.Clock;
import java.time.Duration;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@SuppressWarnings("NullAway")
@Component
public class RunAccess {
    private final ResourceGrants plans;
    private final ResourceGrants targets;
    private final ResourceGrants values;
    private final Duration maxApprovalAge;
    private final Clock clock;

    public RunAccess(
            @Value("${tdp.access.target-plans:}") String plans,
            @Value("${tdp.access.target-operators:}") String targets,
            @Value("${tdp.access.source-values:}") String values,
            @Value("${tdp.access.max-approval-age:PT0S}") Duration maxApprovalAge,
            Clock clock) {
        this.plans = new ResourceGrants(plans);
        this.targets = new ResourceGrants(targets);
        this.values = new ResourceGrants(values);
        // A negative age is rejected at startup. Zero is allowed and disables the expiry check.
        if (maxApprovalAge.isNegative()) {
            throw new IllegalArgumentException(
                    "The maximum approval age must be positive or zero");
        }
        this.maxApprovalAge = maxApprovalAge;
        this.clock = clock;
    }

    void run(PlanVersion version, UUID target, Actor actor) {
        target(target, actor);
        // Plan grants are keyed by the target id as text, checked against the version's plan id.
        if (target != null && !plans.allows(target.toString(), version.planId())) {
            throw new ProvisionerException("PLAN_NOT_ALLOWED_ON_TARGET",
                    "This plan cannot use the target");
        }
        // A zero maximum age means approvals never expire.
        if (!maxApprovalAge.isZero()
                && (version.approvedAt() == null
                || !clock.instant().isBefore(version.approvedAt().plus(maxApprovalAge)))) {
            throw new ProvisionerException("APPROVAL_EXPIRED",
                    "Approve a new plan version");
        }
    }

    void target(UUID target, Actor actor) {
        if (target != null && !targets.allows(actor.id(), target)) {
            throw new ProvisionerException("TARGET_ACCESS_DENIED",
                    "Target access is not granted");
        }
    }

    void sourceValues(UUID source, Actor actor) {
        if (!values.allows(actor.id(), source)) {
            throw new ProvisionerException("SOURCE_VALUES_DENIED",
                    "Source value access is not granted");
        }
    }
}
