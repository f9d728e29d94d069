/*
 * Handles PostgreSQL catalog column values by kind. Reference kinds are delegated to
 * PostgresCatalogReferences; numeric kinds are read as the binary output of the matching send
 * function. On write, accepts, binary and checkedText take either a numeric catalog value of the
 * column's kind or a Bound oid produced by reference resolution, and reject unresolved references.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.CatalogLocator;
import com.torneren.tdp.dbmodel.types.CatalogObjectReference;
import com.torneren.tdp.dbmodel.types.CatalogReference;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.CatalogValue;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * PostgreSQL projection, reading and writing of catalog values.
 */
final class PostgresCatalogValues {

    private PostgresCatalogValues() {
    }

    /**
     * A logical type's catalog kind takes precedence over one derived from the native type; a
     * column with neither throws instead of returning null.
     */
    static CatalogType type(ColumnShape column) {
        CatalogType kind = column.logical() == null
                ? PostgresNativeTypes.catalogType(column.nativeType())
                : column.logical().catalogType();
        if (kind == null) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Column " + column.name() + " has no catalog kind");
        }
        return kind;
    }

    /**
     * Numeric kinds are projected through their binary send function, for example
     * pg_catalog.pg_lsn_send(x) for a log position.
     */
    static String projection(ColumnShape column, String value) {
        CatalogType kind = type(column);
        if (kind.reference()) {
            return PostgresCatalogReferences.projection(kind, value);
        }
        String suffix = PostgresNativeTypes.catalogName(kind);
        String send = switch (kind) {
            case OID, XID, XID8, CID, TID -> suffix + "send";
            case PG_LSN, PG_SNAPSHOT, TXID_SNAPSHOT -> suffix + "_send";
            default -> throw new IllegalArgumentException("Expected a numeric catalog kind");
        };
        return "pg_catalog." + send + "(" + value + ")";
    }

    static CatalogValue read(ColumnShape column, ResultSet rows, int position)
            throws SQLException {
        CatalogType kind = type(column);
        if (kind.reference()) {
            return PostgresCatalogReferences.read(rows, position, kind);
        }
        byte[] bytes = rows.getBytes(position);
        return bytes == null ? null : CatalogValue.readPayload(kind, bytes);
    }

    /**
     * && binds tighter than ||, so the Bound branch applies only to CATALOG columns of the same
     * kind; values column.type() accepts are kind-checked again in binary and checkedText.
     */
    static boolean accepts(ColumnShape column, Object value) {
        // Resolved references are accepted for a catalog column of the same kind.
        return column.type().accepts(value)
                || value instanceof PostgresCatalogReferences.Bound bound
                && column.type() == ValueType.CATALOG
                && type(column) == bound.type();
    }

    static byte[] binary(ColumnShape column, Object value) {
        if (value instanceof PostgresCatalogReferences.Bound bound) {
            // Writes the oid as four big-endian bytes; the int cast keeps the low 32 bits, so oid
            // 4294967295 is written as FF FF FF FF.
            return ByteBuffer.allocate(Integer.BYTES).putInt((int) bound.oid()).array();
        }
        return checkedNumeric(column, (CatalogValue) value).payload();
    }

    static String checkedText(ColumnShape column, Object value) {
        if (value instanceof PostgresCatalogReferences.Bound bound) {
            // A Bound is written as its decimal oid.
            return Long.toString(bound.oid());
        }
        CatalogValue numeric = checkedNumeric(column, (CatalogValue) value);
        // Example: lower 10, upper 20 and active ids 12,20 are refused here.
        if (numeric instanceof CatalogValue.Snapshot snapshot
                && !snapshot.active().isEmpty()
                && snapshot.active().getLast().equals(snapshot.upper())) {
            // A snapshot whose last active id equals its upper bound is only written in binary.
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Column " + column.name() + " requires binary COPY for this snapshot");
        }
        return text(numeric);
    }

    private static CatalogValue checkedNumeric(ColumnShape column, CatalogValue value) {
        checkKind(column, value);
        // References must already be replaced by Bound values in resolveRows; any CatalogReference
        // that reaches this point is unresolved.
        if (value instanceof CatalogReference) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Column " + column.name() + " requires a resolved target catalog identity");
        }
        return value;
    }

    static void checkKind(ColumnShape column, CatalogValue value) {
        if (value.type() != type(column)) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Column " + column.name() + " got a different catalog kind");
        }
    }

    /**
     * Whether the kind is a transaction snapshot.
     */
    static boolean snapshot(CatalogType kind) {
        return kind == CatalogType.PG_SNAPSHOT || kind == CatalogType.TXID_SNAPSHOT;
    }

    /** The PostgreSQL text form of a catalog value. */
    static String text(CatalogValue value) {
        Objects.requireNonNull(value);
        return switch (value) {
            case CatalogReference reference -> PostgresCatalogReferences.filterKey(reference);
            case CatalogLocator _, CatalogObjectReference _ ->
                    throw new IllegalArgumentException(
                            "Oracle catalog values use binary storage on PostgreSQL");
            case CatalogValue.Identifier identifier -> identifier.value().toString();
            case CatalogValue.TupleAddress address ->
                    "(" + address.block() + "," + address.position() + ")";
            case CatalogValue.LogPosition position -> {
                // The 64-bit offset prints as upper-case hex high and low 32-bit halves:
                // 0x1000000A0 becomes 1/A0.
                long offset = position.offset().longValue();
                yield Integer.toUnsignedString((int) (offset >>> 32), 16)
                        .toUpperCase(Locale.ROOT)
                        + "/" + Integer.toUnsignedString((int) offset, 16)
                        .toUpperCase(Locale.ROOT);
            }
            // Gives lower:upper:active, for example 10:20:12,15, or 10:20: with no active ids.
            case CatalogValue.Snapshot snapshot -> snapshot.lower() + ":" + snapshot.upper()
                    + ":" + snapshot.active().stream().map(Object::toString)
                    .collect(Collectors.joining(","));
        };
    }
}
