package com.torneren.tdp.dbmodel.schema;

/**
 * One key part of an index. An expression part carries its expression text in place of the
 * column name.
 *
 * @param column       the column name or expression text
 * @param descending   whether the part sorts descending
 * @param prefixLength the indexed prefix length, null for the whole value
 */
public record IndexPart(String column, boolean descending, Integer prefixLength) {

    /** An ascending part over the whole column. */
    public IndexPart(String column) {
        this(column, false, null);
    }
}
