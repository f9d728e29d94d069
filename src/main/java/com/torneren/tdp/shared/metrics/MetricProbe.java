package com.torneren.tdp.shared.metrics;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

/** Measures the network round trip to a database server. */
public final class MetricProbe {

    private static final int TRIES = 3;
    private static final int TIMEOUT_SECONDS = 5;

    private MetricProbe() {
    }

    /**
     * The fastest of three validity checks, in microseconds. The drivers in use answer
     * {@link Connection#isValid} with a call to the server. Empty when a check fails.
     */
    public static Optional<Long> roundTripMicros(Connection connection) {
        long best = Long.MAX_VALUE;
        try {
            for (int i = 0; i < TRIES; i++) {
                long started = System.nanoTime();
                if (!connection.isValid(TIMEOUT_SECONDS)) {
                    return Optional.empty();
                }
                best = Math.min(best, System.nanoTime() - started);
            }
        } catch (SQLException failed) {
            return Optional.empty();
        }
        return Optional.of(best / 1_000);
    }
}
