/*
 * Encodes rows as a PostgreSQL binary COPY stream. write first checks the columns with supports
 * and emits the fixed header. For each row it writes a 16-bit field count followed by one
 * length-prefixed field per column, and it ends the stream with a -1 trailer. value chooses the
 * encoding from the column type and hands money, MAC address, catalog and geometry values to
 * sibling helpers. All output goes through an 8192-byte buffer that is drained into the Sink, and
 * each write call creates its own writer.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

/* Writes rows in PostgreSQL's binary COPY format. */
final class PostgresBinaryCopy {
    /**
     * These bytes must open the stream, and write emits them once before any row.
     */
    private static final byte[] HEADER = {
            'P', 'G', 'C', 'O', 'P', 'Y', '\n', (byte) 0xff, '\r', '\n', 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    private final Sink sink;
    private final byte[] buffer = new byte[8192];
    /**
     * Counts the filled prefix of buffer. Only flush resets it to zero.
     */
    private int buffered;

    private PostgresBinaryCopy(Sink sink) {
        this.sink = sink;
    }

    /**
     * Binary COPY is chosen only when at least one column needs it (bytea-like, geometry, catalog
     * or money) and every column has a known encoding. A table made only of integers and text
     * returns false. The size limit matches the 16-bit field count written for each row.
     */
    static boolean supports(List<ColumnShape> columns) {
        return columns.size() <= Short.MAX_VALUE
                && columns.stream().anyMatch(c -> c.type() == ValueType.BINARY
                        || c.type() == ValueType.GEOMETRY
                        || c.type() == ValueType.CATALOG
                        || PostgresMoney.column(c))
                && columns.stream().allMatch(c -> width(c) != -1);
    }

    /**
     * Returns a fixed byte width, 0 for a variable-length field with its own length prefix, or -1
     * when the column cannot be encoded. Native names are compared in lower case, so "INT4" gives
     * 4. A DECIMAL column gives -1 unless it is a money column.
     */
    private static int width(ColumnShape column) {
        String nativeType = column.nativeType().toLowerCase(Locale.ROOT);
        return switch (column.type()) {
            case INTEGER -> switch (nativeType) {
                case "smallint", "int2" -> 2;
                case "integer", "int4" -> 4;
                case "bigint", "int8" -> 8;
                default -> -1;
            };
            case BOOLEAN -> nativeType.equals("boolean") || nativeType.equals("bool") ? 1 : -1;
            case DECIMAL -> PostgresMoney.column(column) ? 8 : -1;
            case BINARY -> nativeType.equals("bytea")
                    || PostgresMacAddresses.width(column) != 0
                    ? 0 : -1;
            case CATALOG -> 0;
            // Only planar geometry shapes have a binary encoding here.
            case GEOMETRY -> PostgresGeometry.spec(column).shape().planar()
                    ? 0 : -1;
            case TEXT -> nativeType.equals("text")
                    || nativeType.equals("character varying")
                    || nativeType.equals("character")
                    || nativeType.equals("varchar")
                    || nativeType.equals("char")
                    || nativeType.startsWith("character varying(")
                    || nativeType.startsWith("character(")
                    || nativeType.startsWith("varchar(")
                    || nativeType.startsWith("char(") ? 0 : -1;
            default -> -1;
        };
    }

    static void write(List<ColumnShape> columns, List<Object[]> rows, Sink sink)
            throws SQLException {
        write(columns, rows, null, sink);
    }

    static void write(List<ColumnShape> columns, List<Object[]> rows,
            Integer moneyScale, Sink sink) throws SQLException {
        if (!supports(columns)) {
            throw new IllegalArgumentException("Unsupported binary COPY types");
        }
        PostgresBinaryCopy writer = new PostgresBinaryCopy(sink);
        writer.bytes(HEADER);
        for (Object[] row : rows) {
            // This check runs row by row, so a mismatch aborts mid-stream. By then earlier rows
            // may already have reached the sink through a buffer flush.
            if (row.length != columns.size()) {
                throw new ConnectorException(ErrorCode.INVALID_VALUE,
                        "COPY row width differs");
            }
            writer.number(columns.size(), 2);
            for (int i = 0; i < columns.size(); i++) {
                writer.value(columns.get(i), row[i], moneyScale);
            }
        }
        // A field count of -1 marks the end of the stream. The final flush then pushes out
        // whatever is still buffered.
        writer.number(-1, 2);
        writer.flush();
    }

    private void value(ColumnShape column, Object value, Integer moneyScale)
            throws SQLException {
        // The compatibility check runs before the null test, so PostgresCatalogValues.accepts also
        // decides on null values.
        if (!PostgresCatalogValues.accepts(column, value)) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Column " + column.name() + " got an incompatible COPY value");
        }
        // A null field is a length of -1 with no data bytes.
        if (value == null) {
            number(-1, 4);
            return;
        }
        switch (column.type()) {
            case INTEGER -> {
                int width = width(column);
                // Integers arrive as Long. The range check matters because number keeps only the
                // low width bytes, so 70000 in an int2 column would otherwise be written silently
                // as its low 16 bits.
                long n = (Long) value;
                if (width == 2 && (n < Short.MIN_VALUE || n > Short.MAX_VALUE)
                        || width == 4 && (n < Integer.MIN_VALUE
                                || n > Integer.MAX_VALUE)) {
                    throw new ConnectorException(ErrorCode.INVALID_VALUE,
                            "Column " + column.name() + " exceeds its integer capacity");
                }
                number(width, 4);
                number(n, width);
            }
            case BOOLEAN -> {
                number(1, 4);
                number(((Boolean) value) ? 1 : 0, 1);
            }
            case DECIMAL -> {
                number(8, 4);
                // Money is sent as a 64-bit count of minor units, computed by PostgresMoney using
                // the optional scale.
                number(PostgresMoney.minorUnits(column, value, moneyScale), 8);
            }
            case BINARY -> field(PostgresMacAddresses.checked(column, (byte[]) value));
            case CATALOG -> field(PostgresCatalogValues.binary(column, value));
            case GEOMETRY -> field(PostgresGeometry.binary(column, (SpatialValue) value));
            // Text is sent as raw UTF-8 bytes with no terminator.
            case TEXT -> field(((String) value).getBytes(StandardCharsets.UTF_8));
            default -> throw new IllegalArgumentException("Unsupported binary COPY type");
        }
    }

    private void field(byte[] bytes) throws SQLException {
        number(bytes.length, 4);
        bytes(bytes);
    }

    /**
     * Writes value big-endian and keeps only the lowest width bytes, so 258 with width 2 gives
     * 0x01 0x02. Width is at most 8, so a single flush always makes enough room.
     */
    private void number(long value, int width) throws SQLException {
        if (buffer.length - buffered < width) {
            flush();
        }
        for (int i = width - 1; i >= 0; i--) {
            buffer[buffered++] = (byte) (value >>> (i * 8));
        }
    }

    private void bytes(byte[] bytes) throws SQLException {
        // Arrays shorter than the buffer are copied into it. Larger arrays first flush pending
        // bytes so the output stays in order, then go straight to the sink in slices of at most 1
        // MiB.
        if (bytes.length < buffer.length) {
            if (buffer.length - buffered < bytes.length) {
                flush();
            }
            System.arraycopy(bytes, 0, buffer, buffered, bytes.length);
            buffered += bytes.length;
            return;
        }
        flush();
        for (int start = 0; start < bytes.length; start += 1_048_576) {
            sink.write(bytes, start, Math.min(1_048_576, bytes.length - start));
        }
    }

    private void flush() throws SQLException {
        if (buffered != 0) {
            sink.write(buffer, 0, buffered);
            buffered = 0;
        }
    }

    /**
     * The writer reuses its buffer after write returns, so an implementation must consume or copy
     * the given slice before returning.
     */
    @FunctionalInterface
    interface Sink {
        void write(byte[] bytes, int offset, int length) throws SQLException;
    }
}
