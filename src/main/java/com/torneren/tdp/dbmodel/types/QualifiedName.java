package com.torneren.tdp.dbmodel.types;

import java.util.Comparator;

/**
 * A schema-qualified object name as the database stores it (no quoting, no case folding). The
 * schema may be null when the engine or the context has none. The text form is
 * {@code schema.name}, or just {@code name} without a schema. Names sort by schema (no schema
 * first), then by name, both by their exact text.
 */
public record QualifiedName(String schema, String name) implements Comparable<QualifiedName> {

    private static final Comparator<QualifiedName> ORDER = Comparator
            .comparing(QualifiedName::schema, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(QualifiedName::name);

    public QualifiedName {
        if (name == null) {
            throw new IllegalArgumentException("A qualified name needs a name");
        }
    }

    public static QualifiedName of(String schema, String name) {
        return new QualifiedName(schema, name);
    }

    @Override
    public int compareTo(QualifiedName other) {
        return ORDER.compare(this, other);
    }

    @Override
    public String toString() {
        return schema == null ? name : schema + "." + name;
    }
}
