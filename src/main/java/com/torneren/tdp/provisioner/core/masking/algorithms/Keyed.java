/*
 * Wraps one Mac for keyed digests of canonically encoded values; choose reduces a digest modulo
 * bound to an index.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.provisioner.core.encoding.CanonicalEncoding;

import java.math.BigInteger;

import javax.crypto.Mac;

/** Keyed digests over canonically encoded values. */
final class Keyed {
    private final Mac mac;

    Keyed(Mac mac) { this.mac = mac; }

    byte[] digest(Object value) { return mac.doFinal(CanonicalEncoding.encode(value)); }

    byte[] digestTuple(Object... values) { return mac.doFinal(CanonicalEncoding.encode(values)); }

    /** A domain-separated choice in {@code [0, bound)}. */
    int choose(Object value, int bound, int salt) {
        // The salt byte enters the MAC before the encoded value, so the doFinal in digest covers
        // both and each salt yields its own choice.
        mac.update((byte) salt);
        byte[] d = digest(value);
        return new BigInteger(1, d).mod(BigInteger.valueOf(bound)).intValue();
    }
}
