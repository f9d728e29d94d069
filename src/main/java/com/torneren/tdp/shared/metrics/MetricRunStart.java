package com.torneren.tdp.shared.metrics;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * What opens a metric run: the work kind, the ID of the measured work, the source it reads, the
 * root it belongs to (null: the run is its own root) and its start (null: now).
 */
public record MetricRunStart(String kind, UUID subjectId, UUID sourceId, RunRef root, Instant startedAt) {

    public MetricRunStart {
        StepKey.code(kind, "kind");
        Objects.requireNonNull(subjectId, "subjectId");
    }
}
