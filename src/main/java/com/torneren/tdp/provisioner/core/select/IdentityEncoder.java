package com.torneren.tdp.provisioner.core.select;

import com.torneren.tdp.provisioner.core.compile.Encoding;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/// Computes deterministic collision-resistant identities from primary-key values.
///
/// Unless a key is supplied, each encoder uses a fresh random HMAC key.
public final class IdentityEncoder {
private final Mac mac;

public IdentityEncoder() {
    this(randomKey());
}

/// Initializes identity derivation with an explicitly supplied secret.
IdentityEncoder(byte[] key) {
    try {
        mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
    } catch (GeneralSecurityException exception) {
        throw new IllegalStateException("HMAC-SHA-256 is not available", exception);
    }
}

/// Generates a fresh secret for each identity encoder instance.
private static byte[] randomKey() {
    var key = new byte[32];
    new java.security.SecureRandom().nextBytes(key);
    return key;
}

/// Clones the keyed HMAC state.
public IdentityEncoder copy() {
    try {
        // A Mac instance cannot be used by concurrent threads, so each user needs its own clone
        // with the same key.
        return new IdentityEncoder((Mac) mac.clone());
    } catch (CloneNotSupportedException exception) {
        throw new IllegalStateException("HMAC cannot be cloned", exception);
    }
}

/// Wraps a cloned keyed MAC.
private IdentityEncoder(Mac mac) {
    this.mac = mac;
}

/// Fills two longs with the integer key or the HMAC identity bits.
public void encode(Encoding encoding, Object[] values, long[] out) {
    // Integer keys use only values[0] and put 0 in the high word, so they are reversible and not
    // keyed.
    if (encoding == Encoding.INTEGER_64) {
        out[0] = 0;
        out[1] = integer(values[0]);
        return;
    }
    var d = mac.doFinal(com.torneren.tdp.provisioner.core.encoding.CanonicalEncoding.encode(values));
    // ByteBuffer reads big-endian, so the identity is the first 16 bytes of the 32-byte MAC.
    var b = java.nio.ByteBuffer.wrap(d);
    out[0] = b.getLong();
    out[1] = b.getLong();
}

/// Converts a nonnull integral key to a signed 64-bit identity.
// The widening paths are explicit and checked rather than truncating arbitrary source integers.
static long integer(Object v) {
    return switch (v) {
        case null -> throw new IdentityException("An integer key is NULL");
        case Long l -> l;
        case Integer i -> i;
        case java.math.BigDecimal d -> {
            try {
                yield d.longValueExact();
            } catch (ArithmeticException exception) {
                throw new IdentityException("An integer key does not fit into 64 bits");
            }
        }
        case java.math.BigInteger b -> {
            // bitLength excludes the sign bit, so 63 covers the whole long range, including -2^63.
            if (b.bitLength() > 63) {
                throw new IdentityException("An integer key does not fit into 64 bits");
            }
            yield b.longValue();
        }
        default -> throw new IdentityException("An integer key has class " + v.getClass().getSimpleName());
    };
}

/// Thrown when a key cannot be encoded as an identity.
public static final class IdentityException extends RuntimeException {
    public IdentityException(String message) {
        // No stack trace or suppression is recorded; only the message reaches the caller.
        super(message, null, false, false);
    }
}
}
