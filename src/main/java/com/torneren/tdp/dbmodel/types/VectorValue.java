package com.torneren.tdp.dbmodel.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

/**
 * A vector: its element format, dimension count, the indices of the stored entries (null for a
 * dense vector holding every dimension) and the raw element bytes. FLOAT32 and FLOAT64 elements
 * are little-endian IEEE values (MySQL's VECTOR storage), INT8 elements one signed byte each,
 * and BINARY elements packed bits, eight dimensions per byte, most significant bit first. A
 * sparse BINARY vector lists only the indices of set bits, so its element bytes are empty.
 */
public record VectorValue(Format format, int dimensions, int[] indices, byte[] elements) {

    /** Element formats, named as Oracle's VECTOR format keywords. */
    public enum Format {
        FLOAT32(Float.BYTES), FLOAT64(Double.BYTES), INT8(1), BINARY(0);

        private final int bytes;

        Format(int bytes) {
            this.bytes = bytes;
        }
    }

    public VectorValue {
        Objects.requireNonNull(format, "format");
        if (dimensions < 0) {
            throw new IllegalArgumentException("A vector cannot have a negative dimension count");
        }
        indices = indices == null ? null : indices.clone();
        elements = elements.clone();
        if (indices != null) {
            for (int i = 0; i < indices.length; i++) {
                if (indices[i] < 0 || indices[i] >= dimensions || i > 0 && indices[i] <= indices[i - 1]) {
                    throw new IllegalArgumentException("Sparse indices must be ascending and below " + dimensions);
                }
            }
        }
        int stored = indices == null ? dimensions : indices.length;
        int expected = format == Format.BINARY ? indices == null ? (dimensions + 7) / 8 : 0 : stored * format.bytes;
        if (elements.length != expected) {
            throw new IllegalArgumentException("A " + format + " vector with " + stored + " entries needs "
                    + expected + " element bytes, not " + elements.length);
        }
    }

    public static VectorValue floats(int dimensions, int[] indices, float[] values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            out.putFloat(value);
        }
        return new VectorValue(Format.FLOAT32, dimensions, indices, out.array());
    }

    public static VectorValue doubles(int dimensions, int[] indices, double[] values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * Double.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : values) {
            out.putDouble(value);
        }
        return new VectorValue(Format.FLOAT64, dimensions, indices, out.array());
    }

    /** Whether only some dimensions are stored. */
    public boolean sparse() {
        return indices != null;
    }

    /** The stored FLOAT32 entries. */
    public float[] floats() {
        require(Format.FLOAT32);
        ByteBuffer input = ByteBuffer.wrap(elements).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[elements.length / Float.BYTES];
        input.asFloatBuffer().get(out);
        return out;
    }

    /** The stored FLOAT64 entries. */
    public double[] doubles() {
        require(Format.FLOAT64);
        ByteBuffer input = ByteBuffer.wrap(elements).order(ByteOrder.LITTLE_ENDIAN);
        double[] out = new double[elements.length / Double.BYTES];
        input.asDoubleBuffer().get(out);
        return out;
    }

    private void require(Format wanted) {
        if (format != wanted) {
            throw new IllegalStateException("A " + format + " vector has no " + wanted + " entries");
        }
    }

    /** Canonical bytes: equal values give identical bytes. */
    public byte[] encode() {
        return ValueCodec.bytes(this);
    }

    /** The size of the canonical bytes. */
    public int encodedSize() {
        return encode().length;
    }

    @Override
    public int[] indices() {
        return indices == null ? null : indices.clone();
    }

    @Override
    public byte[] elements() {
        return elements.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VectorValue value && format == value.format && dimensions == value.dimensions
                && Arrays.equals(indices, value.indices) && Arrays.equals(elements, value.elements);
    }

    @Override
    public int hashCode() {
        return (Objects.hash(format, dimensions) * 31 + Arrays.hashCode(indices)) * 31 + Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        return "VectorValue[" + format + ", " + dimensions + (indices == null ? "" : ", sparse " + indices.length)
                + "]";
    }
}
