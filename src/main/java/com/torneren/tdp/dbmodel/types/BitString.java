package com.torneren.tdp.dbmodel.types;

/**
 * A bit string value, written as its digits ('0' and '1', most significant first). The empty bit
 * string is a valid value.
 */
public record BitString(String digits) {

    public BitString {
        if (digits == null) {
            throw new IllegalArgumentException("A bit string needs digits");
        }
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c != '0' && c != '1') {
                throw new IllegalArgumentException("A bit string holds only 0 and 1, not '" + c + "'");
            }
        }
    }

    /**
     * Reads MySQL BIT storage: big-endian bytes whose low {@code width} bits are the value. Bytes
     * 0x01 0x05 with width 10 give "0100000101". A bit set above the width is refused.
     */
    public static BitString fromUnsignedBytes(byte[] raw, int width) {
        if (width < 0) {
            throw new IllegalArgumentException("A bit string width cannot be negative");
        }
        int total = raw.length * 8;
        StringBuilder digits = new StringBuilder(width);
        for (int bit = Math.max(total, width) - 1; bit >= 0; bit--) {
            boolean set = bit < total && (raw[raw.length - 1 - bit / 8] >> (bit % 8) & 1) != 0;
            if (bit >= width) {
                if (set) {
                    throw new IllegalArgumentException("The stored bits are wider than " + width);
                }
                continue;
            }
            digits.append(set ? '1' : '0');
        }
        return new BitString(digits.toString());
    }

    /**
     * The inverse of fromUnsignedBytes: the digits as an unsigned big-endian number in the fewest
     * whole bytes that hold every digit ("101" gives 0x05, nine digits take two bytes).
     */
    public byte[] unsignedBytes() {
        int length = digits.length();
        byte[] out = new byte[(length + 7) / 8];
        for (int i = 0; i < length; i++) {
            if (digits.charAt(i) == '1') {
                int bit = length - 1 - i;
                out[out.length - 1 - bit / 8] |= (byte) (1 << (bit % 8));
            }
        }
        return out;
    }
}
