/*
 * Handles macaddr and macaddr8 columns as raw bytes. width tells, from the value type and the
 * native type name, whether a column is a MAC column and how many bytes it needs. projection wraps
 * a selected expression in the matching send function so the value is read as bytes. checked and
 * literal enforce that width before values go back, and literal renders colon-separated hex.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.util.HexFormat;

/* The native macaddr family is reconstructed byte-for-byte through its binary protocol format. */
final class PostgresMacAddresses {
    /**
     * Each byte becomes two lowercase hex digits joined by colons, e.g. bytes 0x08, 0x00, 0x2b
     * give "08:00:2b".
     */
    private static final HexFormat HEX = HexFormat.ofDelimiter(":");

    private PostgresMacAddresses() {
    }

    /**
     * Returns 0 for non-binary columns; otherwise it returns the width reported for the logical
     * type's native name, or else the column's own native name.
     */
    static int width(ColumnShape column) {
        if (column.type() != ValueType.BINARY) {
            return 0;
        }
        return PostgresNativeTypes.macWidth(column.logical() == null
                ? column.nativeType() : column.logical().nativeType());
    }

    static String projection(ColumnShape column, String expression) {
        return switch (width(column)) {
            case 6 -> "pg_catalog.macaddr_send(" + expression + ")";
            case 8 -> "pg_catalog.macaddr8_send(" + expression + ")";
            // Widths other than 6 and 8 leave the expression untouched.
            default -> expression;
        };
    }

    static byte[] checked(ColumnShape column, byte[] bytes) {
        int width = width(column);
        // A width of 0 turns the length check off, so non-MAC binary columns pass unchanged.
        if (width != 0 && bytes.length != width) {
            throw new ConnectorException(
                    ErrorCode.VALUE_OUT_OF_RANGE,
                    "Column " + column.name() + " requires a " + width + "-byte MAC address");
        }
        return bytes;
    }

    static String literal(ColumnShape column, byte[] bytes) {
        return HEX.formatHex(checked(column, bytes));
    }
}
