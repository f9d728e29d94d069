package com.torneren.tdp.shared.evidence;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.EdECPrivateKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

/**
 * An Ed25519 key pair that signs run evidence. Signatures are the raw 64 bytes of Ed25519 over
 * the data, so they check with {@code openssl pkeyutl -verify -rawin} against the public key PEM.
 * The key ID is {@code ed25519:} and the first 16 hex digits of the SHA-256 of the public key's
 * DER encoding.
 */
public final class EvidenceKey {

    private static final String ALGORITHM = "Ed25519";

    private final PrivateKey privateKey;
    private final PublicKey publicKey;
    private final String keyId;

    private EvidenceKey(KeyPair pair) {
        this.privateKey = pair.getPrivate();
        this.publicKey = pair.getPublic();
        this.keyId = "ed25519:" + HexFormat.of().formatHex(Sha256.digest(publicKey.getEncoded()), 0, 8);
    }

    /** A new random key. */
    public static EvidenceKey generate() {
        try {
            return new EvidenceKey(KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair());
        } catch (GeneralSecurityException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /**
     * Reads a PKCS#8 Ed25519 private key, as PEM ({@code openssl genpkey -algorithm ed25519}) or
     * as its Base64 body alone. The public key is derived from the private one.
     *
     * @throws IllegalArgumentException when the text is not such a key
     */
    public static EvidenceKey fromText(String text) {
        byte[] der = der(text, "PRIVATE KEY");
        try {
            PrivateKey key = KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(der));
            byte[] seed = ((EdECPrivateKey) key).getBytes()
                    .orElseThrow(() -> new IllegalArgumentException("The signing key has no private bytes"));
            // Ed25519 key generation takes its 32 random bytes as the private key, so a generator fed
            // the stored bytes rebuilds the same pair, public key included.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(NamedParameterSpec.ED25519, new FixedRandom(seed));
            return new EvidenceKey(generator.generateKeyPair());
        } catch (GeneralSecurityException | ClassCastException invalid) {
            throw new IllegalArgumentException("The signing key is not an Ed25519 private key");
        }
    }

    /**
     * Whether the signature is a valid Ed25519 signature of the data under the PEM public key.
     *
     * @throws IllegalArgumentException when the PEM is not an Ed25519 public key
     */
    public static boolean verify(String pem, byte[] data, byte[] signature) {
        PublicKey key;
        try {
            key = KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(der(pem, "PUBLIC KEY")));
        } catch (GeneralSecurityException invalid) {
            throw new IllegalArgumentException("The key is not an Ed25519 public key");
        }
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (SignatureException | InvalidKeyException malformed) {
            return false;
        } catch (GeneralSecurityException missing) {
            throw new IllegalStateException(missing);
        }
    }

    public String keyId() {
        return keyId;
    }

    public String publicKeyPem() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(publicKey.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    /** The raw 64-byte Ed25519 signature of the data. */
    public byte[] sign(byte[] data) {
        try {
            Signature signer = Signature.getInstance(ALGORITHM);
            signer.initSign(privateKey);
            signer.update(data);
            return signer.sign();
        } catch (GeneralSecurityException failed) {
            throw new IllegalStateException(failed);
        }
    }

    /** The DER bytes of a PEM block of the given label, or of bare Base64. */
    private static byte[] der(String text, String label) {
        if (text == null) {
            throw new IllegalArgumentException("No key");
        }
        String body = text.strip();
        String begin = "-----BEGIN " + label + "-----";
        String end = "-----END " + label + "-----";
        if (body.startsWith("-----")) {
            int from = body.indexOf(begin);
            int to = body.indexOf(end);
            if (from != 0 || to < 0) {
                throw new IllegalArgumentException("The key is not a PEM " + label);
            }
            body = body.substring(begin.length(), to);
        }
        // Throws IllegalArgumentException on anything but Base64.
        return Base64.getDecoder().decode(body.replaceAll("\\s", ""));
    }

    /** Hands out the given bytes, for the one draw key generation makes. */
    private static final class FixedRandom extends SecureRandom {
        private final byte[] bytes;

        FixedRandom(byte[] bytes) {
            this.bytes = bytes.clone();
        }

        @Override
        public void nextBytes(byte[] out) {
            if (out.length != bytes.length) {
                throw new IllegalStateException("Unexpected draw of " + out.length + " bytes");
            }
            System.arraycopy(bytes, 0, out, 0, out.length);
        }
    }
}
