package com.torneren.tdp.data.generation;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A sequence of choices drawn from one keyed digest: choice n is SHA-256 of the digest and n, read
 * as an unsigned number modulo the bound. The same digest always gives the same sequence.
 */
public final class DigestChoice {

    private final byte[] digest;
    private int counter;

    public DigestChoice(byte[] digest) {
        if (digest == null || digest.length < 16) {
            throw new IllegalArgumentException("A digest of at least 16 bytes is required");
        }
        this.digest = digest.clone();
    }

    /** The next choice in {@code [0, bound)}. */
    public int next(int bound) {
        if (bound < 1) throw new IllegalArgumentException("bound must be positive");
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(digest);
            sha.update(ByteBuffer.allocate(4).putInt(counter++).array());
            return new BigInteger(1, sha.digest()).mod(BigInteger.valueOf(bound)).intValue();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /** The next index chosen with the given positive weights. */
    public int weighted(int[] weights) {
        long total = 0;
        for (int w : weights) total += w;
        if (total < 1 || total > Integer.MAX_VALUE) throw new IllegalArgumentException("invalid weights");
        int pick = next((int) total);
        for (int i = 0; i < weights.length; i++) {
            pick -= weights[i];
            if (pick < 0) return i;
        }
        throw new IllegalStateException();
    }

    /** The next of the given characters. */
    public char next(String alphabet) {
        return alphabet.charAt(next(alphabet.length()));
    }
}
