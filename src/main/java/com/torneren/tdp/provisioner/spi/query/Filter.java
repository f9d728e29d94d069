package com.torneren.tdp.provisioner.spi.query;

import com.torneren.tdp.provisioner.spi.model.TableShape;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A model of a WHERE clause.
 */
public sealed interface Filter permits
        Filter.All,
        Filter.SqlCondition,
        Filter.ValueIn,
        Filter.Exists,
        Filter.Not,
        Filter.And,
        Filter.Or,
        Filter.NotNull,
        Filter.Sample,
        Filter.KeyRange,
        Filter.RowAddressIn {

    static Filter all() {
        return All.INSTANCE;
    }

    /**
     * Drops All and flattens one level of And. No parts gives All and one part gives that part
     * itself: and(a, and(b, c)) becomes And[a, b, c].
     */
    static Filter and(List<Filter> filters) {
        var parts = new ArrayList<Filter>();
        for (Filter f : filters) {
            if (f instanceof All) {
                continue;
            }
            if (f instanceof And a) {
                parts.addAll(a.parts());
            } else {
                parts.add(f);
            }
        }
        if (parts.isEmpty()) {
            return all();
        }
        if (parts.size() == 1) {
            return parts.getFirst();
        }
        return new And(parts);
    }

    static Filter and(Filter... filters) {
        return and(List.of(filters));
    }

    /**
     * Negating a Not unwraps it, so not(not(f)) returns f and negations never nest.
     */
    static Filter not(Filter filter) {
        return filter instanceof Not n ? n.filter() : new Not(filter);
    }

    /** Nothing held back — every row — and the identity of {@link #and}. */
    enum All implements Filter {
        INSTANCE
    }

    /** A condition written as SQL text. */
    record SqlCondition(String sql) implements Filter {
        public SqlCondition {
            Objects.requireNonNull(sql, "sql");
            if (sql.isBlank()) {
                throw new IllegalArgumentException("Empty condition");
            }
        }

        /**
         * Only the length is printed; the SQL text never appears in toString output.
         */
        @Override
        public String toString() {
            return "SqlCondition[" + sql.length() + " chars]";
        }
    }

    /**
     * Rows whose {@code columns} tuple is one of {@code tuples} - no NULL inside
     * a tuple. parentNativeTypes, when not empty, holds one native type per
     * column, positionally aligned with columns.
     */
    record ValueIn(List<String> columns, List<Object[]> tuples, List<String> parentNativeTypes) implements Filter {

        /** Parent types unknown. */
        public ValueIn(List<String> columns, List<Object[]> tuples) {
            this(columns, tuples, List.of());
        }

        /**
         * The lists are copied, but the tuple arrays inside them stay shared with the caller. An
         * empty tuple list is accepted, and empty parentNativeTypes means the parent types are
         * unknown.
         */
        public ValueIn {
            columns = List.copyOf(columns);
            tuples = List.copyOf(tuples);
            parentNativeTypes = List.copyOf(parentNativeTypes);
            if (columns.isEmpty()) {
                throw new IllegalArgumentException("No columns");
            }
            if (!parentNativeTypes.isEmpty() && parentNativeTypes.size() != columns.size()) {
                throw new IllegalArgumentException("Parent types must match the key columns");
            }
            for (Object[] t : tuples) {
                if (t.length != columns.size()) {
                    throw new IllegalArgumentException("Tuple size");
                }
                for (Object v : t) {
                    if (v == null) {
                        throw new IllegalArgumentException("NULL in a key tuple");
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "ValueIn[" + columns + ", " + tuples.size() + " tuples]";
        }
    }

    /**
     * A semi-join existence predicate over an inner table, joined on the given
     * column pairs.
     */
    record Exists(TableShape table, List<ColumnPair> pairs, Filter where) implements Filter {
        /**
         * where is required; pass Filter.all() for no inner condition.
         */
        public Exists {
            Objects.requireNonNull(table, "table");
            pairs = List.copyOf(pairs);
            Objects.requireNonNull(where, "where");
            if (pairs.isEmpty()) {
                throw new IllegalArgumentException("No column pairs");
            }
        }
    }

    record ColumnPair(String inner, String outer) {
    }

    /**
     * Direct construction does not collapse double negation; Filter.not does.
     */
    record Not(Filter filter) implements Filter {
    }

    /**
     * Direct construction skips the flattening done by Filter.and and accepts an empty list.
     */
    record And(List<Filter> parts) implements Filter {
        public And {
            parts = List.copyOf(parts);
        }
    }

    /**
     * Unlike And, an empty OR is rejected.
     */
    record Or(List<Filter> parts) implements Filter {
        public Or {
            parts = List.copyOf(parts);
            if (parts.isEmpty()) {
                throw new IllegalArgumentException("Empty OR");
            }
        }
    }

    /** NOT NULL on every listed column. */
    record NotNull(List<String> columns) implements Filter {
        /**
         * An empty list is accepted.
         */
        public NotNull {
            columns = List.copyOf(columns);
        }
    }

    /**
     * A sample of rows over {@code columns}, kept at {@code keep}/{@code modulus}
     * with the given {@link #seed}.
     */
    record Sample(List<String> columns, long keep, long modulus, long seed) implements Filter {

        /**
         * keep may range from 0 to modulus: keep 0 keeps none, keep equal to modulus keeps all,
         * and keep 1 with modulus 4 keeps one in four.
         */
        public Sample {
            columns = List.copyOf(columns);
            if (columns.isEmpty()) {
                throw new IllegalArgumentException("No sample columns");
            }
            if (modulus < 1 || keep < 0 || keep > modulus) {
                throw new IllegalArgumentException("Sample rate");
            }
        }
    }

    /**
     * A key range on one column. {@code from} is inclusive, {@code to} exclusive;
     * either may be absent.
     */
    record KeyRange(String column, Long from, Long to) implements Filter {

        public KeyRange {
            Objects.requireNonNull(column, "column");
            // from equal to to is rejected as empty; from 5 to 6 covers only 5.
            if (from != null && to != null && from >= to) {
                throw new IllegalArgumentException("Empty key range");
            }
        }
    }

    /**
     * The physical source rows named by engine-specific row addresses.
     */
    record RowAddressIn(List<String> addresses) implements Filter {
        /**
         * An empty list is accepted.
         */
        public RowAddressIn {
            addresses = List.copyOf(addresses);
        }

        @Override
        public String toString() {
            return "RowAddressIn[" + addresses.size() + "]";
        }
    }
}
