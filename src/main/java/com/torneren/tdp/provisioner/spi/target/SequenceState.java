package com.torneren.tdp.provisioner.spi.target;

import java.math.BigInteger;

/**
 * The state of one sequence: its next value and increment, with optional bounds,
 * cycle flag and cache size.
 */
public record SequenceState(
        BigInteger next,
        BigInteger increment,
        /** The sequence's bounds; null when not reported. */
        BigInteger minimum,
        BigInteger maximum,
        /** CYCLE behaviour at the edge; null when not reported. */
        Boolean cycle,
        Long cacheSize
) {
    public SequenceState(BigInteger next, BigInteger increment) {
        this(next, increment, null, null);
    }

    /** The bounded form without cycle and cache size. */
    public SequenceState(BigInteger next, BigInteger increment, BigInteger minimum, BigInteger maximum) {
        this(next, increment, minimum, maximum, null, null);
    }

    public boolean descending() {
        // Direction follows the sign of the increment, so a zero increment counts as ascending.
        return increment.signum() < 0;
    }

    /** Unbounded sequences accept everything. */
    public boolean accepts(BigInteger value) {
        // Both bounds are inclusive and each is checked on its own. With minimum 1 and maximum 10,
        // the values 1 and 10 pass, while 0 and 11 fail.
        return (minimum == null || value.compareTo(minimum) >= 0)
                && (maximum == null || value.compareTo(maximum) <= 0);
    }
}
