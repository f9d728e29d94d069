package com.torneren.tdp.dbmodel.types;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * The shape of a spatial column: the geometry shape, the spatial reference registry (MySQL or
 * MariaDB for WKB types, otherwise null) and the SRID the column is restricted to (null: any).
 */
public record GeometrySpec(GeometryValue.Shape shape, GeometryValue.Registry registry, Long srid) {

    /** WKB geometry type codes 1 to 7 by the name of the shape they stand for. */
    private static final List<String> WKB_SHAPES = List.of("POINT", "LINESTRING", "POLYGON", "MULTIPOINT",
            "MULTILINESTRING", "MULTIPOLYGON", "GEOMETRYCOLLECTION");

    /**
     * Whether a value fits the column. A WKB value needs the column's shape (GEOMETRY takes every
     * shape, GEOMETRYCOLLECTION every collection), the column's SRID where it fixes one, and a
     * reference of the column's registry unless its SRID is 0. A planar value needs the column's
     * shape, and an SDO_GEOMETRY value the column's SRID where it fixes one.
     */
    public boolean accepts(SpatialValue value) {
        return switch (value) {
            case GeometryValue geometry -> shape != null && shape.wkb() && wkbShape(geometry.wkb())
                    && (srid == null || srid == geometry.reference().srid())
                    && (registry == null || registry == geometry.reference().registry()
                    || geometry.reference().srid() == 0);
            case PlanarGeometry planar -> shape == planar.shape();
            case SdoGeometry sdo -> shape == GeometryValue.Shape.SDO_GEOMETRY
                    && (srid == null || sdo.srid() != null && sdo.srid().compareTo(BigDecimal.valueOf(srid)) == 0);
        };
    }

    private boolean wkbShape(byte[] wkb) {
        if (wkb == null || wkb.length < 5 || wkb[0] > 1) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(wkb, 1, 4).order(wkb[0] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        int code = header.getInt();
        if (code < 1 || code > WKB_SHAPES.size()) {
            return false;
        }
        String name = shape.name();
        return name.equals("GEOMETRY") || name.equals(WKB_SHAPES.get(code - 1))
                || name.equals("GEOMETRYCOLLECTION") && code >= 4;
    }
}
