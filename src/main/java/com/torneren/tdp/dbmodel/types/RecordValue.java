package com.torneren.tdp.dbmodel.types;

import java.util.List;
import java.util.Objects;

/** A composite (object type) value: its fields in attribute order, each with its value type. */
public record RecordValue(List<Field> fields) {

    public RecordValue {
        fields = List.copyOf(fields);
    }

    /** One field; the value has the field type's class, or is null. */
    public record Field(String name, ValueType type, Object value) {
        public Field {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(type, "type");
        }
    }

    /** Canonical bytes: equal values give identical bytes. */
    public byte[] bytes() {
        return ValueCodec.bytes(this);
    }
}
