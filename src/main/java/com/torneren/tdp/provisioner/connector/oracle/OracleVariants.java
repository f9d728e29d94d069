/*
 * Converts Oracle ANYDATA scalars and ANYDATASET collections to and from VariantValue, and passes
 * driver objects it cannot decode through unchanged. Scalars are decoded in Java from the ANYDATA
 * datum, while datasets go through the READ_DATASET and BIND_DATASET PL/SQL templates, which
 * exchange elements as a JSON array in a CLOB. Writing first checks that every element is stored
 * exactly, then builds the native value either client-side or through a sys.anydata.Convert call.
 * One instance per session is cached in the session attributes so that the database character set
 * is queried at most once. Text elements are handled only on an AL32UTF8 database. Each helper
 * call is reported to the session as running, and the caller's statement is reported again once
 * the helper is done.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.dbmodel.types.VariantValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HexFormat;

import oracle.sql.ANYDATA;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.RAW;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonParser;

/** Oracle SQL/PL-SQL ANYDATA and ANYDATASET element behaviors. */
final class OracleVariants {

    /**
     * Shared factory for parsing the dataset CLOB on read and for generating the JSON bind payload
     * on write.
     */
    private static final OracleJsonFactory JSON = new OracleJsonFactory();
    private static final HexFormat HEX = HexFormat.of();
    /**
     * SQL type names compared with OPAQUE.getSQLTypeName and passed to typed null binds and
     * out-parameter registration.
     */
    private static final String DATASET = "SYS.ANYDATASET", SCALAR = "SYS.ANYDATA";
    /**
     * Loaded once at class initialisation; the call takes the native value and a unicode flag, and
     * returns an element type code and a JSON CLOB.
     */
    private static final String READ_DATASET = Sql.of("variant-set-read");
    /**
     * Template with two format placeholders, filled by String.formatted with an element's suffix
     * and fromJson expression.
     */
    private static final String BIND_DATASET = Sql.of("variant-set-bind");
    private final Session session;
    /**
     * Null until the first unicode() call, then cached, false included, for the life of this
     * instance.
     */
    private Boolean unicode;

    /**
     * Element types supported inside a variant; code is matched against Oracle type codes on read
     * and passed to the bind template, and fromJson is the PL/SQL expression that extracts element
     * i from the parsed JSON items.
     */
    private enum Embedded {
        NUMBER(VariantValue.Type.DECIMAL, 2, "Number", Types.NUMERIC, "items.get_number(i)"),
        VARCHAR(VariantValue.Type.TEXT, 9, "Varchar2", Types.VARCHAR, "items.get_string(i)"),
        NVARCHAR(VariantValue.Type.NATIONAL_TEXT, 287, "NVarchar2", Types.NVARCHAR,
                "to_nchar(items.get_string(i))"),
        RAW(VariantValue.Type.BINARY, 95, "Raw", Types.VARBINARY, "raw_item(items.get(i))"),
        // 100 and 101 are the Oracle driver's BINARY_FLOAT and BINARY_DOUBLE type codes
        FLOAT(VariantValue.Type.FLOAT32, 100, "BFloat", 100,
                "utl_raw.cast_to_binary_float(hextoraw(items.get_string(i)))"),
        /**
         * The FLOAT and DOUBLE expressions turn hex strings back into binary values, matching the
         * raw-bit hex that json() writes.
         */
        DOUBLE(VariantValue.Type.FLOAT64, 101, "BDouble", 101,
                "utl_raw.cast_to_binary_double(hextoraw(items.get_string(i)))");

        final VariantValue.Type type;
        final int code;
        final String suffix;
        /**
         * Used only when binding a null to the Convert call.
         */
        final int jdbcType;
        final String fromJson;

        Embedded(VariantValue.Type type, int code, String suffix, int jdbcType,
                 String fromJson) {
            this.type = type;
            this.code = code;
            this.suffix = suffix;
            this.jdbcType = jdbcType;
            this.fromJson = fromJson;
        }

        /**
         * Text elements depend on the AL32UTF8 check in unicode().
         */
        boolean text() { return this == VARCHAR || this == NVARCHAR; }
    }

    OracleVariants(Session session) {
        this.session = session;
    }

    /**
     * Caches one instance per session under the class name, so the character set lookup is shared
     * by every read and bind in that session.
     */
    static OracleVariants of(Session session) {
        return (OracleVariants) session.attributes().computeIfAbsent(
                OracleVariants.class.getName(), ignored -> new OracleVariants(session));
    }

    /**
     * True for the two column types this class handles.
     */
    static boolean column(ColumnShape column) {
        return column.type() == ValueType.VARIANT || column.type() == ValueType.VARIANT_SET;
    }

    /**
     * Returns null for SQL NULL, a VariantValue when the element type is decodable, and otherwise
     * the driver object unchanged, which bind later accepts as a native passthrough.
     */
    Object read(ResultSet rows, int index, ColumnShape column) throws SQLException {
        Object nativeValue = rows.getObject(index);
        if (nativeValue == null) return null;
        Statement statement = rows.getStatement();
        if (column.type() == ValueType.VARIANT_SET) {
            return readDataset(statement, statement.getConnection(), nativeValue);
        }
        if (!(nativeValue instanceof OPAQUE) && !(nativeValue instanceof ANYDATA)) {
            throw invalid(column);
        }
        // A raw OPAQUE is wrapped so that its type descriptor and datum can be read.
        ANYDATA data = nativeValue instanceof ANYDATA typed ? typed : new ANYDATA((OPAQUE) nativeValue);
        Embedded type = byCode(data.getTypeDescriptor().getTypeCode());
        // Unknown type codes, and text elements on a database that is not AL32UTF8, are returned
        // as the driver object.
        if (type == null || (type.text() && !unicode(statement.getConnection()))) {
            return nativeValue;
        }
        // A null held inside the ANYDATA becomes a scalar variant with a null value, unlike SQL
        // NULL, which returns null.
        if (data.isNull()) return VariantValue.scalar(type.type, null);
        Datum datum = data.accessDatum();
        Object value = switch (type) {
            case NUMBER -> datum.bigDecimalValue();
            case VARCHAR, NVARCHAR -> datum.stringValue();
            case RAW -> datum.getBytes();
            case FLOAT -> datum.floatValue();
            case DOUBLE -> datum.doubleValue();
        };
        return VariantValue.scalar(type.type, value);
    }

    private Object readDataset(Statement statement, Connection connection,
                               Object nativeValue) throws SQLException {
        try (CallableStatement call = connection.prepareCall(READ_DATASET)) {
            call.setObject(1, nativeValue);
            call.setInt(2, unicode(connection) ? 1 : 0);
            call.registerOutParameter(3, Types.INTEGER);
            call.registerOutParameter(4, Types.CLOB);
            running(call);
            call.execute();
            Clob lob = call.getClob(4);
            // A null CLOB means the template gave no JSON form, so the native value is returned as
            // is.
            if (lob == null) return nativeValue;
            try (OracleJsonParser parser = JSON.createJsonTextParser(lob.getCharacterStream())) {
                Embedded type = byCode(call.getInt(3));
                // The type code must map to a known element type, and the JSON must open with an
                // array.
                if (type == null || parser.next() != OracleJsonParser.Event.START_ARRAY) {
                    throw new SQLException("Invalid Oracle dataset representation");
                }
                ArrayList<Object> values = new ArrayList<>();
                for (OracleJsonParser.Event event = parser.next();
                     event != OracleJsonParser.Event.END_ARRAY; event = parser.next()) {
                    Object value = event == OracleJsonParser.Event.VALUE_NULL ? null
                            : switch (type) {
                        case NUMBER -> parser.getBigDecimal();
                        case VARCHAR, NVARCHAR -> parser.getString();
                        // RAW elements arrive as a nested array of hex chunks; raw() consumes it
                        // up to the matching END_ARRAY.
                        case RAW -> raw(parser, event);
                        // Floats carry raw IEEE bits as hex, for example "3f800000" parses to
                        // 0x3f800000, which is 1.0f.
                        case FLOAT -> Float.intBitsToFloat(HexFormat.fromHexDigits(parser.getString()));
                        case DOUBLE -> Double.longBitsToDouble(
                                HexFormat.fromHexDigitsToLong(parser.getString()));
                    };
                    values.add(value);
                }
                // The true flag marks the value as a dataset.
                return new VariantValue(type.type, true, values);
            } finally {
                // Frees the LOB even when parsing throws.
                lob.free();
            }
        } finally {
            // Reports the caller's statement as running again after the helper call ends.
            running(statement);
        }
    }

    void bind(PreparedStatement write, int index, ColumnShape column,
              Object value) throws SQLException {
        boolean dataset = column.type() == ValueType.VARIANT_SET;
        String nativeType = dataset ? DATASET : SCALAR;
        // SQL NULL is bound as a typed null of the ANYDATA or ANYDATASET type name.
        if (value == null) {
            // 2007 is the Oracle driver's OPAQUE type code
            write.setNull(index, 2007, nativeType);
            return;
        }
        // Driver objects pass through unchanged: an OPAQUE whose type name matches the column
        // kind, or an ANYDATA for a scalar column only.
        if (value instanceof OPAQUE nativeValue
                && nativeType.equals(nativeValue.getSQLTypeName())
                || value instanceof ANYDATA && !dataset) {
            write.setObject(index, value);
            return;
        }
        // Anything else must be a VariantValue whose dataset flag matches the column.
        if (!(value instanceof VariantValue variant) || variant.dataset() != dataset) {
            throw invalid(column);
        }
        // byType throws IllegalArgumentException for a type outside Embedded.
        Embedded type = byType(variant.type());
        Connection connection = write.getConnection();
        if (type.text() && !unicode(connection)) throw invalid(column);
        // Every element is checked before anything is built; a BigDecimal must compare equal after
        // a round trip through NUMBER (1.50 against 1.5 passes, since compareTo ignores scale),
        // and empty strings and empty byte arrays are rejected.
        for (Object item : variant.values()) {
            boolean exact;
            try {
                exact = switch (item) {
                    case null -> true;
                    case BigDecimal n -> new NUMBER(n).bigDecimalValue().compareTo(n) == 0;
                    case String s -> !s.isEmpty();
                    case byte[] bytes -> bytes.length > 0;
                    default -> true;
                };
            } catch (SQLException outsideNumber) {
                // A NUMBER constructor failure counts as not exact and ends in VALUE_OUT_OF_RANGE.
                exact = false;
            }
            if (!exact) {
                throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                        "Column " + column.name() + " cannot store a variant element exactly");
            }
        }
        try {
            // A scalar column binds only the first element of the variant.
            write.setObject(index, dataset
                    ? buildDataset(connection, type, variant)
                    : buildScalar(connection, type, variant.values().getFirst()));
        } finally {
            running(write);
        }
    }

    /**
     * Nulls and text are built on the server through sys.anydata.Convert plus the suffix, for
     * example ConvertNVarchar2; numbers, RAW and binary floats are built client-side as a Datum.
     */
    private Object buildScalar(Connection connection, Embedded type,
                                Object value) throws SQLException {
        if (value == null || type.text()) {
            try (CallableStatement call = connection.prepareCall(
                    "begin ? := sys.anydata.Convert" + type.suffix + "(?); end;")) {
                call.registerOutParameter(1, 2007, SCALAR);
                // NVARCHAR is bound with setNString so that the value travels as national text.
                if (value == null) call.setNull(2, type.jdbcType);
                else if (type == Embedded.NVARCHAR) call.setNString(2, (String) value);
                else call.setString(2, (String) value);
                running(call);
                call.execute();
                return call.getObject(1);
            }
        }
        Datum element = switch (type) {
            case NUMBER -> new NUMBER((BigDecimal) value);
            case RAW -> new RAW((byte[]) value);
            case FLOAT -> new BINARY_FLOAT((Float) value);
            case DOUBLE -> new BINARY_DOUBLE((Double) value);
            // Reached only by the text types, which the branch above already returns for.
            default -> throw new IllegalStateException("Expected a binary or numeric variant");
        };
        return ANYDATA.convertDatum(element).toDatum(connection);
    }

    private Object buildDataset(Connection connection, Embedded type,
                                VariantValue variant) throws SQLException {
        String sql = BIND_DATASET.formatted(type.suffix, type.fromJson);
        try (CallableStatement call = connection.prepareCall(sql)) {
            // The whole variant is sent as one JSON CLOB, and the template unpacks it with the
            // fromJson expression.
            call.setClob(1, new StringReader(json(variant)));
            call.setInt(2, type.code);
            call.registerOutParameter(3, 2007, DATASET);
            running(call);
            call.execute();
            return call.getObject(3);
        }
    }

    /**
     * Serialises elements to a JSON array; floats and doubles are written as hex of their raw bits
     * so that exact values survive, for example 1.0f becomes "3f800000".
     */
    private static String json(VariantValue variant) {
        StringWriter text = new StringWriter();
        try (OracleJsonGenerator output = JSON.createJsonTextGenerator(text)) {
            output.writeStartArray();
            for (Object item : variant.values()) {
                switch (item) {
                    case null -> output.writeNull();
                    case BigDecimal n -> output.write(n);
                    case String s -> output.write(s);
                    case Float f -> output.write(HEX.toHexDigits(Float.floatToRawIntBits(f)));
                    case Double d -> output.write(HEX.toHexDigits(Double.doubleToRawLongBits(d)));
                    // Byte arrays become a nested array of hex strings of at most 2000 bytes each;
                    // 4500 bytes give chunks of 2000, 2000 and 500 bytes, or 4000, 4000 and 1000
                    // hex characters.
                    case byte[] bytes -> {
                        output.writeStartArray();
                        for (int start = 0; start < bytes.length; start += 2000) {
                            output.write(HEX.formatHex(bytes, start,
                                    Math.min(start + 2000, bytes.length)));
                        }
                        output.writeEnd();
                    }
                    // Element classes outside those handled above stop serialisation.
                    default -> throw new IllegalArgumentException(
                            "Unsupported Oracle dataset element");
                }
            }
            output.writeEnd();
        }
        return text.toString();
    }

    /**
     * Rebuilds a byte array by concatenating the decoded hex chunks in order.
     */
    private static byte[] raw(OracleJsonParser parser, OracleJsonParser.Event start) {
        if (start != OracleJsonParser.Event.START_ARRAY) {
            throw new IllegalArgumentException("Invalid Oracle RAW dataset element");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (OracleJsonParser.Event event = parser.next();
             event != OracleJsonParser.Event.END_ARRAY; event = parser.next()) {
            out.writeBytes(HEX.parseHex(parser.getString()));
        }
        return out.toByteArray();
    }

    /**
     * Treats the database as unicode only when NLS_CHARACTERSET returns a row equal to AL32UTF8; a
     * missing row counts as false.
     */
    private boolean unicode(Connection connection) throws SQLException {
        if (unicode == null) {
            try (Statement sql = connection.createStatement();
                 ResultSet result = sql.executeQuery(
                         "select value from nls_database_parameters where parameter = 'NLS_CHARACTERSET'\n")) {
                unicode = result.next() && "AL32UTF8".equals(result.getString(1));
            }
        }
        return unicode;
    }

    /**
     * Tolerates a null session, so an instance built directly with the constructor still works.
     */
    private void running(Statement statement) {
        if (session != null) session.running(statement);
    }

    /**
     * Linear search over Embedded; null for an unknown code, which read treats as passthrough and
     * readDataset as an error.
     */
    private static Embedded byCode(int code) {
        for (Embedded type : Embedded.values()) {
            if (type.code == code) return type;
        }
        return null;
    }

    private static Embedded byType(VariantValue.Type type) {
        for (Embedded candidate : Embedded.values()) {
            if (candidate.type == type) return candidate;
        }
        throw new IllegalArgumentException("Unsupported Oracle embedded type " + type);
    }

    /**
     * Shared error for values that do not fit the column's variant kind or element type.
     */
    private static ConnectorException invalid(ColumnShape column) {
        return new ConnectorException(ErrorCode.INVALID_VALUE,
                "Column " + column.name() + " needs a compatible Oracle variant");
    }
}
