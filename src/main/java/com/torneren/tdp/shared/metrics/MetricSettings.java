package com.torneren.tdp.shared.metrics;

import java.time.Duration;

/**
 * Runtime settings of the metrics writer. A null or non-positive duration and a non-positive
 * number take the default, so unset properties can be passed as they bind.
 *
 * @param flushInterval     how often buffered runs are written to the store
 * @param objectThreshold   an object's sums are stored only once its total time reaches this
 * @param maxObjectsPerStep at most this many objects (the slowest) are stored per step and part
 * @param keepDays          how long stored runs are kept
 * @param serveIdle         a run served for a peer's requests is closed after this long without one
 */
public record MetricSettings(
        boolean enabled,
        Duration flushInterval,
        Duration objectThreshold,
        int maxObjectsPerStep,
        int keepDays,
        Duration serveIdle) {

    public static final MetricSettings DEFAULTS = new MetricSettings(false, null, null, 0, 0, null);

    public MetricSettings {
        flushInterval = positive(flushInterval, Duration.ofSeconds(10));
        objectThreshold = positive(objectThreshold, Duration.ofMillis(100));
        maxObjectsPerStep = maxObjectsPerStep > 0 ? maxObjectsPerStep : 100;
        keepDays = keepDays > 0 ? keepDays : 30;
        serveIdle = positive(serveIdle, Duration.ofMinutes(2));
    }

    private static Duration positive(Duration value, Duration fallback) {
        return value == null || value.isNegative() || value.isZero() ? fallback : value;
    }
}
