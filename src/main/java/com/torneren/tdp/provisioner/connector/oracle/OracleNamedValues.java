/*
 * Rebuilds Oracle STRUCT and ARRAY values so they bind to a type of the same simple name in
 * another schema. retarget decides whether a rebuild is needed, and recreate checks compatibility
 * and then builds the new value. children walks attributes or elements, so nested named values
 * from the source schema move to the target schema too. Compatibility results are cached per pair
 * of source and target type names in an instance set, which only grows for the life of the
 * instance.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.REF;
import oracle.sql.SQLName;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.sql.TypeDescriptor;

/**
 * Recreates named {@code STRUCT} and {@code ARRAY} values against a different Oracle type name.
 */
final class OracleNamedValues {
    /**
     * Cache key made of the full source type name and the full target type name.
     */
    private record TypePair(String source, String target) {}

    /**
     * Pairs already proven compatible; only successes are added, so an incompatible pair is
     * checked again, and fails again, on every call.
     */
    private final Set<TypePair> checked = new HashSet<>();

    /**
     * Returns value unchanged when the source type already has targetName; otherwise a rebuild
     * happens only for the same simple name in a different schema.
     */
    Object retarget(OracleConnection connection, String targetName, Object value, String column)
            throws SQLException {
        var source = descriptor(value);
        if (source.getName().equals(targetName)) {
            return value;
        }
        var origin = source.getSQLName();
        var target = new SQLName(targetName, connection);
        // For example SRC.ADDRESS against TGT.ADDRESS is rebuilt, while SRC.ADDRESS against
        // TGT.LOCATION (different simple name) or against SRC.OTHER (same schema) passes through
        // as is.
        if (!origin.getSimpleName().equals(target.getSimpleName())
                || origin.getSchema().equals(target.getSchema())) {
            return value;
        }
        return recreate(connection, value, source, target, column);
    }

    private Object recreate(OracleConnection connection, Object value, TypeDescriptor sourceType,
            SQLName target, String column) throws SQLException {
        // from and to are the schema names used throughout the recursion to decide which nested
        // types move.
        String from = sourceType.getSQLName().getSchema();
        String to = target.getSchema();
        // Compatibility is checked before anything is built, so a mismatch fails without creating
        // any objects on the connection.
        requireCompatible(connection, sourceType, target.getName(), from, to, column);
        // STRUCT attributes and ARRAY elements both go through children, so nesting is handled at
        // any depth.
        return switch (value) {
            case STRUCT object -> connection.createStruct(target.getName(),
                    children(connection, object.getOracleAttributes(), from, to, column));
            case ARRAY array -> connection.createOracleArray(target.getName(),
                    children(connection, array.getOracleArray(), from, to, column));
            default -> throw new IllegalArgumentException("An Oracle named value is required");
        };
    }

    /**
     * Copies attributes or elements one to one. A nested STRUCT or ARRAY whose type lives in the
     * from schema is recreated under the same simple name in the to schema. Everything else,
     * including named values from other schemas and plain datums, keeps the original Datum.
     */
    private Object[] children(OracleConnection connection, Datum[] values, String from, String to,
            String column) throws SQLException {
        var result = new Object[values.length];
        for (int i = 0; i < result.length; i++) {
            var value = values[i];
            // A REF anywhere inside the value rejects the whole column as UNSUPPORTED instead of
            // being copied across.
            if (value instanceof REF) {
                throw new ConnectorException(ErrorCode.UNSUPPORTED, "Column " + column
                        + " contains an Oracle REF that needs a target object identity");
            }
            if ((value instanceof STRUCT || value instanceof ARRAY)) {
                var childType = descriptor(value);
                var childName = childType.getSQLName();
                if (from.equals(childName.getSchema())) {
                    var childTarget = new SQLName(to, childName.getSimpleName(), connection);
                    result[i] = recreate(connection, value, childType, childTarget, column);
                    continue;
                }
            }
            result[i] = value;
        }
        return result;
    }

    /**
     * Looks up the target type's descriptor by name and compares it with the source. Structs need
     * matching attributes; arrays need the same collection kind, base type code and base type
     * name. A struct paired with an array, or any other combination, is incompatible.
     */
    private void requireCompatible(OracleConnection connection, TypeDescriptor source,
            String targetName, String from, String to, String column) throws SQLException {
        var pair = new TypePair(source.getName(), targetName);
        if (checked.contains(pair)) {
            return;
        }
        var target = TypeDescriptor.getTypeDescriptor(targetName, connection);
        boolean compatible = switch (source) {
            case StructDescriptor sourceStruct when target instanceof StructDescriptor targetStruct ->
                matchesAttributes(connection, sourceStruct.getMetaData(),
                        targetStruct.getMetaData(), from, to);
            case ArrayDescriptor sourceArray when target instanceof ArrayDescriptor targetArray ->
                sourceArray.getArrayType() == targetArray.getArrayType()
                        && sourceArray.getBaseType() == targetArray.getBaseType()
                        && matchesTypeName(connection, sourceArray.getBaseName(),
                                targetArray.getBaseName(), from, to);
            default -> false;
        };
        if (!compatible) {
            throw new ConnectorException(ErrorCode.INVALID_VALUE,
                    "Column " + column
                            + " has different source and target Oracle type definitions");
        }
        // Recorded only after success, so later rows of the same pair skip the metadata lookups.
        checked.add(pair);
    }

    /**
     * Compares attributes by position from 1: first the counts, then per attribute the JDBC type
     * code, name, precision, scale and type name.
     */
    private static boolean matchesAttributes(OracleConnection connection,
            ResultSetMetaData source, ResultSetMetaData target, String from,
            String to) throws SQLException {
        int attributes = source.getColumnCount();
        if (attributes != target.getColumnCount()) {
            return false;
        }
        for (int i = 1; i <= attributes; i++) {
            if (source.getColumnType(i) != target.getColumnType(i)
                    || !source.getColumnName(i).equals(target.getColumnName(i))
                    || source.getPrecision(i) != target.getPrecision(i)
                    || source.getScale(i) != target.getScale(i)
                    || !matchesTypeName(connection, source.getColumnTypeName(i),
                            target.getColumnTypeName(i), from, to)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two type names match when they are equal (including both null), or when both are
     * schema-qualified, map the from schema to the to schema and share a simple name. For example
     * SRC.POINT against TGT.POINT matches when from is SRC and to is TGT, while differing
     * unqualified names never match.
     */
    private static boolean matchesTypeName(OracleConnection connection, String source,
            String target, String from, String to) throws SQLException {
        if (Objects.equals(source, target)) {
            return true;
        }
        if (source == null || target == null || !source.contains(".") || !target.contains(".")) {
            return false;
        }
        var origin = new SQLName(source, connection);
        var destination = new SQLName(target, connection);
        return from.equals(origin.getSchema()) && to.equals(destination.getSchema())
                && origin.getSimpleName().equals(destination.getSimpleName());
    }

    /**
     * Only STRUCT and ARRAY have descriptors; anything else throws IllegalArgumentException, not a
     * ConnectorException.
     */
    private static TypeDescriptor descriptor(Object value) throws SQLException {
        return switch (value) {
            case STRUCT object -> object.getDescriptor();
            case ARRAY array -> array.getDescriptor();
            default -> throw new IllegalArgumentException("An Oracle named value is required");
        };
    }
}
