/*
 * Every run this writer returns records nothing, no steps are ever listed as open, and close has
 * nothing to release.
 */
package com.torneren.tdp.shared.metrics.off;

import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricRunStart;
import com.torneren.tdp.shared.metrics.Metrics;
import com.torneren.tdp.shared.metrics.RunRef;
import com.torneren.tdp.shared.metrics.StepTimer;

import java.util.List;
import java.util.UUID;

/** The writer when metrics are disabled: every run is {@link MetricRun#NONE}, so nothing is recorded. */
public final class NoMetrics implements Metrics {

    @Override
    public MetricRun open(MetricRunStart start) {
        return MetricRun.NONE;
    }

    @Override
    public MetricRun serve(RunRef root) {
        return MetricRun.NONE;
    }

    /**
     * Because no run exists, there is never an open step to list.
     */
    @Override
    public List<StepTimer> openSteps(UUID runId) {
        return List.of();
    }

    @Override
    public void close() {
    }
}
