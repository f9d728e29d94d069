/*
 * Converts PostgreSQL array values between the binary wire form and a text literal, keeping each
 * dimension's lower bound. element finds a column's element kind from its logical type, or else
 * from its native type name. read checks the binary header, collects the dimension list and passes
 * the remaining bytes to ArrayValue.readElements. text and checkedText build a nested brace
 * literal and write the bounds explicitly when any lower bound is not 1. Both read and text cap
 * the rank at six dimensions.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.ArrayElement;
import com.torneren.tdp.dbmodel.types.ArrayValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** PostgreSQL arrays with their lower bounds preserved. */
final class PostgresArrays {
    /**
     * The same cap is used in both directions, so any array that text accepts can also be read
     * back by read.
     */
    private static final int MAX_DIMENSIONS = 6;
    /** The header is ndim, hasnull and element OID. */
    private static final int HEADER_BYTES = 12;

    private PostgresArrays() {
    }

    static ArrayElement element(ColumnShape column) {
        LogicalType logical = column.logical();
        // An explicit logical type takes precedence, and the native type name is parsed only when
        // there is none. If neither path gives an element, the method throws instead of returning
        // null.
        ArrayElement element = logical == null
                ? PostgresNativeTypes.INSTANCE.parse(column.nativeType())
                        .map(facts -> facts.logical().arrayElement()).orElse(null)
                : logical.arrayElement();
        if (element == null) {
            throw new IllegalArgumentException("Array column needs element metadata");
        }
        return element;
    }

    /** Checks PostgreSQL's header before reading the elements. */
    static ArrayValue read(byte[] bytes, ArrayElement element) {
        if (bytes == null) {
            return null;
        }
        ByteBuffer input = ByteBuffer.wrap(bytes);
        if (input.remaining() < HEADER_BYTES) {
            throw new IllegalArgumentException("Truncated PostgreSQL array header");
        }
        int rank = input.getInt();
        int hasNull = input.getInt();
        int elementOid = input.getInt();
        // Each dimension needs 8 more bytes, so rank > remaining / 8 rejects a header that claims
        // more dimensions than the buffer holds. For example, rank 2 with only 12 bytes left
        // fails. The element OID must match the expected element, so an int4 array (23) read as
        // INT64 (20) is rejected.
        if (rank < 0 || rank > MAX_DIMENSIONS || rank > input.remaining() / 8
                || hasNull < 0 || hasNull > 1 || elementOid != oid(element)) {
            throw new IllegalArgumentException("Invalid PostgreSQL array header");
        }
        var dimensions = new ArrayList<ArrayValue.Dimension>(rank);
        for (int i = 0; i < rank; i++) {
            // On the wire the length comes before the lower bound, while Dimension takes the lower
            // bound first.
            int length = input.getInt();
            int lowerBound = input.getInt();
            dimensions.add(new ArrayValue.Dimension(lowerBound, length));
        }
        // The buffer is now positioned just after the dimension list, where the element data
        // starts.
        return ArrayValue.readElements(element, dimensions, input);
    }

    /** PostgreSQL type OIDs of the element types. */
    private static int oid(ArrayElement element) {
        return switch (element) {
            case INT16 -> 21;
            case INT32 -> 23;
            case INT64 -> 20;
            case TEXT -> 25;
            case BOOLEAN -> 16;
            case UUID -> 2950;
        };
    }

    /** Rejects arrays whose element type differs from the column's. */
    static String checkedText(ColumnShape column, ArrayValue array) {
        // element(column) can itself throw IllegalArgumentException when the column carries no
        // element metadata.
        if (array.element() != element(column)) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Array elements do not match column " + column.name());
        }
        return text(array);
    }

    static String text(ArrayValue array) {
        // Zero dimensions means the empty array, which is written as {} with no bounds prefix.
        if (array.dimensions().isEmpty()) {
            return "{}";
        }
        if (array.dimensions().size() > MAX_DIMENSIONS) {
            throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                    "PostgreSQL arrays support up to six dimensions");
        }
        StringBuilder out = new StringBuilder();
        // PostgreSQL's default lower bound is 1. If any dimension differs, every dimension's
        // [lower:upper] range is written before '=', so the bounds survive a round trip.
        if (array.dimensions().stream().anyMatch(dimension -> dimension.lowerBound() != 1)) {
            for (ArrayValue.Dimension d : array.dimensions()) {
                out.append('[').append(d.lowerBound()).append(':').append(d.upperBound()).append(']');
            }
            out.append('=');
        }
        appendDimension(out, array, 0, 0);
        return out.toString();
    }

    /**
     * Walks the flat element list in row-major order. The returned offset tells the caller where
     * the next sibling's elements begin. Dimensions 2 and 2 with elements 1,2,3,4 give
     * {{1,2},{3,4}}. A dimension of length 0 gives {}.
     */
    private static int appendDimension(StringBuilder out, ArrayValue array, int rank, int offset) {
        out.append('{');
        boolean scalar = rank == array.dimensions().size() - 1;
        for (int i = 0; i < array.dimensions().get(rank).length(); i++) {
            if (i > 0) {
                out.append(',');
            }
            if (scalar) {
                appendElement(out, array.elements().get(offset++));
            } else {
                offset = appendDimension(out, array, rank + 1, offset);
            }
        }
        out.append('}');
        return offset;
    }

    private static void appendElement(StringBuilder out, Object value) {
        switch (value) {
            case null -> out.append("NULL");
            case String text -> {
                // A NUL character cannot be stored in PostgreSQL text, so it is rejected up front.
                // Every string is double-quoted, so commas, braces and spaces need no escaping.
                // Backslashes are escaped before quotes so that the backslashes added for quotes
                // are not doubled.
                if (text.indexOf(0) >= 0) {
                    throw new ConnectorException(ErrorCode.INVALID_VALUE,
                            "PostgreSQL text arrays cannot store a zero byte");
                }
                out.append('"').append(
                        text.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            // Non-text values are written unquoted through their string form.
            default -> out.append(value);
        }
    }
}
