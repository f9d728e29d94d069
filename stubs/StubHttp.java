import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * What the three stand-ins (Issuer, Designer, Indexer) share: a loopback HTTP server with routes
 * by method and path pattern, JSON answers, error answers {"code", "message"} as the peers send
 * them, the data files, and the bearer token check of the Designer and the Indexer against the
 * issuer's key set.
 */
final class StubHttp {

    /**
     * Reads data files and request bodies. Numbers keep their exact value, so the Designer's
     * content hash is computed over what the file holds.
     */
    static final JsonMapper JSON = JsonMapper.builder()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(DeserializationFeature.USE_BIG_INTEGER_FOR_INTS)
            .build();

    /** A failure answered as {"code", "message"} with its status. */
    static final class Refusal extends RuntimeException {
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** One request as a route sees it: the path groups, the query and the checked token. */
    record Call(HttpExchange exchange, List<String> groups, Map<String, String> query,
                JWTClaimsSet token) {

        String group(int i) {
            return groups.get(i);
        }

        /** The request body as JSON; an empty body is null. */
        JsonNode body() {
            try {
                byte[] bytes = exchange.getRequestBody().readAllBytes();
                if (bytes.length == 0) {
                    return null;
                }
                return JSON.readTree(bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (JacksonException e) {
                throw new Refusal(400, "INVALID_REQUEST", "The body is not JSON");
            }
        }
    }

    /** Answers a call: a JSON body with a 2xx status, or throws a {@link Refusal}. */
    interface Route {
        Answer handle(Call call) throws Exception;
    }

    /** A status and a body; a null body answers without one. */
    record Answer(int status, Object body, String contentType) {

        static Answer json(int status, Object body) {
            return new Answer(status, body, "application/json");
        }
    }

    private record Entry(String method, Pattern path, boolean guarded, Route route) {}

    private final String name;
    private final List<Entry> routes = new ArrayList<>();
    private final TokenCheck tokens;

    /**
     * @param tokens checks bearer tokens of the routes that need one; null when none do
     */
    StubHttp(String name, TokenCheck tokens) {
        this.name = name;
        this.tokens = tokens;
    }

    /** A route open to any caller. */
    StubHttp open(String method, String path, Route route) {
        routes.add(new Entry(method, Pattern.compile(path), false, route));
        return this;
    }

    /** A route that needs a valid bearer token of the issuer: 401 without one. */
    StubHttp guarded(String method, String path, Route route) {
        routes.add(new Entry(method, Pattern.compile(path), true, route));
        return this;
    }

    /** Starts serving on 127.0.0.1 only. */
    HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", this::serve);
        server.start();
        return server;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Answer answer;
            try {
                answer = dispatch(exchange);
            } catch (Refusal r) {
                answer = Answer.json(r.status, error(r.code, r.getMessage()));
            } catch (Exception e) {
                System.err.println(name + ": " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI() + " failed: " + e);
                answer = Answer.json(500, error("INTERNAL_ERROR", "The " + name
                        + " stand-in failed: " + e.getMessage()));
            }
            System.err.println(name + ": " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI().getPath() + " -> " + answer.status());
            send(exchange, answer);
        }
    }

    private Answer dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean pathKnown = false;
        for (Entry entry : routes) {
            Matcher m = entry.path().matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!entry.method().equals(exchange.getRequestMethod())) {
                continue;
            }
            JWTClaimsSet token = entry.guarded() ? tokens.require(exchange) : null;
            List<String> groups = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) {
                groups.add(m.group(i));
            }
            return entry.route().handle(new Call(exchange, groups,
                    query(exchange.getRequestURI().getRawQuery()), token));
        }
        throw pathKnown ? new Refusal(405, "METHOD_NOT_ALLOWED", "Method not allowed")
                : new Refusal(404, "NOT_FOUND", "No such path");
    }

    private static void send(HttpExchange exchange, Answer answer) throws IOException {
        byte[] bytes = answer.body() == null ? null
                : answer.body() instanceof String text ? text.getBytes(StandardCharsets.UTF_8)
                : JSON.writeValueAsBytes(answer.body());
        if (bytes != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.contentType());
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(answer.status(), bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
    }

    static ObjectNode error(String code, String message) {
        ObjectNode body = JSON.createObjectNode();
        body.put("code", code);
        body.put("message", message);
        return body;
    }

    /** Name-value pairs of a query string or a form body; the last of a repeated name wins. */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A UUID from a path or body; anything else is not found, as for an unknown id. */
    static UUID uuid(String text, String what) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new Refusal(404, "NOT_FOUND", what + " not found");
        }
    }

    /** The text of a JSON field, or null when it is absent or not text. */
    static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.get(field);
        return value != null && value.isString() ? value.stringValue() : null;
    }

    /**
     * Every *.json file in a data folder, read afresh on each call so that an edited file counts
     * at once. A file that is not JSON is a fault of the data, reported with its name.
     */
    static List<Held> readAll(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.getFileName().toString().endsWith(".json")).sorted()
                    .map(StubHttp::read).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One data file and its JSON. */
    record Held(Path file, JsonNode json) {

        /** A fault in this file's data. */
        IllegalStateException invalid(String what) {
            return new IllegalStateException(file.getFileName() + ": " + what);
        }
    }

    static Held read(Path file) {
        try {
            return new Held(file, JSON.readTree(Files.readString(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JacksonException e) {
            throw new IllegalStateException(file.getFileName() + " is not JSON: " + e.getOriginalMessage());
        }
    }

    /**
     * Checks the bearer tokens sent to the Designer and the Indexer as they would: signed with
     * RS256 by a key of the issuer's key set, from that issuer, not expired. The key set is
     * fetched from the issuer when first needed and again when a token names an unknown key.
     */
    static final class TokenCheck {

        private final DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();

        TokenCheck(String issuer) {
            try {
                JWKSource<SecurityContext> keys = JWKSourceBuilder
                        .create(URI.create(issuer + Issuer.JWKS_PATH).toURL())
                        .retrying(true)
                        .build();
                processor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.RS256, keys));
                processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(
                        new JWTClaimsSet.Builder().issuer(issuer).build(), Set.of("sub", "exp")));
            } catch (java.net.MalformedURLException e) {
                throw new IllegalArgumentException("Not an issuer URL: " + issuer);
            }
        }

        JWTClaimsSet require(HttpExchange exchange) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
                throw new Refusal(401, "UNAUTHORIZED", "A bearer token is required");
            }
            try {
                return processor.process(header.substring(7).strip(), null);
            } catch (Exception e) {
                throw new Refusal(401, "UNAUTHORIZED", "The bearer token is not valid: " + e.getMessage());
            }
        }
    }

    /** The role names of a token's roles claim: a list, or one string separated by spaces or commas. */
    static Set<String> roles(JWTClaimsSet token) {
        Object claim = token.getClaim("roles");
        if (claim instanceof String s) {
            return Set.of(s.strip().split("[\\s,]+"));
        }
        if (claim instanceof List<?> list) {
            return Set.copyOf(list.stream().filter(String.class::isInstance).map(String.class::cast).toList());
        }
        return Set.of();
    }

    /** The caller named as the provisioner names it: service:CLIENT for a client token, else user:SUB. */
    static String caller(JWTClaimsSet token) {
        Object client = token.getClaim("client_id");
        return client != null ? "service:" + client : "user:" + token.getSubject();
    }
}
