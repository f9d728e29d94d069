/*
 * Converts values between JDBC and the model's value objects for PostgreSQL columns, choosing each
 * path by the ColumnShape's ValueType. read turns a ResultSet column into a Java value, bind sets
 * a PreparedStatement parameter, and checkMaskedValue plus the checked helpers reject values the
 * target column cannot hold. text, inputText and arrayType produce literal text and type names for
 * other SQL paths. Many types are handed to sibling Postgres helpers, and the binary-storage types
 * and DURATION are refused with IllegalArgumentException in read, bind and arrayType alike.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.ArrayValue;
import com.torneren.tdp.dbmodel.types.BitString;
import com.torneren.tdp.dbmodel.types.CatalogType;
import com.torneren.tdp.dbmodel.types.CatalogValue;
import com.torneren.tdp.dbmodel.types.IntervalValue;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.PlanarGeometry;
import com.torneren.tdp.dbmodel.types.RangeValue;
import com.torneren.tdp.dbmodel.types.RecordValue;
import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.dbmodel.types.TimeWithOffset;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAccessor;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

final class PostgresValues {
    /**
     * Dates from FIRST_DATE up to but not including DATE_END count as finite; years are ISO
     * proleptic numbers, so year 0 exists and -4713 is not written as a BC year.
     */
    private static final LocalDate FIRST_DATE = LocalDate.of(-4713, 11, 24);
    private static final LocalDate DATE_END = LocalDate.of(5874898, 1, 1);
    private static final LocalDateTime FIRST_TIMESTAMP = FIRST_DATE.atStartOfDay();
    /**
     * The timestamp window starts at midnight of FIRST_DATE and, like the date window, excludes
     * its end value.
     */
    private static final LocalDateTime TIMESTAMP_END = LocalDate.of(294277, 1, 1).atStartOfDay();

    private PostgresValues() {
    }

    /**
     * Primitive getters return 0 or false for SQL NULL, so wasNull is checked right after each one
     * to give back null; for example a NULL integer column yields getLong 0, wasNull true, result
     * null. Object and byte getters give null directly, and the decoders they feed receive that
     * null.
     */
    static Object read(ResultSet rs, int i, ColumnShape column) throws SQLException {
       return switch (column.type()) {
            case BOOLEAN -> {
                boolean value = rs.getBoolean(i);
                yield rs.wasNull() ? null : value;
            }
            case INTEGER -> {
                long value = rs.getLong(i);
                yield rs.wasNull() ? null : value;
            }
            case DECIMAL -> decimal(rs, i);
            case FLOAT -> {
                double value = rs.getDouble(i);
                yield rs.wasNull() ? null : Double.valueOf(value);
            }
            // These types are carried as their text form, with no parsing on read.
            case TEXT, JSON, XML, SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH, OTHER -> rs.getString(i);
            case BINARY -> rs.getBytes(i);
            case BIT_STRING -> {
                String digits = rs.getString(i);
                yield digits == null ? null : new BitString(digits);
            }
            case DATE -> rs.getObject(i, LocalDate.class);
            case TIME -> rs.getObject(i, LocalTime.class);
            case TIMESTAMP -> rs.getObject(i, LocalDateTime.class);
            case TIMESTAMP_TZ -> rs.getObject(i, OffsetDateTime.class);
            case TIME_TZ -> readTimeWithOffset(rs.getBytes(i));
            case INTERVAL -> PostgresInterval.read(rs.getBytes(i));
            case UUID -> rs.getObject(i, UUID.class);
            case IP_ADDRESS -> {
                String literal = rs.getString(i);
                yield literal == null ? null : IpAddress.parse(literal);
            }
            case ARRAY -> PostgresArrays.read(rs.getBytes(i), PostgresArrays.element(column));
            case RANGE -> PostgresRanges.read(rs.getBytes(i), PostgresRanges.spec(column));
            case GEOMETRY -> PostgresGeometry.read(rs.getBytes(i), column);
            case CATALOG -> PostgresCatalogValues.read(column, rs, i);
            case RECORD -> PostgresRecords.read(rs.getString(i), column);
            case DURATION -> throw new IllegalArgumentException("PostgreSQL uses calendar intervals");
            case VECTOR, COLLECTION, VARIANT, VARIANT_SET, SET, TOPOLOGY ->
                    throw new IllegalArgumentException("This logical type uses binary storage on PostgreSQL");
        };
    }

    /**
     * DECIMAL may yield a Double as well as a BigDecimal: when getBigDecimal fails with SQLState
     * 22003 (numeric value out of range) and getObject returns a non-finite Double such as NaN or
     * infinity, that Double is returned. Any other failure, or a finite Double, rethrows the
     * original exception.
     */
    private static Object decimal(ResultSet rs, int i) throws SQLException {
        try {
            return rs.getBigDecimal(i);
        } catch (SQLException e) {
            if (!"22003".equals(e.getSQLState()) || !(rs.getObject(i) instanceof Double value)
                    || Double.isFinite(value)) {
                throw e;
            }
            return value;
        }
    }

    /**
     * The bytes are read big-endian (ByteBuffer's default): an 8-byte count, scaled by 1000, then
     * a 4-byte offset in seconds whose sign is flipped. For example a stored offset of -7200
     * becomes ZoneOffset +02:00.
     */
    private static TimeWithOffset readTimeWithOffset(byte[] wire) {
        if (wire == null) {
            return null;
        }
        ByteBuffer fields = ByteBuffer.wrap(wire);
        return new TimeWithOffset(fields.getLong() * 1_000L, ZoneOffset.ofTotalSeconds(-fields.getInt()));
    }

    /**
     * Two checks run in order. A TEXT column with enum labels must get exactly one of them
     * (List.contains uses equals), though null passes. Then dates and timestamps must lie in the
     * finite windows; the MIN and MAX constants of each java.time type are exempt, and every other
     * type, including null, passes.
     */
    static void checkMaskedValue(ColumnShape column, Object value) {
        List<String> labels = column.semantics() == null ? null : column.semantics().enumLabels();
        if (column.type() == ValueType.TEXT && labels != null && value != null && !labels.contains(value)) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "The masked output has no matching label in PostgreSQL enum " + column.nativeType());
        }
        boolean outOfRange = switch (value) {
            case LocalDate date -> !date.equals(LocalDate.MIN) && !date.equals(LocalDate.MAX)
                    && outsideFiniteDate(date);
            case LocalDateTime timestamp -> invalidTimestamp(timestamp);
            // The MIN and MAX tests come first and short-circuit, since moving OffsetDateTime.MIN
            // or MAX to UTC would leave LocalDateTime's range and throw. Other values are compared
            // in UTC: 294276-12-31T23:00-02:00 becomes 294277-01-01T01:00 and is rejected.
            case OffsetDateTime timestamp -> !timestamp.equals(OffsetDateTime.MIN)
                    && !timestamp.equals(OffsetDateTime.MAX) && invalidTimestamp(
                    timestamp.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
            case null, default -> false;
        };
        if (outOfRange) {
            throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                    "The masked value is outside the PostgreSQL " + column.nativeType() + " range");
        }
    }

    private static boolean invalidTimestamp(LocalDateTime value) {
        return !value.equals(LocalDateTime.MIN) && !value.equals(LocalDateTime.MAX)
                && outsideFiniteTimestamp(value);
    }

    /**
     * DATE_END itself is outside, and the day before it is inside.
     */
    static boolean outsideFiniteDate(LocalDate date) {
        return date.isBefore(FIRST_DATE) || !date.isBefore(DATE_END);
    }

    static boolean outsideFiniteTimestamp(LocalDateTime timestamp) {
        return timestamp.isBefore(FIRST_TIMESTAMP) || !timestamp.isBefore(TIMESTAMP_END);
    }

    /**
     * Binds one value with the JDBC setter that suits its ValueType. Most non-core types
     * are sent as text with Types.OTHER, so the server converts them to the column's own type.
     */
    static void bind(PreparedStatement ps, int i, ColumnShape column, Object value, Integer moneyScale) throws SQLException {
        ValueType type = column.type();
        // Both flags are worked out before the null check because the null binding needs them too:
        // character picks VARCHAR over OTHER for TEXT, and a nonzero width marks a MAC address
        // column.
        boolean character = PostgresRenderer.character(column.nativeType());
        boolean mac = PostgresMacAddresses.width(column) != 0;
        // The catalog acceptance check runs before anything is bound, so a wrong value class fails
        // with INVALID_VALUE.
        if (!PostgresCatalogValues.accepts(column, value)) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Column " + column.name() + " got a " + value.getClass().getSimpleName() + " for " + type);
        }
        if (value == null) {
            // MAC address columns always bind null as OTHER; the rest take the JDBC type from
            // sqlType.
            ps.setNull(i, mac ? java.sql.Types.OTHER : sqlType(type, character));
            return;
        }
        switch (type) {
            case BOOLEAN -> ps.setBoolean(i, (Boolean) value);
            case INTEGER -> ps.setLong(i, (Long) value);
            case DECIMAL -> {
                if (PostgresMoney.column(column)) {
                    PostgresMoney.minorUnits(column, value, moneyScale);
                }
                if (value instanceof BigDecimal decimal) {
                    ps.setBigDecimal(i, decimal);
                } else {
                    ps.setObject(i, value.toString(), java.sql.Types.OTHER);
                }
            }
            case FLOAT -> ps.setDouble(i, (Double) value);
            case TEXT -> {
                if (character) {
                    ps.setString(i, (String) value);
                } else {
                    // Non-character TEXT columns, such as enum-labelled ones, get the string as
                    // OTHER so the server casts it to the column's own type.
                    ps.setObject(i, value, java.sql.Types.OTHER);
                }
            }
            case DATE, TIME, TIMESTAMP, TIMESTAMP_TZ, UUID -> ps.setObject(i, value);
            case JSON, XML, SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH, OTHER ->
                    ps.setObject(i, value.toString(), java.sql.Types.OTHER);
            case BINARY -> {
                if (mac) {
                    ps.setObject(i, PostgresMacAddresses.literal(column, (byte[]) value), java.sql.Types.OTHER);
                } else {
                    ps.setBytes(i, (byte[]) value);
                }
            }
            // Each checked helper tests the value against the column and returns its text, or
            // throws VALUE_OUT_OF_RANGE before anything is bound.
            case BIT_STRING -> ps.setObject(i, checkedBits(column, (BitString) value), java.sql.Types.OTHER);
            case TIME_TZ -> ps.setObject(i, checkedTimeWithOffset(column, (TimeWithOffset) value),
                    java.sql.Types.OTHER);
            case INTERVAL -> ps.setObject(i, PostgresInterval.checkedText(column, (IntervalValue) value),
                    java.sql.Types.OTHER);
            case IP_ADDRESS ->
                    ps.setObject(i, checkedIp(column, (IpAddress) value), java.sql.Types.OTHER);
            case ARRAY -> ps.setObject(i, PostgresArrays.checkedText(column, (ArrayValue) value), java.sql.Types.OTHER);
            case RANGE -> ps.setObject(i, PostgresRanges.checkedText(PostgresRanges.spec(column),
                    (RangeValue) value), java.sql.Types.OTHER);
            case GEOMETRY ->
                    ps.setObject(i, PostgresGeometry.text(column, (SpatialValue) value), java.sql.Types.OTHER);
            case CATALOG -> ps.setObject(i, PostgresCatalogValues.checkedText(column, value), java.sql.Types.OTHER);
            case RECORD -> ps.setObject(i, PostgresRecords.text(column, (RecordValue) value), java.sql.Types.OTHER);
            case DURATION -> throw new IllegalArgumentException("PostgreSQL uses calendar intervals");
            case VECTOR, COLLECTION, VARIANT, VARIANT_SET, SET, TOPOLOGY ->
                    throw new IllegalArgumentException("This logical type uses binary storage on PostgreSQL");
        }
    }

    static String parameter(ColumnShape column) {
        // Money columns get an explicit cast on the placeholder so the bound numeric or text
        // parameter is converted to money by the server.
        return PostgresMoney.column(column) ? "?::pg_catalog.money" : "?";
    }

    /**
     * Used only for null binding; any type not listed is declared as OTHER.
     */
    private static int sqlType(ValueType type, boolean character) {
        return switch (type) {
            case BOOLEAN -> java.sql.Types.BOOLEAN;
            case INTEGER -> java.sql.Types.BIGINT;
            case DECIMAL -> java.sql.Types.NUMERIC;
            case FLOAT -> java.sql.Types.DOUBLE;
            case TEXT -> character ? java.sql.Types.VARCHAR : java.sql.Types.OTHER;
            case BINARY -> java.sql.Types.BINARY;
            case DATE -> java.sql.Types.DATE;
            case TIME -> java.sql.Types.TIME;
            case TIMESTAMP -> java.sql.Types.TIMESTAMP;
            case TIMESTAMP_TZ -> java.sql.Types.TIMESTAMP_WITH_TIMEZONE;
            default -> java.sql.Types.OTHER;
        };
    }

    /**
     * Renders a value as PostgreSQL literal text. BigDecimal avoids exponent form (1E+3 gives
     * "1000"), bytes use the lowercase hex bytea form ({0x0A, 0xFF} gives "\x0aff"), and a bound
     * catalog reference becomes its oid number.
     */
    static String text(Object value) {
        return switch (value) {
            case null -> null;
            case BigDecimal decimal -> decimal.toPlainString();
            case byte[] bytes -> "\\x" + HexFormat.of().formatHex(bytes);
            case BitString bits -> bits.digits();
            case IpAddress ip -> ip.literal();
            case ArrayValue array -> PostgresArrays.text(array);
            case RangeValue range -> PostgresRanges.text(range);
            case PlanarGeometry geometry -> PostgresGeometry.text(geometry);
            case IntervalValue interval -> PostgresInterval.text(interval);
            case CatalogValue catalog -> PostgresCatalogValues.text(catalog);
            case PostgresCatalogReferences.Bound reference -> Long.toString(reference.oid());
            default -> value.toString();
        };
    }

    /**
     * The logical type comes from the column when set, otherwise it is derived from the native
     * type and declared length; holdsBits alone decides whether the width fits.
     */
    static String checkedBits(ColumnShape column, BitString bits) {
        LogicalType type = column.logical() == null
                ? PostgresNativeTypes.logical(column.nativeType(), column.type(), column.length(),
                        null, null, false, null, null)
                : column.logical();
        if (!type.holdsBits(bits)) {
            throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                    "Column " + column.name() + " cannot keep this bit string width");
        }
        return bits.digits();
    }

    /**
     * Resolves the logical type the same way as checkedBits but without a length, then lets
     * holdsIp judge both the address and its prefix.
     */
    static String checkedIp(ColumnShape column, IpAddress ip) {
        LogicalType logical = column.logical() == null
                ? PostgresNativeTypes.logical(column.nativeType(), column.type(), null,
                        null, null, false, null, null)
                : column.logical();
        if (!logical.holdsIp(ip)) {
            throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                    "Column " + column.name() + " cannot keep this IP address and prefix");
        }
        return ip.literal();
    }

    static String checkedTimeWithOffset(ColumnShape column, TimeWithOffset time) {
        LogicalType type = column.logical() == null
                ? PostgresNativeTypes.logical(column.nativeType(), column.type(), null,
                        null, null, false, null, null)
                : column.logical();
        // A column with no size is treated as precision 6. The offset must be under 57,600 seconds
        // (16 hours) in magnitude: +15:59:59 passes, while +16:00 and -16:00 are rejected.
        int precision = type.size() == null ? 6 : type.size();
        if (!time.holdsPrecision(precision) || Math.abs(time.offset().getTotalSeconds()) >= 57_600) {
            throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                    "Column " + column.name() + " cannot store this time and offset exactly");
        }
        return time.toString();
    }

    /**
     * java.time values are written in the PostgresCopy formats; other TemporalAccessors such as
     * Instant, and all non-temporal values, fall back to text.
     */
    static String inputText(Object value) {
        if (!(value instanceof TemporalAccessor)) {
            return text(value);
        }
        StringBuilder out = new StringBuilder();
        switch (value) {
            case LocalDate date -> PostgresCopy.date(out, date);
            case LocalTime time -> PostgresCopy.time(out, time);
            case LocalDateTime timestamp -> PostgresCopy.timestamp(out, timestamp);
            case OffsetDateTime timestamp -> PostgresCopy.timestampTz(out, timestamp);
            default -> {
                return text(value);
            }
        }
        return out.toString();
    }

    /**
     * Gives a PostgreSQL type name for the column's value type. JSON, XML, ARRAY, OTHER and
     * catalog references or snapshots map to text, while RANGE and RECORD reuse the column's
     * native type name verbatim.
     */
    static String arrayType(ColumnShape column, boolean character) {
        return switch (column.type()) {
            case BOOLEAN -> "boolean";
            case INTEGER -> "bigint";
            case DECIMAL -> "numeric";
            case FLOAT -> "double precision";
            case TEXT -> character ? "text" : baseName(column.nativeType());
            case BINARY -> "bytea";
            case BIT_STRING -> "varbit";
            case DATE -> "date";
            case TIME -> "time";
            case TIME_TZ -> "timetz";
            case TIMESTAMP -> "timestamp";
            case TIMESTAMP_TZ -> "timestamptz";
            case INTERVAL -> "interval";
            case DURATION -> throw new IllegalArgumentException("PostgreSQL uses calendar intervals");
            case IP_ADDRESS -> "inet";
            case UUID -> "uuid";
            case GEOMETRY -> "pg_catalog." + PostgresNativeTypes.planarName(PostgresGeometry.spec(column).shape());
            case CATALOG -> {
                CatalogType type = PostgresCatalogValues.type(column);
                yield type.reference() || PostgresCatalogValues.snapshot(type)
                        ? "text" : "pg_catalog." + PostgresNativeTypes.catalogName(type);
            }
            case SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH -> PostgresNativeTypes.syntaxName(column.type());
            case JSON, XML, ARRAY, OTHER -> "text";
            case RANGE -> column.nativeType();
            case RECORD -> column.nativeType();
            case VECTOR, COLLECTION, VARIANT, VARIANT_SET, SET, TOPOLOGY ->
                    throw new IllegalArgumentException("This logical type uses binary storage on PostgreSQL");
        };
    }

    static String baseName(String nativeType) {
        // Strips one or more parenthesised numeric modifiers, with an optional signed second
        // number, then trims: "varchar(20)" gives "varchar" and "numeric(10, -2)" gives "numeric".
        return nativeType.replaceAll("\\(\\s*\\d+\\s*(,\\s*-?\\d+\\s*)?\\)", "").trim();
    }
}
