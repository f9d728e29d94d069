package com.torneren.tdp.provisioner.app;

import com.torneren.tdp.provisioner.app.cli.Cli;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Single binary for all execution modes:
 *
 * <ul>
 *   <li><b>serve</b> - the long-running REST service;</li>
 *   <li><b>health</b> - an HTTP probe of a running instance;</li>
 *   <li>anything else - the command line, which gets all arguments.</li>
 * </ul>
 */
@SpringBootApplication
@EnableScheduling
public class Application {

    /**
     * With no arguments the mode is empty, so the default branch runs the command line.
     */
    public static void main(final String[] args) {
        final String mode = args.length > 0 ? args[0] : "";
        // Only serve gets the arguments without the mode word. With no arguments, rest is the same
        // empty array.
        final String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        switch (mode) {
            case "serve" -> SpringApplication.run(Application.class, rest);
            // the exit status reports the health
            case "health" -> System.exit(health());
            default -> {
                // no mode = CLI: log events go to stderr so stdout keeps the operational output
                System.setProperty("TDP_LOG_TARGET", "System.err");
                // The command line gets every argument, mode word included, because anything other
                // than serve or health is its own command.
                System.exit(Cli.run(new Cli(), args));
            }
        }
    }

    /** Probes the health route of the running instance; 0 when it answers 200 and reports UP. */
    static int health() {
        // 8093 matches the server URL in the OpenAPI contract. SERVER_PORT must match the port the
        // instance listens on.
        final var port = System.getenv().getOrDefault("SERVER_PORT", "8093");
        // Connecting may take up to 3 s and the whole request up to 5 s, so the probe ends in
        // about 5 s even against a hung instance.
        try (var http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()) {
            final var request = HttpRequest
                    .newBuilder(URI.create("http://127.0.0.1:" + port + "/actuator/health"))
                    .timeout(Duration.ofSeconds(5))
                    .build();
            final var response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Both must hold: a 200 whose body lacks the quoted "UP" still counts as unhealthy.
            return response.statusCode() == 200 && response.body().contains("\"UP\"") ? 0 : 1;
        } catch (Exception e) {
            // Refused connections, timeouts and interrupts all exit 1; the probe never throws.
            return 1;
        }
    }
}
