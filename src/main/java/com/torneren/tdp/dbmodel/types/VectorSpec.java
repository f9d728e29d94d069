package com.torneren.tdp.dbmodel.types;

/**
 * The shape of a vector column. A null dimension count or format means any (Oracle's "*").
 */
public record VectorSpec(Integer dimensions, VectorValue.Format format, boolean sparse) {

    /** Whether a value has the column's dimension count, format and density, where those are fixed. */
    public boolean accepts(VectorValue value) {
        return (dimensions == null || dimensions == value.dimensions())
                && (format == null || format == value.format())
                && sparse == value.sparse();
    }
}
