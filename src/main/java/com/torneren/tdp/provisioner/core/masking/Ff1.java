package com.torneren.tdp.provisioner.core.masking;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Format-preserving encryption: the FF1 algorithm of NIST SP 800-38G on the AES block cipher.
 *
 * <p>A string of n numerals in base <em>radix</em> encrypts to a string of n numerals in the same
 * base. Decryption is the exact inverse, so output can be reversed back into input with the key.
 */
public final class Ff1 {

  /**
   * Also written into the header, so changing it changes every output.
   */
  private static final int ROUNDS = 10;

  private final Cipher aes;
  private final int radix;
  private final BigInteger bigRadix;

  public Ff1(byte[] key, int radix) {
    // The radix is written into three header bytes. 65536 is the largest value accepted.
    if (radix < 2 || radix > 65536) throw new IllegalArgumentException("Radix out of range");
    if (key.length != 16 && key.length != 24 && key.length != 32)
      throw new IllegalArgumentException("AES key of 16, 24 or 32 bytes");
    this.radix = radix;
    this.bigRadix = BigInteger.valueOf(radix);
    try {
      // ECB without padding on single 16-byte blocks is the raw AES block function that the PRF
      // and the expansion both use. A Cipher instance is not thread-safe, so neither is this
      // object.
      this.aes = Cipher.getInstance("AES/ECB/NoPadding");
      aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("AES is not available", e);
    }
  }

  public int radix() {
    return radix;
  }

  /**
   * The smallest n with radix^n >= 100, and never below 2. Radix 10 gives 2 (10^2 = 100), radix 2
   * gives 7 (2^7 = 128).
   */
  public int minLength() {
    int n = 1;
    BigInteger d = bigRadix;
    while (d.compareTo(BigInteger.valueOf(100)) < 0) {
      d = d.multiply(bigRadix);
      n++;
    }
    return Math.max(2, n);
  }

  /** Encrypts a digit string (most-significant first, one int per digit in {@code [0, radix)}). */
  public int[] encrypt(int[] x, byte[] tweak) {
    int n = x.length;
    if (n < minLength()) throw new IllegalArgumentException("Input shorter than " + minLength() + " numerals");
    for (int d : x) if (d < 0 || d >= radix) throw new IllegalArgumentException("Numeral out of range");
    // The length n is passed along, so leading zero numerals survive the round trip.
    return str(encrypt(num(x), n, tweak), n);
  }

  /** Numeric-form encryption; the inverse of {@link #decrypt(BigInteger, int, byte[])}. */
  public BigInteger encrypt(BigInteger x, int n, byte[] tweak) {
    return rounds(x, n, tweak, true);
  }

  /**
   * Takes the ciphertext's numeric value with the same n and tweak that were used to encrypt.
   */
  public BigInteger decrypt(BigInteger x, int n, byte[] tweak) {
    return rounds(x, n, tweak, false);
  }

  private BigInteger rounds(BigInteger x, int n, byte[] tweak, boolean encrypt) {
    if (n < minLength()) throw new IllegalArgumentException("Input shorter than " + minLength() + " numerals");
    int t = tweak.length;
    // A holds the leading u numerals and B the trailing v. For example, n = 5 gives u = 2 and v =
    // 3.
    int u = n / 2;
    int v = n - u;

    BigInteger modU = bigRadix.pow(u);
    BigInteger modV = bigRadix.pow(v);
    // x must lie in [0, radix^n).
    if (x.signum() < 0 || x.compareTo(modU.multiply(modV)) >= 0)
      throw new IllegalArgumentException("Number out of range");

    BigInteger[] split = x.divideAndRemainder(modV);
    BigInteger a = split[0];
    BigInteger b = split[1];

    // b is the byte length of radix^v - 1, and d = 4*ceil(b/4) + 4. For radix 10 and v = 3, 999
    // needs 10 bits, so b = 2 and d = 8.
    int bitsV = modV.subtract(BigInteger.ONE).bitLength();
    int bLen = (bitsV + 7) / 8;
    int sLength = 4 * ((bLen + 3) / 4) + 4;

    byte[] header = new byte[16];
    header[0] = 1;
    header[1] = 2;
    header[2] = 1; // version, method, addition
    header[3] = (byte) (radix >>> 16);
    header[4] = (byte) (radix >>> 8);
    header[5] = (byte) radix;
    header[6] = ROUNDS;
    // Only the low byte of u is kept.
    header[7] = (byte) (u & 0xFF);
    putInt(header, 8, n);
    putInt(header, 12, t);

    // Pads Q to a whole number of 16-byte blocks, which the PRF relies on. For t = 0 and b = 2,
    // pad = 13 and Q = 16.
    int pad = Math.floorMod(-t - bLen - 1, 16);
    int qLen = t + pad + 1 + bLen;

    for (int step = 0; step < ROUNDS; step++) {
      int round = encrypt ? step : ROUNDS - 1 - step;
      byte[] input = new byte[qLen];
      System.arraycopy(tweak, 0, input, 0, t);
      input[t + pad] = (byte) round;
      // Decryption runs the rounds backwards with the roles swapped, so A holds what was B at that
      // round.
      byte[] numB = toBytes(encrypt ? b : a, bLen);
      System.arraycopy(numB, 0, input, t + pad + 1, bLen);

      byte[] prfOut = prf(header, input);
      byte[] expanded = new byte[sLength];
      // The first 16 bytes of S are the PRF output R itself. Further blocks are AES(R xor j) for j
      // = 1, 2, ...
      int filled = Math.min(16, sLength);
      System.arraycopy(prfOut, 0, expanded, 0, filled);
      int j = 1;
      while (filled < sLength) {
        byte[] block = prfOut.clone();
        block[15] ^= (byte) j;
        block[14] ^= (byte) (j >>> 8);
        block[13] ^= (byte) (j >>> 16);
        block[12] ^= (byte) (j >>> 24);
        byte[] encrypted = cipher(block);
        int chunk = Math.min(16, sLength - filled);
        System.arraycopy(encrypted, 0, expanded, filled, chunk);
        filled += chunk;
        j++;
      }
      BigInteger y = new BigInteger(1, expanded);

      // Even rounds reduce modulo radix^u and odd rounds modulo radix^v, matching the half that
      // receives the result.
      BigInteger m = (round % 2 == 0) ? modU : modV;
      if (encrypt) {
        BigInteger c = a.add(y).mod(m);
        a = b;
        b = c;
      } else {
        // modular subtraction: BigInteger.mod keeps the result non-negative, which the next
        // round's mod and the output digits both depend on
        BigInteger c = b.subtract(y).mod(m);
        b = a;
        a = c;
      }
    }
    // Joins the halves back into one number below radix^n.
    return a.multiply(modV).add(b);
  }

  /** PRF: a CBC-MAC over the 16-byte blocks of {@code input}, starting from the 16-byte header. */
  private byte[] prf(byte[] header, byte[] input) {
    // Reads input 16 bytes at a time, so its length must be a multiple of 16.
    byte[] y = cipher(header);
    for (int off = 0; off < input.length; off += 16) {
      byte[] block = new byte[16];
      for (int k = 0; k < 16; k++) block[k] = (byte) (y[k] ^ input[off + k]);
      y = cipher(block);
    }
    return y;
  }

  private byte[] cipher(byte[] block) {
    try {
      return aes.doFinal(block);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("AES failed", e);
    }
  }

  private BigInteger num(int[] x) {
    BigInteger result = BigInteger.ZERO;
    for (int d : x) result = result.multiply(bigRadix).add(BigInteger.valueOf(d));
    return result;
  }

  /**
   * Fills from the last position backwards. A value of radix^m or more loses its high numerals.
   */
  private int[] str(BigInteger value, int m) {
    int[] out = new int[m];
    BigInteger v = value;
    for (int i = m - 1; i >= 0; i--) {
      BigInteger[] qr = v.divideAndRemainder(bigRadix);
      out[i] = qr[1].intValue();
      v = qr[0];
    }
    return out;
  }

  /** Big-endian fixed-width encoding, zero-padded to {@code len} bytes. */
  private static byte[] toBytes(BigInteger v, int len) {
    byte[] raw = v.toByteArray(); // may carry a leading sign byte
    byte[] out = new byte[len];
    // Keeps the low len bytes, which drops the sign byte. The value always fits, because it is
    // below 256^len.
    int copy = Math.min(raw.length, len);
    System.arraycopy(raw, raw.length - copy, out, len - copy, copy);
    return out;
  }

  private static void putInt(byte[] b, int off, int v) {
    b[off] = (byte) (v >>> 24);
    b[off + 1] = (byte) (v >>> 16);
    b[off + 2] = (byte) (v >>> 8);
    b[off + 3] = (byte) v;
  }
}
