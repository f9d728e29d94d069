/*
 * Prepares and performs parameter binding for Oracle columns that plain value binding can't
 * handle. inspect runs once per table and column list and creates only the helpers needed by the
 * column types present. For REF columns and object-like columns, it also reads the target's
 * declared JDBC type code and type name from an empty query. bind then routes each value by column
 * kind to a helper, to REF resolution, to named value retargeting or to OracleValues, and returns
 * the next parameter index. verifyBatch lets topology binding check a finished batch.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.CatalogObjectReference;
import com.torneren.tdp.dbmodel.types.RecordValue;
import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.dbmodel.types.TopologyValue;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/** Describes and binds Oracle-native values. */
final class OracleNativeBindings {
    /**
     * The target column's JDBC type code and SQL type name, used for typed nulls, REF resolution
     * and retargeting.
     */
    private record Binding(int jdbcType, String typeName) {}

    /**
     * Shared instance for tables that need no native handling; with no bindings and all helpers
     * null, bind uses no helper objects.
     */
    private static final OracleNativeBindings EMPTY =
            new OracleNativeBindings(Map.of(), null, null, null, null, null);

    private final Map<String, Binding> bindings;
    private final OracleObjectReference.Writer references;
    private final OracleGeometry geometry;
    private final OracleRecords records;
    private final OracleVariants variants;
    private final OracleTopologies topologies;
    /**
     * Held per instance, so its compatibility cache lasts as long as these bindings.
     */
    private final OracleNamedValues namedValues = new OracleNamedValues();

    private OracleNativeBindings(Map<String, Binding> bindings, OracleObjectReference.Writer references,
            OracleGeometry geometry, OracleRecords records, OracleVariants variants,
            OracleTopologies topologies) {
        this.bindings = bindings;
        this.references = references;
        this.geometry = geometry;
        this.records = records;
        this.variants = variants;
        this.topologies = topologies;
    }

    /**
     * Expects rows to be aligned with columns, row[i] holding the value of columns.get(i).
     */
    static OracleNativeBindings inspect(Session session, TableShape table, List<ColumnShape> columns,
            List<Object[]> rows) throws SQLException {
        var names = new LinkedHashSet<String>();
        for (int i = 0; i < columns.size(); i++) {
            ColumnShape column = columns.get(i);
            // Columns that OracleObjectReference recognises are always described, whatever their
            // data.
            if (OracleObjectReference.column(column)) {
                names.add(column.name());
            } else if (column.type() == ValueType.OTHER && !OracleTypes.asText(column.nativeType())) {
                for (Object[] row : rows) {
                    if (row[i] == null || row[i] instanceof STRUCT || row[i] instanceof ARRAY) {
                        names.add(column.name());
                        break;
                    }
                }
            }
        }
        // Each helper is created only when a column needs it and is left null otherwise. bind
        // reaches a helper only for that column kind, so bind must be called with the columns
        // inspected here.
        OracleGeometry geometry = columns.stream()
                .anyMatch(column -> column.type() == ValueType.GEOMETRY)
                ? OracleGeometry.of(session) : null;
        OracleRecords records = columns.stream()
                .anyMatch(column -> column.type() == ValueType.RECORD)
                ? OracleRecords.of(session) : null;
        OracleVariants variants = columns.stream()
                .anyMatch(OracleVariants::column) ? OracleVariants.of(session) : null;
        // Topology binding gets its own OracleGeometry instance, separate from the geometry field.
        OracleTopologies topologies = columns.stream()
                .anyMatch(column -> column.type() == ValueType.TOPOLOGY)
                ? new OracleTopologies(table.name(), OracleGeometry.of(session)) : null;
        // With nothing to describe, no query runs and no REF writer is created; a reference value
        // then fails in bind because no REF binding exists.
        if (names.isEmpty()) {
            return geometry == null && records == null && variants == null && topologies == null
                    ? EMPTY : new OracleNativeBindings(
                    Map.of(), null, geometry, records, variants, topologies);
        }
        var projection = names.stream().map(OracleRenderer::quote)
                .collect(Collectors.joining(", "));
        // where 1 = 0 returns no rows, so only the result metadata is fetched.
        var sql = "select " + projection + " from "
                + OracleRenderer.table(table.name()) + " where 1 = 0";
        var bindings = new LinkedHashMap<String, Binding>();
        try (var ps = session.connection().prepareStatement(sql)) {
            // The statement is handed to the session while it runs, and the finally block clears
            // it with null even when the query fails.
            session.running(ps);
            try (var rs = ps.executeQuery()) {
                var metadata = rs.getMetaData();
                // Metadata columns are 1-based and follow the select list, which follows the
                // insertion order of names, so i and name stay in step.
                int i = 1;
                for (String name : names) {
                    int jdbcType = metadata.getColumnType(i);
                    // -13 and 2007 are Oracle's vendor codes for BFILE and OPAQUE
                    if (jdbcType == -13 || jdbcType == 2007 || jdbcType == Types.STRUCT
                            || jdbcType == Types.ARRAY || jdbcType == Types.REF) {
                        // Columns whose target type is none of these get no binding and go
                        // straight to OracleValues.
                        bindings.put(name, new Binding(jdbcType, metadata.getColumnTypeName(i)));
                    }
                    i++;
                }
            }
        } finally {
            session.running(null);
        }
        return new OracleNativeBindings(bindings,
                new OracleObjectReference.Writer(session, table.name()),
                geometry, records, variants, topologies);
    }

    /**
     * Binds value at parameter i and returns the next free index: i + 2 for BFILE, which takes
     * directory and name, and i + 1 otherwise. The checks run in a fixed order, so a column
     * matching several kinds is handled by the first match.
     */
    int bind(PreparedStatement ps, int i, ColumnShape column, Object value) throws SQLException {
        if (column.type() == ValueType.TOPOLOGY) {
            if (value != null && !(value instanceof TopologyValue)) {
                throw new ConnectorException(ErrorCode.INVALID_VALUE, "Expected a topology feature");
            }
            // A null topology value is passed on to the helper unchanged.
            topologies.bind(ps, i, column, (TopologyValue) value);
            return i + 1;
        }
        if (OracleVariants.column(column)) {
            variants.bind(ps, i, column, value);
            return i + 1;
        }
        if (column.type() == ValueType.RECORD) {
            if (value != null && !(value instanceof RecordValue)) {
                throw new ConnectorException(ErrorCode.INVALID_VALUE, "Expected a record value");
            }
            records.bind(ps, i, column, (RecordValue) value);
            return i + 1;
        }
        if (OracleLocators.file(column)) {
            OracleLocators.bindFile(ps, i, column, value);
            return i + 2;
        }
        if (column.type() == ValueType.GEOMETRY) {
            if (value != null && !(value instanceof SpatialValue)) {
                throw new ConnectorException(ErrorCode.INVALID_VALUE, "Expected a spatial value");
            }
            geometry.bind(ps, i, column, (SpatialValue) value);
            return i + 1;
        }
        Binding binding = bindings.get(column.name());
        // A reference value needs a REF binding found by inspect; the writer resolves it into a
        // target REF using the declared type name.
        if (value instanceof CatalogObjectReference reference) {
            if (binding == null || binding.jdbcType() != Types.REF) {
                throw new ConnectorException(ErrorCode.INVALID_VALUE,
                        "Column " + column.name() + " needs an Oracle REF declaration");
            }
            ps.setRef(i, references.resolve(ps, column.name(), binding.typeName(), reference));
            return i + 1;
        }
        if (binding != null) {
            if (value == null) {
                // The typed null carries the declared object, collection or REF type name.
                ps.setNull(i, binding.jdbcType(), binding.typeName());
                return i + 1;
            }
            // Only a STRUCT bound to a STRUCT column, or an ARRAY bound to an ARRAY column, is
            // retargeted; other combinations reach OracleValues unchanged.
            if (binding.jdbcType() == Types.STRUCT && value instanceof STRUCT
                    || binding.jdbcType() == Types.ARRAY && value instanceof ARRAY) {
                value = namedValues.retarget(
                        ps.getConnection().unwrap(OracleConnection.class),
                        binding.typeName(), value, column.name());
            }
        }
        OracleValues.bind(ps, i, column, value);
        return i + 1;
    }

    /**
     * Only topology binding has batch-level checks; without topology columns this does nothing.
     */
    void verifyBatch(Connection connection) throws SQLException {
        if (topologies != null) {
            topologies.verifyBatch(connection);
        }
    }
}
