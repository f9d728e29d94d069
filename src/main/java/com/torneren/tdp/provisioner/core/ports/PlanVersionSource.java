package com.torneren.tdp.provisioner.core.ports;

import com.torneren.tdp.provisioner.core.plan.PlanVersion;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The plan facet a processor runs from. {@link StructureSource} supplies the structure facet.
 */
public interface PlanVersionSource {
    /**
     * Looks up the plan version that a processor runs from.
     */
    PlanVersion planVersion(UUID planVersionId);

    /** Re-checks the privacy rules that apply to the plan version; the default accepts it. */
    default void checkPrivacy(UUID planVersionId) {}

    /** Cancellable variant; the default ignores cancellation and delegates to the plain check. */
    default void checkPrivacy(UUID planVersionId, java.util.function.BooleanSupplier cancelled) {
        // The cancelled supplier is never consulted here, so a long check can only stop early
        // where a source overrides this overload.
        checkPrivacy(planVersionId);
    }

    /**
     * Requires an approved test request; sources without an approval store always refuse.
     */
    default void checkTestRequest(
            UUID requestId, UUID version, UUID source, UUID target,
            String approver) {
        // The default throws, so a source without an approval store refuses every request.
        throw new SourceException(
                "APPROVED_TEST_REQUEST_REQUIRED", "An approved test request is required");
    }
}
