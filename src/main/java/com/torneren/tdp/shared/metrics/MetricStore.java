package com.torneren.tdp.shared.metrics;

import java.util.List;
import java.util.Map;

/**
 * Where buffered metrics are written; the application's store implements it. Every write carries
 * absolute values, so writing the same run again replaces what was stored for it.
 */
public interface MetricStore {

    /**
     * The state of one run at a flush: its row, all its facts, and the sums of the keys that
     * changed since the last successful write. Sums are keyed by their {@link StepKey}.
     */
    record Flush(RunRow run, Map<MetricFact, FactValue> facts, List<StepSums.Sum> sums) {
    }

    /** Stores the runs (insert or update by run ID) and their sums (insert or update by key), atomically. */
    void write(List<Flush> flushes);
}
