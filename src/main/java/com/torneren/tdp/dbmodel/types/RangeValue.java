package com.torneren.tdp.dbmodel.types;

import java.util.List;
import java.util.Objects;

/**
 * A range or multirange value. A range has at most one span (none when it is empty); a multirange
 * any number. A null bound is unbounded on that side.
 */
public record RangeValue(RangeSpec spec, List<Span> spans) {

    public RangeValue {
        Objects.requireNonNull(spec, "spec");
        spans = List.copyOf(spans);
        if (!spec.multiple() && spans.size() > 1) {
            throw new IllegalArgumentException("A single range has at most one span");
        }
    }

    /** One non-empty range; either bound may be null for unbounded. */
    public record Span(Bound lower, Bound upper) {
    }

    /** An endpoint: its value (an element value or a Special) and whether it is included. */
    public record Bound(Object value, boolean inclusive) {
        public Bound {
            Objects.requireNonNull(value, "value");
        }
    }

    /** Endpoint values outside the element's finite values. */
    public enum Special {
        NAN, NEGATIVE_INFINITY, POSITIVE_INFINITY
    }
}
