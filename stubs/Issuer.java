import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import tools.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the TDP sign-in service, the OAuth2 issuer of the provisioner's tokens. The API
 * (a JWT resource server) checks tokens against its key set; the command line and background runs
 * get a client-credentials token of the tdp-jobs registration here (PeerTokens); and a person
 * gets a user token with the roles asked for, so the API can be called as a user would.
 *
 * <ul>
 *   <li>{@code GET /.well-known/openid-configuration} and
 *       {@code GET /.well-known/oauth-authorization-server}: the metadata Spring reads for an
 *       issuer-uri (issuer, token endpoint, key set).</li>
 *   <li>{@code GET /oauth2/jwks}: the public key set; one RS256 key made at start.</li>
 *   <li>{@code POST /oauth2/token} with grant_type=client_credentials: a token for the job client,
 *       authenticated by client_secret_basic, client_secret_post, or private_key_jwt (RFC 7523,
 *       as PrivateKeyJwt sends it) when the client's key is configured. Its claims name the client
 *       (client_id, azp, sub), so the provisioner sees service:CLIENT.</li>
 *   <li>{@code POST /users/token?sub=alice&roles=Admin,Operator}: a user token with those roles
 *       in the roles claim; JSON like the token endpoint, or the bare token when the request
 *       accepts text/plain. Roles outside TdpRoles are refused, to catch typing slips.</li>
 * </ul>
 *
 * This stand-in signs in nobody: anyone who reaches it on loopback gets any user token.
 */
final class Issuer {

    static final String JWKS_PATH = "/oauth2/jwks";
    static final String TOKEN_PATH = "/oauth2/token";

    private static final String ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    private static final Duration JOB_TOKEN_LIFE = Duration.ofMinutes(5);
    private static final Duration USER_TOKEN_LIFE = Duration.ofHours(8);
    /** The roles of TdpRoles.ALL. */
    private static final Set<String> ROLES = new TreeSet<>(Set.of("Viewer", "Editor", "SqlAuthor",
            "Operator", "Approver", "ValueReader", "Admin", "Auditor"));

    private final String issuer;
    private final String clientId;
    private final String clientSecret;
    private final RSAPublicKey clientKey;
    private final RSAKey key;

    /**
     * @param issuer       the issuer URL, the iss of every token; the app's issuer-uri must equal it
     * @param clientId     the job client's id
     * @param clientSecret its secret; null or blank refuses secret authentication
     * @param clientKey    a PEM file with its RSA key (PKCS#8 private or X.509 public); null
     *                     refuses private_key_jwt
     */
    Issuer(String issuer, String clientId, String clientSecret, Path clientKey)
            throws JOSEException, IOException, GeneralSecurityException {
        this.issuer = issuer;
        this.clientId = clientId;
        this.clientSecret = clientSecret == null || clientSecret.isBlank() ? null : clientSecret;
        this.clientKey = clientKey == null ? null : publicKey(Files.readString(clientKey));
        this.key = new RSAKeyGenerator(2048).keyUse(KeyUse.SIGNATURE).algorithm(JWSAlgorithm.RS256)
                .keyIDFromThumbprint(true).generate();
    }

    StubHttp http() {
        StubHttp.Route metadata = call -> StubHttp.Answer.json(200, metadata());
        return new StubHttp("issuer", null)
                .open("GET", "/\\.well-known/openid-configuration", metadata)
                .open("GET", "/\\.well-known/oauth-authorization-server", metadata)
                .open("GET", JWKS_PATH, call -> StubHttp.Answer.json(200,
                        new JWKSet(key.toPublicJWK()).toJSONObject(true)))
                .open("POST", TOKEN_PATH, this::token)
                .open("POST", "/users/token", this::userToken);
    }

    private Map<String, Object> metadata() {
        return Map.of(
                "issuer", issuer,
                "token_endpoint", issuer + TOKEN_PATH,
                "jwks_uri", issuer + JWKS_PATH,
                "grant_types_supported", List.of("client_credentials"),
                "token_endpoint_auth_methods_supported",
                List.of("client_secret_basic", "client_secret_post", "private_key_jwt"),
                "token_endpoint_auth_signing_alg_values_supported", List.of("RS256"),
                "response_types_supported", List.of("token"),
                "subject_types_supported", List.of("public"),
                "id_token_signing_alg_values_supported", List.of("RS256"));
    }

    /** The client-credentials grant; errors follow RFC 6749 section 5.2. */
    private StubHttp.Answer token(StubHttp.Call call) throws Exception {
        Map<String, String> form = StubHttp.query(new String(
                call.exchange().getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return oauthError(400, "unsupported_grant_type", "Only client_credentials is granted");
        }
        String refused = authenticate(call.exchange().getRequestHeaders().getFirst("Authorization"), form);
        if (refused != null) {
            return oauthError(401, "invalid_client", refused);
        }
        Instant now = Instant.now();
        JWTClaimsSet.Builder claims = claims(clientId, now, JOB_TOKEN_LIFE)
                .claim("client_id", clientId)
                .claim("azp", clientId);
        String scope = form.get("scope");
        if (scope != null && !scope.isBlank()) {
            claims.claim("scope", scope);
        }
        ObjectNode body = tokenAnswer(sign(claims.build()), JOB_TOKEN_LIFE);
        if (scope != null && !scope.isBlank()) {
            body.put("scope", scope);
        }
        return StubHttp.Answer.json(200, body);
    }

    /** Null when the request authenticates the job client, else why not. */
    private String authenticate(String authorization, Map<String, String> form) {
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(authorization.substring(6).strip()),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "The Basic credentials are not Base64";
            }
            int colon = pair.indexOf(':');
            if (colon < 0) {
                return "The Basic credentials have no secret";
            }
            // RFC 6749 2.3.1: id and secret are form-encoded before Base64.
            return secret(StubHttp.query("id=" + pair.substring(0, colon)).get("id"),
                    StubHttp.query("s=" + pair.substring(colon + 1)).get("s"));
        }
        if (form.containsKey("client_assertion")) {
            return assertion(form.get("client_assertion_type"), form.get("client_assertion"),
                    form.get("client_id"));
        }
        if (form.containsKey("client_secret")) {
            return secret(form.get("client_id"), form.get("client_secret"));
        }
        return "No client authentication";
    }

    private String secret(String id, String secret) {
        if (!clientId.equals(id)) {
            return "Unknown client";
        }
        if (clientSecret == null) {
            return "The client has no secret here";
        }
        boolean same = MessageDigest.isEqual(clientSecret.getBytes(StandardCharsets.UTF_8),
                String.valueOf(secret).getBytes(StandardCharsets.UTF_8));
        return same ? null : "Wrong client secret";
    }

    /** private_key_jwt: iss and sub are the client, aud this issuer or its token endpoint. */
    private String assertion(String type, String assertion, String id) {
        if (!ASSERTION_TYPE.equals(type)) {
            return "Unknown client_assertion_type";
        }
        if (clientKey == null) {
            return "The client has no key here";
        }
        try {
            SignedJWT jwt = SignedJWT.parse(assertion);
            if (!JWSAlgorithm.RS256.equals(jwt.getHeader().getAlgorithm())
                    || !jwt.verify(new RSASSAVerifier(clientKey))) {
                return "The client assertion's signature does not verify";
            }
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            if (!clientId.equals(claims.getIssuer()) || !clientId.equals(claims.getSubject())
                    || (id != null && !clientId.equals(id))) {
                return "The client assertion is for another client";
            }
            if (claims.getAudience().stream().noneMatch(a -> a.equals(issuer)
                    || URI.create(a).getPath().equals(TOKEN_PATH) && a.startsWith(issuer))) {
                return "The client assertion is for another audience";
            }
            if (claims.getExpirationTime() == null || claims.getExpirationTime().before(new Date())) {
                return "The client assertion has expired";
            }
            return null;
        } catch (ParseException | JOSEException | IllegalArgumentException e) {
            return "The client assertion is not a signed JWT";
        }
    }

    /** A user token for sub with the roles asked for. */
    private StubHttp.Answer userToken(StubHttp.Call call) throws JOSEException {
        String sub = call.query().get("sub");
        if (sub == null || sub.isBlank()) {
            throw new StubHttp.Refusal(400, "INVALID_REQUEST", "Name the user: sub=NAME");
        }
        Set<String> roles = new LinkedHashSet<>();
        for (String role : call.query().getOrDefault("roles", "").split("[\\s,]+")) {
            if (role.isEmpty()) {
                continue;
            }
            if (!ROLES.contains(role)) {
                throw new StubHttp.Refusal(400, "INVALID_REQUEST",
                        "Unknown role " + role + "; the roles are " + String.join(", ", ROLES));
            }
            roles.add(role);
        }
        String token = sign(claims(sub.strip(), Instant.now(), USER_TOKEN_LIFE)
                .claim("roles", new ArrayList<>(roles))
                .build());
        String accept = call.exchange().getRequestHeaders().getFirst("Accept");
        if (accept != null && accept.contains("text/plain")) {
            return new StubHttp.Answer(200, token + "\n", "text/plain");
        }
        return StubHttp.Answer.json(200, tokenAnswer(token, USER_TOKEN_LIFE));
    }

    private JWTClaimsSet.Builder claims(String subject, Instant now, Duration life) {
        return new JWTClaimsSet.Builder()
                .issuer(issuer)
                .subject(subject)
                .issueTime(Date.from(now))
                .notBeforeTime(Date.from(now))
                .expirationTime(Date.from(now.plus(life)))
                .jwtID(UUID.randomUUID().toString());
    }

    private String sign(JWTClaimsSet claims) throws JOSEException {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256)
                .keyID(key.getKeyID()).type(JOSEObjectType.JWT).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    private static ObjectNode tokenAnswer(String token, Duration life) {
        ObjectNode body = StubHttp.JSON.createObjectNode();
        body.put("access_token", token);
        body.put("token_type", "Bearer");
        body.put("expires_in", life.toSeconds());
        return body;
    }

    private static StubHttp.Answer oauthError(int status, String error, String description) {
        ObjectNode body = StubHttp.JSON.createObjectNode();
        body.put("error", error);
        body.put("error_description", description);
        return StubHttp.Answer.json(status, body);
    }

    /** The public key of a PEM PKCS#8 RSA private key (as tdp.jobs.private-key) or X.509 public key. */
    static RSAPublicKey publicKey(String pem) throws GeneralSecurityException {
        boolean isPrivate = pem.contains("PRIVATE KEY");
        byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        if (!isPrivate) {
            return (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(der));
        }
        var privateKey = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(der));
        return (RSAPublicKey) rsa.generatePublic(
                new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
    }
}
