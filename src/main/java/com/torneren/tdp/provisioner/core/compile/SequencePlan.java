package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.provisioner.spi.target.SequenceRef;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

/**
 * One sequence of the {@linkplain ExecutionPlan plan} and the table columns it feeds.
 */
public record SequencePlan(UUID id, SequenceRef ref,
                           List<Fed> fed) {

    /**
     * Copied so the fed list stays fixed; each fed column carries its own key range end.
     */
    public SequencePlan {
        fed = List.copyOf(fed);
    }

    /**
     * A table column fed from this sequence, and the end of its key range, which may be {@code null}.
     */
    public record Fed(UUID table, String column, BigInteger keyRangeEnd) {
    }
}
