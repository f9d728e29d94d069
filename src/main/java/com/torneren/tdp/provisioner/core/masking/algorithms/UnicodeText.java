/*
 * Masks the classified characters before end by treating each chunk of them as one mixed-radix
 * number. It permutes that number with the keyed ff1 cipher within the product of the class sizes
 * and writes the permuted digits back as class members at the same offsets.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.provisioner.core.masking.Ff1;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Applies value-independent Unicode classes in chunks of at most 256 maskable
 * characters. Up to 16 final bytes of each chunk's result are appended to the
 * key tweak for the next chunk.
 */
final class UnicodeText {
    static final int CHUNK = 256;
    static final BigInteger SMALL_DOMAIN = BigInteger.ONE.shiftLeft(40);

    private final Ff1 ff1;
    private final byte[] keyTweak;

    UnicodeText(MaskingKey key, String purpose) {
        ff1 = new Ff1(KeyDerivation.derive(key, purpose, 32), 2);
        keyTweak = key.name().getBytes(StandardCharsets.UTF_8);
    }

    String mask(String s, int end) {
        var chars = s.toCharArray();
        var offsets = new int[end];
        var found = new int[end];
        int n = 0;
        // Records the char offset and class position of each classified code point; all other
        // characters stay untouched.
        for (int i = 0; i < end; ) {
            int cp = Character.codePointAt(chars, i, end);
            int at = UnicodeClasses.find(cp);
            if (at >= 0) {
                offsets[n] = i;
                found[n++] = at;
            }
            i += Character.charCount(cp);
        }
        if (n == 0) {
            return s;
        }
        byte[] tweak = keyTweak;
        for (int from = 0; from < n; from += CHUNK) {
            var masked = maskChunk(chars, offsets, found, from, Math.min(n, from + CHUNK), tweak);
            tweak = chained(masked);
        }
        return new String(chars);
    }

    private BigInteger maskChunk(char[] chars, int[] offsets, int[] found, int from, int to, byte[] tweak) {
        var domain = BigInteger.ONE;
        var number = BigInteger.ZERO;
        for (int k = from; k < to; k++) {
            var radix = BigInteger.valueOf(UnicodeClasses.radix(found[k]));
            domain = domain.multiply(radix);
            // For radices 26 and 10 with indexes 3 and 7, number = 3·10 + 7 = 37 in a domain of
            // 260.
            number = number.multiply(radix).add(BigInteger.valueOf(UnicodeClasses.index(found[k])));
        }
        var result = permute(number, domain, tweak);
        var masked = result;
        // Decodes from the last character, so 37 gives index 7 and then 3; substitutes from
        // size-named classes keep the original char count, which later offsets depend on.
        for (int k = to - 1; k >= from; k--) {
            var parts = masked.divideAndRemainder(BigInteger.valueOf(UnicodeClasses.radix(found[k])));
            masked = parts[0];
            Character.toChars(UnicodeClasses.codePoint(found[k], parts[1].intValue()), chars, offsets[k]);
        }
        return result;
    }

    private byte[] chained(BigInteger masked) {
        var number = masked.toByteArray();
        // toByteArray is big-endian, so these are the low-order bytes; a result of 37 appends the
        // single byte 0x25.
        int tail = Math.min(number.length, 16);
        var tweak = Arrays.copyOf(keyTweak, keyTweak.length + tail);
        System.arraycopy(number, number.length - tail, tweak, keyTweak.length, tail);
        return tweak;
    }

    private BigInteger permute(BigInteger number, BigInteger domain, byte[] tweak) {
        int bits = Math.max(domain.subtract(BigInteger.ONE).bitLength(), ff1.minLength());
        if (domain.compareTo(SMALL_DOMAIN) >= 0) {
            return encrypt(number, domain, bits, tweak);
        }
        // For domains below 2^40 the result is E((D(x) + 1) mod domain); if the walked decrypt
        // inverts the walked encrypt, this equals x only when D(x) + 1 ≡ D(x), so in a domain of
        // two or more no value maps to itself.
        var next = decrypt(number, domain, bits, tweak)
                .add(BigInteger.ONE).mod(domain);
        return encrypt(next, domain, bits, tweak);
    }

    private BigInteger encrypt(BigInteger number, BigInteger domain, int bits, byte[] tweak) {
        var out = number;
        // Repeats encryption until the value falls below domain, which keeps outputs inside the
        // chunk's range.
        do {
            out = ff1.encrypt(out, bits, tweak);
        } while (out.compareTo(domain) >= 0);
        return out;
    }

    private BigInteger decrypt(BigInteger number, BigInteger domain, int bits, byte[] tweak) {
        var out = number;
        do {
            out = ff1.decrypt(out, bits, tweak);
        } while (out.compareTo(domain) >= 0);
        return out;
    }
}
