package com.torneren.tdp.shared.metrics;

/** Stored state of a metric run. A stale RUNNING run is shown as interrupted by readers, never stored so. */
public enum MetricStatus {
    RUNNING,
    DONE,
    CANCELLED,
    FAILED
}
