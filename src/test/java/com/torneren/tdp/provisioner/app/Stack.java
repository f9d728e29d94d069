package com.torneren.tdp.provisioner.app;

import com.torneren.tdp.provisioner.app.cli.Cli;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * What the tests use of the databases that scripts/databases.sh starts and of the stand-ins that
 * stubs/start.sh starts (.ci/run starts both): the command line run in this process, user tokens
 * of the issuer stand-in, calls of a running API and SQL on the test databases.
 */
public final class Stack {
    public static final JsonMapper JSON = JsonMapper.builder().build();
    public static final String ISSUER = "http://127.0.0.1:8095";
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private Stack() {
    }

    /** Skips the test unless the store and test databases run. */
    public static void assumeDatabases() {
        assumeTrue(System.getenv("TDP_PROVISIONER_DB_URL") != null, "needs scripts/databases.sh");
    }

    /** Skips the test unless the databases and the stand-ins run. */
    public static void assumeStubs() {
        assumeDatabases();
        try {
            HTTP.send(HttpRequest.newBuilder(URI.create(ISSUER + "/oauth2/jwks")).build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            assumeTrue(false, "needs stubs/start.sh");
        }
    }

    /** What one command printed, and its exit code. */
    public record Result(int exit, String out, String err) {
        public JsonNode json() {
            return JSON.readTree(out);
        }
    }

    /** Runs the command line in this process, as the program's start does for any other mode. */
    public static Result cli(String... args) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        int exit = Cli.run(new Cli(), new PrintWriter(out), new PrintWriter(err), args);
        return new Result(exit, out.toString(), err.toString());
    }

    /** A user token of the issuer stand-in with these roles. */
    public static String userToken(String subject, String... roles) {
        String query = "sub=" + URLEncoder.encode(subject, StandardCharsets.UTF_8) + "&roles=" + String.join(",", roles);
        HttpResponse<String> answer = send(HttpRequest.newBuilder(URI.create(ISSUER + "/users/token?" + query))
                .header("Accept", "text/plain").POST(HttpRequest.BodyPublishers.noBody()));
        return answer.body().strip();
    }

    /** A token of the job client tdp-provisioner-jobs, as peer services' job clients get them. */
    public static String jobToken() {
        HttpResponse<String> answer = send(HttpRequest.newBuilder(URI.create(ISSUER + "/oauth2/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials"
                        + "&client_id=tdp-provisioner-jobs&client_secret=stand-in-secret")));
        return JSON.readTree(answer.body()).get("access_token").asString();
    }

    /** Calls the API at this port, with a bearer token when one is given and a JSON body when one is given. */
    public static HttpResponse<String> api(int port, String method, String path, String token, Object body) {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        return send(request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body instanceof String text ? text : JSON.writeValueAsString(body))));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) {
        try {
            return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file that holds the test databases' password. */
    public static Path passwordFile() {
        return Path.of(System.getenv("TDP_TEST_DB_PASSWORD_FILE"));
    }

    /** Opens a test database (TDP_TEST_PG_SOURCE_URL and the like) as the test user, with TLS. */
    public static Connection open(String urlVariable) throws Exception {
        String url = System.getenv(urlVariable);
        assumeTrue(url != null, "needs " + urlVariable);
        return open(urlVariable, url);
    }

    /** Opens this URL of the engine of urlVariable as the test user, with TLS. */
    public static Connection open(String urlVariable, String url) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", System.getenv("TDP_TEST_DB_USER"));
        properties.setProperty("password", Files.readString(passwordFile()).strip());
        properties.setProperty(url.startsWith("jdbc:postgresql:") ? "sslmode" : "sslMode", "verify-full");
        if (url.startsWith("jdbc:postgresql:")) {
            properties.setProperty("sslfactory", "org.postgresql.ssl.DefaultJavaSSLFactory");
        } else {
            properties.setProperty("allowMultiQueries", "true");
        }
        return DriverManager.getConnection(url, properties);
    }

    /**
     * Makes a new, empty database of this name beside the one of urlVariable (dropped first when
     * it exists), runs the script file in it when one is given, and returns its URL.
     */
    public static String database(String urlVariable, String name, Path script) throws Exception {
        String url = System.getenv(urlVariable);
        assumeTrue(url != null, "needs " + urlVariable);
        try (Connection connection = open(urlVariable); Statement statement = connection.createStatement()) {
            statement.execute("drop database if exists " + name);
            statement.execute("create database " + name);
        }
        String own = url.substring(0, url.lastIndexOf('/') + 1) + name;
        if (script != null) {
            try (Connection connection = open(urlVariable, own); Statement statement = connection.createStatement()) {
                statement.execute(Files.readString(script));
            }
        }
        return own;
    }

    /** Skips the test unless the MariaDB source and target URLs lead to two servers. */
    public static void assumeMariaDbServers() {
        String source = System.getenv("TDP_TEST_MARIADB_SOURCE_URL");
        String target = System.getenv("TDP_TEST_MARIADB_TARGET_URL");
        assumeTrue(source != null && target != null, "needs the MariaDB test servers");
        assumeTrue(!target.substring(0, target.lastIndexOf('/')).equals(source.substring(0, source.lastIndexOf('/'))),
                "needs a MariaDB target server apart from the source server");
    }

    /**
     * The TARGET connection mariadb-target on the server of TDP_TEST_MARIADB_TARGET_URL, added on
     * first use, with these SOURCE=TARGET schema pairs. A MariaDB server is one database to the
     * provisioner (its identity is the server's), so it takes only one target connection, which
     * the tests share; and it must be another server than the sources' one.
     */
    public static String mariaDbTarget(String schemaMap) {
        assumeMariaDbServers();
        String url = System.getenv("TDP_TEST_MARIADB_TARGET_URL");
        Result result = cli("connection", "set", "--name", "mariadb-target", "--schema-map", schemaMap);
        if (result.exit() != 0) {
            result = cli("connection", "add", "--name", "mariadb-target", "--role", "TARGET", "--url", url,
                    "--user", System.getenv("TDP_TEST_DB_USER"), "--password-file", passwordFile().toString(),
                    "--schema-map", schemaMap);
        }
        if (result.exit() != 0) {
            throw new IllegalStateException(result.err());
        }
        return "mariadb-target";
    }

    /** The project folder, where stubs/data lies. */
    public static Path project(String path) {
        Path here = Path.of("").toAbsolutePath();
        while (!Files.exists(here.resolve("stubs"))) {
            here = here.getParent();
        }
        return here.resolve(path);
    }

    /** Runs a script of statements on a test database. */
    public static void sql(String urlVariable, String script) throws Exception {
        try (Connection connection = open(urlVariable); Statement statement = connection.createStatement()) {
            statement.execute(script);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
