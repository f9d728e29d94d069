/*
 * Converts Oracle Spatial topology geometry columns to and from TopologyValue. On read, the
 * struct's reference numbers are decoded, and the column's registered layer is looked up once per
 * column and cached. Only when the reference points at that layer does a PL/SQL call fetch the
 * feature's geometry, elements and child objects. On write, only leaf features for a compatible
 * registered layer are rebuilt through the sdo_topo_geometry constructor, and each bound value is
 * queued. verifyBatch must run after the batch executes, to re-read every queued value and compare
 * it with what was sent.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.SdoGeometry;
import com.torneren.tdp.dbmodel.types.TopologyValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.jdbc.OracleConnection;

/** Explicitly validated Oracle Spatial topology interface for both directions. */
final class OracleTopologies {
  static final String TYPE = "MDSYS.SDO_TOPO_GEOMETRY";
  private static final String ELEMENTS = "MDSYS.SDO_TOPO_OBJECT_ARRAY";
  private static final String CHILDREN = "MDSYS.SDO_TGL_OBJECT_ARRAY";
  /**
   * Looked up by owner, table and column; layer() accepts the result only when exactly one row
   * matches.
   */
  private static final String LAYER =
      """
      select owner, topology, topology_id, tg_layer_id, tg_layer_type, tg_layer_level, tolerance
      from all_sdo_topo_metadata
      where table_owner = ? and table_name = ? and column_name = ?
      """;
  /**
   * Parameter order is input struct, then geometry, elements and child objects; feature()
   * registers its out parameters in that same order.
   */
  private static final String READ =
      """
      declare
          f mdsys.sdo_topo_geometry := ?;
      begin
          ? := f.get_geometry();
          ? := f.get_topo_elements();
          ? := f.get_tgl_objects();
      end;
      """;

  private final QualifiedName table;
  private final OracleGeometry geometry;
  /**
   * Keyed by column name; an empty Optional records a lookup that found no single layer, so the
   * query is not repeated, while a missing key means not yet looked up.
   */
  private final Map<String, Optional<RegisteredLayer>> layers = new HashMap<>();
  /**
   * Features bound since the last successful verifyBatch.
   */
  private final List<PendingFeature> pending = new ArrayList<>();

  private record PendingFeature(
      ColumnShape column, TopologyValue.Feature expected, Struct value) {}

  private record RegisteredLayer(
      TopologyValue.Layer definition, BigDecimal topologyId, BigDecimal id) {
    /**
     * compareTo makes ids with different scales match, such as 1 and 1.0; a reference lacking
     * either id never matches.
     */
    boolean matches(TopologyValue.Reference ref) {
      return ref.layerId() != null
          && ref.topologyId() != null
          && id.compareTo(ref.layerId()) == 0
          && topologyId.compareTo(ref.topologyId()) == 0;
    }
  }

  OracleTopologies(QualifiedName table, OracleGeometry geometry) {
    this.table = table;
    this.geometry = geometry;
  }

  /**
   * The first four struct attributes are taken positionally as the reference fields; layer and
   * feature stay null, and a null struct yields null.
   */
  static TopologyValue reference(Struct value) throws SQLException {
    if (value == null) {
      return null;
    }
    Object[] fields = value.getAttributes();
    return new TopologyValue(
        new TopologyValue.Reference(
            (BigDecimal) fields[0],
            (BigDecimal) fields[1],
            (BigDecimal) fields[2],
            (BigDecimal) fields[3]),
        null,
        null);
  }

  /**
   * Values with no unique registered layer, or pointing at another layer or topology, come back as
   * bare references, so only matching values cost a PL/SQL round trip.
   */
  TopologyValue read(ResultSet row, int index, ColumnShape column) throws SQLException {
    Struct value = (Struct) row.getObject(index);
    TopologyValue raw = reference(value);
    if (raw == null) {
      return null;
    }
    // Lookups and the feature call use the same connection the row came from.
    Connection connection = row.getStatement().getConnection();
    RegisteredLayer layer = layer(connection, column.name());
    if (layer == null || !layer.matches(raw.reference())) {
      return raw;
    }
    return new TopologyValue(raw.reference(), layer.definition(), feature(connection, value));
  }

  void bind(PreparedStatement ps, int index, ColumnShape column, TopologyValue value)
      throws SQLException {
    if (value == null) {
      ps.setNull(index, Types.STRUCT, TYPE);
      return;
    }
    // Only resolved level-0 features with no children are accepted.
    if (value.feature() == null
        || value.layer().level() != 0
        || !value.feature().children().isEmpty()) {
      throw invalid(column, "requires a resolved leaf topology feature");
    }
    OracleConnection oracle = ps.getConnection().unwrap(OracleConnection.class);
    RegisteredLayer target = layer(oracle, column.name());
    // Tolerances are compared with Objects.equals, so BigDecimal scale matters: 0.05 and 0.050 are
    // not equal and the value is rejected.
    if (target == null
        || target.definition().level() != 0
        || !target.definition().geometryType().equals(value.layer().geometryType())
        || !Objects.equals(target.definition().tolerance(), value.layer().tolerance())) {
      throw invalid(column, "requires a compatible registered topology layer");
    }
    // Each element becomes an SDO_TOPO_OBJECT of (id, type), keeping list order.
    Struct[] components = new Struct[value.feature().elements().size()];
    for (int j = 0; j < components.length; j++) {
      TopologyValue.Element element = value.feature().elements().get(j);
      components[j] =
          oracle.createStruct(
              "MDSYS.SDO_TOPO_OBJECT", new Object[] {element.id(), element.type()});
    }
    Array array = oracle.createOracleArray(ELEMENTS, components);
    Struct nativeValue;
    // Constructor arguments are the target topology name, the incoming reference's geometry type,
    // the target layer id and the element array; the array is freed even if the call fails.
    try (CallableStatement create =
        oracle.prepareCall("begin ? := mdsys.sdo_topo_geometry(?,?,?,?); end;")) {
      create.registerOutParameter(1, Types.STRUCT, TYPE);
      create.setString(2, target.definition().topology().name());
      create.setBigDecimal(3, value.reference().geometryType());
      create.setBigDecimal(4, target.id());
      create.setArray(5, array);
      create.execute();
      nativeValue = (Struct) create.getObject(1);
    } finally {
      array.free();
    }
    // The constructed value must reference the target layer and topology before it is bound.
    if (nativeValue == null || !target.matches(reference(nativeValue).reference())) {
      throw invalid(column, "could not construct a feature in the registered topology layer");
    }
    ps.setObject(index, nativeValue);
    // Queued so verifyBatch can compare what the database stored with the expected feature.
    pending.add(new PendingFeature(column, value.feature(), nativeValue));
  }

  /**
   * Each queued struct is re-read through feature() and must equal its expected feature. The first
   * mismatch throws before clear(), so all queued entries remain pending.
   */
  void verifyBatch(Connection connection) throws SQLException {
    for (PendingFeature entry : pending) {
      if (!entry.expected().equals(feature(connection, entry.value()))) {
        throw invalid(entry.column(), "has different topology primitives or geometry in the target");
      }
    }
    pending.clear();
  }

  /**
   * Oracle errors 942 (table or view does not exist) and 1031 (insufficient privileges) are
   * treated as no layer; any other error propagates and nothing is cached.
   */
  private RegisteredLayer layer(Connection connection, String column) throws SQLException {
    Optional<RegisteredLayer> known = layers.get(column);
    if (known != null) {
      return known.orElse(null);
    }
    RegisteredLayer found = null;
    try (PreparedStatement ps = connection.prepareStatement(LAYER)) {
      ps.setString(1, table.schema());
      ps.setString(2, table.name());
      ps.setString(3, column);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          // Columns 1 and 2 give the topology name, 5 the layer type, 6 the level, 7 the
          // tolerance, 3 the topology id and 4 the layer id.
          found =
              new RegisteredLayer(
                  new TopologyValue.Layer(
                      QualifiedName.of(rs.getString(1), rs.getString(2)),
                      table,
                      column,
                      rs.getString(5),
                      rs.getInt(6),
                      rs.getBigDecimal(7)),
                  rs.getBigDecimal(3),
                  rs.getBigDecimal(4));
        }
        // A second matching row makes the layer ambiguous, so none is used.
        if (rs.next()) {
          found = null;
        }
      }
    } catch (SQLException e) {
      if (e.getErrorCode() != 942 && e.getErrorCode() != 1031) {
        throw e;
      }
    }
    // A null result is cached too, as an empty Optional.
    layers.put(column, Optional.ofNullable(found));
    return found;
  }

  /**
   * If get_geometry yields no shape, the whole feature is null even when elements or children were
   * returned.
   */
  private TopologyValue.Feature feature(Connection connection, Struct value) throws SQLException {
    try (CallableStatement call = connection.prepareCall(READ)) {
      call.setObject(1, value);
      call.registerOutParameter(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      call.registerOutParameter(3, Types.ARRAY, ELEMENTS);
      call.registerOutParameter(4, Types.ARRAY, CHILDREN);
      call.execute();
      SdoGeometry shape = geometry.read(connection, (Struct) call.getObject(2));
      ArrayList<TopologyValue.Element> elements = new ArrayList<>();
      for (Object[] fields : members(call.getArray(3))) {
        elements.add(new TopologyValue.Element((BigDecimal) fields[0], (BigDecimal) fields[1]));
      }
      ArrayList<TopologyValue.Child> children = new ArrayList<>();
      for (Object[] fields : members(call.getArray(4))) {
        children.add(new TopologyValue.Child((BigDecimal) fields[0], (BigDecimal) fields[1]));
      }
      return shape == null ? null : new TopologyValue.Feature(shape, elements, children);
    }
  }

  /**
   * Each member struct is flattened to its attributes in array order, and the array is freed after
   * reading. A null array gives an empty list.
   */
  private static List<Object[]> members(Array array) throws SQLException {
    if (array == null) {
      return List.of();
    }
    try {
      ArrayList<Object[]> values = new ArrayList<>();
      for (Object member : (Object[]) array.getArray()) {
        values.add(((Struct) member).getAttributes());
      }
      return values;
    } finally {
      array.free();
    }
  }

  /**
   * The message reads "Column <name> <reason>", for example "Column GEOM requires a compatible
   * registered topology layer".
   */
  private static ConnectorException invalid(ColumnShape column, String reason) {
    return new ConnectorException(
        ErrorCode.INVALID_VALUE, "Column " + column.name() + " " + reason);
  }
}
