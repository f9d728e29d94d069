package com.torneren.tdp.dbmodel.types;

import java.util.Arrays;
import java.util.Objects;

/**
 * A PostgreSQL built-in planar shape. Components are the raw IEEE bits of the shape's doubles,
 * so NaN payloads survive: x,y pairs for points, paths and polygons, {A,B,C} for a line, two
 * corners for a segment or box, and centre x, y and radius for a circle.
 */
public record PlanarGeometry(GeometryValue.Shape shape, boolean closed, long[] components) implements SpatialValue {

    public PlanarGeometry {
        Objects.requireNonNull(shape, "shape");
        if (!shape.planar()) {
            throw new IllegalArgumentException(shape + " is not a planar shape");
        }
        components = components.clone();
        int n = components.length;
        boolean valid = switch (shape) {
            case PLANAR_POINT -> n == 2;
            case LINE, CIRCLE -> n == 3;
            case LINE_SEGMENT, BOX -> n == 4;
            default -> n % 2 == 0;
        };
        if (!valid) {
            throw new IllegalArgumentException("A " + shape + " cannot have " + n + " components");
        }
    }

    /** One component as a double. */
    public double component(int index) {
        return Double.longBitsToDouble(components[index]);
    }

    public int componentCount() {
        return components.length;
    }

    @Override
    public long[] components() {
        return components.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PlanarGeometry value && shape == value.shape && closed == value.closed
                && Arrays.equals(components, value.components);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shape, closed) * 31 + Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        return "PlanarGeometry[" + shape + (closed ? ", closed" : "") + ", " + components.length + " components]";
    }
}
