package com.torneren.tdp.dbmodel.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An Oracle ANYDATA (scalar) or ANYDATASET (data set) value whose elements all have one embedded
 * type. A scalar holds exactly one value, which may be null.
 */
public record VariantValue(Type type, boolean dataset, List<Object> values) {

    /** The embedded element types values can be copied with. */
    public enum Type {
        DECIMAL, TEXT, NATIONAL_TEXT, BINARY, FLOAT32, FLOAT64
    }

    public VariantValue {
        Objects.requireNonNull(type, "type");
        // Elements may be null, which List.copyOf refuses.
        values = Collections.unmodifiableList(new ArrayList<>(values));
        if (!dataset && values.size() != 1) {
            throw new IllegalArgumentException("A scalar variant holds exactly one value");
        }
    }

    public static VariantValue scalar(Type type, Object value) {
        return new VariantValue(type, false, Collections.singletonList(value));
    }

    /** Canonical bytes: equal values give identical bytes. */
    public byte[] bytes() {
        return ValueCodec.bytes(this);
    }
}
