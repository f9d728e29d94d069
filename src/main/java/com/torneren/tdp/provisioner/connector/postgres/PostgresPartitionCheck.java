/*
 * Counts how many masked key tuples no leaf partition of a table would accept. of builds nothing
 * when the table is not partitioned or no partition key column changed. Otherwise it gathers the
 * key columns across the whole partition tree and each leaf's partition constraint, and fixes one
 * counting query. unroutable binds each key column as a text array, lets jsonb_populate_record
 * cast the texts into a row of the table's type, and counts the rows that no leaf constraint
 * accepts.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.PartitionCheck;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/* Partition evaluation preserves PostgreSQL's text-to-type distinction in every composite key. */
record PostgresPartitionCheck(
        Session session,
        TableShape table,
        List<String> columns,
        String sql) implements PartitionCheck {

    static Optional<PartitionCheck> of(
            Session session,
            TableShape table,
            Set<String> changed) {
        if (!table.partitioned() || changed.isEmpty()) {
            return Optional.empty();
        }
        try {
            var columns = keyColumns(session, table);
            // Changes that touch no key column leave routing as it was, so no check is built.
            if (columns.stream().noneMatch(changed::contains)) {
                return Optional.empty();
            }
            var predicates = predicates(session, table);
            return Optional.of(new PostgresPartitionCheck(
                    session,
                    table,
                    List.copyOf(columns),
                    sql(table, columns.size(), predicates)));
        } catch (SQLException exception) {
            throw PostgresErrors.of(
                    exception,
                    "Reading partition routing for " + table.name() + " failed");
        }
    }

    private static Set<String> keyColumns(Session session, TableShape table)
            throws SQLException {
        // The tree walk covers every partitioning level, so keys of sub-partitioned children are
        // included. The ordering makes insertion order deterministic, and the LinkedHashSet drops
        // names repeated across levels.
        try (var statement = session.connection().prepareStatement("""
                select a.attname
                from pg_catalog.pg_partition_tree(?::regclass) tree
                join pg_catalog.pg_partitioned_table p on p.partrelid = tree.relid
                cross join lateral unnest(p.partattrs) attr(num)
                left join pg_catalog.pg_attribute a on a.attrelid = p.partrelid and a.attnum = attr.num
                order by tree.level, tree.relid, attr.num
                """)) {
            statement.setString(1, PostgresRenderer.table(table.name()));
            var columns = new LinkedHashSet<String>();
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    var column = rows.getString(1);
                    // partattrs holds 0 for an expression key, so the left join finds no attribute
                    // and attname comes back null.
                    if (column == null) {
                        /* A key expression cannot be attributed to one writable column. */
                        for (var input : table.columns()) {
                            // Every writable column is treated as a key, because any of them could
                            // feed the expression.
                            if (input.generation().writable()) {
                                columns.add(input.name());
                            }
                        }
                    } else {
                        columns.add(column);
                    }
                }
            }
            return columns;
        }
    }

    private static List<String> predicates(Session session, TableShape table)
            throws SQLException {
        // Only leaves store rows, so only their constraints decide whether a tuple can be routed.
        try (var statement = session.connection().prepareStatement("""
                select pg_catalog.pg_get_partition_constraintdef(tree.relid)
                from pg_catalog.pg_partition_tree(?::regclass) tree
                where tree.isleaf
                order by tree.relid
                """)) {
            statement.setString(1, PostgresRenderer.table(table.name()));
            var predicates = new ArrayList<String>();
            try (var rows = statement.executeQuery()) {
                while (rows.next()) {
                    var expression = rows.getString(1);
                    /* A leaf without a partition constraint accepts every row. */
                    predicates.add(expression == null || expression.isBlank()
                            ? "true" : expression);
                }
            }
            return predicates;
        }
    }

    private static String sql(
            TableShape table,
            int width,
            List<String> predicates) {
        // Example with two key columns and leaves p1 and p2: names are k0 and k1, inputs is
        // "?::text[], ?::text[]", values is "raw.k0, raw.k1", and routed is "(p1) or (p2)".
        var names = IntStream.range(0, width)
                .mapToObj(i -> "k" + i).toList();
        var inputs = String.join(", ", Collections.nCopies(width, "?::text[]"));
        var values = names.stream()
                .map("raw."::concat)
                .collect(Collectors.joining(", "));
        // With no leaf constraints, routed is false, so every tuple counts as unroutable.
        var routed = predicates.isEmpty() ? "false"
                : "(" + String.join(") or (", predicates) + ")";
        /* Counts the key tuples that no leaf partition's constraint accepts. */
        return "select count(*) from (select tdp_keys.* from unnest("
                + inputs + ") as raw(" + String.join(", ", names)
                + ") cross join lateral pg_catalog.jsonb_populate_record(null::"
                + PostgresRenderer.table(table.name())
                + ", pg_catalog.jsonb_object(?::text[], array[" + values
                + "])) as tdp_keys) as rows where (" + routed + ") is not true";
    }

    @Override
    public long unroutable(List<Object[]> rows) {
        try (var statement = session.connection().prepareStatement(sql)) {
            // Values are resolved to native form, then rendered as text per column. Parameter
            // column+1 carries that column across all rows.
            var nativeRows = PostgresCatalogReferences.resolveRows(session, table.columns(columns), rows);
            for (int column = 0; column < columns.size(); column++) {
                var values = new String[rows.size()];
                for (int row = 0; row < values.length; row++) {
                    values[row] = PostgresValues.inputText(nativeRows.get(row)[column]);
                }
                statement.setArray(column + 1, session.connection().createArrayOf("text", values));
            }
            // The last parameter supplies the names in the same order as the value arrays, which
            // jsonb_object depends on.
            statement.setArray(columns.size() + 1, session.connection().createArrayOf("text", columns.toArray()));
            session.running(statement);
            try (var result = statement.executeQuery()) {
                // count(*) without grouping returns exactly one row.
                result.next();
                return result.getLong(1);
            }
        } catch (SQLException exception) {
            throw PostgresErrors.of(
                    exception,
                    "Checking partition routing for " + table.name() + " failed");
        } finally {
            session.running(null);
        }
    }
}
