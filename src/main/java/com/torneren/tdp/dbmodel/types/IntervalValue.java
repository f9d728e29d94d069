package com.torneren.tdp.dbmodel.types;

import java.time.Duration;
import java.util.Objects;

/**
 * A calendar interval: months, days and an elapsed time kept apart, as PostgreSQL and Oracle keep
 * them (a month has no fixed number of days, nor a day a fixed number of seconds), or one of the
 * two infinities.
 */
public sealed interface IntervalValue permits IntervalValue.Finite, IntervalValue.Infinity {

    /** A finite interval; each part carries its own sign. */
    record Finite(long months, int days, Duration elapsed) implements IntervalValue {
        public Finite {
            Objects.requireNonNull(elapsed, "elapsed");
        }
    }

    /** PostgreSQL's 'infinity' and '-infinity' intervals. */
    enum Infinity implements IntervalValue {
        POSITIVE, NEGATIVE
    }
}
