package com.torneren.tdp.shared.metrics;

/** Facts a run records once about its work and servers; the name is the fact name in the API. */
public enum MetricFact {
    WORK_KIND,
    WORKERS,
    STORE_ENGINE,
    SOURCE_ENGINE,
    SOURCE_ENGINE_VERSION,
    SOURCE_ROUND_TRIP_MICROS,
    TARGET_ENGINE,
    TARGET_ENGINE_VERSION,
    TARGET_ROUND_TRIP_MICROS,
    TABLES,
    ROWS_SELECTED,
    ROWS_WRITTEN
}
