package com.torneren.tdp.shared.metrics;

import java.util.List;
import java.util.UUID;

/** The process's metrics writer. */
public interface Metrics extends AutoCloseable {

    /** Opens a run for work this component does. */
    MetricRun open(MetricRunStart start);

    /**
     * The run that records requests served for a peer's root work: one per root, reused while
     * requests keep coming.
     */
    MetricRun serve(RunRef root);

    /** The steps of a run of this process that are still open; empty for any other run. */
    List<StepTimer> openSteps(UUID runId);

    /** Writes what is buffered and stops. */
    @Override
    void close();
}
