/*
 * Holds a table's qualified name, its columns in the given order and a partition flag, and finds
 * columns by name. The constructor copies the column list and rejects repeated names, so each
 * lookup, a linear scan using exact equals, matches at most one column.
 */
package com.torneren.tdp.provisioner.spi.model;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A table and its columns. {@code partitioned} is carried as given, not derived
 * from the columns.
 */
public record TableShape(QualifiedName name,
                         List<ColumnShape> columns,
                         boolean partitioned) {

    public TableShape(QualifiedName name, List<ColumnShape> columns) {
        this(name, columns, false);
    }

    public TableShape {
        Objects.requireNonNull(name, "name");
        columns = List.copyOf(columns);
        Map<String, Boolean> seen = new HashMap<>();
        for (ColumnShape c : columns) {
            // put returns the earlier value for a name already seen, so a second column named "id"
            // throws.
            if (seen.put(c.name(), true) != null) {
                throw new IllegalArgumentException("Duplicate column " + c.name() + " in " + name);
            }
        }
    }

    /** One column by name; an absent column throws. */
    public ColumnShape column(String column) {
        for (ColumnShape c : columns) {
            if (c.name().equals(column)) {
                return c;
            }
        }
        throw new IllegalArgumentException("No column " + column + " in " + name);
    }

    public boolean has(String column) {
        for (ColumnShape c : columns) {
            if (c.name().equals(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each name goes through column, so the result keeps the order of names, repeats a name listed
     * twice and throws on the first absent one.
     */
    public List<ColumnShape> columns(List<String> names) {
        return names.stream().map(this::column).toList();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
