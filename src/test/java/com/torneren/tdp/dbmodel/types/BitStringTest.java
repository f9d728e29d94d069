/*
 * Checks conversion between BitString digits and unsigned bytes at a given width, and refusal of
 * bits outside the width or digits other than 0 and 1.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class BitStringTest {

    @Test
    void unsignedBytesRoundTripKeepTheWidth() {
        // 0x01 0x05 is 00000001 00000101. Keeping the low 10 bits gives 0100000101, and converting
        // back yields the same two bytes.
        BitString bits = BitString.fromUnsignedBytes(new byte[] {0x01, 0x05}, 10);
        assertThat(bits.digits()).isEqualTo("0100000101");
        assertThat(bits.unsignedBytes()).containsExactly(0x01, 0x05);
        // Digits are right-aligned in the bytes, so "101" becomes 0x05, and an empty string gives
        // no bytes.
        assertThat(new BitString("101").unsignedBytes()).containsExactly(0x05);
        assertThat(new BitString("").unsignedBytes()).isEmpty();
    }

    @Test
    void refusesBitsAboveTheWidthAndOtherDigits() {
        // 0x04 is 100 in binary and needs three bits, which is over the width of 2.
        assertThatThrownBy(() -> BitString.fromUnsignedBytes(new byte[] {0x04}, 2))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> new BitString("102")).isInstanceOf(IllegalArgumentException.class);
    }
}
