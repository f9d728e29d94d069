import java.net.URI;
import java.nio.file.Path;
import java.util.List;

/**
 * Starts the stand-ins for the peers the provisioner cannot reach here: the token issuer
 * ({@link Issuer}), the Designer ({@link Designer}) and the Indexer ({@link Indexer}), each on
 * its loopback port. With no arguments all three run; otherwise the ones named
 * (issuer, designer, indexer). Settings come from the environment:
 *
 * <ul>
 *   <li>STUB_ISSUER: the issuer URL, the iss of its tokens and where the others fetch its key set
 *       (default http://127.0.0.1:8095; its port is the issuer's port)</li>
 *   <li>STUB_DESIGNER_PORT (8096), STUB_INDEXER_PORT (8097)</li>
 *   <li>STUB_DATA: the data folder with designer/ and indexer/ (default stubs/data)</li>
 *   <li>STUB_JOB_CLIENT: the job client's id (default tdp-provisioner-jobs);
 *       STUB_JOB_SECRET: its secret (default stand-in-secret; empty refuses secrets);
 *       STUB_JOB_KEY: a PEM file with its RSA key, for private_key_jwt (none by default)</li>
 *   <li>STUB_INDEXER_VALUES: off makes the Indexer store no values (default on)</li>
 * </ul>
 *
 * Run as {@code java -cp $(cat stubs/target/classpath) stubs/Stubs.java}, or with stubs/start.sh.
 */
public final class Stubs {

    private Stubs() {}

    public static void main(String[] args) throws Exception {
        List<String> which = args.length == 0 ? List.of("issuer", "designer", "indexer") : List.of(args);
        String issuerUrl = env("STUB_ISSUER", "http://127.0.0.1:8095").replaceAll("/+$", "");
        Path data = Path.of(env("STUB_DATA", "stubs/data")).toAbsolutePath();
        StubHttp.TokenCheck tokens = new StubHttp.TokenCheck(issuerUrl);
        for (String name : which) {
            switch (name) {
                case "issuer" -> {
                    String key = env("STUB_JOB_KEY", "");
                    new Issuer(issuerUrl, env("STUB_JOB_CLIENT", "tdp-provisioner-jobs"),
                            env("STUB_JOB_SECRET", "stand-in-secret"),
                            key.isBlank() ? null : Path.of(key)).http().start(URI.create(issuerUrl).getPort());
                    System.err.println("issuer: " + issuerUrl);
                }
                case "designer" -> {
                    int port = Integer.parseInt(env("STUB_DESIGNER_PORT", "8096"));
                    new Designer(data.resolve("designer")).http(tokens).start(port);
                    System.err.println("designer: http://127.0.0.1:" + port + " from " + data.resolve("designer"));
                }
                case "indexer" -> {
                    int port = Integer.parseInt(env("STUB_INDEXER_PORT", "8097"));
                    new Indexer(data.resolve("indexer"), !"off".equals(env("STUB_INDEXER_VALUES", "on")))
                            .http(tokens).start(port);
                    System.err.println("indexer: http://127.0.0.1:" + port + " from " + data.resolve("indexer"));
                }
                default -> throw new IllegalArgumentException("Unknown stand-in " + name
                        + "; name issuer, designer or indexer");
            }
        }
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null ? fallback : value;
    }
}
