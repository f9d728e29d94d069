package com.torneren.tdp.provisioner.core.masking;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives the cipher keys for one masking algorithm from the single masking key.
 *
 * <p>This is HKDF-Expand (RFC 5869) with the masking key as the pseudorandom key. The
 * {@code purpose} label separates the derived keys from one another; it is not secret.
 */
public final class KeyDerivation {

  private KeyDerivation() {}

  /** {@code length} bytes of key material bound to {@code purpose}, from the masking key. */
  public static byte[] derive(MaskingKey key, String purpose, int length) {
    // The fixed prefix keeps these labels apart from any other HMAC use of the masking key.
    byte[] info = ("tdp-masking|" + purpose).getBytes(StandardCharsets.UTF_8);
    byte[] out = new byte[length];
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.material(), "HmacSHA256"));
      // HKDF-Expand: T(1) = HMAC(info | 1); T(n) = HMAC(T(n-1) | info | n)
      byte[] block = new byte[0];
      int done = 0;
      // The counter is a single byte, so length must stay within 255 blocks of 32 bytes (8160
      // bytes). A length of 0 returns an empty array.
      for (int counter = 1; done < length; counter++) {
        mac.update(block);
        mac.update(info);
        mac.update((byte) counter);
        block = mac.doFinal();
        // Only the last block is cut short: a length of 40 takes 32 bytes, then 8.
        int take = Math.min(block.length, length - done);
        System.arraycopy(block, 0, out, done, take);
        done += take;
      }
      return out;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("HMAC-SHA-256 is not available", e);
    }
  }

  /** A fresh HMAC-SHA256 instance keyed by the derivation of {@code purpose}. */
  public static Mac hmac(MaskingKey key, String purpose) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      // A 32-byte subkey, matching the HMAC-SHA256 output size. A Mac is not thread-safe, so each
      // call returns a new instance.
      mac.init(new SecretKeySpec(derive(key, purpose, 32), "HmacSHA256"));
      return mac;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("HMAC-SHA-256 is not available", e);
    }
  }
}
