/*
 * Checks masked rows against the target table's enforced, complete check constraints by having SQL
 * Server evaluate them over bound literal rows, without inserting anything. open decides whether
 * the table qualifies and prebuilds a per-row select list and one combined reject predicate. check
 * then splits the rows into batches, and each batch becomes a query that unions its rows into a
 * derived table and fails if any row matches the predicate.
 */
package com.torneren.tdp.provisioner.connector.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.TableDescription;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

// Lets SQL Server evaluate the target's own check constraints on masked
// rows without writing them.
record SqlServerNativeMaskCheck(
        Session session, List<String> columns, List<ColumnShape> shapes,
        String projection, String rejects, String table) implements NativeMaskCheck {

    /**
     * Returns empty, offering no native check, when the description has no check list, no columns
     * are given, a column is unsupported, or no constraint is both enforced and complete.
     */
    static Optional<NativeMaskCheck> open(
            Session session, TableDescription description, List<String> columns) {
        if (description.checks() == null || columns.isEmpty()) {
            return Optional.empty();
        }
        TableShape shape = description.shape();
        List<ColumnShape> shapes = shape.columns(columns);
        // Every table column must be projected, and one row's parameters
        // must fit the per-batch parameter budget.
        if (shapes.size() != shape.columns().size() || shapes.size() > SqlServerConnector.MAX_BINDS
                || !shapes.stream().allMatch(SqlServerNativeMaskCheck::supports)) {
            return Optional.empty();
        }
        // Each check is negated and the negations are or-ed, so a row is selected when it breaks
        // at least one check; for example, a > 0 and b < 5 give not (a > 0) or not (b < 5). A
        // check that evaluates to unknown stays unknown when negated, so such a row is not
        // rejected, which matches how SQL treats check constraints.
        String rejects = description.checks().stream()
                .filter(check -> check.enforced() && check.complete())
                .map(CheckInfo::expression)
                .map(condition -> "not (" + condition + ")")
                .collect(Collectors.joining(" or "));
        if (rejects.isEmpty()) {
            return Optional.empty();
        }
        String projection = "select " + shapes.stream()
                .map(SqlServerNativeMaskCheck::project)
                .collect(Collectors.joining(", "));
        return Optional.of(new SqlServerNativeMaskCheck(
                session, List.copyOf(columns), shapes, projection,
                rejects, shape.name().toString()));
    }

    /**
     * Each placeholder is cast to the column's native type and aliased with its quoted name, so
     * check expressions that name columns resolve against the derived table. When a collation
     * clause applies, the value is first cast to nvarchar(max) with that collation.
     */
    private static String project(ColumnShape column) {
        String collation = SqlServerDialect.collationClause(column);
        String bind = collation.isEmpty() ? "?"
                : "cast(? as nvarchar(max))" + collation;
        return "cast(" + bind + " as " + column.nativeType()
                + ") as " + SqlServerCatalog.quote(column.name());
    }

    /** Only stored, non-domain columns of the listed types are checked
     *  natively; text columns need a known positive length. */
    private static boolean supports(ColumnShape column) {
        if (column.generation() == Generation.COMPUTED
                || (column.semantics() != null && column.semantics().domain())) {
            return false;
        }
        return switch (column.type()) {
            case BOOLEAN, INTEGER, DECIMAL, FLOAT, DATE, TIME,
                    TIMESTAMP, TIMESTAMP_TZ, UUID -> true;
            case TEXT -> column.length() != null && column.length() > 0;
            default -> false;
        };
    }

    @Override
    public void check(List<Object[]> rows) {
        // Rows per batch are capped at 100 and by the parameter budget divided by the row width; a
        // budget of 2000 with 30 columns would give min(100, 66) = 66 rows.
        int batch = Math.min(100, SqlServerConnector.MAX_BINDS / shapes.size());
        for (int start = 0; start < rows.size(); start += batch) {
            checkBatch(rows.subList(start,
                    Math.min(start + batch, rows.size())));
        }
    }

    private void checkBatch(List<Object[]> rows) {
        // One copy of the select list per row, joined with union all, forms the candidate rows;
        // top (1) lets the server stop at the first rejected row.
        String input = String.join(" union all ",
                Collections.nCopies(rows.size(), projection));
        String sql = "select top (1) 1 from (" + input + ") as candidate"
                + " where " + rejects;
        try (PreparedStatement statement =
                session.connection().prepareStatement(sql)) {
            statement.setQueryTimeout(SqlServerJdbc.TIMEOUT);
            // Parameters are numbered from 1 across the batch in row-major order, matching the
            // placeholders; row[i] is bound with shapes.get(i), so each row must follow the column
            // order given to open.
            int parameter = 1;
            for (Object[] row : rows) {
                for (int i = 0; i < shapes.size(); i++) {
                    SqlServerValues.bind(statement, parameter++,
                            shapes.get(i), row[i]);
                }
            }
            // The statement stays registered with the session only while it runs; finally clears
            // it on success, violation or failure.
            session.running(statement);
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    throw new ConnectorException(
                            ErrorCode.CHECK_VIOLATION,
                            "Native target constraints rejected masked rows of "
                                    + table);
                }
            }
        } catch (java.sql.SQLException failure) {
            throw SqlServerJdbc.failure(
                    failure, "Checking native target constraints failed");
        } finally {
            session.running(null);
        }
    }

    @Override
    public void close() {
        // No server-side objects are retained between rows.
    }
}
