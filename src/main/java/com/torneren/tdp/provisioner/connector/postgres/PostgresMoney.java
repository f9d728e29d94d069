/*
 * Prepares decimal values for PostgreSQL money columns, which the server carries as an integer
 * count of minor units. column recognises money columns by value type and native name. scale asks
 * the server once for a column list how many fractional digits money has. minorUnits then uses
 * that scale to turn a BigDecimal into the exact integer to send.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/* A locale-independent decimal is converted to PostgreSQL's money integer transport. */
final class PostgresMoney {
    private PostgresMoney() {
    }

    static boolean column(ColumnShape column) {
        // All three name tests are grouped inside the parentheses, so DECIMAL is required for each
        // of them.
        return column.type() == ValueType.DECIMAL
                && (column.logical() != null && "pg_catalog.money".equals(column.logical().nativeType())
                || "money".equals(column.nativeType())
                || "pg_catalog.money".equals(column.nativeType()));
    }

    static Integer scale(Connection connection, List<ColumnShape> columns)
            throws SQLException {
        // Null means no money column is present and no query is run, so no scale exists for
        // callers to use.
        if (columns.stream().noneMatch(PostgresMoney::column)) {
            return null;
        }
        try (var sql = connection.createStatement();
                var result = sql.executeQuery(
                        "select pg_catalog.scale(0::pg_catalog.money::pg_catalog.numeric)")) {
            // A select without a from clause returns exactly one row, so the result of next is not
            // checked.
            result.next();
            return result.getInt(1);
        }
    }

    static long minorUnits(ColumnShape column, Object value, int scale) {
        if (value instanceof BigDecimal amount) {
            try {
                // RoundingMode.UNNECESSARY refuses any amount that would need rounding. With scale
                // 2, 12.5 becomes 12.50 with unscaled value 1250, while 12.345 throws
                // ArithmeticException. An unscaled value outside the long range throws the same
                // exception.
                return amount.setScale(scale, RoundingMode.UNNECESSARY)
                        .unscaledValue().longValueExact();
            } catch (ArithmeticException ignored) {
                // Fall through to the value error below.
            }
        }
        // Non-BigDecimal values also reach this error, reported in the same way as an inexact
        // amount.
        throw new ConnectorException(
                ErrorCode.VALUE_OUT_OF_RANGE,
                "Column " + column.name() + " cannot store this amount exactly as money");
    }
}
