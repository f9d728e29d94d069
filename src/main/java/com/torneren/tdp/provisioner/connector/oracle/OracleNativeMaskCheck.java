/*
 * Tests masked rows against the target table's check constraints by having Oracle evaluate them
 * over the values passed as bind parameters. of builds the SQL pieces once, and only when every
 * table column is listed, each column type is supported and at least one enforced, complete check
 * exists; otherwise no check is offered. check splits the rows into batches, and checkBatch runs
 * one query per batch that fails on the first row violating any condition.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.TableDescription;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/** Checks masked rows against the target table's enforced check constraints in Oracle. */
record OracleNativeMaskCheck(Session session, List<String> columns, List<ColumnShape> shapes,
        String projection, String rejects, String table) implements NativeMaskCheck {
    static Optional<NativeMaskCheck> of(Session session, TableDescription table,
            List<String> columns) {
        if (table.checks() == null || columns.isEmpty()) {
            return Optional.empty();
        }
        var shape = table.shape();
        var shapes = shape.columns(columns);
        // The listed columns must cover the whole table, so every column a check expression names
        // has a value; for example, 3 listed columns of a 4-column table give no check.
        if (shape.columns().size() != shapes.size()
                || shapes.stream().anyMatch(column -> !supports(column))) {
            return Optional.empty();
        }
        var conditions = table.checks().stream()
                .filter(check -> check.enforced() && check.complete())
                .map(CheckInfo::expression).toList();
        if (conditions.isEmpty()) {
            return Optional.empty();
        }
        // Each column becomes cast(? as native type) aliased by its quoted name, so the check
        // expressions can refer to columns by name in the outer query.
        String cast = shapes.stream().map(column -> "cast(? as " + column.nativeType() + ") "
                        + OracleRenderer.quote(column.name()))
                .collect(Collectors.joining(", "));
        // A row is rejected if any condition is false. A condition that evaluates to unknown makes
        // not(...) unknown too, so such rows pass, as they do under Oracle check constraints.
        var rejects = conditions.stream().map(condition -> "not (" + condition + ")")
                .collect(Collectors.joining(" or "));
        return Optional.of(new OracleNativeMaskCheck(session, List.copyOf(columns), shapes,
                "select " + cast + " from sys.dual", rejects, shape.name().toString()));
    }

    /**
     * Excludes computed columns, columns with non-deterministic semantics, text without a length
     * and every other type.
     */
    private static boolean supports(ColumnShape column) {
        if (column.generation() == Generation.COMPUTED) {
            return false;
        }
        if (column.semantics() != null && !column.semantics().deterministic()) {
            return false;
        }
        return switch (column.type()) {
            case INTEGER, DECIMAL, FLOAT, DATE, TIMESTAMP, TIMESTAMP_TZ -> true;
            case TEXT -> column.length() != null;
            default -> false;
        };
    }

    @Override
    public void check(List<Object[]> rows) {
        // Keeps about 4096 bind parameters per query: with 10 columns a batch holds 409 rows (4090
        // parameters), and with more than 4096 columns the division gives 0, so max keeps one row
        // per batch. Empty input runs no query.
        int batchSize = Math.max(1, 4096 / shapes.size());
        for (int start = 0; start < rows.size(); start += batchSize) {
            checkBatch(rows.subList(start, Math.min(start + batchSize, rows.size())));
        }
    }

    private void checkBatch(List<Object[]> rows) {
        // The single-row projection is repeated once per row and joined with union all.
        String input = String.join(" union all ", Collections.nCopies(rows.size(), projection));
        // rownum = 1 lets Oracle stop at the first rejected row; any returned row means a
        // violation.
        String sql = "select 1 from (" + input + ") where (" + rejects + ") and rownum = 1";
        try (PreparedStatement statement = session.connection().prepareStatement(sql)) {
            session.running(statement);
            int parameter = 1;
            for (Object[] row : rows) {
                for (int i = 0; i < shapes.size(); i++) {
                    // Parameters go row by row, then in shapes order, matching the placeholders of
                    // the repeated projection, so row[i] must hold the value for shapes.get(i).
                    OracleValues.bind(statement, parameter++, shapes.get(i), row[i]);
                }
            }
            try (var result = statement.executeQuery()) {
                if (result.next()) {
                    throw new ConnectorException(ErrorCode.CHECK_VIOLATION,
                            "Native target constraints rejected masked rows of " + table);
                }
            }
        } catch (SQLException failure) {
            throw OracleErrors.of(failure, "Checking native target constraints of " + table
                    + " failed");
        } finally {
            session.running(null);
        }
    }

    /**
     * Nothing to release, since each batch opens and closes its own statement.
     */
    @Override
    public void close() {}
}
