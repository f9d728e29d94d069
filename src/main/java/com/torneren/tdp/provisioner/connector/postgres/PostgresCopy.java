/*
 * Loads rows into a PostgreSQL table by one of three routes chosen in write. Binary COPY is used
 * when PostgresBinaryCopy.supports accepts the column shapes and the session's client_encoding is
 * UTF8. A batched prepared INSERT is used when text would be needed but a money scale applies, and
 * text COPY is used otherwise. The text route renders each row through row and value, which
 * dispatch on the column's logical type to escape and the date and time formatters, and buffers
 * the text until send flushes it as UTF-8. While work runs, the Session holds a way to stop it,
 * and that is cleared in finally.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.types.ArrayValue;
import com.torneren.tdp.dbmodel.types.BitString;
import com.torneren.tdp.dbmodel.types.IntervalValue;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.RangeValue;
import com.torneren.tdp.dbmodel.types.RecordValue;
import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.dbmodel.types.TimeWithOffset;
import com.torneren.tdp.dbmodel.types.ValueConversion;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.chrono.IsoEra;
import java.time.temporal.ChronoField;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;

/** Streams provisioning rows through PostgreSQL COPY, in text or binary format. */
final class PostgresCopy {
    // Text COPY data is flushed to the server in chunks of about this many characters.
    static final int CHUNK = 1 << 20;
    /**
     * Lowercase hex digits with no delimiter, for the bytea hex form written by value; a HexFormat
     * is immutable, so one shared instance serves every call.
     */
    private static final HexFormat HEX = HexFormat.of();

    private PostgresCopy() {}

    /**
     * Quotes each column name through PostgresRenderer and keeps the caller's order. write appends
     * the binary format option when needed, so every row array must list values in this same
     * order.
     */
    static String sql(TableShape table, List<String> columns) {
        return "copy " + PostgresRenderer.table(table.name()) + " ("
                + columns.stream().map(PostgresRenderer::quote).collect(Collectors.joining(", "))
                + ") from stdin";
    }

    /**
     * Returns the row count from endCopy, or the summed batch counts on the INSERT route. columns
     * supplies the names for the COPY statement and shapes drives per-value rendering, so both
     * lists must line up index by index with each row array.
     */
    static long write(Session session, TableShape table, List<String> columns, List<ColumnShape> shapes, List<Object[]> rows)
            throws SQLException {
        PGConnection postgres = session.connection().unwrap(PGConnection.class);
        Integer moneyScale = PostgresMoney.scale(session.connection(), shapes);
        boolean binary = PostgresBinaryCopy.supports(shapes)
                && "UTF8".equalsIgnoreCase(postgres.getParameterStatus("client_encoding"));
        // Only the text route is diverted when a money scale is present: rows then go through a
        // prepared INSERT that binds each value with that scale, while the binary route hands
        // moneyScale to PostgresBinaryCopy.
        if (!binary && moneyScale != null) {
            return writeWithMoneyCasts(session, table, shapes, rows, moneyScale);
        }
        // Registered before the COPY starts so that a stop request arriving at any point during
        // the transfer cancels the server-side query.
        session.stopWith(() -> {
            try {
                postgres.cancelQuery();
            } catch (SQLException ignored) {
                // cancellation is best effort
            }
        });
        CopyIn copy;
        // Opening the COPY has its own try because copy is still unassigned if it fails; the hook
        // must be cleared here, since the finally below needs copy and is never entered.
        try {
            copy = postgres.getCopyAPI().copyIn(sql(table, columns)
                    + (binary ? " with (format binary)" : ""));
        } catch (SQLException | RuntimeException e) {
            session.stopWith(null);
            throw e;
        }
        try {
            if (binary) {
                PostgresBinaryCopy.write(shapes, rows, moneyScale, copy::writeToCopy);
                return copy.endCopy();
            }
            // The 4096 spare characters let a row that crosses the threshold by up to that much
            // fit without growing the buffer. Flushing happens only after whole rows, so no row or
            // surrogate pair is split across writes.
            StringBuilder out = new StringBuilder(CHUNK + 4096);
            for (Object[] r : rows) {
                row(out, shapes, r);
                // CHUNK counts UTF-16 characters, not bytes; after UTF-8 encoding one flush can be
                // up to three times that size.
                if (out.length() >= CHUNK) {
                    send(copy, out);
                }
            }
            // Sends the tail that stayed below CHUNK; with no rows nothing is written and endCopy
            // still closes the empty COPY.
            if (!out.isEmpty()) {
                send(copy, out);
            }
            return copy.endCopy();
        } finally {
            // Cleared first so that a stop request after this point no longer calls cancelQuery on
            // the connection.
            session.stopWith(null);
            // Abort a COPY that did not complete.
            if (copy.isActive()) {
                // copy stays active only when an exception left the transfer unfinished;
                // cancelCopy ends it so the connection is not left in COPY mode.
                try {
                    copy.cancelCopy();
                } catch (SQLException ignored) {
                    // The original COPY error is the actionable failure
                }
            }
        }
    }

    /**
     * Adds one INSERT per row to a single batch, so every row is bound in memory before
     * executeBatch sends them. Column names come from the shapes here, not from the name list used
     * for COPY. OVERRIDING SYSTEM VALUE lets supplied values go into GENERATED ALWAYS identity
     * columns, as COPY FROM does.
     */
    private static long writeWithMoneyCasts(Session session, TableShape table, List<ColumnShape> columns,
            List<Object[]> rows, int moneyScale) throws SQLException {
        String sql = "insert into " + PostgresRenderer.table(table.name()) + " ("
                + columns.stream().map(c -> PostgresRenderer.quote(c.name())).collect(Collectors.joining(", "))
                + ") overriding system value values ("
                + columns.stream().map(PostgresValues::parameter).collect(Collectors.joining(", "))
                + ")";
        try (PreparedStatement insert = session.connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                // A row whose width differs from the shape list is rejected as INVALID_VALUE
                // before any statement executes, since binding is by index.
                if (row.length != columns.size()) {
                    throw new ConnectorException(ErrorCode.INVALID_VALUE, "Insert row width differs");
                }
                for (int i = 0; i < row.length; i++) {
                    // JDBC parameter indexes start at 1.
                    PostgresValues.bind(insert, i + 1, columns.get(i), row[i], moneyScale);
                }
                insert.addBatch();
            }
            // Registered with the session only for the duration of executeBatch; finally clears it
            // even when the batch fails.
            session.running(insert);
            long written = 0;
            for (int count : insert.executeBatch()) {
                // A driver may report SUCCESS_NO_INFO for a batched statement; each such entry
                // counts as one row, which fits a single-row INSERT. For example, counts {1, -2,
                // 1} total 3.
                written += count == PreparedStatement.SUCCESS_NO_INFO ? 1 : count;
            }
            return written;
        } finally {
            session.running(null);
        }
    }

    /**
     * Encodes the buffered text as UTF-8, writes it in one call, and empties the builder for reuse
     * while keeping its capacity.
     */
    private static void send(CopyIn out, StringBuilder s) throws SQLException {
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        out.writeToCopy(bytes, 0, bytes.length);
        s.setLength(0);
    }

    /**
     * Writes one COPY text line: values tab-separated in column order, then a newline; row needs
     * at least as many entries as columns.
     */
    static void row(StringBuilder out, List<ColumnShape> columns, Object[] row) {
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) out.append('\t');
            value(out, columns.get(i), row[i]);
        }
        out.append('\n');
    }

    static void value(StringBuilder out, ColumnShape column, Object value) {
        // Validation comes first, so a value of the wrong Java class fails with a message naming
        // the column and type instead of a ClassCastException in the casts below.
        if (!PostgresCatalogValues.accepts(column, value)) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Column " + column.name() + " got a " + value.getClass().getSimpleName() + " for " + column.type());
        }
        if (value == null) {
            // \N is the COPY text null marker; it cannot clash with data because escape doubles
            // every literal backslash.
            out.append("\\N");
            return;
        }
        switch (column.type()) {
            case BOOLEAN -> out.append(((Boolean) value) ? 't' : 'f');
            case INTEGER -> out.append(((Long) value).longValue());
            case DECIMAL -> out.append(PostgresValues.text(value));
            // Double.toString yields forms such as 1.0E10, NaN and Infinity, independent of
            // locale.
            case FLOAT -> out.append(Double.toString(((Double) value).doubleValue()));
            // These go through escape so embedded tabs, line breaks and backslashes cannot split
            // the row or column.
            case TEXT, JSON, XML, SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH, OTHER -> escape(out, value.toString());
            case ARRAY -> escape(out, PostgresArrays.checkedText(column, (ArrayValue) value));
            case RANGE -> escape(out, PostgresRanges.checkedText(PostgresRanges.spec(column), (RangeValue) value));
            case BINARY -> {
                // MAC address columns use their own literal form instead of bytea hex.
                if (PostgresMacAddresses.width(column) == 0) {
                    // Two backslashes in the stream: COPY unescapes them to one, so the bytes
                    // 0x0a, 0xff arrive as bytea hex input \x0aff.
                    out.append("\\\\x").append(HEX.formatHex((byte[]) value));
                } else {
                    out.append(PostgresMacAddresses.literal(column, (byte[]) value));
                }
            }
            case GEOMETRY -> escape(out, PostgresGeometry.text(column, (SpatialValue) value));
            // This and the bit string, IP, time-with-offset and interval cases append their
            // helper's text without escape, so that text must hold no backslash, tab or line
            // break.
            case CATALOG -> out.append(PostgresCatalogValues.checkedText(column, value));
            case RECORD -> escape(out, PostgresRecords.text(column, (RecordValue) value));
            // These types have no text rendering here and throw IllegalArgumentException, not the
            // ConnectorException used for rejected values.
            case VECTOR, COLLECTION, VARIANT, VARIANT_SET, SET, TOPOLOGY -> throw new IllegalArgumentException(
                    "PostgreSQL stores this type as binary");
            case BIT_STRING -> out.append(PostgresValues.checkedBits(column, (BitString) value));
            case IP_ADDRESS -> out.append(PostgresValues.checkedIp(column, (IpAddress) value));
            case DATE -> date(out, (LocalDate) value);
            case TIME -> time(out, (LocalTime) value);
            case TIME_TZ -> out.append(PostgresValues.checkedTimeWithOffset(column, (TimeWithOffset) value));
            case INTERVAL -> out.append(PostgresInterval.checkedText(column, (IntervalValue) value));
            case DURATION -> throw new IllegalArgumentException("PostgreSQL uses calendar intervals");
            case TIMESTAMP -> timestamp(out, (LocalDateTime) value);
            case TIMESTAMP_TZ -> timestampTz(out, (OffsetDateTime) value);
            // Appended through the value's toString.
            case UUID -> out.append(value);
        }
    }

    /** Escapes backslashes, tabs and line breaks for the COPY text format. */
    static void escape(StringBuilder out, String s) {
        // Carriage returns are escaped too, because COPY text treats an unescaped one as a line
        // end; for example, a literal tab becomes the two characters \t.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> out.append(c);
            }
        }
    }

    static void date(StringBuilder out, LocalDate d) {
        // LocalDate.MAX and MIN stand for infinity and -infinity; every other date becomes
        // year-month-day plus an optional era suffix.
        if (d.equals(LocalDate.MAX)) out.append("infinity");
        else if (d.equals(LocalDate.MIN)) out.append("-infinity");
        else {
            // ymd prints the year of era, so LocalDate.of(-43, 3, 15) becomes 0044-03-15 BC,
            // because ISO year 0 is 1 BC and neither form has a year zero.
            ymd(out, d);
            era(out, d);
        }
    }

    static void time(StringBuilder out, LocalTime t) {
        // LocalTime.MAX, the last nanosecond of the day, is written as 24:00:00 instead of rolling
        // over.
        if (t.equals(LocalTime.MAX)) out.append("24:00:00");
        else {
            // Rounding up to whole microseconds can wrap to midnight; that is written as 24:00:00.
            LocalTime r = micros(t.atDate(LocalDate.EPOCH)).toLocalTime();
            // The isBefore check tells a wrap from a genuine midnight: for t = 00:00, r equals t
            // and 00:00:00 is written, while only a late time that rounded past the day end gives
            // 24:00:00.
            if (r.isBefore(t) && r.equals(LocalTime.MIDNIGHT)) out.append("24:00:00");
            else hms(out, r);
        }
    }

    static void timestamp(StringBuilder out, LocalDateTime t) {
        // Sentinels are tested on the unrounded value, before micros adds any nanoseconds.
        if (t.equals(LocalDateTime.MAX)) out.append("infinity");
        else if (t.equals(LocalDateTime.MIN)) out.append("-infinity");
        else {
            // Date, time and era all come from the rounded value, because a carry from rounding
            // can move the date.
            LocalDateTime r = micros(t);
            ymd(out, r.toLocalDate());
            out.append(' ');
            hms(out, r.toLocalTime());
            era(out, r.toLocalDate());
        }
    }

    static void timestampTz(StringBuilder out, OffsetDateTime t) {
        if (t.equals(OffsetDateTime.MAX)) out.append("infinity");
        else if (t.equals(OffsetDateTime.MIN)) out.append("-infinity");
        else {
            // Calendar rounding depends on the value's UTC offset, never the connector runtime zone.
            LocalDateTime r = micros(t.toLocalDateTime());
            ymd(out, r.toLocalDate());
            out.append(' ');
            hms(out, r.toLocalTime());
            // The offset goes after the time and before any BC suffix, for example +05:30.
            offset(out, t.getOffset());
            era(out, r.toLocalDate());
        }
    }

    /**
     * Applies ValueConversion's adjustment for six fractional digits (microseconds); working on a
     * LocalDateTime lets any carry move the date rather than wrap silently.
     */
    private static LocalDateTime micros(LocalDateTime t) {
        return t.plusNanos(
                ValueConversion.fractionalSecondAdjustment(t.getNano(), 6));
    }

    private static void ymd(StringBuilder out, LocalDate d) {
        // pad never truncates, so a year past 9999 prints in full, for example 12345.
        pad(out, d.get(ChronoField.YEAR_OF_ERA), 4);
        out.append('-');
        pad(out, d.getMonthValue(), 2);
        out.append('-');
        pad(out, d.getDayOfMonth(), 2);
    }

    /**
     * Only BCE dates get a suffix.
     */
    private static void era(StringBuilder out, LocalDate d) {
        if (d.getEra() == IsoEra.BCE) out.append(" BC");
    }

    private static void hms(StringBuilder out, LocalTime t) {
        pad(out, t.getHour(), 2);
        out.append(':');
        pad(out, t.getMinute(), 2);
        out.append(':');
        pad(out, t.getSecond(), 2);
        // Integer division drops sub-microsecond digits; every caller rounds with micros first.
        // Zero micros prints no fraction, otherwise six digits with trailing zeros kept: 5000 ns
        // gives .000005 and 500000000 ns gives .500000.
        int micros = t.getNano() / 1000;
        if (micros > 0) {
            out.append('.');
            pad(out, micros, 6);
        }
    }

    private static void offset(StringBuilder out, ZoneOffset o) {
        // The sign is taken before abs, so a zero offset prints +00:00. Seconds appear only when
        // non-zero: -3630 s gives -01:00:30.
        int s = o.getTotalSeconds();
        out.append(s < 0 ? '-' : '+');
        s = Math.abs(s);
        pad(out, s / 3600, 2);
        out.append(':');
        pad(out, s / 60 % 60, 2);
        if (s % 60 != 0) {
            out.append(':');
            pad(out, s % 60, 2);
        }
    }

    /**
     * Left-pads with zeros to width; v is non-negative at every call here.
     */
    private static void pad(StringBuilder out, int v, int width) {
        String s = Integer.toString(v);
        for (int i = s.length(); i < width; i++) out.append('0');
        out.append(s);
    }
}
