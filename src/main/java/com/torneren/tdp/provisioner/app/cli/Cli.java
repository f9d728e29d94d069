/*
 * Maps a picocli command tree onto the provisioner's services and repositories and prints each
 * result as pretty JSON on the command's output writer. The static run method wires the writers
 * and installs a handler that turns any execution failure into a one-line JSON error. It then
 * executes the parsed subcommand and closes the Spring context in a finally block. Subcommands
 * reach shared state through their @ParentCommand link to the root Cli: its lazily started
 * context, its output writer and the connection lookup by name. Commands that start a run poll it
 * through waitFor, whose final status becomes the exit code. The static view methods turn entities
 * into maps for printing; the LinkedHashMap views keep a fixed key order and leave out absent
 * values.
 */
package com.torneren.tdp.provisioner.app.cli;

import com.torneren.tdp.dbmodel.schema.SchemaSnapshot;
import com.torneren.tdp.jdbc.PasswordSeal;
import com.torneren.tdp.provisioner.app.Application;
import com.torneren.tdp.provisioner.app.service.ConnectionService;
import com.torneren.tdp.provisioner.app.service.MaskingKeyService;
import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.service.RestoreService;
import com.torneren.tdp.provisioner.app.service.RunService;
import com.torneren.tdp.provisioner.app.service.TargetTablePreview;
import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.app.store.MaskingKeyEntity;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RunEntity;
import com.torneren.tdp.provisioner.app.store.RunRestoreEntity;
import com.torneren.tdp.provisioner.contracts.ContentException;
import com.torneren.tdp.provisioner.contracts.SchemaSnapshotJson;
import com.torneren.tdp.provisioner.core.crossengine.TargetAlignment;
import com.torneren.tdp.provisioner.core.crossengine.TargetNames;
import com.torneren.tdp.provisioner.core.crossengine.TargetPlanner;
import com.torneren.tdp.provisioner.core.crossengine.TargetTables;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingAlgorithm;
import com.torneren.tdp.provisioner.core.run.TargetSchemas;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.domain.PageRequest;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.ParentCommand;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Command-line interface to the provisioner. It runs the same services as
 * the API does. Secrets are never read from the command line; passwords
 * and keys come from files.
 * Every result goes to standard output as JSON, every failure to standard
 * error as a JSON error with the API code; the exit code is 0 for done, 1
 * for failed, 2 for a usage error and 4 for cancelled. The application
 * context is started without a web server.
 */
@Command(
        name = "tdp-provisioner",
        mixinStandardHelpOptions = true,
        versionProvider = Cli.Version.class,
        description = "Run approved plan versions into test databases. The provisioner"
                   + " database comes from TDP_PROVISIONER_DB_URL, TDP_PROVISIONER_DB_USER"
                   + " and the file tdp.provisioner.db.password in TDP_SECRETS_DIR. Use"
                   + " 'serve' to start the API.",
        subcommands = {
                Cli.Migrate.class, Cli.ConnectionCommand.class, Cli.KeyCommand.class,
                Cli.Algorithms.class, Cli.RunCommand.class, Cli.TargetTablesCommand.class,
                Cli.DraftDryRun.class,
                Cli.Runs.class, Cli.Show.class, Cli.Log.class, Cli.Plan.class, Cli.Cancel.class,
                Cli.RestoreCommand.class
        })
public final class Cli implements Callable<Integer> {

    /** Exit code of a run that was cancelled. */
    static final int CANCELLED = 4;

    // One shared mapper with default settings. It writes every result and error and reads the
    // snapshot and draft content files.
    static final JsonMapper JSON = JsonMapper.builder().build();

    // Copied once in the constructor and handed to the Spring builder when bean first starts the
    // context, so later changes to the caller's map have no effect.
    private final Map<String, Object> properties;
    // Stays null until the first bean call, so commands that use no beans, such as algorithms, key
    // generate and an offline target-tables preview, never start the application context. close
    // only acts once the context has been started.
    private ConfigurableApplicationContext context;
    // Set by run from the CommandLine's output writer before execution. print and key generate
    // both write here, so a writer supplied by the caller captures all results.
    PrintWriter out;

    /** The version shown by --version: the build version of this jar. */
    static final class Version implements CommandLine.IVersionProvider {
        @Override
        public String[] getVersion() {
            // The implementation version is read from the jar manifest. When the classes run
            // outside a packaged jar it is null, and the text development is shown instead.
            String version = Cli.class.getPackage().getImplementationVersion();
            return new String[]{"tdp-provisioner " + (version == null ? "development" : version)};
        }
    }

    /** The given properties are passed to the application context. */
    public Cli(Map<String, ?> properties) {
        // Map.copyOf makes an unmodifiable copy and rejects null keys and values, so every
        // property passed in must have a value.
        this.properties = Map.copyOf(properties);
    }

    public Cli() {
        // The no-argument form starts the context with no extra properties.
        this(Map.of());
    }

    /** Prints results and errors to the streams of the process. */
    public static int run(Cli cli, String... args) {
        // Passing null writers keeps picocli's default streams, the standard output and error of
        // the process.
        return run(cli, null, null, args);
    }

    /** Everything the command prints lands in these writers; a null writer keeps the default stream. */
    public static int run(Cli cli, PrintWriter out, PrintWriter err, String... args) {
        // The Cli instance itself is the root command, so picocli fills every subcommand's
        // @ParentCommand field with this same object and its shared state.
        CommandLine line = new CommandLine(cli);
        if (out != null) {
            line.setOut(out);
        }
        if (err != null) {
            line.setErr(err);
        }
        // Read back after the setters, so out is the caller's writer when one was given and
        // picocli's default otherwise.
        cli.out = line.getOut();
        // Only exceptions thrown while a command executes reach this handler. Parse errors, such
        // as a missing required option, go through picocli's own usage path, which returns 2.
        line.setExecutionExceptionHandler((e, commandLine, parseResult) -> {
            // These defaults apply to any exception without a ProvisionerException in its chain.
            // Only the simple class name is printed, not the exception's own message.
            String code = "INTERNAL_ERROR";
            String message = e.getClass().getSimpleName();
            // The cause chain is walked from the outer exception inward, and the first
            // ProvisionerException found wins. For example, a ProvisionerException wrapped in
            // another exception still reports its own code and message.
            for (Throwable c = e; c != null; c = c.getCause()) {
                if (c instanceof ProvisionerException p) {
                    code = p.code();
                    message = p.getMessage();
                    break;
                }
            }
            // Written as compact single-line JSON to the error writer, unlike results, which are
            // pretty printed to out.
            commandLine.getErr().println(JSON.writeValueAsString(Map.of("code", code, "message", message)));
            commandLine.getErr().flush();
            // Every execution failure maps to exit code 1, whatever error code the JSON carries.
            return 1;
        });
        try {
            // execute returns the Integer from the subcommand's call method, or the handler's 1 on
            // failure.
            return line.execute(args);
        } finally {
            // Closing in finally shuts down a started context even when the command throws or
            // returns early.
            cli.close();
        }
    }

    /** No subcommand: show the usage and report it as a usage error. */
    @Override
    public Integer call() {
        // A fresh CommandLine is built here only to render the usage text into out.
        new CommandLine(this).usage(out);
        return 2;
    }

    /** The application context is booted on the first bean lookup. */
    <T> T bean(Class<T> type) {
        // The first call pays the cost of booting Spring; every later call on the same Cli reuses
        // that context.
        if (context == null) {
            // WebApplicationType.NONE keeps the API server from starting. The constructor's
            // properties are handed to the builder as the context's default properties.
            context = new SpringApplicationBuilder(Application.class)
                    .web(WebApplicationType.NONE)
                    .properties(properties)
                    .logStartupInfo(false)
                    .run();
        }
        // getBean throws when the context has no unique bean of the requested type.
        return context.getBean(type);
    }

    void print(Object value) {
        // Pretty printed and flushed at once, so each result is written out before the command
        // returns, even when out wraps a buffered stream.
        out.println(JSON.writerWithDefaultPrettyPrinter().writeValueAsString(value));
        out.flush();
    }

    // Every change made from the command line is recorded against the operating system user as
    // user:name. Without a user.name system property the name is unknown.
    static Actor actor() {
        return Actor.internal("user:" + System.getProperty("user.name", "unknown"));
    }

    void close() {
        if (context != null) {
            context.close();
        }
    }

    ConnectionEntity connection(String name) {
        // Resolves a connection name to its entity. An unknown name raises a not-found
        // ProvisionerException, which the handler prints with its code and exit 1.
        return bean(Repositories.Connections.class).findByName(name)
               .orElseThrow(() -> ProvisionerException.notFound("Connection " + name));
    }

    @Command(name = "migrate", description = "Create or update the provisioner database")
    static final class Migrate implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Override
        public Integer call() {
            // Starting the context migrates the database; this lookup makes
            // sure that it came up and reaches it.
            cli.bean(Repositories.Runs.class).count();
            cli.print(Map.of("migrated", true));
            return 0;
        }
    }

    // A grouping command with no call method of its own; its subcommands reach the root Cli
    // through parent.cli.
    @Command(name = "connection", description = "Register and list source and target databases",
            subcommands = {ConnectionCommand.Add.class, ConnectionCommand.ListAll.class,
                    ConnectionCommand.Probe.class, ConnectionCommand.Set.class})
    static final class ConnectionCommand {
        @ParentCommand
        Cli cli;

        @Command(name = "add", description = "Register a connection; it is opened once to read its identity")
        static final class Add implements Callable<Integer> {
            @ParentCommand
            ConnectionCommand parent;

            @Option(names = "--name", required = true) String name;
            /**
             * The role is passed on to the service as the given text.
             */
            @Option(names = "--role", required = true, description = "SOURCE or TARGET") String role;
            @Option(names = "--source-id", description = "Indexer source ID, for SOURCE") UUID sourceId;
            @Option(names = "--url", required = true) String url;
            @Option(names = "--user", required = true) String user;
            @Option(names = "--password-file", description = "Absolute path of the password file")
            Path passwordFile;
            @Option(names = "--schema-map", description =
                    "TARGET only: SOURCE=TARGET schema pairs, separated by commas,"
                  + " such as SHOP=SHOP_T1,REF=REF_T1")
            String schemaMap;

            @Override
            public Integer call() {
                // The password itself is never passed. The file path is made absolute and handed
                // on as a file: reference, so it does not depend on the directory the process ran
                // in. Without the option the reference is null.
                String ref = passwordFile == null ? null : "file:" + passwordFile.toAbsolutePath();
                // schemaPairs of a missing option returns an empty list, so a connection added
                // without --schema-map is created with no pairs.
                parent.cli.print(view(parent.cli.bean(ConnectionService.class).create(
                        name, role, sourceId, url, user, ref, schemaPairs(schemaMap), actor())));
                return 0;
            }
        }

        @Command(name = "list", description = "List connections")
        static final class ListAll implements Callable<Integer> {
            @ParentCommand
            ConnectionCommand parent;

            @Override
            public Integer call() {
                // Each connection goes through view, so a sealed password shows only as a flag.
                parent.cli.print(parent.cli.bean(ConnectionService.class).list().stream().map(Cli::view).toList());
                return 0;
            }
        }

        @Command(name = "probe", description = "Open a connection and show what the database reports")
        static final class Probe implements Callable<Integer> {
            @ParentCommand
            ConnectionCommand parent;

            @Option(names = "--name", required = true) String name;

            @Override
            public Integer call() {
                // The connection is looked up by name first and then probed by its ID.
                ServerFacts facts = parent.cli.bean(ConnectionService.class)
                        .probe(parent.cli.connection(name).getId(), actor());
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("engine", facts.engine());
                m.put("version", facts.version());
                m.put("user", facts.user());
                m.put("databaseIdentity", facts.identity().toString());
                // Capabilities are printed by enum name and sorted, so the output order does not
                // depend on the set's iteration order.
                m.put("capabilities", facts.capabilities().stream().map(Enum::name).sorted().toList());
                m.put("warnings", facts.warnings());
                parent.cli.print(m);
                return 0;
            }
        }

        @Command(name = "set", description = "Change a connection")
        static final class Set implements Callable<Integer> {
            @ParentCommand
            ConnectionCommand parent;

            @Option(names = "--name", required = true) String name;
            @Option(names = "--url") String url;
            @Option(names = "--user") String user;
            @Option(names = "--password-file") Path passwordFile;
            @Option(names = "--status", description = "ACTIVE or DISABLED") String status;
            @Option(names = "--schema-map", description =
                    "TARGET only: the new SOURCE=TARGET schema pairs, separated"
                  + " by commas; an empty value removes every pair")
            String schemaMap;

            @Override
            public Integer call() {
                // Each option that is left out stays null and is passed to update that way.
                String ref = passwordFile == null ? null : "file:" + passwordFile.toAbsolutePath();
                // The schema map has three cases. An absent option passes null; an empty value
                // passes an empty list, which the option text says removes every pair; A=B pairs
                // pass the new list. The two trailing nulls are update arguments this command
                // never sets.
                parent.cli.print(view(parent.cli.bean(ConnectionService.class).update(
                        parent.cli.connection(name).getId(), url, user, ref, status,
                        schemaMap == null ? null : schemaPairs(schemaMap), null, null, actor())));
                return 0;
            }
        }
    }

    @Command(name = "key", description = "Masking key references",
            subcommands = {KeyCommand.Generate.class, KeyCommand.Add.class,
                    KeyCommand.ListAll.class, KeyCommand.Retire.class})
    static final class KeyCommand {
        @ParentCommand
        Cli cli;

        @Command(name = "generate", description = "Write a new random key file that only its owner can read")
        static final class Generate implements Callable<Integer> {
            @ParentCommand
            KeyCommand parent;

            @Option(names = "--file", required = true) Path file;

            @Override
            public Integer call() {
                // The key file is written by the service's static method, so generating a key does
                // not start the application context.
                MaskingKeyService.generate(file);
                // The path is printed as a JSON object, like every other result.
                parent.cli.out.println(JSON.writeValueAsString(Map.of("file", file.toAbsolutePath().toString())));
                parent.cli.out.flush();
                return 0;
            }
        }

        @Command(name = "add", description = "Add the next version of a key; the new version becomes active")
        static final class Add implements Callable<Integer> {
            @ParentCommand
            KeyCommand parent;

            @Option(names = "--name", required = true, description = "The consistency key, for example CUSTOMER_NO")
            String name;
            @Option(names = "--file", required = true, description = "Absolute path of the key file")
            Path file;

            @Override
            public Integer call() {
                // The key is registered as an absolute file: reference; this command does not read
                // the key material.
                parent.cli.print(view(parent.cli.bean(MaskingKeyService.class)
                        .add(name, "file:" + file.toAbsolutePath(), actor())));
                return 0;
            }
        }

        @Command(name = "list", description = "List key references")
        static final class ListAll implements Callable<Integer> {
            @ParentCommand
            KeyCommand parent;

            @Override
            public Integer call() {
                parent.cli.print(parent.cli.bean(MaskingKeyService.class).list().stream().map(Cli::view).toList());
                return 0;
            }
        }

        @Command(name = "retire", description = "Retire a key version")
        static final class Retire implements Callable<Integer> {
            @ParentCommand
            KeyCommand parent;

            /**
             * The key version is chosen by the ID that key list prints.
             */
            @Option(names = "--id", required = true) UUID id;

            @Override
            public Integer call() {
                parent.cli.print(view(parent.cli.bean(MaskingKeyService.class).retire(id, actor())));
                return 0;
            }
        }
    }

    @Command(name = "restore", description = "Undo records of a target: changes of runs that are not undone yet",
            subcommands = {RestoreCommand.ListAll.class, RestoreCommand.Apply.class,
                    RestoreCommand.Discard.class})
    static final class RestoreCommand {
        @ParentCommand
        Cli cli;

        @Command(name = "list", description = "List the undo records of a target, newest first")
        static final class ListAll implements Callable<Integer> {
            @ParentCommand
            RestoreCommand parent;

            @Option(names = "--target", required = true, description = "The target connection")
            String target;
            @Option(names = "--open", description = "Only records that are not undone yet")
            boolean open;
            /**
             * At most this many records, 100 by default, are requested from the service.
             */
            @Option(names = "--limit", defaultValue = "100") int limit;

            @Override
            public Integer call() {
                parent.cli.print(parent.cli.bean(RestoreService.class)
                        .list(parent.cli.connection(target).getId(), open, limit).stream()
                        .map(Cli::view).toList());
                return 0;
            }
        }

        @Command(name = "apply", description = "Undo the open changes on a target now, as the next run would;"
                                             + " exit 1 when one fails")
        static final class Apply implements Callable<Integer> {
            @ParentCommand
            RestoreCommand parent;

            @Option(names = "--target", required = true, description = "The target connection")
            String target;

            @Override
            public Integer call() {
                List<RestoreService.Applied> applied = parent.cli.bean(RestoreService.class)
                        .apply(parent.cli.connection(target).getId(), actor());
                // Each record is printed with its view plus the result and, when present, the
                // error code. view returns a mutable LinkedHashMap, so these keys can be added to
                // it.
                parent.cli.print(applied.stream().map(a -> {
                    Map<String, Object> m = Cli.view(a.record());
                    m.put("result", a.result());
                    if (a.errorCode() != null) {
                        m.put("errorCode", a.errorCode());
                    }
                    return m;
                }).toList());
                // A single FAILED result makes the whole command exit 1, while the printed list
                // still holds every record.
                return applied.stream().anyMatch(a -> a.result().equals("FAILED")) ? 1 : 0;
            }
        }

        @Command(name = "discard", description = "Give up the open records of a target without touching it")
        static final class Discard implements Callable<Integer> {
            @ParentCommand
            RestoreCommand parent;

            @Option(names = "--target", required = true, description = "The target connection")
            String target;

            @Override
            public Integer call() {
                // The service returns the records it gave up, and they are printed through the
                // undo-record view.
                parent.cli.print(parent.cli.bean(RestoreService.class)
                        .discard(parent.cli.connection(target).getId(), actor()).stream()
                        .map(Cli::view).toList());
                return 0;
            }
        }
    }

    @Command(name = "algorithms", description = "List the masking algorithms")
    static final class Algorithms implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Override
        public Integer call() {
            // The catalog comes from a static builtIn call, so listing algorithms needs no
            // database.
            cli.print(AlgorithmCatalog.builtIn().all().stream().map(Cli::view).toList());
            return 0;
        }
    }

    @Command(name = "run", description = "Run an approved plan version and wait for the end; exit 1 when it fails")
    static final class RunCommand implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Option(names = "--plan-version", required = true) UUID planVersion;
        @Option(names = "--source", required = true, description = "Name of the source connection")
        String source;
        @Option(names = "--target", description = "Name of the target connection; optional with --dry-run")
        String target;
        @Option(names = "--dry-run", description = "Check selection and masking without writing")
        boolean dryRun;
        @Option(names = "--debug", description = "Keep DEBUG entries in the run log")
        boolean debug;
        @Option(names = "--create-target", description =
                "Create missing target schemas and tables before preflight;"
              + " never drops or alters. A dry run only reports what it would create")
        boolean createTarget;
        @Option(names = "--align-target", description =
                "Apply additive changes to existing target tables before"
              + " preflight: add nullable or defaulted columns, widen types,"
              + " add indexes and foreign keys. Never drops or narrows. A dry"
              + " run only reports them")
        boolean alignTarget;
        @Option(names = "--align-fingerprint", description =
                "With --align-target: the alignment fingerprint that"
              + " target-tables printed. The run stops before it changes"
              + " anything when its changes differ")
        String alignFingerprint;
        @Option(names = "--mark-target", description =
                "After a successful load, write the run ID and the plan"
              + " content hash into the table TDP_EVIDENCE_MARK of the"
              + " first target schema")
        boolean markTarget;

        @Override
        public Integer call() throws InterruptedException {
            // Without --target a null target ID is passed, which the option text allows for dry
            // runs. The null sixth argument is a StartRun field this command leaves unset.
            RunEntity run = cli.bean(RunService.class).start(new RunService.StartRun(planVersion,
                    cli.connection(source).getId(), target == null ? null : cli.connection(target).getId(),
                    dryRun, debug, null, createTarget, alignTarget, alignFingerprint, markTarget),
                    actor());
            // start returns the run record without waiting. waitFor then blocks until the run
            // finishes and turns its status into the exit code.
            return cli.waitFor(run.getId());
        }
    }

    @Command(name = "target-tables",
            description = "Show the subset's tables in the target's engine,"
                        + " the statements a run with --create-target would run"
                        + " and the changes of existing tables a run with"
                        + " --align-target would apply; changes nothing."
                        + " Exit 1 when blocked")
    static final class TargetTablesCommand implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Option(names = "--plan-version") UUID planVersion;
        @Option(names = "--source", description = "Name of the source connection")
        String source;
        @Option(names = "--target", description = "Name of the target connection")
        String target;
        @Option(names = "--save-snapshot", description = "Write the source schema to this file")
        Path saveSnapshot;
        @Option(names = "--snapshot", description = "Read a saved schema and plan without a database")
        Path snapshot;
        @Option(names = "--target-engine") String targetEngine;
        @Option(names = "--target-release") Integer targetRelease;

        @Override
        public Integer call() {
            // The offline mode needs no database: it plans from a saved
            // schema snapshot for the given target engine and release.
            if (snapshot != null) {
                // offline checks its own option set and never calls bean, so no context is
                // started.
                return offline();
            }
            // Live mode needs plan version, source and target, and it rejects the offline-only
            // engine and release options, so the two modes cannot be mixed.
            if (planVersion == null || source == null || target == null
                    || targetEngine != null || targetRelease != null) {
                throw ProvisionerException.invalid(
                        "Specify --plan-version, --source and --target for a live preview");
            }
            // The preview returns both the result to print and the source schema snapshot it was
            // built from.
            TargetTablePreview.Preview preview = cli.bean(TargetTablePreview.class)
                    .previewWithSnapshot(planVersion, cli.connection(source).getId(),
                            cli.connection(target).getId(), actor());
            if (saveSnapshot != null) {
                try {
                    // The snapshot is written, with a trailing newline, in the JSON form that
                    // --snapshot reads back in offline mode. An existing file at that path is
                    // overwritten.
                    Files.writeString(saveSnapshot,
                            JSON.writerWithDefaultPrettyPrinter()
                                    .writeValueAsString(SchemaSnapshotJson.write(preview.snapshot())) + "\n");
                } catch (IOException e) {
                    // The IOException is not attached as the cause, so only this message reaches
                    // the error output.
                    throw ProvisionerException.invalid("Could not write the schema snapshot");
                }
            }
            // The alignment's fingerprint is a method, not a field: it is added so that it can be
            // passed to run --align-fingerprint.
            var printed = JSON.valueToTree(preview.result());
            ((ObjectNode) printed.get("alignment")).put("fingerprint", preview.result().alignment().fingerprint());
            // The tree is printed rather than the result record, so the added fingerprint appears
            // in the output.
            cli.print(printed);
            // Exit 1 when the plan is blocked, even though the preview itself succeeded.
            return preview.result().blocked() ? 1 : 0;
        }

        private int offline() {
            // Offline mode mirrors the live check. Snapshot, engine and release are required, and
            // every live option, including --save-snapshot, is rejected.
            if (planVersion != null || source != null || target != null
                    || saveSnapshot != null || targetEngine == null || targetRelease == null) {
                throw ProvisionerException.invalid(
                        "Specify --snapshot, --target-engine and --target-release for an offline preview");
            }
            SchemaSnapshot schema;
            try {
                // Read, JSON and content errors all collapse into the same invalid-input error.
                schema = SchemaSnapshotJson.parse(JSON.readTree(Files.readString(snapshot)));
            } catch (IOException | JacksonException | ContentException e) {
                throw ProvisionerException.invalid("Could not read a valid schema snapshot");
            }
            // The target dialect comes from the options, while the source dialect comes from the
            // engine and release recorded in the snapshot.
            TypeDialect dialect = dialect(targetEngine, targetRelease);
            // Offline, target schemas keep their source names.
            TargetNames.Converter converter = new TargetNames.Converter(
                    dialect(schema.engine(), schema.release()), dialect, TargetSchemas.SAME);
            // Planning works entirely in memory on the parsed snapshot; no connection is opened.
            TargetTables.Plan result = TargetPlanner.plan(schema, converter);
            // The offline result has the same shape as the live preview. Every schema and table
            // gets false as its flag because no target database is read, and the alignment is
            // TargetAlignment.Plan.NONE.
            cli.print(new TargetTablePreview.Result(result.sourceEngine(), result.targetEngine(),
                    result.schemas().stream().map(
                            n -> new TargetTablePreview.SchemaState(n, false)).toList(),
                    result.tables().stream().map(
                            t -> new TargetTablePreview.Table(t.source().toString(),
                                    t.target().name().toString(), false, t.columns())).toList(),
                    result.findings(), result.statements(dialect), result.blocked(),
                    TargetAlignment.Plan.NONE));
            // The exit rule matches the live preview: 1 when the plan is blocked, otherwise 0.
            return result.blocked() ? 1 : 0;
        }

        /**
         * Builds a type dialect for an engine name and release number by way of the connector
         * registered for that engine.
         */
        private static TypeDialect dialect(String engine, int major) {
            // Connectors are found with ServiceLoader and matched on their engine string, and the
            // first match is used. An engine with no connector is an invalid-input error.
            Connector connector = ServiceLoader.load(Connector.class).stream()
                    .map(ServiceLoader.Provider::get)
                    .filter(c -> engine.equals(c.engine()))
                    .findFirst()
                    .orElseThrow(() -> ProvisionerException.invalid("Unknown database engine"));
            // The facts hold the release, a per-engine number and a default schema name. For
            // example, oracle with release 11 gives 30 and USERS, while release 19 gives 128;
            // postgresql gives 63 and public; any other engine gives 64 and no schema name.
            DialectFacts facts = switch (engine) {
                case "postgresql" -> new DialectFacts(major, 63, "public");
                case "oracle" -> new DialectFacts(major, major < 12 ? 30 : 128, "USERS");
                default -> new DialectFacts(major, 64, null);
            };
            // A release below 1 is rejected before the connector builds a dialect from these
            // facts.
            if (major < 1) {
                throw ProvisionerException.invalid("The database release must be positive");
            }
            return connector.dialect(facts);
        }
    }

    @Command(name = "draft-dry-run", description = "Dry-run draft content from a file and wait for the end")
    static final class DraftDryRun implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Option(names = "--plan-id", required = true) UUID planId;
        @Option(names = "--content", required = true, description = "JSON file with the plan content") Path content;
        @Option(names = "--source", required = true, description = "Name of the source connection")
        String source;
        @Option(names = "--debug") boolean debug;

        @Override
        public Integer call() throws Exception {
            // The whole file is parsed as one JSON tree. A read or parse failure propagates to the
            // execution handler, which reports the exception's class name and exits 1.
            JsonNode node = JSON.readTree(Files.readString(content));
            // The null argument is a StartDraft field left unset, and this command always passes
            // true as the final argument.
            RunEntity run = cli.bean(RunService.class).startDraft(
                    new RunService.StartDraft(planId, node, null, cli.connection(source).getId(), debug, true),
                    actor());
            return cli.waitFor(run.getId());
        }
    }

    /** Polls the run until it reaches a final state; 0 means done, 1 failed, 4 cancelled. */
    int waitFor(UUID id) throws InterruptedException {
        // All polling goes through the same RunService bean.
        RunService runs = bean(RunService.class);
        RunEntity r = runs.get(id);
        while (!r.finished()) {
            // Polls every 500 milliseconds with no timeout, so the command waits as long as the
            // run takes. An interrupt ends the wait with InterruptedException.
            Thread.sleep(500);
            r = runs.get(id);
        }
        // The final run is printed once, after polling stops.
        print(view(r));
        // SUCCEEDED gives 0 and CANCELLED gives 4; every other final status gives 1.
        return switch (r.getStatus()) {
            case "SUCCEEDED" -> 0;
            case "CANCELLED" -> CANCELLED;
            default -> 1;
        };
    }

    @Command(name = "runs", description = "List runs, newest first")
    static final class Runs implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Option(names = "--limit", defaultValue = "20") int limit;

        @Override
        public Integer call() {
            // PageRequest.of(0, limit) takes the first page, so at most limit runs are printed, 20
            // by default. PageRequest rejects a limit below 1.
            cli.print(cli.bean(Repositories.Runs.class)
                    .findAllByOrderByCreatedAtDesc(PageRequest.of(0, limit))
                    .stream().map(Cli::view).toList());
            return 0;
        }
    }

    @Command(name = "show", description = "Show a run with its tables, links and checks")
    static final class Show implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Option(names = "--run", required = true) UUID run;

        @Override
        public Integer call() {
            // The run view is copied into a new LinkedHashMap before the extra keys are added,
            // which keeps the run fields first in the output.
            Map<String, Object> m = new LinkedHashMap<>(view(cli.bean(RunService.class).get(run)));
            // The open undo records of this run are printed as the service returns them.
            m.put("openRestores", cli.bean(RestoreService.class).openOf(run));
            // Some values pass through String.valueOf, so they print as text, and a null becomes
            // the string null.
            m.put("tables", cli.bean(Repositories.RunTables.class)
                    .findByRunIdOrderByObjectNameAsc(run).stream()
                    .map(t -> Map.of("name", t.getObjectName(),
                            "rowIdentity", String.valueOf(t.getRowIdentity()),
                            "selectedRows", t.getSelectedRows(), "writtenRows", String.valueOf(t.getWrittenRows())))
                    .toList());
            m.put("links", cli.bean(Repositories.RunLinks.class)
                    .findByRunIdOrderByLinkNameAsc(run).stream()
                    .map(l -> Map.of("name", String.valueOf(l.getLinkName()),
                            "rowsToParents", l.getRowsToParents(), "rowsToChildren", l.getRowsToChildren(),
                            "missingParents", l.getMissingParents(), "cycleStrategy", l.getCycleStrategy()))
                    .toList());
            m.put("checks", cli.bean(Repositories.RunChecks.class)
                    .findByRunIdOrderByKindAscObjectNameAsc(run).stream()
                    .map(c -> Map.of("kind", c.getKind(), "name", String.valueOf(c.getObjectName()),
                            "expected", c.getExpected(), "actual", c.getActual(), "status", c.getStatus()))
                    .toList());
            cli.print(m);
            return 0;
        }
    }

    @Command(name = "log", description = "Show the log of a run")
    static final class Log implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Option(names = "--run", required = true) UUID run;
        @Option(names = "--level", defaultValue = "INFO", description = "Lowest level: ERROR, WARN, INFO or DEBUG")
        String level;

        @Override
        public Integer call() {
            // The list runs from most to least severe, so the sublist up to the chosen level holds
            // that level and every more severe one. For example, INFO gives ERROR, WARN and INFO.
            List<String> levels = List.of("ERROR", "WARN", "INFO", "DEBUG");
            int at = levels.indexOf(level);
            // Matching is exact and case-sensitive, so a value such as info is rejected.
            if (at < 0) {
                throw ProvisionerException.invalid("level must be ERROR, WARN, INFO or DEBUG");
            }
            // Only one page of at most 5000 entries is fetched, so a longer log is cut off at that
            // count.
            cli.print(cli.bean(Repositories.RunLogs.class).page(run, 0L,
                            levels.subList(0, at + 1), PageRequest.of(0, 5000)).stream()
                    .map(l -> {
                        // Optional fields are left out instead of being printed as null.
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("at", l.getLoggedAt().toString());
                        m.put("level", l.getLogLevel());
                        m.put("phase", l.getPhase());
                        m.put("step", l.getStep());
                        m.put("event", l.getEvent());
                        if (l.getObjectName() != null) {
                            m.put("object", l.getObjectName());
                        }
                        if (l.getRowCount() != null) {
                            m.put("rows", l.getRowCount());
                        }
                        if (l.getErrorCode() != null) {
                            m.put("code", l.getErrorCode());
                        }
                        m.put("message", l.getMessage());
                        return m;
                    })
                    .toList());
            return 0;
        }
    }

    @Command(name = "plan", description = "Show the execution plan of a run")
    static final class Plan implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Option(names = "--run", required = true) UUID run;

        @Override
        public Integer call() {
            // The run is fetched by its ID, and its stored execution plan map is printed as is.
            Map<String, Object> plan = cli.bean(RunService.class).get(run).getExecutionPlan();
            // A run without an execution plan prints an empty JSON object instead of null.
            cli.print(plan == null ? Map.of() : plan);
            return 0;
        }
    }

    @Command(name = "cancel", description = "Cancel a queued or running run of this process")
    static final class Cancel implements Callable<Integer> {
        @ParentCommand
        Cli cli;

        @Option(names = "--run", required = true) UUID run;

        @Override
        public Integer call() {
            // The run returned by cancel is printed through the run view; errors from cancel reach
            // the execution handler.
            cli.print(view(cli.bean(RunService.class).cancel(run, actor())));
            return 0;
        }
    }

    // --- views -----------------------------------------------------------

    /** "A=B,C=D" into schema pairs; an empty value gives no pairs. */
    static List<TargetSchemas.Pair> schemaPairs(String value) {
        // A new mutable list is returned on each call.
        List<TargetSchemas.Pair> pairs = new ArrayList<>();
        // A null, empty or blank value gives no pairs, which is how an empty --schema-map on set
        // clears the map.
        if (value == null || value.isBlank()) {
            return pairs;
        }
        // The -1 limit keeps trailing empty items. For example, A=B, splits into A=B and an empty
        // item, which has no equals sign and is rejected.
        for (String item : value.split(",", -1)) {
            int eq = item.indexOf('=');
            // Each item needs exactly one equals sign. SHOP=SHOP_T1 passes, SHOP fails for having
            // none and A=B=C fails for having a second one.
            if (eq < 0 || item.indexOf('=', eq + 1) >= 0) {
                throw ProvisionerException.invalid(
                        "A schema pair is SOURCE=TARGET, such as SHOP=SHOP_T1");
            }
            // Both sides are taken as written, without trimming. SHOP= gives an empty target name
            // and =X an empty source name; neither is checked here.
            pairs.add(new TargetSchemas.Pair(item.substring(0, eq), item.substring(eq + 1)));
        }
        return pairs;
    }

    static Map<String, Object> view(ConnectionEntity c) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys go in a fixed order, and optional values are added only when set, so the JSON has
        // no null fields for them.
        m.put("id", c.getId().toString());
        m.put("name", c.getName());
        m.put("role", c.getRole());
        if (c.getSourceId() != null) {
            m.put("sourceId", c.getSourceId().toString());
        }
        if (c.getTestDatabaseSourceId() != null) {
            m.put("testDatabaseSourceId", c.getTestDatabaseSourceId().toString());
        }
        m.put("url", c.getUrl());
        m.put("user", c.getUsername());
        // A stored password is never shown: only its presence. A file
        // reference is shown as the reference.
        if (PasswordSeal.isSealed(c.getSecretRef())) {
            m.put("storedPassword", true);
        } else if (c.getSecretRef() != null) {
            m.put("secretRef", c.getSecretRef());
        }
        m.put("status", c.getStatus());
        if (c.getEngine() != null) {
            m.put("engine", c.getEngine());
        }
        if (c.getDatabaseIdentity() != null) {
            m.put("databaseIdentity", c.getDatabaseIdentity());
        }
        // The schema map is shown only when it is not the same-name mapping.
        if (!c.getSchemas().same()) {
            m.put("schemaMap", c.getSchemas().pairs().stream()
                    .map(p -> Map.of("source", p.source(), "target", p.target())).toList());
        }
        return m;
    }

    static Map<String, Object> view(MaskingKeyEntity k) {
        // Map.of has no defined iteration order, so the key order of this view in the printed JSON
        // can vary.
        return Map.of("id", k.getId().toString(), "name", k.getName(), "version", k.getVersion(),
                "secretRef", k.getSecretRef(), "status", k.getStatus());
    }

    static Map<String, Object> view(MaskingAlgorithm a) {
        // Supported types are printed by enum name and sorted.
        return Map.of("code", a.code(), "version", a.version(), "unique", a.unique(), "keyed", a.keyed(),
                "types", a.types().stream().map(Enum::name).sorted().toList(),
                "title", a.title(), "description", a.description());
    }

    /** One undo record. */
    static Map<String, Object> view(RunRestoreEntity r) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The record ID goes in as it is, while the run ID is turned into a string.
        m.put("id", r.getId());
        m.put("runId", r.getRunId().toString());
        m.put("kind", r.getKind());
        m.put("object", r.getObjectName());
        m.put("state", r.getState());
        m.put("openedAt", r.getOpenedAt().toString());
        if (r.getClosedAt() != null) {
            m.put("closedAt", r.getClosedAt().toString());
        }
        if (r.getClosedBy() != null) {
            m.put("closedBy", r.getClosedBy());
        }
        return m;
    }

    static Map<String, Object> view(RunEntity r) {
        // Boolean flags of the run appear only when true, except targetChanged, which is always
        // printed.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", r.getId().toString());
        m.put("kind", r.getKind());
        m.put("status", r.getStatus());
        if (r.getPhase() != null) {
            m.put("phase", r.getPhase());
        }
        m.put("targetChanged", r.isTargetChanged());
        if (r.getPlanVersionId() != null) {
            m.put("planVersionId", r.getPlanVersionId().toString());
        }
        if (r.isCreateTarget()) {
            m.put("createTarget", true);
        }
        if (r.isAlignTarget()) {
            m.put("alignTarget", true);
        }
        if (r.getAlignFingerprint() != null) {
            m.put("alignFingerprint", r.getAlignFingerprint());
        }
        if (r.isMarkTarget()) {
            m.put("markTarget", true);
        }
        if (r.getSelectedRows() != null) {
            m.put("selectedRows", r.getSelectedRows());
        }
        if (r.getSourceSnapshot() != null) {
            m.put("sourceSnapshot", r.getSourceSnapshot());
        }
        // The target schema map is listed only when it differs from the same-name mapping.
        if (!r.getTargetSchemas().same()) {
            m.put("targetSchemaMap", r.getTargetSchemas().pairs().stream()
                    .map(p -> Map.of("source", p.source(), "target", p.target())).toList());
        }
        if (r.getErrorCode() != null) {
            m.put("errorCode", r.getErrorCode());
        }
        if (r.getErrorMessage() != null) {
            m.put("errorMessage", r.getErrorMessage());
        }
        // createdAt is always printed; finishedAt appears only once the run has one.
        m.put("createdAt", r.getCreatedAt().toString());
        if (r.getFinishedAt() != null) {
            m.put("finishedAt", r.getFinishedAt().toString());
        }
        return m;
    }
}
