package com.torneren.tdp.oauth2client;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import org.springframework.core.convert.converter.Converter;
import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.client.endpoint.NimbusJwtClientAuthenticationParametersConverter;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.util.MultiValueMap;

/**
 * Private-key JWT client authentication (RFC 7523) for the job client: the token request carries
 * a {@code client_assertion} signed with RS256 by the key in {@code tdp.jobs.private-key}, a PEM
 * PKCS#8 RSA private key. The assertion's {@code kid} is {@code tdp.jobs.key-id} when set, else
 * the key's SHA-256 JWK thumbprint. It applies to a client registration whose
 * client-authentication-method is private_key_jwt; other registrations are left as they are.
 */
public final class PrivateKeyJwt {

    private PrivateKeyJwt() {
    }

    /**
     * The parameters converter for the client-credentials token client.
     *
     * @throws IllegalArgumentException when the key is missing or not an RSA private key
     */
    public static Converter<OAuth2ClientCredentialsGrantRequest, MultiValueMap<String, String>> jobConverter(
            Environment environment) {
        JWK key = rsaKey(environment.getProperty("tdp.jobs.private-key"), environment.getProperty("tdp.jobs.key-id"));
        return new NimbusJwtClientAuthenticationParametersConverter<>(registration -> key);
    }

    static RSAKey rsaKey(String pem, String keyId) {
        if (pem == null || pem.isBlank()) {
            throw new IllegalArgumentException("tdp.jobs.private-key is empty");
        }
        String body = pem.replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "").replaceAll("\\s", "");
        try {
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            var privateKey = (RSAPrivateCrtKey) rsa.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
            var publicKey = (RSAPublicKey) rsa.generatePublic(
                    new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
            var builder = new RSAKey.Builder(publicKey).privateKey(privateKey);
            return keyId == null || keyId.isBlank() ? builder.keyIDFromThumbprint().build()
                    : builder.keyID(keyId).build();
        } catch (GeneralSecurityException | ClassCastException | JOSEException invalid) {
            throw new IllegalArgumentException("tdp.jobs.private-key is not a PKCS#8 RSA private key");
        }
    }
}
