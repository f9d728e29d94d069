/*
 * Checks the spatial and vector value types. GeometryValue must parse well-known binary far enough
 * to reject wrong element types and impossible counts, and it must report its size. PlanarGeometry
 * stores its components as raw double bits and checks their count against the shape. VectorValue
 * decodes little-endian elements and checks its length and sparse indices against the declared
 * dimension.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

class SpatialValueTest {

    @Test
    void wkbIsCheckedForTypeCountsAndTrailingBytes() {
        // Builds a well-known-binary multipoint by hand: a 9-byte header (byte-order flag 0 for
        // big-endian, type 4, count 2) is followed by two 21-byte points, each switching to
        // little-endian with flag 1, so the expected size is 9 + 42 = 51.
        ByteBuffer multipoint = ByteBuffer.allocate(9 + 2 * 21).order(ByteOrder.BIG_ENDIAN);
        multipoint.put((byte) 0).putInt(4).putInt(2);
        for (int i = 0; i < 2; i++) {
            multipoint.put((byte) 1).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putDouble(i).putDouble(i)
                    .order(ByteOrder.BIG_ENDIAN);
        }
        byte[] wkb = multipoint.array();
        assertThat(new GeometryValue(GeometryValue.Reference.CARTESIAN, wkb).wkbSize()).isEqualTo(51);
        // Index 13 is the last byte of the first point's little-endian type word, so writing 2
        // there turns type 1 into a value that is no longer a point, and the nested element must
        // be refused.
        wkb[5 + 4 + 4] = 2;
        assertThatThrownBy(() -> new GeometryValue(GeometryValue.Reference.CARTESIAN, wkb))
                .isInstanceOf(IllegalArgumentException.class);
        // Only the exception type is asserted for this nine-byte input, so a size check on it must
        // surface as IllegalArgumentException.
        byte[] hugeCount = {1, 2, 0, 0, 0, -1, -1, -1, 127};
        assertThatThrownBy(() -> new GeometryValue(GeometryValue.Reference.CARTESIAN, hugeCount))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void planarShapesHaveTheirComponentCountAndCompareByContent() {
        // Components are passed as raw double bits, so component(0) turns
        // Double.doubleToLongBits(1.5) back into 1.5.
        var point = new PlanarGeometry(GeometryValue.Shape.PLANAR_POINT, false,
                new long[] {Double.doubleToLongBits(1.5), Double.doubleToLongBits(-2)});
        assertThat(point.component(0)).isEqualTo(1.5);
        // A second instance built from components() must be equal and encode the same, so both
        // depend on content, not identity.
        assertThat(point).isEqualTo(new PlanarGeometry(GeometryValue.Shape.PLANAR_POINT, false, point.components()));
        assertThat(point.encode()).isEqualTo(new PlanarGeometry(GeometryValue.Shape.PLANAR_POINT, false,
                point.components()).encode());
        // The component array must suit the shape: four values are refused for CIRCLE, and POINT
        // is refused even with the two that PLANAR_POINT accepts.
        assertThatThrownBy(() -> new PlanarGeometry(GeometryValue.Shape.CIRCLE, false, new long[4]))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new PlanarGeometry(GeometryValue.Shape.POINT, false, new long[2]))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void vectorsDecodeLittleEndianElementsAndCheckTheirShape() {
        var vector = new VectorValue(VectorValue.Format.FLOAT32, 2, null, ByteBuffer.allocate(8)
                .order(ByteOrder.LITTLE_ENDIAN).putFloat(1.5f).putFloat(-1f).array());
        assertThat(vector.floats()).containsExactly(1.5f, -1f);
        assertThat(vector.sparse()).isFalse();
        // Giving an index array makes the vector sparse, here with an empty byte payload.
        assertThat(new VectorValue(VectorValue.Format.BINARY, 16, new int[] {3, 9}, new byte[0]).sparse()).isTrue();
        // Three float32 elements need 12 bytes, so 8 bytes are rejected.
        assertThatThrownBy(() -> new VectorValue(VectorValue.Format.FLOAT32, 3, null, new byte[8]))
                .isInstanceOf(IllegalArgumentException.class);
        // The indices 2 and 1 both lie below the dimension 4, yet they are rejected, so their
        // order matters.
        assertThatThrownBy(() -> VectorValue.floats(4, new int[] {2, 1}, new float[2]))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
