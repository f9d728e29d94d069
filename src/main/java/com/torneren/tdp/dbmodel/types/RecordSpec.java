package com.torneren.tdp.dbmodel.types;

import java.util.List;

/** The named, ordered fields of a composite (record) type. */
public record RecordSpec(List<Field> fields) {

    public RecordSpec {
        fields = List.copyOf(fields);
    }

    /** One field and its logical type. */
    public record Field(String name, LogicalType type) {
    }
}
