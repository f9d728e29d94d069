/*
 * Converts PostgreSQL's built-in planar geometric values (point, line, segment, box, path,
 * polygon, circle) to and from PlanarGeometry. The column's GeometrySpec, taken from its logical
 * type or else its native type name, fixes the shape for every operation. projection wraps a read
 * expression in the type's send function, read parses those bytes, and binary and text render
 * values in that byte layout and in text syntax. Coordinates are held as raw IEEE 754 bit patterns
 * in long arrays, so binary keeps every NaN payload, while text rejects any NaN it cannot
 * reproduce.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.PlanarGeometry;
import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.nio.ByteBuffer;

/** Reads and writes PostgreSQL's built-in planar geometric types. */
final class PostgresGeometry {
    private PostgresGeometry() {}

    /**
     * A spec on the logical type wins over the native type name; a column with neither is rejected
     * as INVALID_VALUE.
     */
    static GeometrySpec spec(ColumnShape column) {
        if (column.logical() != null && column.logical().geometrySpec() != null) {
            return column.logical().geometrySpec();
        }
        GeometrySpec spec = PostgresNativeTypes.planarSpec(column.nativeType());
        if (spec == null) {
            throw invalid(column, "requires a built-in planar type");
        }
        return spec;
    }

    /**
     * Wraps expression so the server returns the send-format bytes that read parses; the polygon
     * shape uses poly_send, and other shapes take their name from PostgresNativeTypes.planarName.
     */
    static String projection(ColumnShape column, String expression) {
        GeometryValue.Shape shape = spec(column).shape();
        String send = shape == GeometryValue.Shape.PLANAR_POLYGON
                ? "poly" : PostgresNativeTypes.planarName(shape);
        return "pg_catalog." + send + "_send(" + expression + ")";
    }

    static PlanarGeometry read(byte[] value, ColumnShape column) {
        if (value == null) {
            return null;
        }
        GeometryValue.Shape shape = spec(column).shape();
        // ByteBuffer defaults to big-endian, the byte order of PostgreSQL's binary format.
        ByteBuffer bytes = ByteBuffer.wrap(value);
        boolean closed = false;
        if (shape == GeometryValue.Shape.PATH) {
            if (!bytes.hasRemaining()) {
                throw invalid(column, "has a truncated path");
            }
            // A path starts with one flag byte, 1 for closed and 0 for open; any other value is
            // rejected.
            int flag = bytes.get();
            if (flag != 0 && flag != 1) {
                throw invalid(column, "has an invalid path flag");
            }
            closed = flag == 1;
        }
        if (shape == GeometryValue.Shape.PATH || shape == GeometryValue.Shape.PLANAR_POLYGON) {
            if (bytes.remaining() < Integer.BYTES) {
                throw invalid(column, "has a missing point count");
            }
            // The count must be positive and must match the rest exactly at 16 bytes per point;
            // for example, a closed 2-point path is 1 + 4 + 32 = 37 bytes. The product is computed
            // in long so a huge count cannot overflow int.
            int count = bytes.getInt();
            if (count < 1 || bytes.remaining() != count * 2L * Double.BYTES) {
                throw invalid(column, "has an invalid point count");
            }
        }
        // Fixed shapes carry no count, so here only whole 8-byte coordinates are required; this
        // method does not check their number against the shape.
        if (bytes.remaining() % Double.BYTES != 0) {
            throw invalid(column, "has truncated coordinates");
        }
        // PostgreSQL ordinary spatial types carry no SRID field.
        long[] values = new long[bytes.remaining() / Double.BYTES];
        // Copied as long bits rather than doubles, so -0.0 and NaN payloads survive unchanged.
        bytes.asLongBuffer().get(values);
        return new PlanarGeometry(shape, closed, values);
    }

    static byte[] binary(ColumnShape column, SpatialValue value) {
        PlanarGeometry geometry = checked(column, value);
        GeometryValue.Shape shape = geometry.shape();
        // The header is 5 bytes for a path (flag plus count), 4 for a polygon (count) and none
        // otherwise. The exact arithmetic throws ArithmeticException instead of wrapping; for
        // example, a triangle polygon needs 4 + 6 * 8 = 52 bytes.
        int header = shape == GeometryValue.Shape.PATH ? Byte.BYTES + Integer.BYTES
                : shape == GeometryValue.Shape.PLANAR_POLYGON ? Integer.BYTES : 0;
        long[] values = geometry.components();
        ByteBuffer bytes = ByteBuffer.allocate(Math.addExact(header,
                Math.multiplyExact(values.length, Double.BYTES)));
        if (shape == GeometryValue.Shape.PATH) {
            bytes.put((byte) (geometry.closed() ? 1 : 0));
        }
        if (header != 0) {
            // Each point is two longs, so 6 components give a count of 3.
            bytes.putInt(values.length / 2);
        }
        bytes.asLongBuffer().put(values);
        return bytes.array();
    }

    /**
     * Checks the shape first, then scans each coordinate's raw bits; a NaN is accepted only with
     * exactly Double.NaN's bit pattern.
     */
    static String text(ColumnShape column, SpatialValue value) {
        PlanarGeometry geometry = checked(column, value);
        for (long bits : geometry.components()) {
            if (Double.isNaN(Double.longBitsToDouble(bits))
                    && bits != Double.doubleToRawLongBits(Double.NaN)) {
                // PostgreSQL NaN text has no canonical payload, unlike binary COPY and send.
                throw invalid(column, "requires binary COPY to preserve its NaN payload");
            }
        }
        return text(geometry);
    }

    /** Renders the value in PostgreSQL's geometric text syntax. */
    static String text(PlanarGeometry value) {
        return switch (value.shape()) {
            case PLANAR_POINT -> point(value, 0);
            // A line is written from its three stored components as {A,B,C}, not as points.
            case LINE -> "{" + value.component(0) + "," + value.component(1)
                    + "," + value.component(2) + "}";
            case LINE_SEGMENT -> "[" + point(value, 0) + "," + point(value, 2) + "]";
            // Box text is the two corner points with no enclosing brackets.
            case BOX -> point(value, 0) + "," + point(value, 2);
            // Circle text is the centre point then the radius, inside angle brackets.
            case CIRCLE -> "<" + point(value, 0) + "," + value.component(2) + ">";
            case PATH, PLANAR_POLYGON -> path(value);
            default -> throw new IllegalArgumentException("Expected a built-in planar shape");
        };
    }

    private static String path(PlanarGeometry value) {
        // Only an open path gets square brackets; closed paths and every polygon use parentheses.
        boolean open = value.shape() == GeometryValue.Shape.PATH && !value.closed();
        StringBuilder text = new StringBuilder().append(open ? '[' : '(');
        // Steps two components per point, so four components of an open path render as
        // [(x1,y1),(x2,y2)].
        for (int i = 0; i < value.componentCount(); i += 2) {
            if (i > 0) {
                text.append(',');
            }
            text.append(point(value, i));
        }
        return text.append(open ? ']' : ')').toString();
    }

    private static String point(PlanarGeometry value, int i) {
        return "(" + value.component(i) + "," + value.component(i + 1) + ")";
    }

    private static PlanarGeometry checked(ColumnShape column, SpatialValue value) {
        // Any other SpatialValue kind, or a shape the column's spec does not accept, is rejected
        // before rendering.
        if (!(value instanceof PlanarGeometry geometry) || !spec(column).accepts(geometry)) {
            throw invalid(column, "cannot store this spatial shape exactly");
        }
        return geometry;
    }

    /**
     * Builds, but does not throw, an INVALID_VALUE exception whose message starts with the column
     * name; callers throw it.
     */
    private static ConnectorException invalid(ColumnShape column, String reason) {
        return new ConnectorException(ErrorCode.INVALID_VALUE,
                "Column " + column.name() + " " + reason);
    }
}
