package com.torneren.tdp.shared.metrics;

import java.time.Instant;
import java.util.Objects;

/**
 * One timed interval: when it started, how long it took, and the optional row and item counts it
 * handled.
 */
public record Measure(Instant startedAt, long nanos, Long rows, Long items, boolean failed) {

    public Measure {
        Objects.requireNonNull(startedAt, "startedAt");
        if (nanos < 0) {
            throw new IllegalArgumentException("A measure cannot last less than zero");
        }
    }

    /** A measure known only to the millisecond, without an item count. */
    public static Measure ofMillis(Instant startedAt, long millis, Long rows, boolean failed) {
        return new Measure(startedAt, Math.multiplyExact(millis, 1_000_000L), rows, null, failed);
    }
}
