package com.torneren.tdp.provisioner.spi.types;

import com.torneren.tdp.dbmodel.schema.IndexPart;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.math.BigInteger;
import java.util.List;

/**
 * A target table as a dialect creates it: columns in order, keys, indexes, foreign keys (added
 * after all tables exist), comment and named CHECK constraints.
 *
 * @param name        the target table name
 * @param columns     the columns in order
 * @param primaryKey  the primary key, null when none
 * @param uniqueKeys  the unique keys
 * @param indexes     the secondary indexes
 * @param foreignKeys the foreign keys
 * @param comment     the table comment, null when none
 * @param checks      the table CHECK constraints
 */
public record TableDefinition(
        QualifiedName name,
        List<ColumnDefinition> columns,
        Key primaryKey,
        List<Key> uniqueKeys,
        List<Index> indexes,
        List<ForeignKey> foreignKeys,
        String comment,
        List<Check> checks) {

    /** A table without comment and checks. */
    public TableDefinition(QualifiedName name, List<ColumnDefinition> columns, Key primaryKey,
            List<Key> uniqueKeys, List<Index> indexes, List<ForeignKey> foreignKeys) {
        this(name, columns, primaryKey, uniqueKeys, indexes, foreignKeys, null, List.of());
    }

    /**
     * A primary or unique key.
     *
     * @param nullsNotDistinct whether rows whose key is all NULL count as equal
     */
    public record Key(String name, List<String> columns, boolean nullsNotDistinct) {
        public Key(String name, List<String> columns) {
            this(name, columns, false);
        }
    }

    /**
     * An index over key parts, with non-key columns carried along where the engine can.
     */
    public record Index(String name, boolean unique, List<IndexPart> parts, List<String> includedColumns) {

        /** Ascending whole-column parts and no included columns. */
        public Index(String name, boolean unique, List<String> columns) {
            this(name, unique, columns.stream().map(IndexPart::new).toList(), List.of());
        }

        /** The key columns in order, without direction or prefix. */
        public List<String> columns() {
            return parts.stream().map(IndexPart::column).toList();
        }
    }

    /**
     * A foreign key: {@code columns.get(i)} references {@code parentColumns.get(i)} of the parent.
     */
    public record ForeignKey(String name, List<String> columns, QualifiedName parent,
            List<String> parentColumns, String onDelete, String onUpdate,
            boolean deferrable, boolean initiallyDeferred) {}

    /**
     * A sequence to create. Bounds, cycle and cache size are null where the engine default
     * applies.
     */
    public record Sequence(QualifiedName name, BigInteger start, BigInteger increment,
            BigInteger minimum, BigInteger maximum, Boolean cycle, Long cacheSize) {

        /** A sequence with engine-default bounds, cycle and cache. */
        public Sequence(QualifiedName name, BigInteger start, long increment) {
            this(name, start, BigInteger.valueOf(increment), null, null, null, null);
        }

        /** Whether the sequence counts down. */
        public boolean descending() {
            return increment.signum() < 0;
        }
    }

    /** A named table CHECK constraint; the condition is already in the target's SQL. */
    public record Check(String name, String condition) {}
}
