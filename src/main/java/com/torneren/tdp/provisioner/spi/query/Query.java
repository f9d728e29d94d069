package com.torneren.tdp.provisioner.spi.query;

import com.torneren.tdp.provisioner.spi.model.TableShape;

import java.util.List;
import java.util.Objects;

/**
 * A read of selected columns from one table.
 *
 * @param withRowAddress whether to read the source engine's physical row address.
 *                       Opt-in.
 */
public record Query(
        TableShape table,
        List<String> columns,
        Filter where,
        PerParentLimit perParent,
        List<Order> orderBy,
        Long limit,
        boolean withRowAddress) {

    public Query {
        Objects.requireNonNull(table, "table");
        columns = List.copyOf(columns);
        Objects.requireNonNull(where, "where");
        // A null orderBy becomes an empty list; a null perParent is kept as it is.
        orderBy = orderBy == null ? List.of() : List.copyOf(orderBy);
        // A query may read the row address alone.
        if (columns.isEmpty() && !withRowAddress) {
            throw new IllegalArgumentException("No columns or row address");
        }
        // Each column must exist in the table; a repeated name is not rejected.
        for (String c : columns) {
            table.column(c); // fails on an unknown column
        }
        // A limit of 0 is accepted; only negative limits throw.
        if (limit != null && limit < 0) {
            throw new IllegalArgumentException("Negative limit");
        }
    }

    public static Query of(TableShape table, List<String> columns, Filter where) {
        return new Query(table, columns, where, null, List.of(), null, false);
    }

    public static Query sample(TableShape table, List<String> columns, long limit) {
        return new Query(table, columns, Filter.all(), null, List.of(), limit, false);
    }

    /**
     * A null filter throws, because the constructor requires where.
     */
    public Query withWhere(Filter filter) {
        return new Query(table, columns, filter, perParent, orderBy, limit, withRowAddress);
    }
}
