/*
 * Converts Oracle object-type column values to RecordValue field lists and back, accepting only
 * types whose attributes are NUMBER, VARCHAR2, NVARCHAR2 or RAW. One instance lives in each
 * session's attribute map and caches each type's attribute list from ALL_TYPE_ATTRS, keyed by the
 * column's native type name. read converts the driver's STRUCT attributes position by position
 * against that list. bind checks a record against the same list field by field, checks that each
 * value fits exactly, and creates a STRUCT through the connection.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.RecordValue;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.SQLName;
import oracle.sql.STRUCT;

/** Reads and binds Oracle {@code OBJECT} values as record values. */
final class OracleRecords {
    /**
     * Ordered by attr_no so that list positions line up with the STRUCT's attribute positions in
     * read and bind.
     */
    private static final String ATTRIBUTES = """
            select attr_name, attr_type_name, length, precision, scale, char_used
            from all_type_attrs
            where owner = ? and type_name = ?
            order by attr_no
            """;
    /** Attribute definitions per Oracle object type name. */
    private final Map<String, List<Attribute>> types = new HashMap<>();

    /**
     * Stored under the class name, so every caller with the same session shares one instance and
     * its type cache.
     */
    static OracleRecords of(Session session) {
        return (OracleRecords) session.attributes()
                .computeIfAbsent(OracleRecords.class.getName(), key -> new OracleRecords());
    }

    /**
     * A SQL NULL gives null and any non-STRUCT object is rejected. Attribute counts must agree,
     * and each non-null Datum is converted by its attribute's value type; null attributes stay
     * null.
     */
    RecordValue read(ResultSet rows, int index, ColumnShape column) throws SQLException {
        Object value = rows.getObject(index);
        if (value == null) {
            return null;
        }
        if (!(value instanceof STRUCT struct)) {
            throw invalid(column, "the driver returned an unsupported object value");
        }
        List<Attribute> attributes = attributes(rows.getStatement().getConnection(), column);
        Datum[] nativeValues = struct.getOracleAttributes();
        if (attributes.size() != nativeValues.length) {
            throw invalid(column, "the object has an unexpected attribute count");
        }
        List<RecordValue.Field> fields = new ArrayList<>(nativeValues.length);
        for (int i = 0; i < nativeValues.length; i++) {
            Attribute attribute = attributes.get(i);
            Datum datum = nativeValues[i];
            // The default branch cannot be reached with cached attributes, because attributes()
            // throws for any other native type.
            Object converted = datum == null ? null : switch (attribute.type()) {
                case DECIMAL -> datum.bigDecimalValue();
                case TEXT -> datum.stringValue();
                case BINARY -> datum.getBytes();
                default ->
                    // Other attribute types are rejected when the attributes are loaded.
                    throw new IllegalStateException("Unsupported object attribute");
            };
            fields.add(new RecordValue.Field(attribute.name(), attribute.type(), converted));
        }
        return new RecordValue(fields);
    }

    /**
     * A null record is bound as a typed NULL carrying the column's native type name, as JDBC needs
     * for user-defined types. Otherwise every field must line up with the target attribute and fit
     * it exactly before the STRUCT is built.
     */
    void bind(PreparedStatement ps, int index, ColumnShape column, RecordValue record) throws SQLException {
        if (record == null) {
            ps.setNull(index, Types.STRUCT, column.nativeType());
            return;
        }
        Connection connection = ps.getConnection();
        List<Attribute> attributes = attributes(connection, column);
        if (attributes.size() != record.fields().size()) {
            throw invalid(column, "the target has a different attribute count");
        }
        Object[] fields = new Object[attributes.size()];
        for (int i = 0; i < fields.length; i++) {
            Attribute attribute = attributes.get(i);
            RecordValue.Field field = record.fields().get(i);
            // Names compare case-sensitively and types must be identical, so renamed or reordered
            // attributes are rejected rather than shifted.
            if (!attribute.name().equals(field.name()) || attribute.type() != field.type()) {
                throw invalid(column, "the target has a different definition for " + attribute.name());
            }
            Object value = field.value();
            if (!attribute.holds(value)) {
                throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                        "Column " + column.name() + " cannot store attribute " + attribute.name() + " exactly");
            }
            fields[i] = value;
        }
        ps.setObject(index, connection.createStruct(column.nativeType(), fields));
    }

    /**
     * Looks up the cache by native type string; on a miss it queries the attributes, failing on
     * the first unsupported attribute type, and caches an unmodifiable copy.
     */
    private List<Attribute> attributes(Connection connection, ColumnShape column) throws SQLException {
        List<Attribute> known = types.get(column.nativeType());
        if (known != null) {
            return known;
        }
        SQLName name = new SQLName(column.nativeType(), connection.unwrap(OracleConnection.class));
        List<Attribute> fields = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(ATTRIBUTES)) {
            ps.setString(1, name.getSchema());
            ps.setString(2, name.getSimpleName());
            try (ResultSet rows = ps.executeQuery()) {
                while (rows.next()) {
                    String nativeType = rows.getString("attr_type_name");
                    ValueType type = switch (nativeType) {
                        case "NUMBER" -> ValueType.DECIMAL;
                        case "VARCHAR2", "NVARCHAR2" -> ValueType.TEXT;
                        case "RAW" -> ValueType.BINARY;
                        default -> throw invalid(column, "the type has an unsupported attribute");
                    };
                    fields.add(new Attribute(rows.getString("attr_name"), nativeType, type,
                            rows.getInt("length"), rows.getObject("precision", Integer.class),
                            rows.getObject("scale", Integer.class), "C".equals(rows.getString("char_used"))));
                }
            }
        }
        // No rows means the type was not found; for example, a logical size of 3 against 4 queried
        // attributes also fails.
        if (fields.isEmpty() || (column.logical() != null && column.logical().size() != null
                && fields.size() != column.logical().size())) {
            throw invalid(column, "the declared object definition is unavailable or changed");
        }
        List<Attribute> immutable = List.copyOf(fields);
        types.put(column.nativeType(), immutable);
        return immutable;
    }

    /** An object type attribute and the check whether a value fits it exactly. */
    private record Attribute(String name, String nativeType, ValueType type, int length,
            Integer precision, Integer scale, boolean characters) {
        /**
         * Null always fits. Empty strings and byte arrays fail because Oracle stores zero-length
         * VARCHAR2 and RAW values as NULL. Any other Java type, such as Integer, fails.
         */
        boolean holds(Object value) {
            return switch (value) {
                case null -> true;
                case String text -> !text.isEmpty() && textLength(text) <= length;
                case byte[] bytes -> bytes.length > 0 && bytes.length <= length;
                case BigDecimal number -> holdsNumber(number);
                default -> false;
            };
        }

        /**
         * NVARCHAR2 counts UTF-16 units, CHAR-semantics attributes count code points, and
         * BYTE-semantics ones count UTF-8 bytes; "é" is one code point but two bytes, so a BYTE
         * length of 1 rejects it.
         */
        private int textLength(String text) {
            if (nativeType.equals("NVARCHAR2")) {
                return text.length();
            }
            return characters ? text.codePointCount(0, text.length())
                    : text.getBytes(StandardCharsets.UTF_8).length;
        }

        /**
         * With scale 2, 1.234 fails because setScale would need rounding. With precision 3 and
         * scale 2, 12.5 becomes 12.50, whose precision of 4 fails. The value must also survive
         * conversion to Oracle NUMBER unchanged.
         */
        private boolean holdsNumber(BigDecimal number) {
            try {
                BigDecimal scaled = scale == null ? number
                        : number.setScale(scale, RoundingMode.UNNECESSARY);
                return (precision == null || scaled.precision() <= precision)
                        && new NUMBER(number).bigDecimalValue().compareTo(number) == 0;
            } catch (ArithmeticException | SQLException e) {
                return false;
            }
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw invalid(...) and
     * switch arms can use it as an expression.
     */
    private static ConnectorException invalid(ColumnShape column, String reason) {
        return new ConnectorException(ErrorCode.INVALID_VALUE, "Column " + column.name() + " " + reason);
    }

}
