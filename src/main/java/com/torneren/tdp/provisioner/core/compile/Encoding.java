package com.torneren.tdp.provisioner.core.compile;

/** How a row key is carried. */
public enum Encoding {
    /** A 64-bit integer key. */
    INTEGER_64,
    /** A 128-bit hash of the identity. */
    HASH_128;

    /** The masking algorithm a hashed key column runs as; {@code null} for an unhashed key. */
    public String hashAlgorithm() {
        // Only HASH_128 has a hash algorithm; a new constant falls through to null.
        return this == HASH_128 ? "HMAC_SHA256_128" : null;
    }
}
