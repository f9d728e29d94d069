package com.torneren.tdp.provisioner.spi.target;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.Objects;

/**
 * A named sequence, or a column's owned sequence addressed by the table and
 * column that own it. Exactly one of the two forms is set.
 */
public record SequenceRef(QualifiedName sequence, QualifiedName table, String column) {

    public SequenceRef {
        // This rejects a record with neither form, where there is no sequence and no complete
        // table and column. It also rejects one with both forms, a sequence plus table and column.
        if ((sequence == null) == (table == null || column == null)) {
            throw new IllegalArgumentException("A sequence or a table column");
        }
    }

    public static SequenceRef sequence(QualifiedName sequence) {
        return new SequenceRef(Objects.requireNonNull(sequence), null, null);
    }

    public static SequenceRef column(QualifiedName table, String column) {
        return new SequenceRef(null, Objects.requireNonNull(table), Objects.requireNonNull(column));
    }

    @Override
    public String toString() {
        // The owned-sequence form prints as table.column, using the table's own toString.
        return sequence != null ? sequence.toString() : table + "." + column;
    }
}
