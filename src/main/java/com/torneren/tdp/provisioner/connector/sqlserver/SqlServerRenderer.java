/*
 * Builds parameterized SQL Server text for row selects, row counts and filter probes from the
 * connector's query and filter models. Each static entry point creates a fresh renderer whose
 * alias counter and parameter list start empty. Rendering walks the query left to right and
 * appends a parameter whenever it emits a placeholder, so parameter order equals placeholder
 * order. statement then pairs the finished SQL with a snapshot of the list, and Statement.prepare
 * binds it later, typed through the column shape or untyped when the shape is null.
 */
package com.torneren.tdp.provisioner.connector.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.Order;
import com.torneren.tdp.provisioner.spi.query.PerParentLimit;
import com.torneren.tdp.provisioner.spi.query.Query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Renders SQL Server statements for selects, counts and filter checks,
 *  collecting the parameters to bind in order. */
final class SqlServerRenderer {

    /** Prepared-statement parameters in order. A null shape binds the
     *  value untyped. */
    private final List<Parameter> parameters = new ArrayList<>();
    /**
     * Counter behind aliases t0, t1, and so on; every base table, derived table and subquery takes
     * the next value, so aliases are unique within one statement.
     */
    private int aliases;

    record Parameter(ColumnShape shape, Object value) {}

    record Statement(String sql, List<Parameter> parameters) {

        /**
         * Binds at positions starting from 1. If a bind fails, the statement is closed before the
         * failure is rethrown, with any close error attached as suppressed, so the caller gets
         * either a fully bound statement or none.
         */
        PreparedStatement prepare(Connection connection) throws SQLException {
            PreparedStatement statement = connection.prepareStatement(sql);
            try {
                for (int i = 0; i < parameters.size(); i++) {
                    Parameter parameter = parameters.get(i);
                    if (parameter.shape == null) {
                        statement.setObject(i + 1, parameter.value);
                    } else {
                        SqlServerValues.bind(statement, i + 1,
                                parameter.shape, parameter.value);
                    }
                }
                return statement;
            } catch (SQLException | RuntimeException failure) {
                try {
                    statement.close();
                } catch (SQLException closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
        }
    }

    static Statement select(Query query) {
        // Rejected before any rendering, as no row address is available on SQL Server.
        if (query.withRowAddress()) {
            throw unsupportedAddress();
        }
        SqlServerRenderer renderer = new SqlServerRenderer();
        return renderer.statement(renderer.selectSql(query));
    }

    static Statement count(TableShape table, Filter where) {
        SqlServerRenderer renderer = new SqlServerRenderer();
        String alias = renderer.alias();
        return renderer.statement("select count_big(*) from "
                + SqlServerCatalog.quote(table.name()) + " " + alias
                + renderer.where(where, table, alias));
    }

    static Statement check(TableShape table, Filter filter) {
        SqlServerRenderer renderer = new SqlServerRenderer();
        // top (0) means executing this returns no rows, whatever the filter matches.
        String alias = renderer.alias();
        return renderer.statement("select top (0) 1 from "
                + SqlServerCatalog.quote(table.name()) + " " + alias
                + renderer.where(filter, table, alias));
    }

    private String selectSql(Query query) {
        TableShape table = query.table();
        String alias = alias();
        String from = SqlServerCatalog.quote(table.name()) + " " + alias;
        String where = where(query.where(), table, alias);
        String projectionAlias = alias;

        // With a per-parent limit, the base table and its filter move into a derived table that
        // numbers rows within each partition by the limit's order, and the outer query keeps rank
        // <= limit; for example, limit 3 keeps at most three rows per partition. Columns, top and
        // order by then use the new alias, and the rank column is not projected.
        if (query.perParent() != null) {
            PerParentLimit perParent = query.perParent();
            String rank = rankColumn(table);
            String partition = perParent.partition().stream()
                    .map(column -> column(table, alias, column))
                    .collect(Collectors.joining(", "));
            String window = "row_number() over (partition by " + partition
                    + ordering(table, alias, perParent.order()) + ")";
            projectionAlias = alias();
            from = "(select " + alias + ".*, " + window + " as "
                    + SqlServerCatalog.quote(rank) + " from " + from
                    + where + ") " + projectionAlias;
            where = " where " + projectionAlias + "."
                    + SqlServerCatalog.quote(rank)
                    + " <= " + perParent.limit();
        }

        String projected = projectionAlias;
        String columns = query.columns().stream()
                .map(column -> column(table, projected, column))
                .collect(Collectors.joining(", "));
        String top = query.limit() == null ? ""
                : "top (" + query.limit() + ") ";
        return "select " + top + columns + " from " + from + where
                + ordering(table, projectionAlias, query.orderBy());
    }

    /**
     * Picks the first tdp_rank_N that no table column uses, compared case-insensitively; a table
     * with a column TDP_RANK_0 yields tdp_rank_1.
     */
    private static String rankColumn(TableShape table) {
        int suffix = 0;
        Set<String> names = table.columns().stream()
                .map(ColumnShape::name)
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        while (names.contains("tdp_rank_" + suffix)) {
            suffix++;
        }
        return "tdp_rank_" + suffix;
    }

    private static String ordering(
            TableShape table, String alias, List<Order> order) {
        if (order.isEmpty()) {
            return "";
        }
        // Each key becomes a null flag followed by the column; a descending key c renders as case
        // when c is null then 1 else 0 end desc, c desc.
        return " order by " + order.stream()
                .map(key -> {
                    String column = column(table, alias, key.column());
                    // Nulls sort as the largest value in either direction.
                    return "case when " + column + " is null then 1 else 0 end"
                            + (key.descending()
                            ? " desc, " + column + " desc"
                            : ", " + column);
                })
                .collect(Collectors.joining(", "));
    }

    /**
     * Filter.All renders nothing, so an unfiltered statement carries no where clause.
     */
    private String where(Filter where, TableShape table, String alias) {
        if (where instanceof Filter.All) {
            return "";
        }
        return " where " + condition(where, table, alias);
    }

    private String condition(Filter filter, TableShape table, String alias) {
        return switch (filter) {
            case Filter.All ignored -> "1 = 1";
            case Filter.SqlCondition sql -> "(" + sql.sql() + ")";
            case Filter.ValueIn keys -> valueIn(keys, table, alias);
            case Filter.Exists subquery -> exists(subquery, table, alias);
            case Filter.Not not -> "not (" + condition(not.filter(), table, alias) + ")";
            case Filter.And and -> conditions(and.parts(), table, alias, " and ");
            case Filter.Or or -> conditions(or.parts(), table, alias, " or ");
            // An empty column list matches every row; otherwise every listed column must be
            // non-null.
            case Filter.NotNull notNull -> notNull.columns().isEmpty() ? "1 = 1"
                    : notNull.columns().stream()
                    .map(column -> column(table, alias, column) + " is not null")
                    .collect(Collectors.joining(" and "));
            case Filter.Sample sample -> sample(sample, table, alias);
            case Filter.KeyRange range -> keyRange(range, table, alias);
            case Filter.RowAddressIn ignored -> throw unsupportedAddress();
        };
    }

    /**
     * Each part is parenthesized so nested operators keep their grouping; an empty list yields 1 =
     * 1 whatever the operator.
     */
    private String conditions(List<Filter> filters, TableShape table,
                              String alias, String operator) {
        if (filters.isEmpty()) {
            return "1 = 1";
        }
        return filters.stream()
                .map(filter -> "(" + condition(filter, table, alias) + ")")
                .collect(Collectors.joining(operator));
    }

    /** Matches key tuples against a bound VALUES table. try_convert turns
     *  text that is not a number into null instead of a conversion error. */
    private String valueIn(
            Filter.ValueIn keys, TableShape table, String alias) {
        // No tuples matches no row and adds no parameters.
        if (keys.tuples().isEmpty()) {
            return "1 = 0";
        }
        List<ColumnShape> shapes = table.columns(keys.columns());
        int width = shapes.size();
        boolean[] conversions = new boolean[width];
        ArrayList<String> where = new ArrayList<>(width);
        // When ValueType.textAsNumber reports true for a key column and the tuples, the column is
        // wrapped in toInteger and its values are bound untyped.
        for (int i = 0; i < width; i++) {
            ColumnShape c = shapes.get(i);
            conversions[i] = ValueType.textAsNumber(
                    c.type(), keys.tuples(), i);
            String expression = column(table, alias, c.name());
            if (conversions[i]) {
                expression = toInteger(expression);
            }
            where.add(expression + " = keys.k" + i);
        }
        // Values are appended tuple by tuple, matching the (?, ?) groups below; two key columns
        // and three tuples give three groups and six parameters.
        for (Object[] tuple : keys.tuples()) {
            for (int i = 0; i < width; i++) {
                ColumnShape shape = shapes.get(i);
                parameters.add(new Parameter(
                        conversions[i] ? null : shape, tuple[i]));
            }
        }
        String fields = IntStream.range(0, width)
                .mapToObj(index -> "k" + index)
                .collect(Collectors.joining(", "));
        String template = "("
                + String.join(", ", Collections.nCopies(width, "?")) + ")";
        return "exists (select 1 from (values "
                + String.join(", ",
                Collections.nCopies(keys.tuples().size(), template))
                + ") keys(" + fields + ") where "
                + String.join(" and ", where) + ")";
    }

    private String exists(
            Filter.Exists subquery, TableShape table, String alias) {
        String inner = alias();
        ArrayList<String> parts = new ArrayList<>();
        // Each column pair ties the subquery's alias to the outer alias; when one side is text and
        // the other a whole number, the text side goes through toInteger so both compare as
        // bigint.
        for (Filter.ColumnPair pair : subquery.pairs()) {
            ColumnShape left = subquery.table().column(pair.inner());
            ColumnShape right = table.column(pair.outer());
            String leftValue = column(subquery.table(), inner, left.name());
            String rightValue = column(table, alias, right.name());
            if (left.type() == ValueType.TEXT && right.wholeNumber()) {
                leftValue = toInteger(leftValue);
            }
            if (right.type() == ValueType.TEXT && left.wholeNumber()) {
                rightValue = toInteger(rightValue);
            }
            parts.add(leftValue + " = " + rightValue);
        }
        // The subquery's own filter is rendered against the inner table and alias after the pairs;
        // Filter.All adds nothing.
        if (!(subquery.where() instanceof Filter.All)) {
            parts.add(condition(subquery.where(), subquery.table(), inner));
        }
        return "exists (select 1 from "
                + SqlServerCatalog.quote(subquery.table().name())
                + " " + inner + " where "
                + String.join(" and ", parts) + ")";
    }

    /** Keeps a deterministic, seeded share of rows by hashing the key
     *  columns with SHA2_256. Each value is prefixed with its length, so
     *  NULL and empty values hash differently. */
    private static String sample(
            Filter.Sample sample, TableShape table, String alias) {
        // Column bytes are concatenated in the listed order, so the same values in another column
        // order hash differently.
        String values = sample.columns().stream()
                .map(column -> {
                    String sql = "convert(varbinary(max), "
                            + column(table, alias, column) + ")";
                    return "coalesce(convert(binary(8), datalength(" + sql
                            + ")) + " + sql + ", 0xffffffffffffffff)";
                })
                .collect(Collectors.joining(" + "));
        // The seed's bigint bytes lead the hashed input, so different seeds select different row
        // sets.
        String hash = "hashbytes('SHA2_256', convert(varbinary(max), "
                + "convert(bigint, " + sample.seed()
                + ")) + " + values + ")";
        // The first 8 hash bytes become a bigint, the mask clears the sign bit so the value is
        // non-negative, and a row is kept when value % modulus < keep; modulus 100 with keep 10
        // keeps values 0 to 9, about a tenth of the rows.
        return "(convert(bigint, substring(" + hash + ", 1, 8)) "
                + "& convert(bigint, 9223372036854775807)) % "
                + sample.modulus() + " < " + sample.keep();
    }

    private String keyRange(
            Filter.KeyRange range, TableShape table, String alias) {
        ColumnShape shape = table.column(range.column());
        String column = column(table, alias, range.column());
        ArrayList<String> parts = new ArrayList<>();
        // The range is half-open, from inclusive and to exclusive, and from is added first to
        // match its placeholder's position. With neither bound, only rows with a null key are
        // excluded.
        if (range.from() != null) {
            parameters.add(new Parameter(shape, range.from()));
            parts.add(column + " >= ?");
        }
        if (range.to() != null) {
            parameters.add(new Parameter(shape, range.to()));
            parts.add(column + " < ?");
        }
        return parts.isEmpty() ? column + " is not null"
                : "(" + String.join(" and ", parts) + ")";
    }

    /** Trims text and converts it to bigint; empty or unconvertible text
     *  becomes null. */
    private static String toInteger(String expression) {
        // For example, ' 42 ' becomes 42, while '' and 'abc' become null, which equals nothing in
        // the comparisons that use it.
        return "try_convert(bigint, nullif(trim("
                + expression + "), N''))";
    }

    private static String column(
            TableShape table, String alias, String name) {
        // Fail before rendering any identifier that did not originate
        // from this table's catalog.
        table.column(name);
        return alias + "." + SqlServerCatalog.quote(name);
    }

    private String alias() {
        return "t" + aliases++;
    }

    private Statement statement(String sql) {
        // The parameter list is copied, so the returned statement does not change if this renderer
        // appends more later.
        return new Statement(sql, List.copyOf(parameters));
    }

    private static ConnectorException unsupportedAddress() {
        return new ConnectorException(ErrorCode.UNSUPPORTED,
                "SQL Server does not expose a stable row address");
    }
}
