/*
 * Runs one provisioning request from start to outcome: execute and preview each build a fresh
 * Execution, whose run method calls phases and turns any exception into a Status, an error code
 * and a final log entry after closing every session it opened. phases goes in a fixed order: open
 * and probe sessions, compile the plan, check the plan version, the database identities and the
 * masking keys, then either prepare a cross-engine target or only undo open restores, then run
 * preflight, open the snapshot, select rows, check masking and, for a real run, load and verify.
 * Execution fields hold state shared across phases: plan, selection, store, cross and
 * targetConnector, which crossEngine swaps for a MappedTarget so that preflight, checks and load
 * see target names and conversions. preview sets previewTable before run, so no target is opened
 * and phases returns right after sampling rows.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.CompileException;
import com.torneren.tdp.provisioner.core.compile.Compiler;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.Problem;
import com.torneren.tdp.provisioner.core.compile.SequencePlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.crossengine.CrossEnginePreflight;
import com.torneren.tdp.provisioner.core.crossengine.MappedTarget;
import com.torneren.tdp.provisioner.core.crossengine.TargetAlignment;
import com.torneren.tdp.provisioner.core.crossengine.TargetNames;
import com.torneren.tdp.provisioner.core.crossengine.TargetPlanner;
import com.torneren.tdp.provisioner.core.crossengine.TargetTables;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.plan.PlanStatus;
import com.torneren.tdp.provisioner.core.plan.PlanVersion;
import com.torneren.tdp.provisioner.core.select.IdentityEncoder;
import com.torneren.tdp.provisioner.core.select.RowStore;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.Limits;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.types.SourceSchemaReader;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Connector-neutral provisioning kernel: selects and masks rows from a source
 * snapshot, loads them into the target and verifies the result. Source and
 * target may be different engines; dry runs change nothing. Changes an earlier
 * run left open on the target are recorded in a journal and undone at the
 * start of the next run.
 */
public final class RunEngine {

    /**
     * Source-side connector: probes the source, reads its dialect and catalog, opens the snapshot
     * and feeds selection and masking checks.
     */
    private final Connector connector;
    /**
     * Unmapped target connector, used for probing, dialect, DDL, recovery and the evidence mark;
     * each Execution starts its targetConnector with it and may replace that with a mapped
     * wrapper.
     */
    private final Connector targetBase;
    private final AlgorithmCatalog catalog;
    /**
     * Passed to every RunLog and used for the timestamp of the evidence mark.
     */
    private final Clock clock;

    public enum Kind {
        /** Approved plan against its target. */
        RUN,
        /** Approved plan, no target writes. */
        DRY_RUN,
        /** Draft content, no target. */
        DRAFT_DRY_RUN;

        /** Whether the run never writes to the target. */
        public boolean dry() {
            // DRY_RUN and DRAFT_DRY_RUN both count as dry, so every dry() branch treats them
            // alike; only nativeMaskCheck and phases tell them apart.
            return this != RUN;
        }
    }

    /**
     * run maps each failure onto one of these: a RunException code of CANCELLED or
     * SCHEMA_CONFIRMATION_REQUIRED picks its own status, and everything else that fails becomes
     * FAILED.
     */
    public enum Status {
        SUCCEEDED,
        /** The run waits for an explicit schema confirmation. */
        AWAITING_CONFIRMATION,
        FAILED,
        CANCELLED
    }

    /** Everything the run takes from its host: sessions, keys, journal. */
    public interface Ports {

        /** A source session; the engine closes the sessions it opened. */
        Session openSource();

        /** A target session, or {@code null} for a dry run without a target. */
        Session openTarget();

        /**
         * The version currently valid for that name.
         *
         * <p>When an approved {@linkplain PlanVersion plan} embeds masking-key
         * versions, runs resolve those versions instead. Returning a key with
         * another version is treated as a missing approved key.
         */
        MaskingKey maskingKey(String name);

        /** A specific masking-key version for an approved-plan run. */
        default MaskingKey maskingKey(String name, int version) {
            // Falls back to the currently valid key and accepts it only when its version equals
            // the pinned one; for example, with version 3 pinned and version 4 current this
            // returns null, which keys turns into MASKING_KEY_PIN_UNAVAILABLE.
            var active = maskingKey(name);
            return active != null && active.version() == version ? active : null;
        }

        /** Operator policy for configured masking privacy checks. */
        default MaskingChecks maskingChecks() {
            // With NONE, checkMasking still runs the masking validation but with no configured
            // privacy checks from the operator.
            return MaskingChecks.NONE;
        }

        /** The platform-owned journal; the default keeps restores in memory. */
        default RestoreJournal journal() {
            // Execution calls this once, in its constructor, and the same journal instance then
            // serves recover and the load.
            return RestoreJournal.inMemory();
        }

        /**
         * The run id written as an evidence mark into the target after a
         * successful load ({@link TargetMark}). Empty disables the mark.
         */
        default Optional<UUID> targetMark() {
            // Read only after a verified load of a real run; a dry run never reaches the call.
            return Optional.empty();
        }
    }

    /**
     * One run request. {@code schemaWarnings} are the detected schema changes
     * that need an explicit confirmation before the run.
     *
     * @param targetSchemas how source schema names land in the target engine
     */
    public record Request(
            Kind kind,
            PlanVersion version,
            Structure structure,
            Set<DatabaseIdentity> sourceIdentities,
            RunSettings settings,
            boolean debug,
            String provisionerVersion,
            List<SchemaWarning> schemaWarnings,
            TargetSchemas targetSchemas,
            List<TypeRule> targetTypeRules) {

        /** No target type rules. */
        public Request(
                RunEngine.Kind kind,
                PlanVersion version,
                Structure structure,
                Set<DatabaseIdentity> sourceIdentities,
                RunSettings settings,
                boolean debug,
                String provisionerVersion,
                List<SchemaWarning> schemaWarnings,
                TargetSchemas targetSchemas) {
            // Fills in an empty list of target type rules; the compact constructor then copies it.
            this(
                    kind,
                    version,
                    structure,
                    sourceIdentities,
                    settings,
                    debug,
                    provisionerVersion,
                    schemaWarnings,
                    targetSchemas,
                    List.of());
        }

        /** Same schema names in the target. */
        public Request(
                RunEngine.Kind kind,
                PlanVersion version,
                Structure structure,
                Set<DatabaseIdentity> sourceIdentities,
                RunSettings settings,
                boolean debug,
                String provisionerVersion,
                List<SchemaWarning> schemaWarnings) {
            // Fills in TargetSchemas.SAME and continues through the constructor that adds empty
            // type rules.
            this(
                    kind,
                    version,
                    structure,
                    sourceIdentities,
                    settings,
                    debug,
                    provisionerVersion,
                    schemaWarnings,
                    TargetSchemas.SAME);
        }

        /** No schema warnings. */
        public Request(
                RunEngine.Kind kind,
                PlanVersion version,
                Structure structure,
                Set<DatabaseIdentity> sourceIdentities,
                RunSettings settings,
                boolean debug,
                String provisionerVersion) {
            // Fills in an empty warning list; the chain then adds SAME schemas and empty type
            // rules, so all three shorter constructors end in the canonical one.
            this(kind, version, structure, sourceIdentities, settings, debug, provisionerVersion, List.of());
        }

        /**
         * Normalises the record: required parts fail fast with their name, and optional parts get
         * empty or SAME defaults, so later code never checks them for null.
         */
        public Request {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(version, "version");
            Objects.requireNonNull(structure, "structure");
            // Set.copyOf gives an immutable copy, so a caller that changes its set later does not
            // affect a running request; a null element throws NullPointerException.
            sourceIdentities = sourceIdentities == null ? Set.of() : Set.copyOf(sourceIdentities);
            Objects.requireNonNull(settings, "settings");
            // Unlike the other collections, schemaWarnings gets no null default, so a null list or
            // a null element throws NullPointerException here.
            schemaWarnings = List.copyOf(schemaWarnings);
            targetSchemas = targetSchemas == null ? TargetSchemas.SAME : targetSchemas;
            // The rules matter only to prepareTarget, where an empty list together with no plan
            // target types skips the lookup of existing tables.
            targetTypeRules = targetTypeRules == null ? List.of() : List.copyOf(targetTypeRules);
        }
    }

    /**
     * Final run state. {@link #selection} and {@link #load} are {@code null}
     * when the run stopped before those phases.
     */
    public record Outcome(
            Status status,
            Phase phase,
            boolean targetChanged,
            String errorCode,
            String errorMessage,
            ExecutionPlan plan,
            List<Problem> problems,
            String snapshot,
            Selection.Result selection,
            Load.Result load,
            List<CheckResult> checks,
            ServerFacts sourceFacts,
            ServerFacts targetFacts) {}

    /**
     * One connector serves as both source and target, so the run is a same-engine run unless the
     * plan has target types or the request asks for creation or alignment.
     */
    public RunEngine(Connector connector, AlgorithmCatalog catalog, Clock clock) {
        this(connector, connector, catalog, clock);
    }

    /**
     * No argument is checked here; a null connector or clock fails only when a run first uses it.
     */
    public RunEngine(Connector source, Connector target, AlgorithmCatalog catalog, Clock clock) {
        this.connector = source;
        this.targetBase = target;
        this.catalog = catalog;
        this.clock = clock;
    }

    public Outcome execute(Request request, Ports ports, RunObserver observer, RunControl control) {
        // Each call builds a new Execution, so no plan, store or session is shared between runs on
        // the same engine.
        return new Execution(request, ports, observer, control).run();
    }

    /** One masked sample row: the source values and the values written instead. */
    public record PreviewRow(List<Object> original, List<Object> masked) {}

    /** A dry-run outcome plus the sampled rows of one table. */
    public record PreviewOutcome(Outcome outcome, List<String> columns, List<PreviewRow> rows) {}

    /**
     * A dry run that also returns up to {@code limit} rows of {@code table},
     * each with the value that would be written instead.
     */
    public PreviewOutcome preview(Request request, Ports ports, UUID table, int limit, RunControl control) {
        // Rejects a non-dry kind, a missing table or a limit outside 1 to 20 inclusive; for
        // example, limit 0 or 21 throws before any session is opened.
        if (!request.kind().dry() || table == null || limit < 1 || limit > 20) {
            throw new IllegalArgumentException(
                    "Preview needs a dry run, table and limit from 1 to 20");
        }
        // The preview passes RunObserver.NONE as its observer, and the log built in the
        // constructor uses that same observer.
        var execution = new Execution(request, ports, RunObserver.NONE, control);
        // Both fields must be set before run: a non-null previewTable keeps phases from opening a
        // target and makes it stop after sampling instead of selecting.
        execution.previewTable = table;
        execution.previewLimit = limit;
        var outcome = execution.run();
        // preview stays null when the run failed or was cancelled before sampling; the outcome
        // then carries empty columns and rows next to the failed status.
        var result = execution.preview;
        return new PreviewOutcome(
                outcome,
                result == null ? List.of() : result.columns(),
                result == null
                        ? List.of()
                        : result.rows().stream()
                                .map(row -> new PreviewRow(row.original(), row.masked()))
                                .toList());
    }

    /** One run from start to outcome; owns and closes its sessions. */
    private final class Execution {
        final Request request;
        final Ports ports;
        final RunObserver observer;
        final RunControl control;
        final RunLog log;
        final RestoreJournal journal;
        /**
         * Gathers every check result of the run in order: the preflight structure check, masking
         * and partition checks, and the checks reported during the load; verifyLoad reads only the
         * tail added after checksBeforeLoad.
         */
        final List<CheckResult> checks = new ArrayList<>();
        /**
         * Every session opened through open lands here so closeResources can close it; joined
         * removes workers it closes early so they are not closed twice.
         */
        final List<Session> sessions = new ArrayList<>();
        /**
         * Set after compile and replaced by withoutSequences when preflight skips sequences, so
         * later phases must read the field and not the first compile result.
         */
        ExecutionPlan plan;
        List<Problem> problems = List.of();
        String snapshot;
        Selection.Result selection;
        Load.Result load;
        boolean targetChanged;
        // Replaced with the mapped client once a conversion is known.
        Connector targetConnector = targetBase;
        /**
         * Set only by crossEngine; null means no cross-engine preparation, which also makes
         * checkMasking pass no conversions and the load use target limits alone.
         */
        CrossEnginePreflight cross;
        /**
         * Stays null for previews and for runs that fail before selection; closeResources clears
         * it only when set.
         */
        RowStore store;
        ServerFacts sourceFacts;
        ServerFacts targetFacts;
        /**
         * Set by preview only; when null, phases runs the full selection path.
         */
        UUID previewTable;
        int previewLimit;
        MaskedPreview.Result preview;

        Execution(Request request, Ports ports, RunObserver observer, RunControl control) {
            this.request = request;
            this.ports = ports;
            this.observer = observer;
            this.control = control;
            this.log = new RunLog(observer, clock, request.debug());
            // The journal is read once here so every recover call and the load share one record of
            // open restores.
            this.journal = ports.journal();
        }

        /**
         * The catch order matters: the specific exceptions come first and the final
         * RuntimeException clause takes any other unchecked failure as INTERNAL_ERROR.
         */
        Outcome run() {
            var status = Status.SUCCEEDED;
            String code = null;
            String message = null;
            try {
                phases();
            } catch (CompileException e) {
                // problems is set only on a compile failure; other failures leave it as the empty
                // list or the last value set.
                problems = e.problems();
                // The log keeps at most 50 problems; the outcome holds the full list.
                for (var p : e.problems().stream().limit(50).toList()) {
                    log.log(
                            LogEntry.Level.ERROR,
                            "COMPILE",
                            LogEntry.Event.FINDING,
                            p.objectId(),
                            null,
                            null,
                            null,
                            p.message(),
                            null,
                            p.code());
                }
                status = Status.FAILED;
                code = e.code();
                message = e.getMessage();
            } catch (RunException e) {
                // Only two RunException codes pick a non-failed status: CANCELLED becomes
                // CANCELLED and SCHEMA_CONFIRMATION_REQUIRED becomes AWAITING_CONFIRMATION; every
                // other code is FAILED.
                status = "CANCELLED".equals(e.code())
                        ? Status.CANCELLED
                        : "SCHEMA_CONFIRMATION_REQUIRED".equals(e.code()) ? Status.AWAITING_CONFIRMATION : Status.FAILED;
                code = e.code();
                message = e.getMessage();
            } catch (ConnectorException e) {
                // A connector error is read through the run control: if cancelled and timed out,
                // the status is FAILED with code PREVIEW_TIMEOUT; if cancelled without a timeout,
                // it is CANCELLED with code CANCELLED; otherwise FAILED with the connector's own
                // code name.
                status = control.cancelled() && !control.timedOut() ? Status.CANCELLED : Status.FAILED;
                code = control.timedOut() ? "PREVIEW_TIMEOUT" : control.cancelled() ? "CANCELLED" : e.code().name();
                message = e.getMessage();
            } catch (RowStore.StoreFullException e) {
                status = Status.FAILED;
                code = "STORE_FULL";
                message = e.getMessage();
            } catch (IdentityEncoder.IdentityException e) {
                status = Status.FAILED;
                code = "IDENTITY_INVALID";
                message = e.getMessage();
            } catch (RuntimeException e) {
                // Only the exception class goes into the message, not its text.
                observer.unexpectedFailure(log.phase(), e);
                status = Status.FAILED;
                code = "INTERNAL_ERROR";
                message = "Unexpected " + e.getClass().getSimpleName();
            } finally {
                // Sessions and the store are closed before the final log entry and the outcome,
                // whichever path ended the run.
                closeResources();
            }
            // A failed or cancelled run reports the last phase the log entered, so the message
            // names where it stopped, for example "The run failed in LOAD".
            var reached = status == Status.SUCCEEDED ? Phase.FINISH : log.phase();
            if (status != Status.SUCCEEDED) {
                // The failure entry carries targetChanged so a reader sees whether a failed run
                // already wrote to the target.
                log.log(
                        status == Status.AWAITING_CONFIRMATION ? LogEntry.Level.WARN : LogEntry.Level.ERROR,
                        "RUN",
                        status == Status.AWAITING_CONFIRMATION ? LogEntry.Event.NOTE : LogEntry.Event.FAILED,
                        null,
                        null,
                        null,
                        null,
                        status == Status.AWAITING_CONFIRMATION
                                ? "The run is waiting for explicit schema confirmation"
                                : status == Status.CANCELLED
                                        ? "The run was cancelled in " + reached
                                        : "The run failed in " + reached + ": " + message,
                        Map.of("targetChanged", targetChanged),
                        code);
            }
            if (status == Status.SUCCEEDED) {
                // FINISH is entered only on success, after closeResources, so a failing run keeps
                // its last real phase.
                log.phase(Phase.FINISH);
                log.info(
                        "RUN",
                        LogEntry.Event.FINISHED,
                        null,
                        null,
                        selection == null ? null : selection.total(),
                        null,
                        request.kind().dry() ? "The dry run finished" : "The run succeeded");
            }
            // checks is copied, so later changes to the execution's list cannot change the
            // returned outcome.
            return new Outcome(
                    status,
                    reached,
                    targetChanged,
                    code,
                    message,
                    plan,
                    problems,
                    snapshot,
                    selection,
                    load,
                    List.copyOf(checks),
                    sourceFacts,
                    targetFacts);
        }

        /**
         * Runs the masking validation over the selected rows of each table that gets rows, with an
         * optional partition check and native constraint check; a partition routing failure throws
         * at once for its table, while masking failures are collected across all tables and thrown
         * together, then privacy failures, and counters are checked last.
         */
        private void checkMasking(
                Session source,
                Session target,
                Preflight.Result preflight,
                Queries queries,
                IdentityEncoder encoder,
                Function<String, MaskingKey> keys) {
            var policy = ports.maskingChecks();
            // Built once for the whole plan and checked only after every table passed, so counter
            // problems never hide a masking failure.
            var counters = new CounterChecks(
                    plan, connector, targetConnector, source, target, preflight.targetSchemas());
            // One validator serves all tables and shares the row store and identity encoder that
            // the selection filled.
            var validation = new SelectedMaskCheck(connector, source, queries, store, encoder, request.settings(), control);
            int failedColumns = 0;
            String firstMaskingFailure = null;
            boolean privacyFailed = false;
            for (var table : plan.tables().values()) {
                long rows = selection.selected().getOrDefault(table.id(), 0L);
                if (!table.getsRows()) {
                    continue;
                }
                var targetShape = preflight.targetShapes().get(table.id());
                // A partition check is asked for only with a target session, a known target shape
                // and at least one selected row; it covers the written columns whose algorithm
                // code is not "KEEP".
                var partition = target == null || targetShape == null || rows == 0
                        ? null
                        : targetConnector
                                .partitionCheck(
                                        target,
                                        targetShape,
                                        table.written().stream()
                                                .filter(column -> !"KEEP".equals(column.algorithm().code()))
                                                .map(ColumnPlan::name)
                                                .collect(Collectors.toSet()))
                                .orElse(null);
                SelectedMaskCheck.Result result;
                // try-with-resources accepts the null that nativeMaskCheck returns when no native
                // check applies, and otherwise closes the check after this table.
                try (var nativeCheck = nativeMaskCheck(table, target, preflight, rows)) {
                    result = validation.check(
                            table,
                            request.structure(),
                            catalog,
                            keys,
                            rows,
                            request.kind().dry() || !targetConnector.transactionalReplacement(),
                            policy,
                            counters,
                            partition,
                            nativeCheck,
                            cross == null
                                    ? Map.of()
                                    : cross.conversions(request.targetSchemas().name(table.name())));
                }
                // Any masked row no target partition accepts stops the run now, after recording a
                // PARTITION_ROUTING check with expected 0 and the unroutable count as actual.
                if (result.unroutable() > 0) {
                    var check = CheckResult.of(
                            "PARTITION_ROUTING", table.id(), targetShape.name().toString(), 0L, result.unroutable());
                    checks.add(check);
                    observer.check(check);
                    throw new RunException(
                            "MASKED_PARTITION_ROUTING",
                            "No target partition of " + targetShape.name() + " accepts " + result.unroutable()
                                    + " masked row(s). Keep the partition keys or add a partition that accepts the"
                                    + " output.");
                }
                // Every privacy result is recorded and reported, passed or not; a failure only
                // sets a flag, so all tables still get checked before the run stops.
                for (var privacy : result.privacy()) {
                    checks.add(privacy);
                    observer.check(privacy);
                    if (!privacy.passed()) {
                        privacyFailed = true;
                    }
                }
                for (var column : table.written()) {
                    var failure = result.failures().get(column.name());
                    if (failure == null) {
                        continue;
                    }
                    long failed = failure.count();
                    // Only the first failure message goes into the exception text; each column's
                    // own message is logged as a warning.
                    if (firstMaskingFailure == null) {
                        firstMaskingFailure = failure.message();
                    }
                    var check = CheckResult.of(
                            "MASKING", column.id(), table.name() + "." + column.name(), 0L, failed);
                    checks.add(check);
                    observer.check(check);
                    log.warn("MASKING", LogEntry.Event.FINDING, column.id(), check.name(), failed, failure.message(), check.errorCode());
                    failedColumns++;
                }
            }
            // The text follows the count, for example "1 column has values the treatment cannot
            // handle." or "3 columns have values their treatments cannot handle.", followed by the
            // first failure message.
            if (failedColumns > 0) {
                throw new RunException(
                        "MASKING_CHECK_FAILED",
                        failedColumns
                                + (failedColumns == 1
                                        ? " column has values the treatment cannot handle. "
                                        : " columns have values their treatments cannot handle. ")
                                + firstMaskingFailure
                                + ". Review the treatment settings or choose another treatment.");
            }
            if (privacyFailed) {
                throw new RunException(
                        "MASKING_PRIVACY_CHECK_FAILED", "Masked rows failed a configured privacy check");
            }
            // Reached only when no table had masking or privacy failures.
            counters.check();
        }

        private NativeMaskCheck nativeMaskCheck(
                TablePlan table, Session target, Preflight.Result preflight, long rows) {
            // A native check is tried only for an approved DRY_RUN with a target session, selected
            // rows and at least one masked written column; draft dry runs and real runs always get
            // null.
            if (request.kind() != Kind.DRY_RUN
                    || target == null
                    || rows == 0
                    || table.written().stream().noneMatch(ColumnPlan::masked)) {
                return null;
            }
            var description = preflight.targetDescriptions().get(table.id());
            if (description == null) {
                return null;
            }
            // A null checks list counts as having no enforced checks.
            boolean constraints = description.checks() != null
                    && description.checks().stream().anyMatch(CheckInfo::enforced);
            boolean domains = description.shape().columns().stream()
                    .anyMatch(column -> column.semantics() != null
                            && column.semantics().domain());
            // Since && binds tighter than ||, a rule counts when it is an EXCLUSION rule, or a
            // UNIQUE rule whose definition contains " WHERE ".
            boolean specializedIndexes = description.writeRules().stream()
                    .anyMatch(rule -> rule.kind().equals("EXCLUSION")
                            || rule.kind().equals("UNIQUE") && rule.definition().contains(" WHERE "));
            // Tables with no enforced checks, no domain columns and no such rules need no native
            // check.
            if (!constraints && !domains && !specializedIndexes) {
                return null;
            }
            var check = targetConnector.nativeMaskCheck(
                    target,
                    description,
                    table.written().stream().map(ColumnPlan::name).toList());
            // An empty answer from the connector only logs a warning; the method then returns null
            // and the masking validation runs without a native check.
            if (check.isEmpty()) {
                log.warn(
                        "TARGET_CONSTRAINT_CHECK",
                        LogEntry.Event.FINDING,
                        table.id(),
                        description.shape().name().toString(),
                        rows,
                        "Native constraints of " + description.shape().name()
                                + " will be checked during the load.",
                        "TARGET_CONSTRAINT_CHECK_UNAVAILABLE");
            } else {
                log.info(
                        "TARGET_CONSTRAINT_CHECK",
                        LogEntry.Event.STARTED,
                        table.id(),
                        description.shape().name().toString(),
                        rows,
                        null,
                        "Checking masked rows against isolated target constraints");
            }
            return check.orElse(null);
        }

        void phases() {
            // A checkpoint before opening any session lets a run cancelled in advance end without
            // touching either database.
            control.checkpoint();
            log.phase(Phase.COMPILE);
            var source = open(ports.openSource());
            sourceFacts = connector.probe(source);
            Session target = null;
            if (request.kind() != Kind.DRAFT_DRY_RUN) {
                // A preview never opens a target, even for DRY_RUN; a RUN without a target fails,
                // while a DRY_RUN without one continues with target null.
                var t = previewTable == null ? ports.openTarget() : null;
                if (t == null && request.kind() == Kind.RUN) {
                    throw new RunException("TARGET_MISSING", "A run needs a target");
                }
                if (t != null) {
                    target = open(t);
                    // Facts are probed through targetBase because targetConnector may later be
                    // swapped for the mapped wrapper.
                    targetFacts = targetBase.probe(target);
                }
            }
            // The plan is compiled against source capabilities and limits only; target limits
            // enter later through the load.
            plan = new Compiler(catalog)
                    .compile(
                            request.version(),
                            request.structure(),
                            sourceFacts.capabilities(),
                            sourceFacts.limits(),
                            request.provisionerVersion());
            observer.compiled(plan);
            for (var w : plan.warnings()) {
                log.warn("COMPILE", LogEntry.Event.FINDING, w.objectId(), null, null, w.message(), w.code());
            }
            log.info(
                    "COMPILE",
                    LogEntry.Event.FINISHED,
                    null,
                    null,
                    null,
                    null,
                    "Compiled " + plan.tables().size() + " tables and " + plan.links().size()
                            + " links; plan " + plan.fingerprint().substring(0, 12));

            // With target creation or alignment, the TARGET phase comes first and
            // PREFLIGHT starts after it.
            boolean createTarget = target != null && request.settings().createTarget();
            boolean alignTarget = target != null && request.settings().alignTarget();
            // When the target is prepared, prepareTarget logs the TARGET phase and crossEngine
            // enters PREFLIGHT afterwards.
            if (!createTarget && !alignTarget) {
                log.phase(Phase.PREFLIGHT);
            }
            // The version, identity and key checks all run before crossEngine or recover, so a
            // wrong hash, a target that is a source, or a missing key stops the run before any DDL
            // or undo.
            version(request.version());
            identities(sourceFacts, targetFacts);
            var keys = keys();
            // keys already holds at most one key per name, so this map never overwrites and its
            // get method serves as the key lookup for masking and loading.
            var byName = new LinkedHashMap<String, MaskingKey>();
            for (var key : keys) {
                byName.put(key.name(), key);
            }
            observer.keys(keys);

            // A created, aligned, converted or retyped target needs the cross-engine
            // preparation; otherwise only open restores of earlier runs are undone.
            Catalogs catalogs = new Catalogs(null, null);
            // Cross-engine preparation runs when the target is to be created or aligned, when the
            // source and target engines differ, or when the plan has target types; otherwise a
            // target only gets its open restores undone.
            if (target != null
                    && (createTarget || alignTarget || !sourceFacts.engine().equals(targetFacts.engine())
                            || !plan.targetTypes().isEmpty())) {
                catalogs = crossEngine(source, target, createTarget, alignTarget);
            } else if (target != null) {
                recover(target);
            }
            // Preflight is built after crossEngine so it receives the mapped targetConnector and
            // the cross field.
            var preflight = new Preflight(
                    plan,
                    request.structure(),
                    connector,
                    targetConnector,
                    cross,
                    sourceFacts,
                    targetFacts,
                    log,
                    request.targetSchemas());
            var pre = preflight.run(
                    source,
                    target,
                    request.schemaWarnings(),
                    request.settings().confirmedSchemaFingerprint(),
                    request.kind() == Kind.DRAFT_DRY_RUN || previewTable != null ? null : observer,
                    catalogs.source(),
                    catalogs.target());
            checks.add(pre.structure());
            observer.check(pre.structure());
            // Sequences that preflight skipped are dropped from the plan before queries and the
            // load are built, so later phases use the trimmed plan.
            if (!pre.skippedSequences().isEmpty()) {
                plan = plan.withoutSequences(pre.skippedSequences());
            }
            control.checkpoint();

            // Source workers open before the snapshot unless the connector lets
            // them join later; a single target session uses no workers.
            boolean singleTargetSession = targetConnector.transactionalReplacement()
                    || targetConnector.transactionalDeletes();
            boolean joinLater = connector.workersJoinLater();
            // Workers are opened before the snapshot only when the connector cannot add them
            // later, the run writes and the target uses several sessions; openSourceWorkers adds
            // its own conditions and may still return none.
            var sourceWorkers = !joinLater && !request.kind().dry() && !singleTargetSession
                    ? openSourceWorkers()
                    : List.<Session>of();
            // The snapshot is opened on the coordinator session together with any early workers;
            // allowSourceReadLock is passed through as set.
            var snap = connector.openSnapshot(source, sourceWorkers, request.settings().allowSourceReadLock());
            snapshot = snap.id();
            observer.snapshot(snapshot);
            log.info("SNAPSHOT", LogEntry.Event.FINISHED, null, null, null, null,
                    "Snapshot " + snap.id() + " opened (" + snap.method() + ")");
            // Previews skip the source condition check.
            if (previewTable == null) {
                preflight.conditions(source, pre.sourceShapes());
            }
            log.info("PREFLIGHT", LogEntry.Event.FINISHED, null, null, null, null, "Preflight passed");

            log.phase(Phase.SELECT);
            // With late joining, worker sessions do not exist yet, so the list starts empty; the
            // load phase opens them and lets them join.
            var workers = joinLater ? List.<Session>of() : joined(sourceWorkers);
            var queries = new Queries(plan, pre.sourceShapes());

            // The preview path samples rows and returns before the store is created, so
            // closeResources finds store null.
            if (previewTable != null) {
                var table = plan.tables().get(previewTable);
                if (table == null) {
                    throw new RunException("PREVIEW_TABLE_MISSING", "Table is not in this plan");
                }
                preview = new MaskedPreview(connector, source, queries, control)
                        .sample(table, request.structure(), catalog, byName::get, previewLimit);
                return;
            }

            // The store gets its size limit and a cancellation checkpoint; exceeding the limit
            // ends up in run as STORE_FULL.
            store = new RowStore(request.settings().storeLimit(), control::checkpoint);
            var encoder = new IdentityEncoder();
            var s = log.step("SELECT", null, null, request.settings().progressInterval());
            selection = new Selection(
                            plan,
                            queries,
                            connector,
                            source,
                            store,
                            encoder,
                            request.settings(),
                            sourceFacts.limits(),
                            log,
                            control,
                            request.kind().dry() ? observer : RunObserver.NONE)
                    .run();
            s.finished(
                    selection.total(),
                    "Selected " + selection.total() + " rows in " + (selection.rounds() + 1) + " rounds");
            log.log(
                    LogEntry.Level.INFO,
                    "SELECT_STORE",
                    LogEntry.Event.NOTE,
                    null,
                    null,
                    store.entries(),
                    null,
                    "The selected-row store holds " + store.entries() + " identities in "
                            + (store.bytes() >> 20) + " MiB",
                    Map.of("bytes", store.bytes()),
                    null);
            // Reports selected counts only; written counts follow in verifyLoad after the load.
            reportSelection(null);

            // Only a dry run enters CHECK here; a real run validates masking while still in SELECT
            // and enters CHECK from verifyLoad.
            if (request.kind().dry()) {
                log.phase(Phase.CHECK);
            }
            // Masking is validated against the selected rows before anything is loaded, so a
            // failure stops a real run with no rows written.
            checkMasking(source, target, pre, queries, encoder, byName::get);
            if (request.kind().dry()) {
                reportHiddenSources();
                return;
            }

            log.phase(Phase.LOAD);
            control.checkpoint();
            // Late-joining workers are opened only now, for runs with several target sessions, and
            // joined drops them again if fewer than two joined.
            if (joinLater && !singleTargetSession) {
                var late = openSourceWorkers();
                if (!late.isEmpty()) {
                    connector.joinSnapshot(source, late);
                }
                workers = joined(late);
            }
            var targetWorkers = new ArrayList<Session>();
            // Each source worker gets its own target session, prepared by the current
            // targetConnector before use.
            for (int i = 0; i < workers.size(); i++) {
                var t = open(ports.openTarget());
                targetConnector.prepareTarget(t);
                targetWorkers.add(t);
            }
            if (!workers.isEmpty()) {
                log.info("LOAD", LogEntry.Event.NOTE, null, null, (long) workers.size(), null,
                        "Load uses " + workers.size() + " workers");
            }
            // The index where load checks begin; verifyLoad counts failures only from this point
            // on.
            int checksBeforeLoad = checks.size();
            var loader = new Load(
                            plan,
                            request.structure(),
                            catalog,
                            byName::get,
                            queries,
                            pre,
                            targetConnector,
                            targetFacts,
                            cross == null
                                    ? targetFacts.limits()
                                    : smaller(sourceFacts.limits(), targetFacts.limits()),
                            source,
                            target,
                            workers,
                            targetWorkers,
                            store,
                            encoder,
                            selection,
                            request.settings(),
                            log,
                            control,
                            journal)
                    .source(connector);
            // target is assigned twice above, so it is not effectively final; this copy lets the
            // verification lambda and markTarget use it.
            Session loadTarget = target;
            try {
                // The loader calls verifyLoad through the last callback with its result, so load
                // verification runs inside the loader's control flow and a failed check surfaces
                // as an exception from run.
                loader.run(
                        sourceFacts.user(),
                        this::targetChanged,
                        this::reportCheck,
                        result -> verifyLoad(loadTarget, pre, checksBeforeLoad, result));
            } finally {
                // Column details are reported even when the load or its verification throws.
                observer.columns(loader.columns());
            }
            log.info("CHECK", LogEntry.Event.FINISHED, null, null, null, null,
                    (checks.size() - checksBeforeLoad) + " checks passed");
            reportHiddenSources();
            // The evidence mark is written only after a verified load.
            ports.targetMark().ifPresent(runId -> markTarget(loadTarget, pre, runId));
        }

        /**
         * Chooses the alphabetically smallest target schema among the tables in load order that
         * have a target shape, mapped through the converted names on a cross-engine target; with
         * schemas "sales" and "audit" the mark goes to "audit", and with no shapes no mark is
         * written.
         */
        private void markTarget(Session target, Preflight.Result pre, UUID runId) {
            String schema = null;
            for (var id : plan.loadOrder()) {
                var shape = pre.targetShapes().get(id);
                if (shape == null) {
                    continue;
                }
                var name = targetConnector instanceof MappedTarget mapped
                        ? mapped.names().table(shape.name())
                        : shape.name();
                if (schema == null || name.schema().compareTo(schema) < 0) {
                    schema = name.schema();
                }
            }
            if (schema == null) {
                return;
            }
            try {
                // The mark is written with targetBase on the coordinator session and stamped with
                // the clock's current instant.
                var table = TargetMark.write(
                        targetBase, target, schema, runId, request.version(), clock.instant());
                log.info(
                        "TARGET_MARK",
                        LogEntry.Event.FINISHED,
                        null,
                        table.toString(),
                        1L,
                        null,
                        "Wrote the evidence mark of this run into " + table);
            } catch (RuntimeException e) {
                // The load is complete; a failed mark only produces a warning.
                try {
                    // Rolling back discards any partial mark write; a rollback failure is ignored
                    // so the warning below is still logged.
                    target.rollback();
                } catch (RuntimeException ignored) {
                    // Best effort.
                }
                log.warn(
                        "TARGET_MARK",
                        LogEntry.Event.FAILED,
                        null,
                        null,
                        null,
                        "The evidence mark could not be written into schema " + schema + "; the load is complete",
                        e instanceof ConnectorException c
                                ? "TARGET_MARK_" + c.code().name()
                                : "TARGET_MARK_FAILED");
            }
        }

        /**
         * Stores the load result, reports written counts, enters CHECK and runs the target checks,
         * which add results through reportCheck; only results added after checksBeforeLoad decide
         * the outcome.
         */
        private void verifyLoad(Session target, Preflight.Result pre, int checksBeforeLoad, Load.Result result) {
            load = result;
            reportSelection(load);
            log.phase(Phase.CHECK);
            new Checks(plan, targetConnector, target, pre, selection, load, control).run(this::reportCheck, log);
            // subList is a view over the check list, read at once before anything else is added.
            var results = checks.subList(checksBeforeLoad, checks.size());
            long failed = results.stream().filter(c -> !c.passed()).count();
            if (failed > 0) {
                // The text carries the count, for example "2 check(s) failed"; the failed checks
                // themselves were already logged by reportCheck.
                throw new RunException("CHECK_FAILED", failed + " check(s) failed");
            }
        }

        /** Source and target catalogs of one cross-engine preparation. */
        private record Catalogs(RunCatalog source, RunCatalog target) {}

        /**
         * Warns once per hidden source for each unmasked written column that has one, then adds a
         * summary with the number of affected columns, counted once per column.
         */
        private void reportHiddenSources() {
            int columns = 0;
            for (var table : plan.tables().values()) {
                if (!table.getsRows()) {
                    continue;
                }
                long rows = selection.selected().getOrDefault(table.id(), 0L);
                for (var column : table.written()) {
                    if (column.masked()) {
                        continue; // masking replaces what the hidden source filled in
                    }
                    // Masked columns are skipped before this lookup, so only columns copied as is
                    // can raise a warning.
                    var sources = request.structure().hiddenSources(column.id());
                    if (sources.isEmpty()) {
                        continue;
                    }
                    columns++;
                    var name = table.name() + "." + column.name();
                    for (var hidden : sources) {
                        log.warn(
                                "HIDDEN_SOURCES",
                                LogEntry.Event.FINDING,
                                column.id(),
                                name,
                                rows,
                                HiddenSourceReport.message(name, hidden),
                                HiddenSourceReport.code(hidden));
                    }
                }
            }
            // The summary is singular for exactly one column and plural otherwise; with no
            // affected columns nothing is logged.
            if (columns > 0) {
                log.warn(
                        "HIDDEN_SOURCES",
                        LogEntry.Event.NOTE,
                        null,
                        null,
                        (long) columns,
                        columns == 1
                                ? "1 column was copied unmasked although a trigger or a session default filled it."
                                        + " Review it in the sensitive-data review."
                                : columns
                                        + " columns were copied unmasked although a trigger or a session default"
                                        + " filled them. Review them in the sensitive-data review.",
                        "HIDDEN_SOURCES_UNMASKED");
            }
        }

        /** Records one executed check and reports it; a failed check is also logged. */
        private void reportCheck(CheckResult result) {
            // Every result is kept, passed or not, so verifyLoad and the outcome see the same
            // list.
            checks.add(result);
            observer.check(result);
            if (!result.passed()) {
                log.log(
                        LogEntry.Level.ERROR,
                        "CHECK",
                        LogEntry.Event.FINDING,
                        result.objectId(),
                        result.name(),
                        result.actual(),
                        null,
                        "Check " + result.kind() + " of " + result.name() + " failed: expected "
                                + result.expected() + ", found " + result.actual(),
                        null,
                        result.errorCode());
            }
        }

        /** Marks the first target change and tells the observer once. */
        void targetChanged() {
            // Idempotent: creation callbacks, alignment callbacks, recovery and the load may all
            // call this, and the observer hears it only on the first call.
            if (!targetChanged) {
                targetChanged = true;
                observer.targetChanged();
            }
        }

        /**
         * Prepares a run whose target needs conversion, creation or alignment:
         * creates or aligns target tables on request, undoes open restores and
         * resolves every run name to its name in the target engine.
         */
        Catalogs crossEngine(Session source, Session target, boolean create, boolean align) {
            // Reads the source catalog of all plan tables, optionally creates or aligns target
            // tables, undoes open restores, reads the target catalog, resolves every name to the
            // target engine and installs the mapped target connector; everything after this call
            // uses the mapped names.
            var sourceDialect = connector.dialect(source);
            var targetDialect = targetBase.dialect(target);
            var converter = new TargetNames.Converter(sourceDialect, targetDialect, request.targetSchemas());
            var names = plan.tables().values().stream().map(TablePlan::name).toList();
            var sourceCatalog = RunCatalog.read(connector, source, names, "source", log);
            // The emptied tables in plan empty order; their names decide catalog order and the
            // target candidates looked up below.
            var emptied = plan.emptyOrder().stream().map(id -> plan.table(id).name()).toList();
            var ordered = sourceCatalog.ordered(emptied);
            // Column names per source table, kept in catalog order, feed the name resolution.
            var columns = new LinkedHashMap<QualifiedName, List<String>>();
            ordered.forEach(
                    (name, description) -> columns.put(
                            name, description.shape().columns().stream()
                                    .map(ColumnShape::name)
                                    .toList()));
            var sequences = new ArrayList<QualifiedName>();
            for (var sequencePlan : plan.sequences()) {
                // Only sequence plans that name a sequence are resolved; the others are skipped.
                if (sequencePlan.ref().sequence() != null) {
                    sequences.add(sequencePlan.ref().sequence());
                }
            }

            // With no creation or alignment nothing is planned, so the preflight gets empty sets
            // and maps.
            Planned planned = new Planned(Set.of(), Set.of(), Map.of(), Map.of());
            if (create || align) {
                planned = prepareTarget(source, target, converter, ordered, targetDialect, create, align);
                // PREFLIGHT follows the TARGET phase that prepareTarget entered.
                log.phase(Phase.PREFLIGHT);
            }
            // Open restores are undone before the target catalog is read, so the read sees the
            // target after both the preparation and the undo.
            recover(target);
            // The target catalog is read after the target was prepared.
            var targetCatalog = RunCatalog.read(
                    targetBase,
                    target,
                    TargetNames.candidates(converter, emptied),
                    "target",
                    log);
            // Names are resolved against the target catalog just read, so newly created tables are
            // found by their target names.
            var resolved = TargetNames.resolve(
                    converter, targetBase, target, columns, sequences, targetCatalog.shapes());
            cross = new CrossEnginePreflight(
                    sourceDialect,
                    targetDialect,
                    resolved,
                    request.targetSchemas(),
                    planned.tables(),
                    planned.sequences(),
                    TargetTables.counters(connector, source),
                    planned.overrides(),
                    plan.targetTypes(),
                    create || align
                            || !sourceFacts.engine().equals(targetFacts.engine()),
                    planned.aligned());
            // From here on, targetConnector translates names and values; preflight, checks and the
            // load all use this wrapper.
            var mapped = new MappedTarget(targetBase, resolved, targetDialect, cross::conversions);
            targetConnector = mapped;
            // Target table descriptions are mapped back to source-side names so preflight can
            // compare them with the source catalog.
            return new Catalogs(
                    sourceCatalog,
                    new RunCatalog(
                            mapped.descriptionsBack(
                                    emptied.stream()
                                            .map(request.targetSchemas()::name)
                                            .toList(),
                                    targetCatalog.tables()),
                            targetCatalog.complete()));
        }

        /** What target preparation planned: missing tables and sequences, type overrides and aligned columns. */
        private record Planned(
                Set<QualifiedName> tables,
                Set<QualifiedName> sequences,
                Map<QualifiedName, Map<String, LogicalType>> overrides,
                Map<QualifiedName, Set<String>> aligned) {}

        /** The sequences the plan creates but the target does not yet hold. */
        private Set<QualifiedName> missingSequences(
                TargetTables.Plan p, TargetNames.Converter converter, Session target) {
            // Collects the names of the sequences in the target plan; with none, the target is not
            // queried at all.
            Set<QualifiedName> created = new HashSet<>();
            for (var sequence : p.sequences()) {
                created.add(sequence.name());
            }
            if (created.isEmpty()) {
                return Set.of();
            }
            // One lookup tells which of those sequences the target already holds.
            var present = targetBase.existingSequences(target, List.copyOf(created));
            Set<QualifiedName> out = new HashSet<>();
            // Compared by converted name.
            for (SequencePlan sequence : plan.sequences()) {
                if (sequence.ref().sequence() == null) {
                    continue;
                }
                // A plan sequence counts as missing when its converted name is planned but absent;
                // it is returned under its target-schema counter name.
                var converted = converter.table(sequence.ref().sequence());
                if (created.contains(converted) && !present.contains(converted)) {
                    out.add(request.targetSchemas().counter(sequence.ref()).sequence());
                }
            }
            return Set.copyOf(out);
        }

        /** Plans the target tables, then creates missing ones and aligns existing ones as requested. */
        private Planned prepareTarget(
                Session source,
                Session target,
                TargetNames.Converter converter,
                Map<QualifiedName, TableDescription> described,
                TypeDialect targetDialect,
                boolean create,
                boolean align) {
            // Opens the TARGET phase and one step named for creation or alignment; creation takes
            // the name when both are requested.
            log.phase(Phase.TARGET);
            var stepName = create ? "CREATE_TARGET" : "ALIGN_TARGET";
            var s = log.step(stepName, null, null, request.settings().progressInterval());
            s.started(
                    (create ? "Planning target tables in " : "Comparing target tables in ")
                            + targetDialect.engine() + " for " + described.size() + " source tables");

            var types = plan.targetTypes();
            var rules = request.targetTypeRules();
            // The target tables that already exist among the converted candidates; used for the
            // plan and to decide which tables a run would create.
            var present = targetBase.existingTables(target, TargetNames.candidates(converter, described.keySet()));
            // Existing tables matter only when a type rule or override applies.
            var existing = rules.isEmpty() && types.isEmpty() ? Set.<QualifiedName>of() : TargetTables.existing(converter,
                    described.keySet(),
                    present);
            // This local snapshot is a read of the source schema and shadows the Execution
            // snapshot field, which stays unchanged.
            var snapshot =
                    SourceSchemaReader.read(
                            converter.source(),
                            sourceFacts.majorVersion(),
                            described,
                            TargetTables.counters(connector, source));
            // The planner result is adjusted for tables already present in the target.
            var p = TargetTables.useExisting(
                    TargetPlanner.plan(snapshot, converter, rules, types, existing), request.targetSchemas(), present);
            for (var finding : p.findings()) {
                log.log(
                        switch (finding.level()) {
                            case NOTE -> LogEntry.Level.INFO;
                            case LOSSY -> LogEntry.Level.WARN;
                            case BLOCKING -> LogEntry.Level.ERROR;
                        },
                        stepName,
                        finding.level() == TargetTables.Level.NOTE ? LogEntry.Event.NOTE : LogEntry.Event.FINDING,
                        null,
                        finding.object(),
                        null,
                        null,
                        finding.message(),
                        null,
                        finding.code());
            }

            long blocking = p.findings().stream()
                    .filter(finding -> finding.level() == TargetTables.Level.BLOCKING)
                    .count();
            // Any blocking finding stops preparation before a single DDL statement, so nothing is
            // created or aligned.
            if (blocking > 0) {
                String code = create ? "TARGET_CREATE_BLOCKED" : "TARGET_ALIGN_BLOCKED";
                s.failed(blocking + " finding(s) block " + (create ? "creating" : "aligning")
                                + " the target tables", code);
                throw new RunException(
                        code,
                        blocking + " source column(s) or name(s) cannot be created in " + targetDialect.engine()
                                + "; see the run log");
            }
            // Alignment only, without creation, starts from an empty plan.
            var planned = create
                    ? createMissing(s, p, present, converter, target)
                    : new Planned(Set.of(), Set.of(), Map.of(), Map.of());
            if (!align) {
                return planned;
            }
            return new Planned(
                    planned.tables(),
                    planned.sequences(),
                    planned.overrides(),
                    alignExisting(create ? null : s, p, target, targetDialect));
        }

        private Planned createMissing(
                RunLog.Step s,
                TargetTables.Plan p,
                Set<QualifiedName> present,
                TargetNames.Converter converter,
                Session target) {
            var targetNames = p.tables().stream()
                    .map(table -> table.target().name())
                    .toList();
            // Overrides are computed from the tables present before creation, so tables created by
            // this run keep their overrides.
            var overrides = createdOverrides(p, present);
            // A dry run only counts: for example, with 5 planned tables of which 2 exist, it logs
            // "A run would create 3 of 5 target tables".
            if (request.kind().dry()) {
                Set<QualifiedName> missing = new HashSet<>();
                for (var table : p.tables()) {
                    if (!present.contains(table.target().name())) {
                        missing.add(request.targetSchemas().name(table.source()));
                    }
                }
                s.finished(
                        (long) missing.size(),
                        "A run would create " + missing.size() + " of " + targetNames.size()
                                + " target tables; a dry run changes nothing");
                // The dry result lists the tables and sequences a run would create, for
                // CrossEnginePreflight.
                return new Planned(
                        Set.copyOf(missing), missingSequences(p, converter, target), overrides, Map.of());
            }
            control.checkpoint();

            TargetTables.Created created;
            try {
                // The callback runs for each created object; targetChanged marks the target
                // changed on the first one.
                created = TargetTables.create(p, targetBase, target, (kind, object) -> {
                    targetChanged(); // the first DDL here changes the target
                    log.info(
                            "CREATE_TARGET",
                            LogEntry.Event.PROGRESS,
                            null,
                            object,
                            null,
                            null,
                            "Created " + kind + " " + object);
                });
            } catch (TargetTables.CreateException e) {
                s.failed(e.getMessage(), e.code());
                throw new RunException(
                        e.code(), e.getMessage() + (e.created().changed() ? "; what was created stays on the target" : ""));
            }
            s.finished(
                    (long) created.tables().size(),
                    "Created " + created.schemas().size() + " schema(s), " + created.tables().size()
                            + " table(s), " + created.sequences().size() + " sequence(s), "
                            + created.indexes() + " index(es) and " + created.foreignKeys()
                            + " foreign key(s); " + created.existing().size()
                            + " table(s) existed and were left unchanged");
            // After a real creation the tables and sequences exist, so only the overrides are
            // returned.
            return new Planned(Set.of(), Set.of(), overrides, Map.of());
        }

        /**
         * Aligns existing target tables with the plan. A dry run only reports
         * the changes and returns the columns a run would align.
         */
        private Map<QualifiedName, Set<String>> alignExisting(
                RunLog.Step s, TargetTables.Plan p, Session target, TypeDialect targetDialect) {
            // Open restores are undone before the comparison, so alignment is planned against the
            // target without earlier runs' open changes.
            recover(target);
            if (s == null) {
                s = log.step("ALIGN_TARGET", null, null, request.settings().progressInterval());
                s.started(
                        "Comparing " + p.tables().size() + " planned tables with the target tables in "
                                + targetDialect.engine());
            }
            // The plan splits into automatic changes, which the run may apply, and manual steps,
            // which are only logged.
            var changes = TargetAlignment.plan(p, targetBase, target, targetDialect);
            for (var change : changes.manual()) {
                log.info(
                        "ALIGN_TARGET",
                        LogEntry.Event.NOTE,
                        null,
                        TargetAlignment.name(change),
                        null,
                        null,
                        "Manual step " + change.kind() + ": " + change.reason());
            }
            // The preview fingerprint is checked before both the dry report and the apply, so a
            // real run applies only the changes the preview showed.
            checkPreview(s, changes);
            if (request.kind().dry()) {
                Map<QualifiedName, Set<String>> aligned = new LinkedHashMap<>();
                for (var change : changes.automatic()) {
                    log.info(
                            "ALIGN_TARGET",
                            LogEntry.Event.NOTE,
                            null,
                            TargetAlignment.name(change),
                            null,
                            null,
                            "A run would apply " + change.kind() + ": " + change.reason());
                    // Only changes tied to a source column are recorded, keyed by the table's name
                    // in the target schemas.
                    if (change.sourceColumn() != null) {
                        // A set, as one column can need several changes.
                        aligned.computeIfAbsent(request.targetSchemas().name(change.sourceTable()), ignored -> new HashSet<>())
                                .add(change.sourceColumn());
                    }
                }
                observer.targetAlignment(changes.planned());
                s.finished(
                        (long) changes.automatic().size(),
                        "A run would apply " + changes.automatic().size() + " change(s) to existing target"
                                + " tables; " + changes.manual().size() + " manual step(s); a dry run changes"
                                + " nothing");
                return Map.copyOf(aligned);
            }
            // A checkpoint right before the first DDL lets a cancelled run stop with the target
            // unchanged.
            control.checkpoint();
            List<TargetAlignment.Outcome> outcomes;
            try {
                outcomes = TargetAlignment.apply(changes, targetBase, target, change -> {
                    targetChanged(); // the first applied DDL changes the target
                    log.info(
                            "ALIGN_TARGET",
                            LogEntry.Event.PROGRESS,
                            null,
                            TargetAlignment.name(change),
                            null,
                            null,
                            "Applied " + change.kind() + ": " + change.reason());
                });
            } catch (TargetAlignment.AlignException e) {
                // Outcomes are reported even on failure, so the observer sees which changes were
                // applied before the error.
                observer.targetAlignment(e.outcomes());
                s.failed(e.getMessage(), e.code());
                boolean applied =
                        e.outcomes().stream().anyMatch(o -> o.state() == TargetAlignment.State.APPLIED);
                throw new RunException(
                        e.code(), e.getMessage() + (applied ? "; what was applied stays on the target" : ""));
            }
            observer.targetAlignment(outcomes);
            s.finished(
                    (long) changes.automatic().size(),
                    "Applied " + changes.automatic().size() + " change(s) to existing target tables; "
                            + changes.manual().size() + " manual step(s) listed");
            // A real run returns no aligned columns, since after applying the target tables
            // already match.
            return Map.of();
        }

        /** Holds the applied run to exactly the changes the preview showed. */
        private void checkPreview(RunLog.Step s, TargetAlignment.Plan changes) {
            // Three cases: no fingerprint applies whatever is planned now, a matching fingerprint
            // proceeds, and a differing one warns in a dry run but fails a real run.
            var expected = request.settings().alignFingerprint();
            if (expected == null) {
                if (!changes.automatic().isEmpty()) {
                    log.info(
                            "ALIGN_TARGET",
                            LogEntry.Event.NOTE,
                            null,
                            null,
                            null,
                            null,
                            "No preview fingerprint was given; the run applies the "
                                    + changes.automatic().size() + " change(s) it planned now");
                }
                return;
            }
            // The match compares the given fingerprint with the one of the current change plan.
            if (expected.equals(changes.fingerprint())) {
                return;
            }
            var message = "The changes of existing target tables differ from the preview: the run now plans "
                    + changes.automatic().size() + " automatic change(s)";
            if (request.kind().dry()) {
                log.warn("ALIGN_TARGET", LogEntry.Event.FINDING, null, null, null, message, "TARGET_ALIGN_CHANGED");
                return;
            }
            // Nothing has been changed yet; the current plan is reported so it can be previewed again.
            observer.targetAlignment(changes.planned());
            message += "; nothing was changed; preview again";
            s.failed(message, "TARGET_ALIGN_CHANGED");
            throw new RunException("TARGET_ALIGN_CHANGED", message);
        }

        /**
         * The type overrides of the tables this preparation creates, keyed by
         * source name; tables already present keep their types.
         */
        private static Map<QualifiedName, Map<String, LogicalType>> createdOverrides(
                TargetTables.Plan plan, Set<QualifiedName> present) {
            // Tables already present are skipped and tables without any override are left out, so
            // an empty map means no created table needs a type override.
            var overrides = new LinkedHashMap<QualifiedName, Map<String, LogicalType>>();
            for (var table : plan.tables()) {
                if (present.contains(table.target().name())) {
                    continue;
                }
                var columnOverrides = new LinkedHashMap<String, LogicalType>();
                for (var column : table.columns()) {
                    if (column.override() != null) {
                        columnOverrides.put(column.sourceColumn(), column.override());
                    }
                }
                if (!columnOverrides.isEmpty()) {
                    overrides.put(table.source(), Map.copyOf(columnOverrides));
                }
            }
            return Map.copyOf(overrides);
        }

        /** A plan never exceeds what EITHER side accepts in one statement. */
        private static Limits smaller(Limits a, Limits b) {
            // Each limit takes the smaller value of the two sides, for example 1000 and 500 keys
            // per query give 500.
            return new Limits(
                    Math.min(a.maxKeysPerQuery(), b.maxKeysPerQuery()),
                    Math.min(a.maxBindValues(), b.maxBindValues()),
                    Math.min(a.maxRowsPerWrite(), b.maxRowsPerWrite()));
        }

        /** Undoes what earlier runs changed on this target; the journal owns the record. */
        void recover(Session target) {
            // Does nothing without pending entries; a dry run only warns; a real run applies every
            // undo and fails with RECOVERY_FAILED if any of them failed.
            var open = journal.pending();
            if (open.isEmpty()) {
                return;
            }
            // A dry run only reports the open restores.
            if (request.kind().dry()) {
                log.warn(
                        "RECOVER_TARGET",
                        LogEntry.Event.FINDING,
                        null,
                        null,
                        (long) open.size(),
                        open.size()
                                + " change(s) of an earlier run are still open on the target; the"
                                + " next run undoes them first",
                        "OPEN_RESTORES");
                return;
            }
            // The undos change the target, so the flag is raised before them.
            control.checkpoint();
            targetChanged();
            var step = log.step("RECOVER_TARGET", null, null, request.settings().progressInterval());
            long failed = 0;
            // Recovery applies the entries with the journal and the cancellation checkpoint, and
            // yields one result per entry.
            for (var result : Recovery.apply(targetBase, target, journal, open, control::checkpoint)) {
                var kind = result.entry().restore().kind();
                var object = result.entry().restore().object();
                switch (result.state()) {
                    case RESTORED -> log.debug(
                            "RECOVER_TARGET",
                            "undo",
                            LogEntry.Event.NOTE,
                            null,
                            object,
                            null,
                            null,
                            "Undid " + kind + " " + object);
                    case NOT_VALIDATED -> log.warn(
                            "RECOVER_TARGET",
                            LogEntry.Event.NOTE,
                            null,
                            object,
                            null,
                            "Foreign key " + object + " is back without validation; the load validates it",
                            "FOREIGN_KEY_NOT_VALIDATED");
                    case FAILED -> {
                        failed++;
                        log.warn(
                                "RECOVER_TARGET",
                                LogEntry.Event.FAILED,
                                null,
                                object,
                                null,
                                "Could not undo " + kind + " " + object + " of an earlier run; its"
                                        + " record stays open",
                                result.errorCode());
                    }
                    // Other states are neither logged nor counted as failures.
                    default -> {
                    }
                }
            }
            // The error counts against all open entries, for example "1 of 3 change(s) of an
            // earlier run could not be undone".
            if (failed > 0) {
                step.failed(failed + " change(s) of an earlier run could not be undone", "RECOVERY_FAILED");
                throw new RunException(
                        "RECOVERY_FAILED",
                        failed + " of " + open.size() + " change(s) of an earlier run could not be undone");
            }
            // Success is reported with the count of all open entries.
            step.finished(
                    (long) open.size(),
                    "Undid " + open.size() + " change(s) that an earlier run left on the target");
        }

        /** Registers a session for cancellation and later cleanup. */
        Session open(Session s) {
            // Registering lets the run control reach the session on cancellation; adding it to the
            // list makes closeResources close it.
            sessions.add(s);
            control.register(s);
            return s;
        }

        /** Extra source sessions for a multi-worker run; empty otherwise. */
        List<Session> openSourceWorkers() {
            var workers = new ArrayList<Session>();
            // Workers are opened only for a RUN whose target lacks transactional replacement and
            // whose setting asks for more than one; for example, a setting of 1 yields an empty
            // list.
            if (request.kind() == Kind.RUN && !targetConnector.transactionalReplacement()
                    && request.settings().workers() > 1) {
                for (int i = 0; i < request.settings().workers(); i++) {
                    workers.add(open(ports.openSource()));
                }
            }
            return workers;
        }

        /** The workers that joined the snapshot; fewer than two means the coordinator loads alone. */
        List<Session> joined(List<Session> workers) {
            // Workers outside the snapshot are dropped; with fewer than two left none are used,
            // for example 1 of 4 joined logs "1 of 4 workers joined the snapshot; the coordinator
            // loads alone", returns an empty list and closes all four.
            var joined = workers.stream().filter(connector::inSnapshot).toList();
            if (joined.size() < workers.size()) {
                log.warn(
                        "SNAPSHOT",
                        LogEntry.Event.NOTE,
                        null,
                        null,
                        (long) joined.size(),
                        joined.size() + " of " + workers.size() + " workers joined the snapshot; "
                                + (joined.size() > 1
                                        ? "Load uses those"
                                        : "the coordinator loads alone"),
                        "WORKERS_NOT_IN_SNAPSHOT");
            }
            if (joined.size() < 2) {
                joined = List.of();
            }
            // Unused workers close now instead of holding a connection for the whole run.
            for (var worker : workers) {
                if (!joined.contains(worker)) {
                    control.unregister(worker);
                    // Removing the worker from the list keeps closeResources from closing it a
                    // second time.
                    sessions.remove(worker);
                    worker.close();
                }
            }
            return joined;
        }

        /** Only approved plans and draft dry runs are accepted, with matching content hashes. */
        void version(PlanVersion v) {
            // A draft dry run takes only draft content; all other kinds take only non-draft
            // versions with status APPROVED.
            if (request.kind() == Kind.DRAFT_DRY_RUN) {
                if (!v.draft()) {
                    throw new RunException("NOT_A_DRAFT", "A dry run of a draft takes draft content");
                }
            } else if (v.draft() || v.status() != PlanStatus.APPROVED) {
                throw new RunException("NOT_APPROVED", "Only approved plan versions run; this one is " + v.status());
            }
            // The stored hash must be present and equal the computed one, ignoring letter case.
            if (v.contentSha256() == null
                    || !v.contentSha256().equalsIgnoreCase(String.valueOf(v.computedSha256()))) {
                throw new RunException("CONTENT_HASH_MISMATCH", "The content does not match its SHA-256");
            }
        }

        /** The target must not be the source, a registered source or the indexed database. */
        void identities(ServerFacts source, ServerFacts target) {
            // Without a target only the source is checked against the indexed database.
            var indexed = request.structure().databaseIdentity();
            if (target == null) {
                sourceIdentity(source, indexed);
                return;
            }
            // An inexact target identity fails first, since equality tests on it could not show a
            // difference from a source.
            if (!target.identity().exact()) {
                throw new RunException(
                        "TARGET_IDENTITY_NOT_EXACT",
                        "The target user cannot read the database's real ID, so it cannot be told apart from a"
                                + " source; see the deployment guide");
            }
            // The target may not match the source connection, any registered source or the indexed
            // database.
            if (target.identity().equals(source.identity())
                    || request.sourceIdentities().contains(target.identity())
                    || target.identity().equals(indexed)) {
                throw new RunException("TARGET_IS_SOURCE", "The target database is a registered source");
            }
            // An inexact source identity cannot prove that the target is another database.
            if ((indexed != null && !indexed.exact())
                    || request.sourceIdentities().stream()
                            .anyMatch(i -> i.engine().equals(target.engine()) && !i.exact())) {
                throw new RunException(
                        "SOURCE_IDENTITY_NOT_EXACT",
                        "The indexer could not read the source database's real ID; scan it with the required"
                                + " rights before a run");
            }
            sourceIdentity(source, indexed);
        }

        private void sourceIdentity(ServerFacts source, DatabaseIdentity indexed) {
            // Checked only when the indexed identity is exact; a null or inexact one passes here.
            if (indexed != null && indexed.exact() && !indexed.equals(source.identity())) {
                throw new RunException(
                        "SOURCE_IDENTITY_MISMATCH", "The source connection no longer reaches the indexed database");
            }
        }

        /** Distinct consistency keys of the keyed algorithms, resolved at runtime. */
        List<MaskingKey> keys() {
            // Visits written columns in plan order and keeps the first key per consistency-key
            // name; a name is taken only when the catalog finds the algorithm and marks it keyed,
            // so an unknown algorithm adds no key.
            Map<String, MaskingKey> keys = new LinkedHashMap<>();
            for (var table : plan.tables().values()) {
                for (var column : table.written()) {
                    var name = column.algorithm().consistencyKey();
                    if (name != null
                            && !keys.containsKey(name)
                            && !catalog.find(column.algorithm().code(), column.algorithm().version())
                                    .map(a -> !a.keyed())
                                    .orElse(true)) {
                        // With pinned versions a name missing from the pin map gives a null key
                        // and the run fails with MASKING_KEY_PIN_UNAVAILABLE; without pinned
                        // versions a null key fails with MASKING_KEY_MISSING.
                        var pin = request.version().content().maskingKeyVersions();
                        var approvedVersion = pin == null ? null : pin.get(name);
                        // Without pinned versions the currently valid key is used.
                        var key = pin == null
                                ? ports.maskingKey(name)
                                : approvedVersion == null
                                        ? null
                                        : ports.maskingKey(name, approvedVersion);
                        if (pin != null && key == null) {
                            throw new RunException(
                                    "MASKING_KEY_PIN_UNAVAILABLE",
                                    "The approved version of masking key " + name + " is unavailable");
                        }
                        if (key == null) {
                            throw new RunException("MASKING_KEY_MISSING", "Masking key " + name + " does not resolve");
                        }
                        keys.put(name, key);
                    }
                }
            }
            // The LinkedHashMap keeps first-seen order, so the key list follows plan column order.
            return List.copyOf(keys.values());
        }

        /** Reports per-table and per-link counts; {@code written} is null before the load. */
        void reportSelection(Load.Result written) {
            // Before the load, tables that get no rows are skipped; after it, every table is
            // reported, with 0 written when the load recorded none.
            for (var table : plan.tables().values()) {
                if (!table.getsRows() && written == null) {
                    continue;
                }
                Long w = written == null ? null : written.written().getOrDefault(table.id(), 0L);
                observer.table(
                        new TableStats(
                                table.id(),
                                table.name(),
                                table.identity(),
                                selection.selected().getOrDefault(table.id(), 0L),
                                w));
            }
            for (var link : plan.links()) {
                // Expects selection link counts for every plan link.
                var c = selection.links().get(link.id());
                // The strategy is NONE before the load and for links that the load gave no
                // strategy.
                String strategy = written != null && written.strategies().containsKey(link.id())
                        ? written.strategies().get(link.id()).name()
                        : "NONE";
                observer.link(
                        new LinkStats(
                                link.id(), link.name(), c.toParents, c.toChildren, c.missingParents, strategy));
            }
        }

        /** Clears the row store and closes every opened session, whatever the outcome. */
        void closeResources() {
            // A failure clearing the store is logged and does not stop the sessions from being
            // closed.
            if (store != null) {
                try {
                    store.close();
                } catch (RuntimeException e) {
                    log.warn(
                            "CLEANUP",
                            LogEntry.Event.FAILED,
                            null,
                            null,
                            null,
                            "The selected-row store could not be cleared",
                            "CLEANUP_FAILED");
                }
            }
            // Each session is unregistered before closing; a failed close is logged and the loop
            // goes on with the rest.
            for (var s : sessions) {
                control.unregister(s);
                try {
                    s.close();
                } catch (RuntimeException e) {
                    log.warn(
                            "CLEANUP",
                            LogEntry.Event.FAILED,
                            null,
                            null,
                            null,
                            "A session could not be closed",
                            "CLEANUP_FAILED");
                }
            }
        }
    }
}
