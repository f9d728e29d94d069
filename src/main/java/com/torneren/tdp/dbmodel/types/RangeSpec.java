package com.torneren.tdp.dbmodel.types;

/**
 * The shape of a range column: its element type, whether it is a multirange, and whether it is a
 * user-defined range type (which has no portable counterpart).
 */
public record RangeSpec(Element element, boolean multiple, boolean custom) {

    /** Range element types that values can be copied with. */
    public enum Element {
        INT32, INT64, DECIMAL, DATE, TIMESTAMP, TIMESTAMP_TZ
    }
}
