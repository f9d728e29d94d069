/*
 * Reads and binds SDO_GEOMETRY structs as SdoGeometry records and refuses any number Oracle would
 * round. One instance per session lives in the session attributes and caches the coordinate-system
 * text looked up for each SRID. read attaches that text to each geometry it returns, and bind
 * requires that the target defines the same SRID identically. read unpacks the struct's five
 * attributes in order; bind checks each number before building the nested point struct and the two
 * arrays.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.types.SdoGeometry;
import com.torneren.tdp.dbmodel.types.SpatialValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.jdbc.OracleConnection;
import oracle.sql.NUMBER;

/** Maps Oracle's standard {@code SDO_GEOMETRY} UDT without losing exact NUMBERs. */
final class OracleGeometry {
    static final String TYPE = "MDSYS.SDO_GEOMETRY";
    private static final String POINT = "MDSYS.SDO_POINT_TYPE";
    private static final String ELEMENT_INFO = "MDSYS.SDO_ELEM_INFO_ARRAY";
    private static final String ORDINATES = "MDSYS.SDO_ORDINATE_ARRAY";
    private static final String CATALOG = "oracle.spatial-references";

    /**
     * Keys have trailing zeros stripped, so SRID 100 and 100.0 share one entry. An unknown SRID
     * caches null, which is why the lookup uses containsKey.
     */
    private final Map<BigDecimal, String> references = new HashMap<>();

    static OracleGeometry of(Session session) {
        // The reference cache lasts as long as the session's attribute map keeps this instance.
        return (OracleGeometry) session.attributes().computeIfAbsent(
                CATALOG, key -> new OracleGeometry());
    }

    SdoGeometry read(ResultSet rs, int i) throws SQLException {
        return read(rs.getStatement().getConnection(), (Struct) rs.getObject(i));
    }

    SdoGeometry read(Connection connection, Struct value) throws SQLException {
        if (value == null) {
            return null;
        }
        Object[] fields = value.getAttributes();
        // Attribute positions are 0 gtype, 1 srid, 2 point, 3 element info and 4 ordinates, the
        // same order bind uses when it builds the struct.
        BigDecimal srid = (BigDecimal) fields[1];
        String definition = reference(connection, srid);
        SdoGeometry.Point point = null;
        if (fields[2] instanceof Struct nativePoint) {
            Object[] pointFields = nativePoint.getAttributes();
            point = new SdoGeometry.Point(
                    (BigDecimal) pointFields[0],
                    (BigDecimal) pointFields[1],
                    (BigDecimal) pointFields[2]);
        }
        return new SdoGeometry(
                (BigDecimal) fields[0],
                srid,
                definition,
                point,
                numbers((Array) fields[3]),
                numbers((Array) fields[4]));
    }

    /**
     * A null array stays null rather than becoming an empty list, so an absent attribute comes
     * back absent.
     */
    private static List<BigDecimal> numbers(Array array) throws SQLException {
        if (array == null) {
            return null;
        }
        try {
            Object[] values = (Object[]) array.getArray();
            return Arrays.stream(values).map(BigDecimal.class::cast).toList();
        } finally {
            array.free();
        }
    }

    void bind(
            PreparedStatement ps,
            int i,
            ColumnShape column,
            SpatialValue value) throws SQLException {
        if (value == null) {
            ps.setNull(i, Types.STRUCT, TYPE);
            return;
        }
        // A column without a logical type skips the spec check but still requires an SdoGeometry.
        if (!(value instanceof SdoGeometry sdo)
                || column.logical() != null && !column.logical().geometrySpec().accepts(sdo)) {
            throw invalid(column, "cannot store this spatial shape");
        }
        OracleConnection c = ps.getConnection().unwrap(OracleConnection.class);
        // Both definitions being null, as when the value has no SRID, also counts as a match.
        if (!Objects.equals(reference(c, sdo.srid()), sdo.referenceDefinition())) {
            throw invalid(column, "requires the same spatial reference definition in the target");
        }
        // Each number is checked before it goes into a struct or array, so a lossy value fails
        // with INVALID_VALUE rather than being rounded by the driver.
        checkNumber(column, sdo.gtype());
        checkNumber(column, sdo.srid());
        SdoGeometry.Point point = sdo.point();
        Struct nativePoint = null;
        if (point != null) {
            checkNumber(column, point.x());
            checkNumber(column, point.y());
            checkNumber(column, point.z());
            nativePoint = c.createStruct(POINT,
                    new Object[]{point.x(), point.y(), point.z()});
        }
        Array elements = array(c, ELEMENT_INFO, column, sdo.elementInfo());
        Array ordinates = array(c, ORDINATES, column, sdo.ordinates());
        ps.setObject(i, c.createStruct(TYPE,
                new Object[]{sdo.gtype(), sdo.srid(), nativePoint, elements, ordinates}));
    }

    private static Array array(
            OracleConnection c,
            String type,
            ColumnShape column,
            List<BigDecimal> values) throws SQLException {
        if (values == null) {
            return null;
        }
        for (BigDecimal value : values) {
            checkNumber(column, value);
        }
        // An empty list becomes an empty array; only null becomes a null attribute.
        return c.createOracleArray(type, values.toArray(BigDecimal[]::new));
    }

    private static void checkNumber(ColumnShape column, BigDecimal value) {
        if (value == null) {
            return;
        }
        try {
            // compareTo ignores scale, so 2.50 passes as 2.5. A value with more digits than NUMBER
            // keeps compares unequal and is refused.
            if (new NUMBER(value).bigDecimalValue().compareTo(value) == 0) {
                return;
            }
        } catch (SQLException ignored) {
            // Falls through to the invalid-number error below.
        }
        throw invalid(column, "cannot store an exact spatial NUMBER");
    }

    private String reference(Connection c, BigDecimal srid) throws SQLException {
        if (srid == null) {
            return null;
        }
        BigDecimal key = srid.stripTrailingZeros();
        if (references.containsKey(key)) {
            return references.get(key);
        }
        String definition;
        try (PreparedStatement ps = c.prepareStatement(
                "select wktext from mdsys.cs_srs where srid = ?")) {
            // The query binds the SRID as given; only the cache key is normalized.
            ps.setBigDecimal(1, srid);
            try (ResultSet row = ps.executeQuery()) {
                // When the target has no row for the SRID, null is returned and cached.
                definition = row.next() ? row.getString(1) : null;
            }
        }
        references.put(key, definition);
        return definition;
    }

    private static ConnectorException invalid(ColumnShape column, String reason) {
        return new ConnectorException(
                ErrorCode.INVALID_VALUE,
                "Column " + column.name() + " " + reason);
    }
}
