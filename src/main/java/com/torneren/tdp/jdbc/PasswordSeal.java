/*
 * Encrypts a password with AES-GCM under a 32-byte key and writes it as text: the prefix, then
 * unpadded base64url of a random 12-byte nonce, the ciphertext and the 16-byte tag. A fixed
 * purpose string is bound in as associated data, so open accepts only blobs made under this key
 * with that same string. A wrong key, a missing prefix, bad base64 and a payload that is too short
 * all end in the same IllegalArgumentException.
 */
package com.torneren.tdp.jdbc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Seals database passwords in an authenticated, versioned, vendor-neutral blob. */
public final class PasswordSeal {

    public static final String PREFIX = "sealed:v1:";
    /**
     * Counted in UTF-8 bytes, not characters: 200 characters that take 3 bytes each make 600 bytes
     * and are rejected.
     */
    public static final int MAX_PASSWORD_BYTES = 512;

    /**
     * Bound as associated data, so a blob sealed with the same key under another purpose string
     * fails the tag check.
     */
    private static final byte[] PURPOSE =
            "torneren/connection-password/v1".getBytes(StandardCharsets.US_ASCII);
    private static final int NONCE = 12;
    private static final int TAG_BITS = 128;
    /**
     * Shared by every instance; each seal draws a fresh nonce, so sealing one password twice gives
     * two different strings.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    /** Checks {@code baseKey} immediately: base64url text of exactly 32 bytes. */
    public PasswordSeal(String baseKey) {
        byte[] decoded;
        try {
            // A null key does not cause a NullPointerException; it ends in one of the two errors
            // below. The URL decoder also accepts the key without its trailing padding, so either
            // 43 or 44 characters can hold 32 bytes.
            decoded = Base64.getUrlDecoder().decode(baseKey == null ? "" : baseKey.strip());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The password key is not base64url text");
        }
        if (decoded.length != 32) {
            throw new IllegalArgumentException("The password key needs exactly 32 bytes");
        }
        this.key = new SecretKeySpec(decoded, "AES");
    }

    public static boolean isSealed(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static void checkPassword(String value) {
        // chars() checks UTF-16 units, so the NUL, LF and CR tests look at characters while the
        // length test looks at encoded bytes.
        if (value == null || value.isEmpty()
                || value.getBytes(StandardCharsets.UTF_8).length > MAX_PASSWORD_BYTES
                || value.chars().anyMatch(character -> character == 0 || character == '\n' || character == '\r')) {
            throw new IllegalArgumentException(
                    "A password has 1 to " + MAX_PASSWORD_BYTES + " bytes and no line breaks or NUL characters");
        }
    }

    public String seal(String password) {
        checkPassword(password);
        byte[] nonce = new byte[NONCE];
        RANDOM.nextBytes(nonce);
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, nonce);
            byte[] ciphertext = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The output of doFinal already ends with the 16-byte tag, so the payload is nonce
            // plus ciphertext plus tag. A 1-byte password gives 29 bytes, 39 base64url characters
            // and 49 with the prefix.
            byte[] payload = ByteBuffer.allocate(NONCE + ciphertext.length).put(nonce).put(ciphertext).array();
            return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(payload);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM is unavailable", e);
        }
    }

    public String open(String sealed) {
        if (!isSealed(sealed)) {
            throw unreadable();
        }
        byte[] payload;
        try {
            payload = Base64.getUrlDecoder().decode(sealed.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            throw unreadable();
        }
        // A payload must be longer than nonce plus tag (28 bytes), which means at least one
        // plaintext byte, in line with the minimum that checkPassword enforces.
        if (payload.length <= NONCE + TAG_BITS / 8) {
            throw unreadable();
        }
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(payload, NONCE));
            // The input after the nonce is ciphertext followed by tag, and GCM checks the tag
            // before it returns any plaintext.
            byte[] plaintext = cipher.doFinal(payload, NONCE, payload.length - NONCE);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            throw unreadable();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM is unavailable", e);
        }
    }

    private Cipher cipher(int mode, byte[] nonce) throws GeneralSecurityException {
        // A new Cipher for each call, because a Cipher instance holds per-operation state and is
        // not thread-safe.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, nonce));
        // Must come before the data passed to doFinal, because GCM takes associated data only
        // before the text it encrypts or decrypts.
        cipher.updateAAD(PURPOSE);
        return cipher;
    }

    private static IllegalArgumentException unreadable() {
        return new IllegalArgumentException("The stored password cannot be opened with this installation's key");
    }
}
