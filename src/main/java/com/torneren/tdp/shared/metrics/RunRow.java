package com.torneren.tdp.shared.metrics;

import java.time.Instant;
import java.util.UUID;

/**
 * The stored row of a metric run. lastSeenAt moves on at every flush while the run is open;
 * finishedAt and durationMs are null until it is closed.
 */
public record RunRow(
        UUID id,
        String component,
        String version,
        String kind,
        UUID subjectId,
        UUID sourceId,
        RunRef root,
        MetricStatus status,
        String errorCode,
        Instant startedAt,
        Instant lastSeenAt,
        Instant finishedAt,
        Long durationMs) {
}
