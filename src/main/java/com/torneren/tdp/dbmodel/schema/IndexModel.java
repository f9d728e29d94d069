package com.torneren.tdp.dbmodel.schema;

import java.util.List;

/**
 * An index of a source table.
 *
 * @param name             the index name
 * @param unique           whether the index is unique
 * @param parts            the key parts in order
 * @param constraintBacked whether the index belongs to a key constraint
 * @param generatedName    whether the source engine generated the name
 * @param expressions      whether any part is an expression
 * @param predicate        the partial-index condition, null for a full index
 * @param accessMethod     the access method, null or btree being the neutral value
 * @param includedColumns  the non-key columns carried in the index
 */
public record IndexModel(
        String name,
        boolean unique,
        List<IndexPart> parts,
        boolean constraintBacked,
        boolean generatedName,
        boolean expressions,
        String predicate,
        String accessMethod,
        List<String> includedColumns) {

    /** The parts' column names (or expressions) in key order. */
    public List<String> columns() {
        return parts.stream().map(IndexPart::column).toList();
    }
}
