/*
 * Binds the tdp.metrics properties and converts them into the shared MetricSettings record.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.shared.metrics.MetricSettings;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Binds runtime metric settings; {@code serveIdle} keeps the library default. */
@ConfigurationProperties("tdp.metrics")
public record MetricsProperties(
        boolean enabled,
        Duration flushInterval,
        Duration objectThreshold,
        int maxObjectsPerStep,
        int keepDays) {

    /**
     * Copies the five bound values in order; unset primitives bind as false or zero and unset
     * Durations as null.
     */
    public MetricSettings settings() {
        return new MetricSettings(
                enabled, flushInterval, objectThreshold, maxObjectsPerStep, keepDays,
                MetricSettings.DEFAULTS.serveIdle());
    }
}
