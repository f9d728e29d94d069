/*
 * Converts column values between the tdp value model and the Oracle JDBC driver. read turns one
 * ResultSet column into a Java object chosen by the column's ValueType, and bind sets one
 * PreparedStatement parameter from such an object. Geometry, records, variants, collections,
 * locators and vectors go to their own Oracle helper classes, and read can take caller-supplied
 * helper instances. Scalars are handled inline, with range and exactness checks that raise
 * ConnectorException. The format patterns and the JSON factory are static and shared by every
 * call.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.types.CollectionValue;
import com.torneren.tdp.dbmodel.types.RecordValue;
import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VectorValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import oracle.jdbc.OracleType;

/**
 * Maps tdp Values to and from the Oracle JDBC driver.
 */
final class OracleValues {

    /* Java patterns and the matching Oracle format models for timestamp and date text. */
    static final DateTimeFormatter TIMESTAMP_TEXT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS");
    /**
     * The xxx suffix prints the offset as +02:00, which pairs with TZH:TZM in TIMESTAMP_TZ_FORMAT.
     */
    static final DateTimeFormatter TIMESTAMP_TZ_TEXT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSSxxx");
    static final DateTimeFormatter DATE_TEXT = DateTimeFormatter.ofPattern("uuuu-MM-dd");
    /**
     * FF9 asks for nine fractional digits, matching the nine S digits of TIMESTAMP_TEXT, so text
     * written by one side parses on the other.
     */
    static final String TIMESTAMP_FORMAT = "YYYY-MM-DD\"T\"HH24:MI:SS.FF9";
    static final String TIMESTAMP_TZ_FORMAT = "YYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM";
    static final String DATE_FORMAT = "YYYY-MM-DD";
    /**
     * Shared by checkJsonNumbers and keepsJsonNumber to parse JSON text and to test whether a
     * number survives Oracle's decimal form.
     */
    private static final oracle.sql.json.OracleJsonFactory JSON = new oracle.sql.json.OracleJsonFactory();

    private OracleValues() {}

    /**
     * The shorter overloads pass null for the helpers they omit, and the full read then builds a
     * fresh helper per call.
     */
    static Object read(final ResultSet rs, final int index, final ColumnShape column) throws SQLException {
        return read(rs, index, column, null);
    }

    static Object read(final ResultSet rs, final int index, final ColumnShape column,
                       final OracleGeometry geometry) throws SQLException {
        return read(rs, index, column, geometry, null);
    }

    static Object read(final ResultSet rs, final int index, final ColumnShape column,
                       final OracleGeometry geometry, final OracleRecords records) throws SQLException {
        return read(rs, index, column, geometry, records, null);
    }

    /**
     * A passed-in helper lets a caller reuse one instance across rows; each ValueType picks
     * exactly one getter or helper.
     */
    static Object read(final ResultSet rs, final int index, final ColumnShape column,
                       final OracleGeometry geometry, final OracleRecords records,
                       final OracleVariants variants) throws SQLException {
        return switch (column.type()) {
            case BOOLEAN -> {
                // getBoolean, getLong and getDouble return false or 0 for SQL NULL, so wasNull
                // must be checked right after each call to tell NULL from a real zero.
                final boolean b = rs.getBoolean(index);
                yield rs.wasNull() ? null : b;
            }
            case INTEGER -> {
                final long l = rs.getLong(index);
                yield rs.wasNull() ? null : l;
            }
            // getBigDecimal already yields null for SQL NULL, so no wasNull check is needed.
            case DECIMAL -> rs.getBigDecimal(index);
            case FLOAT -> {
                final double d = rs.getDouble(index);
                yield rs.wasNull() ? null : d;
            }
            case TEXT, JSON, XML -> rs.getString(index);
            case BINARY -> rs.getBytes(index);
            case VECTOR -> OracleVectors.read(rs, index);
            case GEOMETRY -> (geometry == null ? new OracleGeometry() : geometry).read(rs, index);
            case TOPOLOGY -> OracleTopologies.reference((Struct) rs.getObject(index));
            case COLLECTION -> OracleCollections.read(rs, index, column);
            case RECORD -> (records == null ? new OracleRecords() : records).read(rs, index, column);
            case VARIANT, VARIANT_SET -> (variants == null ? new OracleVariants(null) : variants).read(rs, index, column);
            // CATALOG columns that OracleObjectReference recognises are returned as a raw JDBC
            // Ref; all others go through OracleLocators.
            case CATALOG -> OracleObjectReference.column(column) ? rs.getRef(index) : OracleLocators.read(rs, index, column);
            // These types are rejected here rather than read, and bind rejects them the same way.
            case RANGE, ARRAY, SET -> throw new IllegalArgumentException("Oracle stores this type as binary");
            case BIT_STRING, IP_ADDRESS, TIME_TZ, SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH ->
                throw new IllegalArgumentException("This logical type uses text storage on Oracle");
            case DATE -> rs.getObject(index, LocalDate.class);
            case TIME -> rs.getObject(index, LocalTime.class);
            case DURATION -> {
                // Day-to-second intervals need the Oracle-specific result set, so rs is unwrapped
                // and the INTERVALDS is turned into a java.time.Duration.
                final oracle.sql.INTERVALDS interval = rs.unwrap(oracle.jdbc.OracleResultSet.class).getINTERVALDS(index);
                yield interval == null ? null : interval.getDuration();
            }
            case INTERVAL -> {
                final oracle.sql.INTERVALYM interval = rs.unwrap(oracle.jdbc.OracleResultSet.class).getINTERVALYM(index);
                // Year-to-month intervals are reduced to total months with zero days and zero
                // time; 1 year 3 months becomes Finite(15, 0, ZERO).
                yield interval == null ? null :
                    new com.torneren.tdp.dbmodel.types.IntervalValue.Finite(
                        interval.getPeriod().toTotalMonths(), 0, java.time.Duration.ZERO);
            }
            case TIMESTAMP -> rs.getObject(index, LocalDateTime.class);
            case TIMESTAMP_TZ -> rs.getObject(index, OffsetDateTime.class);
            case UUID -> {
                // UUIDs are stored as text; a malformed string makes UUID.fromString throw
                // IllegalArgumentException.
                final String text = rs.getString(index);
                yield text == null ? null : UUID.fromString(text);
            }
            // Native types that OracleTypes.asText marks are read as strings; any other OTHER type
            // gets the driver's default object.
            case OTHER -> OracleTypes.asText(column.nativeType())
                ? rs.getString(index)
                : rs.getObject(index);
        };
    }

    /**
     * The order of checks matters: topology and variant columns are handled before the accepts
     * check, and geometry, catalog, collection and record before the null check, so those helpers
     * see null values themselves.
     */
    static void bind(final PreparedStatement ps, final int index, final ColumnShape column,
                     final Object value) throws SQLException {
        if (column.type() == ValueType.TOPOLOGY) {
            if (value != null) {
                throw new ConnectorException(ErrorCode.UNSUPPORTED,
                    "Topology features require a registered target layer");
            }
            // A topology value can only be NULL, bound with the SDO_TOPO_GEOMETRY type name that a
            // STRUCT null requires.
            ps.setNull(index, Types.STRUCT, "MDSYS.SDO_TOPO_GEOMETRY");
            return;
        }
        if (OracleVariants.column(column)) {
            new OracleVariants(null).bind(ps, index, column, value);
            return;
        }
        final ValueType type = column.type();
        // Rejects a value whose Java type does not fit the column's logical type, naming the
        // column and the value's class.
        if (!type.accepts(value)) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                "Column " + column.name() + " got a " + value.getClass().getSimpleName() + " for " + type);
        }
        if (type == ValueType.GEOMETRY) {
            new OracleGeometry().bind(ps, index, column, (SpatialValue) value);
            return;
        }
        if (type == ValueType.CATALOG) {
            if (OracleObjectReference.column(column)) {
                throw new ConnectorException(ErrorCode.UNSUPPORTED,
                    "Column " + column.name() + " needs a resolved target Oracle REF");
            }
            OracleLocators.bind(ps, index, column, value);
            return;
        }
        if (type == ValueType.COLLECTION) {
            OracleCollections.bind(ps, index, column, (CollectionValue) value);
            return;
        }
        if (type == ValueType.RECORD) {
            new OracleRecords().bind(ps, index, column, (RecordValue) value);
            return;
        }
        // Only the scalar types reach this point, and a NULL is typed through sqlType.
        if (value == null) {
            ps.setNull(index, sqlType(column));
            return;
        }
        switch (type) {
            case BOOLEAN -> ps.setBoolean(index, (Boolean) value);
            case INTEGER -> ps.setLong(index, (Long) value);
            case DECIMAL -> {
                // An accepted DECIMAL value that is not a BigDecimal is treated as non-finite and
                // refused, since a NUMBER cannot hold it.
                if (value instanceof final BigDecimal decimal) {
                    ps.setBigDecimal(index, decimal);
                } else {
                    throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                        "Column " + column.name() + " cannot store a non-finite Oracle NUMBER");
                }
            }
            // Bound explicitly as BINARY_DOUBLE rather than letting the driver infer a type.
            case FLOAT -> ps.setObject(index, value, OracleType.BINARY_DOUBLE);
            case TEXT -> bindText(ps, index, column, (String) value);
            case JSON -> {
                final String json = (String) value;
                // Only native JSON columns have their numbers checked; JSON kept in text columns
                // is bound unchanged.
                if ("JSON".equalsIgnoreCase(column.nativeType())) {
                    checkJsonNumbers(column, json);
                }
                ps.setString(index, json);
            }
            case XML -> ps.setClob(index, new StringReader((String) value));
            case BINARY -> bindBinary(ps, index, column, (byte[]) value);
            case VECTOR -> OracleVectors.bind(ps, index, column, (VectorValue) value);
            // Unreachable in practice, because the earlier branches return before this switch.
            case GEOMETRY, TOPOLOGY -> throw new IllegalStateException("Geometry was handled before scalar binding");
            case COLLECTION, RECORD, VARIANT, VARIANT_SET, CATALOG -> {
                throw new IllegalStateException("Typed value was handled before scalar binding");
            }
            case RANGE, ARRAY, SET -> throw new IllegalArgumentException("Oracle stores this type as binary");
            case BIT_STRING, IP_ADDRESS, TIME_TZ, SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH ->
                throw new IllegalArgumentException("This logical type uses text storage on Oracle");
            case DATE, TIME, TIMESTAMP, TIMESTAMP_TZ -> {
                // Temporal values whose year falls outside Oracle's range fail as range violations
                // before the driver sees them.
                if (yearOutOfRange(value)) {
                    throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                        "Column " + column.name() + " cannot store this year");
                }
                ps.setObject(index, value);
            }
            case DURATION -> {
                final java.time.Duration elapsed = (java.time.Duration) value;
                // The column's own logical type wins; otherwise one is derived from the native
                // type name, such as its fractional-second precision.
                final com.torneren.tdp.dbmodel.types.LogicalType logical = column.logical() == null
                    ? OracleNativeTypes.durationType(column.nativeType()) : column.logical();
                // holdsElapsed decides whether the column can hold the duration exactly, so a
                // value that would be truncated is refused instead of rounded.
                if (!logical.holdsElapsed(elapsed)) {
                    throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                        "Column " + column.name() + " cannot store this duration exactly");
                }
                ps.setObject(index, oracle.sql.INTERVALDS.toIntervalds(elapsed));
            }
            case INTERVAL -> {
                final com.torneren.tdp.dbmodel.types.LogicalType logical = column.logical() == null
                    ? OracleNativeTypes.monthIntervalType(column.nativeType()) : column.logical();
                // Only Finite intervals that the logical type can hold exactly are bound; anything
                // else is a range error.
                if (!(value instanceof final com.torneren.tdp.dbmodel.types.IntervalValue.Finite interval)
                    || !logical.holdsInterval(interval)) {
                    throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                        "Column " + column.name() + " cannot store this interval exactly");
                }
                // Total months are split into years and months, so 27 becomes 2 years 3 months and
                // -14 becomes -1 year -2 months, since Java division truncates toward zero and
                // both parts share the sign; toIntExact throws if the years overflow an int.
                final long months = interval.months();
                final java.time.Period period = java.time.Period.of(
                    Math.toIntExact(months / 12), (int) (months % 12), 0);
                ps.setObject(index, oracle.sql.INTERVALYM.toIntervalym(period));
            }
            // UUIDs go in as their canonical 36-character text.
            case UUID -> ps.setString(index, value.toString());
            case OTHER -> {
                // A Ref from a source row cannot be written to the target, so it is refused
                // instead of passed to setObject.
                if (value instanceof Ref) {
                    throw new ConnectorException(ErrorCode.UNSUPPORTED,
                        "Column " + column.name() + " needs a resolved target Oracle REF");
                }
                ps.setObject(index, value);
            }
        }
    }

    /**
     * Chooses between an empty LOB locator, an NString bind or a plain string bind, based on the
     * native type and its national flag.
     */
    private static void bindText(final PreparedStatement ps, final int index, final ColumnShape column,
                                 final String text) throws SQLException {
        final String nativeType = column.nativeType();
        final boolean national = OracleTypes.national(nativeType);
        /* An empty CLOB/NCLOB value is bound as an empty locator rather than an empty string. */
        if (text.isEmpty() && ("CLOB".equals(nativeType) || "NCLOB".equals(nativeType))) {
            if (national) {
                // The form of use must be set to NCHAR before the empty locator is bound so that
                // an NCLOB column gets a national-character LOB.
                ps.unwrap(oracle.jdbc.OraclePreparedStatement.class).setFormOfUse(index, oracle.jdbc.OraclePreparedStatement.FORM_NCHAR);
            }
            ps.setClob(index, oracle.sql.CLOB.getEmptyCLOB());
        } else if (national) {
            // National types such as NVARCHAR2 and NCHAR are bound with setNString so the driver
            // sends national-character data.
            ps.setNString(index, text);
        } else {
            ps.setString(index, text);
        }
    }

    /**
     * Streams through the JSON and checks each decimal number event; any parse failure becomes
     * INVALID_VALUE instead of leaking the parser's exception.
     */
    private static void checkJsonNumbers(final ColumnShape column, final String json) {
        try (oracle.sql.json.OracleJsonParser parser = JSON.createJsonTextParser(new StringReader(json))) {
            while (parser.hasNext()) {
                if (parser.next() == oracle.sql.json.OracleJsonParser.Event.VALUE_DECIMAL
                    && !keepsJsonNumber(parser.getBigDecimal())) {
                    throw new ConnectorException(ErrorCode.INVALID_VALUE,
                        "Column " + column.name() + " cannot store a JSON number exactly");
                }
            }
        } catch (final oracle.sql.json.OracleJsonException | IllegalArgumentException invalid) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                "Column " + column.name() + " got invalid JSON");
        }
    }

    /**
     * compareTo ignores scale, so 1.0 and 1.00 count as kept; when Oracle's decimal form rejects
     * the value, the number is accepted only if a finite double holds it exactly.
     */
    private static boolean keepsJsonNumber(final BigDecimal value) {
        try {
            return JSON.createDecimal(value).bigDecimalValue().compareTo(value) == 0;
        } catch (final IllegalArgumentException outsideDecimalRange) {
            final double number = value.doubleValue();
            // BigDecimal.valueOf uses the double's shortest decimal text, so a short value such as
            // 1E300 is kept, while one with more significant digits than a double carries fails.
            return Double.isFinite(number) && BigDecimal.valueOf(number).compareTo(value) == 0;
        }
    }

    /**
     * Empty arrays need care by native type; non-empty arrays always go through setBytes.
     */
    private static void bindBinary(final PreparedStatement ps, final int index, final ColumnShape column,
                                   final byte[] bytes) throws SQLException {
        /* An empty RAW value is rejected; an empty BLOB is bound as an empty locator. */
        if (bytes.length == 0) {
            // This prefix test is case-sensitive, unlike isBlob, and covers RAW(n) declarations.
            if (column.nativeType().startsWith("RAW")) {
                throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Column " + column.name() + " cannot store an empty RAW value");
            }
            // Empty binary that is neither RAW nor BLOB falls through to setBytes with the
            // zero-length array.
            if (isBlob(column)) {
                ps.setBlob(index, oracle.sql.BLOB.getEmptyBLOB());
                return;
            }
        }
        ps.setBytes(index, bytes);
    }

    private static boolean isBlob(final ColumnShape column) {
        return "BLOB".equalsIgnoreCase(column.nativeType());
    }

    /** A masked replacement outside the Oracle year range fails as a value violation. */
    static void checkMaskedValue(final ColumnShape column, final Object value) {
        // Uses the same year test as bind, so a masked value that bind would refuse is caught
        // first and reported against the column's native type.
        if (yearOutOfRange(value)) {
            throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                "The masked value is outside the Oracle " + column.nativeType() + " range");
        }
    }

    /**
     * Allowed years run from -4711 to 9999 inclusive; in Java's proleptic numbering year 0 is 1
     * BC, so -4711 is 4712 BC. Year 10000 returns true.
     */
    private static boolean yearOutOfRange(final Object value) {
        final int year = switch (value) {
            case LocalDate d -> d.getYear();
            case LocalDateTime t -> t.getYear();
            case OffsetDateTime t -> t.getYear();
            // Null and time-only values get a year of 1 and so always pass.
            case null, default -> 1; /* times carry no year */
        };
        return year < -4711 || year > 9999;
    }

    /**
     * Supplies the JDBC type code used when bind sets a scalar NULL; national text and BLOB
     * columns pick their specific codes.
     */
    private static int sqlType(final ColumnShape column) {
        return switch (column.type()) {
            case BOOLEAN -> Types.BOOLEAN;
            case INTEGER, DECIMAL -> Types.NUMERIC;
            case FLOAT -> Types.DOUBLE;
            case TEXT -> OracleTypes.national(column.nativeType()) ? Types.NVARCHAR : Types.VARCHAR;
            case JSON, UUID -> Types.VARCHAR;
            case XML -> Types.CLOB;
            case BINARY -> isBlob(column) ? Types.BLOB : Types.VARBINARY;
            case VECTOR -> -105; /* Oracle VECTOR */
            // Types handled by helpers or rejected by bind are mapped to Types.NULL only so that
            // the switch covers every ValueType.
            case GEOMETRY, TOPOLOGY, COLLECTION, RECORD, VARIANT, VARIANT_SET, CATALOG, RANGE, ARRAY, SET, BIT_STRING, IP_ADDRESS, TIME_TZ, SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH, OTHER -> Types.NULL;
            case DATE -> Types.DATE;
            case TIME -> Types.TIME;
            case DURATION -> -104; /* Oracle INTERVAL DAY TO SECOND */
            case INTERVAL -> -103; /* Oracle INTERVAL YEAR TO MONTH */
            case TIMESTAMP -> Types.TIMESTAMP;
            case TIMESTAMP_TZ -> Types.TIMESTAMP_WITH_TIMEZONE;
        };
    }
}
