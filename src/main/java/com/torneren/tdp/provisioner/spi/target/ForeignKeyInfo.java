package com.torneren.tdp.provisioner.spi.target;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.List;

/**
 * A foreign key constraint. Columns are parallel lists: {@code childColumns.get(i)}
 * references {@code parentColumns.get(i)}.
 *
 * <p>The short form takes {@code MATCH SIMPLE} and {@code NO ACTION} on both actions.
 *
 * @param match    {@code SIMPLE} / {@code FULL} / {@code PARTIAL}
 * @param onDelete the delete rule ({@code CASCADE}, {@code NO ACTION}, ...)
 * @param onUpdate the update rule
 * @param period  a {@code WITHOUT OVERLAPS} / application-time constraint
 */
public record ForeignKeyInfo(
        String name,
        QualifiedName child,
        List<String> childColumns,
        QualifiedName parent,
        List<String> parentColumns,
        boolean deferrable,
        boolean initiallyDeferred,
        boolean enabled,
        boolean validated,
        String match,
        String onDelete,
        String onUpdate,
        boolean period
) {
    public ForeignKeyInfo(String name, QualifiedName child, List<String> childColumns,
                          QualifiedName parent, List<String> parentColumns,
                          boolean deferrable, boolean initiallyDeferred,
                          boolean enabled, boolean validated) {
        this(name, child, childColumns, parent, parentColumns, deferrable, initiallyDeferred,
                enabled, validated, "SIMPLE", "NO ACTION", "NO ACTION", false);
    }

    public ForeignKeyInfo {
        // Both lists are copied to immutable ones; List.copyOf throws NullPointerException on a
        // null list or a null column name.
        childColumns = List.copyOf(childColumns);
        parentColumns = List.copyOf(parentColumns);
        // Every child column needs a parent column at the same index, and a key with no columns is
        // rejected; for example, (a, b) against (x) throws.
        if (childColumns.size() != parentColumns.size() || childColumns.isEmpty()) {
            throw new IllegalArgumentException("Foreign key columns do not match: " + name);
        }
    }

    /** A self-referencing foreign key (child and parent are the same table). */
    public boolean selfReference() {
        // Only table identity is compared and the columns play no part, so any key whose child and
        // parent name the same table counts.
        return child.equals(parent);
    }
}
