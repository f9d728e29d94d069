package com.torneren.tdp.provisioner.spi.target;

import com.torneren.tdp.dbmodel.schema.IndexPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Index metadata.
 *
 * <p>The column-list forms turn each column into a plain {@link IndexPart}.
 */
public record IndexInfo(
        String name,
        boolean unique,
        boolean constraintBacked,
        boolean valid,
        String predicate,
        String accessMethod,
        List<IndexPart> parts,
        List<String> includedColumns
) {
    public IndexInfo(String name, List<String> columns, boolean unique,
                     boolean constraintBacked, boolean valid) {
        this(name, columns, unique, constraintBacked, valid, null);
    }

    /** No access method and no covering columns. */
    public IndexInfo(String name, List<String> columns, boolean unique, boolean constraintBacked,
                     boolean valid, String predicate) {
        this(name, columns, unique, constraintBacked, valid, predicate, null, List.of());
    }

    public IndexInfo {
        // Both lists must be non-null; the column-list constructors pass List.of() when there are
        // no covering columns.
        parts = List.copyOf(parts);
        includedColumns = List.copyOf(includedColumns);
    }

    public IndexInfo(String name, List<String> columns, boolean unique, boolean constraintBacked,
                     boolean valid, String predicate, String accessMethod, List<String> includedColumns) {
        // Each column name goes through the single-argument IndexPart constructor, in key order.
        this(name, unique, constraintBacked, valid, predicate, accessMethod,
                columns.stream().map(IndexPart::new).toList(), includedColumns);
    }

    /** The key columns, without their direction or prefix length. */
    public List<String> columns() {
        return parts.stream().map(IndexPart::column).toList();
    }

    /** A copy with key and included columns renamed; each part keeps its direction and prefix length. */
    public IndexInfo mapColumns(UnaryOperator<List<String>> rename) {
        // The rename must return at least as many names as there are parts, in the same order,
        // since part i takes renamed.get(i); a shorter list throws IndexOutOfBoundsException.
        List<String> renamed = rename.apply(columns());
        var mapped = new ArrayList<IndexPart>(parts.size());
        for (int i = 0; i < parts.size(); i++) {
            IndexPart part = parts.get(i);
            mapped.add(new IndexPart(renamed.get(i), part.descending(), part.prefixLength()));
        }
        // The same rename is applied to the included columns, so it must also accept an empty
        // list.
        return new IndexInfo(name, unique, constraintBacked, valid, predicate, accessMethod,
                mapped, rename.apply(includedColumns));
    }
}
