/*
 * Checks reading of binary element data into an ArrayValue. Each element has a 4-byte length
 * prefix, with -1 marking null, and elements fill the dimensions in row-major order. A payload of
 * the wrong size, leftover bytes, a count the buffer cannot hold, or an element of the wrong Java
 * type each raise IllegalArgumentException.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ArrayValueTest {

    @Test
    void readsBinaryElementsInRowMajorOrderWithNulls() {
        // Dimension(0, 2) has upper bound 0 + 2 - 1 = 1, as the last assertion checks. Two
        // dimensions of two give four elements.
        var dimensions = List.of(new ArrayValue.Dimension(0, 2), new ArrayValue.Dimension(1, 2));
        // Three present int16 elements take 4 + 2 bytes each and the null takes only its 4-byte
        // prefix: 4 * 4 + 3 * 2 = 22 bytes.
        ByteBuffer input = ByteBuffer.allocate(4 * 4 + 3 * 2);
        // Written in order: length 2 with value -1, a length of -1 for null, then 7 and 8, each
        // with length 2.
        input.putInt(2).putShort((short) -1).putInt(-1).putInt(2).putShort((short) 7).putInt(2).putShort((short) 8);
        // flip sets the limit to the 22 bytes written, so any unread byte would count as trailing
        // data.
        ArrayValue array = ArrayValue.readElements(ArrayElement.INT16, dimensions, input.flip());
        assertThat(array.elements()).isEqualTo(Arrays.asList(-1L, null, 7L, 8L));
        assertThat(array.dimensions().getFirst().upperBound()).isEqualTo(1);
    }

    @Test
    void refusesWrongSizesAndTrailingBytes() {
        var one = List.of(new ArrayValue.Dimension(1, 1));
        // An INT32 element given a 2-byte payload is refused.
        assertThatThrownBy(() -> ArrayValue.readElements(ArrayElement.INT32, one,
                ByteBuffer.allocate(6).putInt(2).putShort((short) 1).flip())).isInstanceOf(IllegalArgumentException.class);
        // A BOOLEAN of length 1 followed by an extra byte leaves a trailing byte.
        assertThatThrownBy(() -> ArrayValue.readElements(ArrayElement.BOOLEAN, one,
                ByteBuffer.allocate(6).putInt(1).put((byte) 1).put((byte) 0).flip()))
                .isInstanceOf(IllegalArgumentException.class);
        // 1000 TEXT elements cannot fit in 8 bytes, since each needs at least a 4-byte prefix.
        assertThatThrownBy(() -> ArrayValue.readElements(ArrayElement.TEXT, List.of(new ArrayValue.Dimension(1, 1000)),
                ByteBuffer.allocate(8))).isInstanceOf(IllegalArgumentException.class);
        // The constructor checks element types too: a String is refused for a UUID array.
        assertThatThrownBy(() -> new ArrayValue(ArrayElement.UUID, one, List.of("x")))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
