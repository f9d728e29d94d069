package com.torneren.tdp.dbmodel.types;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

/**
 * A geometry in well-known binary (2D, either byte order) with its spatial reference. The WKB is
 * checked on construction: a known geometry type, counts that match the bytes, finite
 * coordinates and no trailing bytes.
 */
public record GeometryValue(Reference reference, byte[] wkb) implements SpatialValue {

    /** The WKB geometry type codes 1 to 7, from point to geometry collection. */
    private static final int COLLECTION = 7;

    public GeometryValue {
        Objects.requireNonNull(reference, "reference");
        wkb = wkb.clone();
        ByteBuffer input = ByteBuffer.wrap(wkb);
        try {
            geometry(input, 0);
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("The WKB is truncated");
        }
        if (input.hasRemaining()) {
            throw new IllegalArgumentException("The WKB has trailing bytes");
        }
    }

    /** The spatial reference registry a column's SRIDs are defined in. */
    public enum Registry {
        MYSQL, MARIADB
    }

    /**
     * Geometry shapes. The WKB shapes are named like MySQL's spatial types, whose lower-case name
     * is the column type; the PostgreSQL built-in shapes are planar; SDO_GEOMETRY is Oracle's.
     */
    public enum Shape {
        GEOMETRY, POINT, LINESTRING, POLYGON, MULTIPOINT, MULTILINESTRING, MULTIPOLYGON, GEOMETRYCOLLECTION,
        PLANAR_POINT, LINE, LINE_SEGMENT, BOX, PATH, PLANAR_POLYGON, CIRCLE,
        SDO_GEOMETRY;

        /** PostgreSQL's built-in planar shapes. */
        public boolean planar() {
            return compareTo(PLANAR_POINT) >= 0 && compareTo(CIRCLE) <= 0;
        }

        /** Shapes whose values are WKB geometries. */
        public boolean wkb() {
            return compareTo(GEOMETRYCOLLECTION) <= 0;
        }
    }

    /**
     * A spatial reference: the registry, the SRID and the registry's definition text (MariaDB
     * keeps none). CARTESIAN is SRID 0, which every registry shares.
     */
    public record Reference(Registry registry, long srid, String definition) {
        public static final Reference CARTESIAN = new Reference(null, 0, null);
    }

    /** The WKB size in bytes. */
    public int wkbSize() {
        return wkb.length;
    }

    @Override
    public byte[] wkb() {
        return wkb.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GeometryValue value && reference.equals(value.reference)
                && Arrays.equals(wkb, value.wkb);
    }

    @Override
    public int hashCode() {
        return 31 * reference.hashCode() + Arrays.hashCode(wkb);
    }

    @Override
    public String toString() {
        return "GeometryValue[" + reference + ", " + wkb.length + " bytes]";
    }

    /** Reads one geometry; a collection member must be of the given type when that is not 0. */
    private static void geometry(ByteBuffer input, int expected) {
        byte order = input.get();
        if (order != 0 && order != 1) {
            throw new IllegalArgumentException("The WKB byte order must be 0 or 1");
        }
        input.order(order == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        int type = input.getInt();
        if (type < 1 || type > COLLECTION || expected != 0 && type != expected) {
            throw new IllegalArgumentException("Unknown WKB geometry type " + type);
        }
        switch (type) {
            case 1 -> {
                double x = input.getDouble();
                double y = input.getDouble();
                // An empty point (both coordinates NaN) is allowed; other non-finite values are not.
                if (!(Double.isNaN(x) && Double.isNaN(y)) && !(Double.isFinite(x) && Double.isFinite(y))) {
                    throw new IllegalArgumentException("WKB coordinates must be finite");
                }
            }
            case 2 -> points(input, count(input, 16));
            case 3 -> {
                int rings = count(input, 4);
                for (int i = 0; i < rings; i++) {
                    points(input, count(input, 16));
                }
            }
            default -> {
                int members = count(input, 9);
                // MULTIPOINT, MULTILINESTRING and MULTIPOLYGON hold points, lines and polygons.
                int member = type == COLLECTION ? 0 : type - 3;
                for (int i = 0; i < members; i++) {
                    geometry(input, member);
                }
            }
        }
    }

    /** A count that the remaining bytes can hold at the given minimum size per item. */
    private static int count(ByteBuffer input, int itemBytes) {
        int count = input.getInt();
        if (count < 0 || (long) count * itemBytes > input.remaining()) {
            throw new IllegalArgumentException("The WKB count " + Integer.toUnsignedString(count)
                    + " exceeds its bytes");
        }
        return count;
    }

    private static void points(ByteBuffer input, int count) {
        for (int i = 0; i < count * 2; i++) {
            double coordinate = input.getDouble();
            // Line and ring coordinates must all be finite.
            if (!Double.isFinite(coordinate)) {
                throw new IllegalArgumentException("WKB coordinates must be finite");
            }
        }
    }
}
