/*
 * Converts between MySQL's internal geometry bytes (a little-endian 4-byte SRID followed by WKB)
 * and GeometryValue, resolving non-zero MySQL SRIDs against definitions loaded from
 * information_schema. forColumns queries those definitions only when some geometry column declares
 * the MySQL registry with an SRID other than 0. It then caches the instance in the session
 * attributes. read and bind decode and encode values, and checkWrites rejects MySQL-registry
 * values whose reference is not equal to the target's reference for the same SRID.
 */
package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbmodel.types.GeometrySpec;
import com.torneren.tdp.dbmodel.types.GeometryValue;
import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Adds MySQL's spatial-reference catalog to the ordinary WKB column contract. */
final class InnoDbGeometry {
  private static final String REFERENCES = "mysql.spatial-references";
  /**
   * Instance with no definitions, returned when no column needs the catalog. read against it still
   * resolves SRID 0 and MariaDB references.
   */
  private static final InnoDbGeometry EMPTY = new InnoDbGeometry(Map.of());
  private final Map<Long, GeometryValue.Reference> references;

  private InnoDbGeometry(Map<Long, GeometryValue.Reference> references) {
    this.references = references;
  }

  static InnoDbGeometry forColumns(Session session, List<ColumnShape> columns)
      throws SQLException {
    boolean needed = columns.stream().anyMatch(InnoDbGeometry::needsCatalog);
    if (!needed) {
      return EMPTY;
    }
    // A catalog cached earlier in this session is returned, so later calls skip the query.
    if (session.attributes().get(REFERENCES)
        instanceof InnoDbGeometry catalog) {
      return catalog;
    }
    var references = new HashMap<Long, GeometryValue.Reference>();
    try (var statement = session.connection().createStatement()) {
      // The statement is registered with the session while the query runs, and the finally block
      // clears it even if the query fails.
      session.running(statement);
      // SRID 0 is excluded because reference maps id 0 to CARTESIAN without a lookup.
      try (var rows = statement.executeQuery("""
          select srs_id, definition
          from information_schema.st_spatial_reference_systems
          where srs_id <> 0""")) {
        while (rows.next()) {
          long id = rows.getLong(1);
          references.put(id, new GeometryValue.Reference(
              GeometryValue.Registry.MYSQL, id, rows.getString(2)));
        }
      } finally {
        session.running(null);
      }
    }
    // The map is copied into an unmodifiable one before being cached, because the instance is
    // shared through the session.
    InnoDbGeometry catalog = new InnoDbGeometry(Map.copyOf(references));
    session.attributes().put(REFERENCES, catalog);
    return catalog;
  }

  private static boolean needsCatalog(ColumnShape column) {
    if (column.type() != ValueType.GEOMETRY) {
      return false;
    }
    GeometrySpec spec = spec(column);
    return spec.registry() == GeometryValue.Registry.MYSQL
        && !Long.valueOf(0).equals(spec.srid());
  }

  GeometryValue read(byte[] internal, ColumnShape column) {
    if (internal == null) {
      return null;
    }
    // At least the 4-byte SRID prefix must be present; whatever follows is passed to the
    // GeometryValue constructor as WKB.
    if (internal.length < Integer.BYTES) {
      throw invalid(column, "has truncated spatial data");
    }
    var input = ByteBuffer.wrap(internal).order(ByteOrder.LITTLE_ENDIAN);
    // The bytes E6 10 00 00 read little-endian give SRID 4326. Reading unsigned keeps ids above
    // 2^31 positive.
    long id = Integer.toUnsignedLong(input.getInt());
    GeometrySpec spec = spec(column);
    GeometryValue.Reference reference =
        reference(column, spec.registry(), id);
    byte[] wkb = new byte[input.remaining()];
    input.get(wkb);
    GeometryValue value;
    try {
      value = new GeometryValue(reference, wkb);
    } catch (IllegalArgumentException e) {
      throw invalid(column, "has invalid geometry coordinates");
    }
    if (!spec.accepts(value)) {
      throw invalid(column, "has a geometry outside its declaration");
    }
    return value;
  }

  private GeometryValue.Reference reference(
      ColumnShape column, GeometryValue.Registry registry, long id) {
    if (id == 0) {
      return GeometryValue.Reference.CARTESIAN;
    }
    // MariaDB references carry only the id, with no definition, so they never consult the catalog.
    if (registry == GeometryValue.Registry.MARIADB) {
      return new GeometryValue.Reference(registry, id, null);
    }
    GeometryValue.Reference reference = references.get(id);
    // A non-zero MySQL SRID absent from the loaded definitions cannot be resolved and is rejected.
    if (reference == null) {
      throw invalid(column, "has no matching spatial reference definition");
    }
    return reference;
  }

  /**
   * Row values are indexed in column order, and only columns that need the catalog are examined.
   * Values that are not GeometryValue are skipped. A missing target definition also fails, because
   * equals against null is false.
   */
  void checkWrites(List<ColumnShape> columns, List<Object[]> rows) {
    for (int i = 0; i < columns.size(); i++) {
      ColumnShape column = columns.get(i);
      if (!needsCatalog(column)) {
        continue;
      }
      for (var row : rows) {
        var object = row[i];
        if (object instanceof GeometryValue value
            && value.reference().registry() == GeometryValue.Registry.MYSQL
            && !value.reference().equals(references.get(value.reference().srid()))) {
          throw invalid(column, "requires the same spatial reference definition in the target");
        }
      }
    }
  }

  static byte[] bind(ColumnShape column, SpatialValue spatial) {
    if (!(spatial instanceof GeometryValue value) || !spec(column).accepts(value)) {
      throw invalid(column, "cannot store this geometry shape and spatial reference");
    }
    // Builds the internal layout of a 4-byte little-endian SRID followed by the WKB. addExact
    // throws on int overflow rather than sizing the buffer wrongly. The cast keeps the low 32
    // bits, so SRID 4294967295 is written back as FF FF FF FF.
    return ByteBuffer.allocate(Math.addExact(Integer.BYTES, value.wkbSize()))
        .order(ByteOrder.LITTLE_ENDIAN)
        .putInt((int) value.reference().srid())
        .put(value.wkb())
        .array();
  }

  /**
   * Every geometry path needs the column's declared spec, so a column without one fails with
   * INVALID_VALUE.
   */
  private static GeometrySpec spec(ColumnShape column) {
    if (column.logical() == null || column.logical().geometrySpec() == null) {
      throw invalid(column, "requires geometry metadata");
    }
    return column.logical().geometrySpec();
  }

  private static ConnectorException invalid(ColumnShape column, String reason) {
    return new ConnectorException(ErrorCode.INVALID_VALUE,
        "Column " + column.name() + " " + reason);
  }
}
