package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.crossengine.TargetAlignment;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;

import java.util.List;
import java.util.UUID;

/**
 * The run's display and audit callback. Every method defaults to doing nothing:
 * callers implement only what they show.
 */
public interface RunObserver {

    /** Moves the run to a new phase. */
    default void phase(Phase phase) {
    }

    /** One structured log entry. */
    default void log(LogEntry entry) {}

    /** One timed measurement of a step's part, in nanoseconds. */
    default void timing(String step, String part, UUID objectId,
            String objectName, long nanos, Long rows) {}

    // A failure that escaped the run during the given phase.
    default void unexpectedFailure(Phase phase, RuntimeException failure) {}

    /** The compiled plan. */
    default void compiled(ExecutionPlan plan) {
    }

    /** The created snapshot's identifier. */
    default void snapshot(String id) {
    }

    /** The committed target may diverge from the caller's state from here on. */
    default void targetChanged() {
    }

    /** The run's masking keys. */
    default void keys(List<MaskingKey> keys) {
    }

    /** One preserved table's stats. */
    default void table(TableStats stats) {
    }

    /** One materialized link's stats. */
    default void link(LinkStats stats) {
    }

    /** One target consistency check. */
    default void check(CheckResult check) {
    }

    /** The preserved columns, each with its masking. */
    default void columns(List<ColumnStats> columns) {
    }

    /** The run's schema gate. */
    default void schemaGate(SchemaGate gate) {
    }

    /** The outcomes of aligning the target's schema. */
    default void targetAlignment(List<TargetAlignment.Outcome> changes) {}

    /** Whether this run reports row traces at all; off by default. */
    default boolean traces() {
        // With the default of false, a run reports no row traces.
        return false;
    }

    /** The preserved rows with their causal edges. */
    default void trace(List<RowTrace> rows) {
    }

    /**
     * A no-op observer: it ignores every callback and reports no traces.
     */
    RunObserver NONE = new RunObserver() {};
}
