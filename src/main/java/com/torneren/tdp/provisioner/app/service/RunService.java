/*
 * Accepts run, dry run, draft dry run and preview requests, checks them against connections, plan
 * versions and access rights, then inserts a leased run row and hands the work to the task
 * executor. The background path relocks the row, reads and checks the saved plan version again,
 * opens sessions through the inner Ports class and drives RunEngine. It then records metrics,
 * connection facts and the terminal status. Each local run's RunControl sits in a shared map keyed
 * by run id; cancel and the scheduled lease task signal through it, while the row's lease, held
 * under this instance's random owner id, decides who may finish the run. A request id is the run
 * id, so a repeated submit returns the stored row when its settings match and fails with
 * REQUEST_ID_CONFLICT otherwise.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RunEntity;
import com.torneren.tdp.provisioner.contracts.ContentException;
import com.torneren.tdp.provisioner.contracts.PlanContentJson;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.plan.PlanContent;
import com.torneren.tdp.provisioner.core.plan.PlanStatus;
import com.torneren.tdp.provisioner.core.plan.PlanVersion;
import com.torneren.tdp.provisioner.core.ports.PlanVersionSource;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.provisioner.core.ports.StructureSource;
import com.torneren.tdp.provisioner.core.run.LogEntry;
import com.torneren.tdp.provisioner.core.run.MaskingChecks;
import com.torneren.tdp.provisioner.core.run.Phase;
import com.torneren.tdp.provisioner.core.run.RestoreJournal;
import com.torneren.tdp.provisioner.core.run.RunControl;
import com.torneren.tdp.provisioner.core.run.RunEngine;
import com.torneren.tdp.provisioner.core.run.RunException;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.shared.json.CanonicalJson;
import com.torneren.tdp.shared.metrics.MetricFact;
import com.torneren.tdp.shared.metrics.MetricProbe;
import com.torneren.tdp.shared.metrics.MetricRun;
import com.torneren.tdp.shared.metrics.MetricRunStart;
import com.torneren.tdp.shared.metrics.MetricScope;
import com.torneren.tdp.shared.metrics.MetricStatus;
import com.torneren.tdp.shared.metrics.Metrics;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.TaskExecutor;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

/**
 * Starts runs, dry runs and draft dry runs and carries them out in the background on the application's task executor. A draft
 * dry run uses content that was never saved as a plan version. No transaction is held while the engine runs; this instance
 * leases each run row and renews the lease on a schedule.
 */
@Service
public class RunService {
  private static final Logger LOG = LoggerFactory.getLogger(RunService.class);

  /**
   * Opens one metric per background run in execute; recordOutcome, roundTrip and the facts set in
   * execute fill it.
   */
  private final Metrics metrics;

  /** The url of the application's own database, used to name the store's engine in the metrics. */
  @Value("${spring.datasource.url:}")
  private String metricsStoreUrl;


  /** A dotted numeric version inside a server's version string. */
  private static final Pattern SERVER_VERSION = Pattern.compile("\\d+(?:\\.\\d+)+");

  /** A run request. With requestId the submitting is safe to repeat: the same request returns the run that already exists. */
  public record StartRun(UUID planVersionId, UUID source, UUID target, boolean dryRun, boolean debug,
      UUID requestId, boolean createTarget, boolean alignTarget, String alignFingerprint,
      boolean markTarget) {

    /**
     * Each shorter constructor fills the last missing option with its default and delegates one
     * step down to the canonical constructor. The defaults are: markTarget false, alignFingerprint
     * null, alignTarget false, createTarget false and requestId null.
     */
    public StartRun(UUID planVersionId, UUID source, UUID target, boolean dryRun,
        boolean debug, UUID requestId, boolean createTarget, boolean alignTarget, String alignFingerprint) {

      this(planVersionId, source, target, dryRun, debug, requestId, createTarget, alignTarget, alignFingerprint, false);
    }

    public StartRun(UUID planVersionId, UUID source, UUID target, boolean dryRun,
        boolean debug, UUID requestId, boolean createTarget, boolean alignTarget) {

      // Leaves alignFingerprint null, which start accepts whether or not alignTarget is set.
      this(planVersionId, source, target, dryRun, debug, requestId, createTarget, alignTarget, null, false);
    }

    public StartRun(UUID planVersionId, UUID source, UUID target, boolean dryRun,
        boolean debug, UUID requestId, boolean createTarget) {


      this(planVersionId, source, target, dryRun, debug, requestId, createTarget, false);
    }

    public StartRun(UUID planVersionId, UUID source, UUID target, boolean dryRun,
        boolean debug, UUID requestId) {

      this(planVersionId, source, target, dryRun, debug, requestId, false);
    }

    public StartRun(UUID planVersionId, UUID source, UUID target, boolean dryRun,
        boolean debug) {

      // With no requestId, start gives the run a fresh random id, so each call creates a new run.
      this(planVersionId, source, target, dryRun, debug, null);
    }
  }

  /** A draft dry run. The version is never read from the designer. */
  public record StartDraft(UUID planId, JsonNode content, String contentSha256, UUID source,
      boolean debug, boolean sqlAuthor) {}

  /** How long a run's lease lasts before this instance must renew it. */
  private static final Duration LEASE = Duration.ofMinutes(2L);
  /**
   * The lease holder id for this instance, drawn anew whenever the service is created. After a
   * restart the rows leased under the old id are no longer owned here, and failInterrupted fails
   * them once their lease runs out.
   */
  private final UUID owner = UUID.randomUUID();
  /** The controls of this instance's runs. Cancellation works on them; the owning row decides who owns a run. */
  private final Map<UUID, RunControl> controls = new ConcurrentHashMap<>();
  /** Previews run on the caller's thread; at most two run at once. */
  private final Semaphore previews = new Semaphore(2);
  /**
   * Used only in submit, where persist is followed by flush inside the transaction so a key or
   * constraint breach is raised within the callback, not deferred to commit.
   */
  @PersistenceContext
  private EntityManager entities;

  /**
   * Shows up to 20 rows of one table as the plan version would treat them. It runs on the caller's thread with a 20 second
   * deadline; two of them at once is the most the instance takes, and a third is turned away.
   */
  public RunEngine.PreviewOutcome preview(UUID versionId, UUID sourceId, UUID tableId, int limit, Actor actor) {
    // The arguments are checked before a permit is taken, so an invalid request never holds one of
    // the two slots.
    if (tableId == null || limit < 1 || limit > 20) {
      throw ProvisionerException.invalid("A table and a row limit from 1 to 20 are required");
    }
    // tryAcquire does not wait: with both permits taken, a third caller fails at once with BUSY.
    // The throw happens before the try, so the finally below releases only permits that were
    // really acquired.
    if (!previews.tryAcquire()) {
      throw new ProvisionerException("BUSY", "Two previews are already running; retry later");
    }
    // The control carries the 20 second deadline into the engine. The checkpoint calls between the
    // slow steps give it a chance to stop the preview before the structure is loaded and before
    // the source is opened.
    try (var control = new RunControl(Duration.ofSeconds(20))) {
      var version = read(versionId);
      var source = connection(sourceId, "SOURCE");
      // Seeing source values needs its own permission on the connection's indexer source, checked
      // before any structure or session work.
      access.sourceValues(source.getSourceId(), actor);
      checkSource(source, version.content());
      control.checkpoint();
      Structure structure = structures.forPreview(version.content());
      control.checkpoint();
      var opened = databases.open(source);
      // Ports gets no run id, no target and no marking, so targetConnector falls back to the
      // source connector and journal to an in-memory one. Closing it closes the first source
      // session only if openSource never handed it to the engine.
      try (var ports = new Ports(null, source, opened, null, false)) {
        // A preview always runs as a DRY_RUN with no known source identities and debug off,
        // whatever the version is normally used for.
        var result = new RunEngine(opened.connector(), catalog, clock)
            .preview(new RunEngine.Request(RunEngine.Kind.DRY_RUN, version, structure,
                        Set.of(), settings.run().toSettings(), false, this.version),
                ports, tableId, limit, control);
        // A failed outcome becomes an exception. The five masking codes keep the engine's message
        // and add a hint, VALUE_OUT_OF_RANGE keeps the message as is, and any other code, a null
        // one included, gets a generic message naming the failed phase.
        if (result.outcome().status() != RunEngine.Status.SUCCEEDED) {
          var outcome = result.outcome();
          var code = outcome.errorCode();
          String message = switch (code == null ? "" : code) {
            case "MASKING_VALUE_NOT_MASKABLE", "MASKING_VALUE_TOO_LONG", "MASKING_UNSUPPORTED_TYPE",
                "MASKING_KEY_MISSING", "MASKING_INVALID_PARAMETER" -> outcome.errorMessage()
                + ". Review the treatment settings.";
            case "VALUE_OUT_OF_RANGE" -> outcome.errorMessage();
            default -> "Preview failed during " + outcome.phase() + ". Check the source and approved subset.";
          };
          throw new ProvisionerException(code, message);
        }
        return result;
      }
    } catch (SourceException e) {
      // Only a structure change gets guidance appended; every other source error passes through
      // with its code and message.
      if ("STRUCTURE_CHANGED_SINCE_APPROVAL".equals(e.code())) {
        throw new ProvisionerException(e.code(), e.getMessage() +
            " To preview current source values, review source changes, approve the subset again, and run a new dry run.");
      }
      throw new ProvisionerException(e.code(), e.getMessage());
    } catch (RunException e) {
      throw new ProvisionerException(e.code(), e.getMessage());
    } finally {
      // Reached on every exit after a successful acquire, including failures in read, connection
      // or access checks.
      previews.release();
    }
  }

  /**
   * Run rows. lock(id) is called inside a transaction before every status change, so cancel, lease
   * renewal, start and finish each rewrite the row under that lock.
   */
  private final Repositories.Runs runs;
  /**
   * Bundles every per-run repository for RunRecorder; it is built once in the constructor from the
   * separately injected repositories.
   */
  private final RunRecorder.RunStores stores;
  private final ConnectionService connections;
  private final MaskingKeyService keys;
  /**
   * For RUN kinds it locks the target's database identity during submit, requires that no restore
   * is active, and supplies each run's restore journal through Ports.
   */
  private final RestoreService restores;
  private final Databases databases;
  private final PlanVersionSource planVersions;
  private final StructureSource structures;
  private final AlgorithmCatalog catalog;

  private final ProvisionerSettings settings;
  private final RunAccess access;
  /**
   * The masking check policy, read once from MaskingCheckSettings at construction and handed
   * unchanged to every run through Ports.
   */
  private final MaskingChecks maskingChecks;
  private final TaskExecutor executor;
  /**
   * Every row change runs in its own short transaction from this template; none spans the engine's
   * work.
   */
  private final TransactionTemplate tx;
  private final Clock clock;
  /**
   * The application version written on each run row and passed to the engine; it is development
   * when the property is missing.
   */
  private final String version;
  private final RunEvidenceService evidence;
  /**
   * When true, every RUN marks its target even if the request did not ask for it; dry runs are
   * never marked.
   */
  private final boolean markTargets;

  public RunService(Repositories.Runs runs, Repositories.RunTables tables, Repositories.RunKeys runKeys,
      Repositories.RunChecks checks, Repositories.RunLinks links, Repositories.RunLogs logs, Repositories.RunTraces traces, Repositories.RunTargetChanges targetChanges,
      Repositories.RunColumns columns, ConnectionService connections, MaskingKeyService keys,
      RestoreService restores, Databases databases, PlanVersionSource planVersions,
      StructureSource structures, AlgorithmCatalog catalog, ProvisionerSettings settings,
      RunAccess access, MaskingCheckSettings maskingChecks,
      TaskExecutor applicationTaskExecutor,
      TransactionTemplate tx,
      Clock clock, @org.springframework.beans.factory.annotation.Value("${spring.application.version:development}") String version,
      RunEvidenceService evidence,
      @org.springframework.beans.factory.annotation.Value("${tdp.evidence.mark-target:false}") boolean markTargets, Metrics metrics) {

    this.metrics = metrics;
    this.runs = runs;
    this.stores = new RunRecorder.RunStores(runs,
        tables, runKeys, checks, links, logs, traces, targetChanges, columns);
    this.evidence = evidence;
    this.markTargets = markTargets;
    this.connections = connections;
    this.keys = keys;
    this.restores = restores;
    this.databases = databases;
    this.planVersions = planVersions;
    this.structures = structures;
    this.catalog = catalog;
    this.settings = settings;
    this.access = access;
    // Only the policy is kept, so later changes to the settings object do not reach this service.
    this.maskingChecks = maskingChecks.policy();
    this.executor = applicationTaskExecutor;
    this.tx = tx;
    this.clock = clock;
    this.version = version;
  }

  /**
   * Starts a fresh run or dry run with no schema confirmation attached.
   */
  public RunEntity start(StartRun request, Actor actor) {
    return start(request, actor, null, null, null);
  }

  public void requireTestRequest(UUID id, UUID version, UUID source, UUID target, boolean dry,
      Actor actor) {
    // A test request must name all four ids and be a real run; a dry run or a missing id is denied
    // before the designer is asked.
    if (id == null || version == null || source == null || target == null || dry) {
      throw new AccessDeniedException("An approved test request is required");
    }
    try {
      // The designer decides whether this actor holds an approved test request for this exact
      // version, source and target.
      planVersions.checkTestRequest(id, version, source, target, actor.id());
    } catch (SourceException e) {
      // Only a missing approval becomes an access denial. Every other designer error keeps its
      // code.
      if ("APPROVED_TEST_REQUEST_REQUIRED".equals(e.code())) {
        throw new AccessDeniedException(e.getMessage());
      }
      throw new ProvisionerException(e.code(), e.getMessage());
    }
  }

  public RunEntity confirmSchema(UUID runId, String fingerprint, boolean acknowledged, String note,
      UUID requestId, Actor actor) {
    // The note's length is measured after strip, so 2000 characters of text with extra surrounding
    // whitespace pass; the stripped form is what gets stored and compared.
    if (!acknowledged || note == null || note.isBlank() || note.strip().length() > 2000 || requestId == null) {
      throw ProvisionerException.invalid("Confirm the warning, give a reason and provide a request ID");
    }
    var previous = get(runId);
    // Access is checked on the earlier run's target, which is null for a dry run without a target.
    access.target(previous.getTargetConnectionId(), actor);
    // Only a finished run that stopped with SCHEMA_CONFIRMATION_REQUIRED and still has a stored
    // warning fingerprint can be confirmed. The fingerprint must equal that stored value, so a
    // null fingerprint fails here.
    if (!previous.finished() || previous.getPlanVersionId() == null
        || !"SCHEMA_CONFIRMATION_REQUIRED".equals(previous.getErrorCode())
        || previous.getSchemaWarningFingerprint() == null
        || !previous.getSchemaWarningFingerprint().equals(fingerprint)) {
      throw new ProvisionerException("SCHEMA_CONFIRMATION_INVALID",
          "This warning cannot be confirmed. Read the current run warning.");
    }
    // A row under the request id means this confirmation was submitted before. It must match on
    // confirmed run, fingerprint, stripped note, actor id and issuer, or the id belongs to
    // something else. A match falls through to start, which returns the stored row through repeat.
    var existing = runs.findById(requestId).orElse(null);
    if (existing != null) {
      if (!runId.equals(existing.getSchemaConfirmationRun())
          || !fingerprint.equals(existing.getConfirmedSchemaFingerprint())
          || !note.strip().equals(existing.getSchemaConfirmationNote())
          || !actor.id().equals(existing.getSchemaConfirmedBy())
          || !java.util.Objects.equals(actor.issuer(), existing.getSchemaConfirmedByIssuer())) {
        throw new ProvisionerException("REQUEST_ID_CONFLICT",
            "This request ID belongs to another confirmation");
      }
    } else if (previous.getTargetConnectionId() != null) {
      var target = connections.get(previous.getTargetConnectionId());
      if (!target.getSchemas().equals(previous.getTargetSchemas())) {
        throw new ProvisionerException("SCHEMA_MAP_CHANGED",
            "The target's schema map changed after this run; start a new run");
      }
      if (!target.getTypeRules().equals(previous.getTypeRules())) {
        throw new ProvisionerException("TYPE_RULES_CHANGED",
            "The target's type rules changed. Start a new run.");
      }
    }
    // The new run copies the earlier run's kind, level and target options but drops
    // alignFingerprint to null. start then attaches the earlier run id, fingerprint and stripped
    // note as the confirmation.
    return start(new StartRun(previous.getPlanVersionId(), previous.getSourceConnectionId(),
            previous.getTargetConnectionId(), "DRY_RUN".equals(previous.getKind()),
            "DEBUG".equals(previous.getLogLevel()), requestId, previous.isCreateTarget(),
            previous.isAlignTarget(), null, previous.isMarkTarget()),
        actor, runId, fingerprint, note.strip());
  }

  private RunEntity start(StartRun request, Actor actor, UUID confirmationRun,
      String fingerprint, String note) {
    // Order matters: target access is checked first, then the option rules, then the request id
    // lookup. This way a repeat is answered before any connection or plan version is read again.
    access.target(request.target(), actor);
    if (request.createTarget() && request.target() == null) {
      throw ProvisionerException.invalid("Creating target tables needs a target connection");
    }
    if (request.alignTarget() && request.target() == null) {
      throw ProvisionerException.invalid("Aligning target tables needs a target connection");
    }
    // Example: with alignTarget true, 64 lower-case hex characters pass, while upper-case hex or
    // 63 characters fail. Any fingerprint at all fails when alignTarget is false.
    if (request.alignFingerprint() != null && (!request.alignTarget()
        || !request.alignFingerprint().matches("[0-9a-f]{64}"))) {
      throw ProvisionerException.invalid("An alignment fingerprint needs alignTarget and 64 lower-case hex digits");
    }
    // The request id doubles as the run id, so an existing row means the same request arrived
    // before. repeat compares kind and log level as the strings stored on the row.
    if (request.requestId() != null) {
      var existing = runs.findById(request.requestId()).orElse(null);
      if (existing != null) {
        return repeat(existing, request.planVersionId(), request.source(), request.target(), request.dryRun() ? "DRY_RUN" : "RUN",
            request.debug() ? "DEBUG" : "INFO", request.createTarget(), request.alignTarget(), request.alignFingerprint(), markTarget(request));
      }
    }
    ConnectionEntity source = connection(request.source(), "SOURCE");
    ConnectionEntity target = request.target() == null ? null
        : connection(request.target(), "TARGET");
    // A dry run may have no target; a real run must have one.
    if (target == null && !request.dryRun()) {
      throw ProvisionerException.invalid("A run needs a target connection");
    }
    var version = read(request.planVersionId());
    checkSource(source, version.content());
    // Only dry runs need the right to see source values. access.run then checks the right to run
    // this version against the target, which may be null.
    if (request.dryRun()) access.sourceValues(source.getSourceId(), actor);
    access.run(version, request.target(), actor);
    // The row keeps the version's content hash and indexer revision from submission; execute
    // compares the hash again once the run starts.
    RunEntity run = new RunEntity(request.requestId() == null ? UUID.randomUUID() : request.requestId(), version.planId(), version.versionId(), version.contentSha256(),
        version.content().indexerRevision(), source.getId(), target == null ? null : target.getId(), request.dryRun() ? "DRY_RUN" : "RUN",
        this.version, request.debug() ? "DEBUG" : "INFO", actor, clock.instant());
    // Target identity, schema map and type rules are frozen on the row. execute checks the
    // identity again, and confirmSchema compares the schemas and rules.
    if (target != null) {
      run.bindTarget(target.getDatabaseIdentity());
      run.bindTargetSchemas(target.getSchemas());
      run.bindTypeRules(target.getTypeRules());
      run.createTarget(request.createTarget());
      run.alignTarget(request.alignTarget());
      run.alignFingerprint(request.alignFingerprint());
      run.markTarget(markTarget(request));
    }
    if (confirmationRun != null) {
      run.confirmSchema(confirmationRun, fingerprint, actor, clock.instant(), note);
    }
    RunEngine.Kind kind = request.dryRun() ? RunEngine.Kind.DRY_RUN : RunEngine.Kind.RUN;
    return submit(run, version, kind, request.debug());
  }

  /**
   * Example: a RUN whose request has markTarget false is still marked while
   * tdp.evidence.mark-target is true. A DRY_RUN is never marked, whatever either flag says.
   */
  private boolean markTarget(StartRun request) {
    return !request.dryRun() && (request.markTarget() || markTargets);
  }

  /**
   * Draft dry runs have no target and no request id, so each call creates a new run. The content
   * is parsed and hashed here instead of being read from the designer.
   */
  public RunEntity startDraft(StartDraft request, Actor actor) {
    if (request.planId() == null) throw ProvisionerException.invalid("planId is missing");
    if (request.content() == null) throw ProvisionerException.invalid("content is missing");
    ConnectionEntity source = connection(request.source(), "SOURCE");
    access.sourceValues(source.getSourceId(), actor);
    final PlanContent content;
    final String computed;
    try {
      content = PlanContentJson.parse(request.content());
      // The hash is computed from the JSON's string form by CanonicalJson; a failure to parse or
      // hash becomes INVALID_CONTENT.
      computed = CanonicalJson.sha256Json(String.valueOf(request.content()));
    } catch (ContentException | IllegalArgumentException e) {
      throw new ProvisionerException("INVALID_CONTENT", e.getMessage());
    }
    // A free SQL condition is only accepted when the caller holds SqlAuthor, which the request
    // carries as a flag.
    if (content.hasSql() && !request.sqlAuthor()) {
      throw new ProvisionerException("SQL_AUTHOR_REQUIRED",
          "The draft has a free SQL condition, which needs SqlAuthor");
    }
    checkSource(source, content);
    // The declared hash is the caller's value when given, otherwise the computed one. The row
    // stores the declared hash, and the in-memory version keeps both.
    String declared = request.contentSha256() == null ? computed : request.contentSha256();
    // A PlanVersion with no version id and DRAFT status. execute skips the re-read and the
    // approval checks for DRAFT_DRY_RUN, so this object is what the engine gets.
    var draft = new PlanVersion(request.planId(), null, null, PlanStatus.DRAFT, declared, computed, content);
    RunEntity run = new RunEntity(UUID.randomUUID(), request.planId(), null, declared, content.indexerRevision(), source.getId(), null, "DRAFT_DRY_RUN",
        version, request.debug() ? "DEBUG" : "INFO", actor, clock.instant());
    return submit(run, draft, RunEngine.Kind.DRAFT_DRY_RUN, request.debug());
  }

  public RunEntity cancel(UUID id, Actor actor) {
    // A queued run is finished as CANCELLED at once, while a started one only gets the request
    // flag. The row is changed under its lock before any local signal.
    tx.executeWithoutResult(status -> {
      RunEntity run = runs.lock(id).orElseThrow(() -> ProvisionerException.notFound("Run"));
      access.target(run.getTargetConnectionId(), actor);
      if (run.finished()) throw new ProvisionerException("RUN_FINISHED", "The run has finished");
      if ("QUEUED".equals(run.getStatus())) {
        run.finish("CANCELLED", null, "CANCELLED", "The run was cancelled before it started", null, clock.instant());
      } else {
        run.requestCancel();
      }
    });
    // A run owned by another instance has no control here. That instance sees the flag on its next
    // maintainLeases pass, which runs about every five seconds.
    RunControl control = controls.get(id);
    if (control != null) control.cancel();
    return get(id);
  }

  public List<RunEntity> list(UUID planId, String status, int limit) {
    // The status must be null, meaning all statuses, or one of the six names listed. The result is
    // one page of 1 to 200 rows, newest first.
    if (limit < 1 || limit > 200) throw ProvisionerException.invalid("limit must be between 1 and 200");
    if (status != null && !Set.of("QUEUED", "RUNNING", "AWAITING_CONFIRMATION",
        "SUCCEEDED", "FAILED", "CANCELLED").contains(status)) {
      throw ProvisionerException.invalid("Unknown run status");
    }
    var page = org.springframework.data.domain.PageRequest.of(0, limit);
    if (planId == null) {
      return status == null ? runs.findAllByOrderByCreatedAtDesc(page)
          : runs.findByStatusOrderByCreatedAtDesc(status, page);
    }
    return status == null ? runs.findByPlanIdOrderByCreatedAtDesc(planId, page)
        : runs.findByPlanIdAndStatusOrderByCreatedAtDesc(planId, status, page);
  }

  public RunEntity get(UUID id) {
    return runs.findById(id).orElseThrow(() -> ProvisionerException.notFound("Run"));
  }

  /**
   * Five seconds after each pass ends, every local run's lease is extended by two minutes in its
   * own transaction. A row that is gone or no longer ownedBy this instance, or one with a cancel
   * request, stops the local run.
   */
  @org.springframework.scheduling.annotation.Scheduled(fixedDelay = 5000)
  public void maintainLeases() {
    controls.forEach((id, control) -> {
      try {
        // Boolean.TRUE.equals treats a null result from the template as "keep going".
        boolean stop = Boolean.TRUE.equals(tx.execute(status -> {
          java.time.Instant now = clock.instant();
          var run = runs.lock(id).orElse(null);
          if (run == null || !run.ownedBy(owner, now)) return true;
          run.lease(owner, now.plus(LEASE));
          return run.cancelRequested();
        }));
        if (stop) control.cancel();
      } catch (RuntimeException failure) {
        control.cancel();
        LOG.warn("event=run_lease_failed run={} type={}", id, failure.getClass().getName());
      }
    });
    // Each pass also sweeps expired leases, whichever instance held them.
    failInterrupted();
  }

  /**
   * Runs once when the application is ready, then on every lease pass. expired() only names
   * candidates: each one is relocked and checked again in its own transaction, so a lease renewed
   * in the meantime is left alone. Evidence is recorded after all the transactions, only for the
   * runs actually failed.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void failInterrupted() {
    var interrupted = new ArrayList<UUID>();
    for (UUID id : runs.expired(clock.instant())) tx.executeWithoutResult(status -> {
      java.time.Instant now = clock.instant();
      RunEntity run = runs.lock(id).orElse(null);
      if (run == null || run.finished() || !run.leaseExpired(now)) return;
      run.finish("FAILED", null, "INTERRUPTED",
          "The provisioner stopped during the run", null, now);
      interrupted.add(id);
      LOG.warn("event=run_interrupted run={} phase={}", id, run.getPhase());
    });
    interrupted.forEach(evidence::record);
  }

  private ConnectionEntity connection(UUID id, String role) {
    // The role tells ConnectionService which part the connection must play: SOURCE or TARGET.
    return connections.active(id, role);
  }

  private static void checkSource(ConnectionEntity source, PlanContent content) {
    // Example: a connection that reads indexer source A cannot serve a plan built on source B; the
    // run fails with SOURCE_MISMATCH before any row is written.
    if (!source.getSourceId().equals(content.sourceId())) {
      throw new ProvisionerException("SOURCE_MISMATCH", "Connection "
          + source.getName() + " reads another indexer source than the plan");
    }
  }

  private PlanVersion read(UUID planVersionId) {
    // A null id is rejected before the designer is called; designer errors keep their code as
    // ProvisionerException.
    if (planVersionId == null) throw ProvisionerException.invalid("planVersionId is missing");
    try {
      return planVersions.planVersion(planVersionId);
    } catch (SourceException e) {
      throw new ProvisionerException(e.code(), e.getMessage());
    }
  }

  /**
   * Inserts the leased row, then starts the background work. For a RUN the target identity is
   * locked first, so two submits for one target wait on each other. Under that lock no restore may
   * be active, and no queued or running RUN may use the same identity or connection.
   */
  private RunEntity submit(RunEntity run, PlanVersion version, RunEngine.Kind kind, boolean debug) {
    try {
      boolean inserted = Boolean.TRUE.equals(tx.execute(status -> {
        var targetLock = kind == RunEngine.Kind.RUN
            ? restores.lockTarget(run.getTargetDatabaseIdentity()) : null;
        // A row with this id may have been inserted since start looked. repeat then returns it, or
        // throws a conflict, and no insert follows.
        var existing = runs.findById(run.getId()).orElse(null);
        if (existing != null) {
          repeat(existing, run);
          return false;
        }
        if (targetLock != null) {
          restores.requireIdle(targetLock);
          var active = List.of("QUEUED", "RUNNING");
          if (runs.existsByTargetDatabaseIdentityAndKindAndStatusIn(
                  run.getTargetDatabaseIdentity(), "RUN", active)
              || runs.existsByTargetConnectionIdAndKindAndStatusIn(
                  run.getTargetConnectionId(), "RUN", active)) {
            throw new ProvisionerException("TARGET_BUSY", "Another run writes to this target");
          }
        }
        // The lease is set before persist, so the row is owned from its first commit;
        // failInterrupted fails it only if renewal stops for two minutes.
        run.lease(owner, clock.instant().plus(LEASE));
        entities.persist(run);
        entities.flush();
        return true;
      }));
      // Not inserted means a matching row already exists; the stored row is returned and no second
      // background task starts.
      if (!inserted) return get(run.getId());
    } catch (DataIntegrityViolationException | ConstraintViolationException e) {
      var existing = runs.findById(run.getId()).orElse(null);
      if (existing != null) return repeat(existing, run);
      throw new ProvisionerException("TARGET_BUSY", "Another run writes to this target");
    }
    // The control is registered before the task is handed over, so cancel and lease renewal see it
    // from the start.
    RunControl control = new RunControl();
    controls.put(run.getId(), control);
    try {
      executor.execute(() -> executeBackground(run.getId(), version, kind, debug, control));
      return run;
    } catch (TaskRejectedException e) {
      controls.remove(run.getId());
      finish(run.getId(), "FAILED", null, "BUSY", "The run queue is full", null);
      throw new ProvisionerException("BUSY", "The run queue is full; retry later");
    }
  }

  /**
   * Repeat check for confirmation runs: the plain settings must match, and so must all five
   * confirmation fields, compared null-safely.
   */
  private static RunEntity repeat(RunEntity existing, RunEntity requested) {
    repeat(existing, requested.getPlanVersionId(), requested.getSourceConnectionId(), requested.getTargetConnectionId(),
        requested.getKind(), requested.getLogLevel(), requested.isCreateTarget(), requested.isAlignTarget(), requested.getAlignFingerprint(), requested.isMarkTarget());
    if (!java.util.Objects.equals(existing.getSchemaConfirmationRun(),
            requested.getSchemaConfirmationRun())
        || !java.util.Objects.equals(existing.getConfirmedSchemaFingerprint(),
            requested.getConfirmedSchemaFingerprint())
        || !java.util.Objects.equals(existing.getSchemaConfirmationNote(),
            requested.getSchemaConfirmationNote())
        || !java.util.Objects.equals(existing.getSchemaConfirmedBy(),
            requested.getSchemaConfirmedBy())
        || !java.util.Objects.equals(existing.getSchemaConfirmedByIssuer(),
            requested.getSchemaConfirmedByIssuer())) {
      throw new ProvisionerException("REQUEST_ID_CONFLICT",
          "This request ID belongs to another confirmation");
    }
    return existing;
  }

  /**
   * The settings a request id must repeat exactly. Ids and fingerprint may be null and are
   * compared with Objects.equals; kind and level are compared as strings.
   */
  private static RunEntity repeat(RunEntity existing, UUID version, UUID source, UUID target,
      String kind, String level, boolean createTarget, boolean alignTarget, String alignFingerprint, boolean markTarget) {
    if (java.util.Objects.equals(existing.getPlanVersionId(), version)
        && java.util.Objects.equals(existing.getSourceConnectionId(), source)
        && java.util.Objects.equals(existing.getTargetConnectionId(), target)
        && existing.getKind().equals(kind) && existing.getLogLevel().equals(level)
        && existing.isCreateTarget() == createTarget && existing.isAlignTarget() == alignTarget
        && java.util.Objects.equals(existing.getAlignFingerprint(), alignFingerprint)
        && existing.isMarkTarget() == markTarget) {
      return existing;
    }
    throw new ProvisionerException("REQUEST_ID_CONFLICT", "This request ID belongs to another run request");
  }

  /**
   * The last guard on the worker thread. execute handles its own failures, so what arrives here is
   * an Error or a failure raised while execute was recording one. The run is finished with
   * OUT_OF_MEMORY or INTERNAL_ERROR, and a failure of that recording is only logged.
   */
  private void executeBackground(UUID id, PlanVersion version, RunEngine.Kind kind,
      boolean debug, RunControl control) {
    try {
      execute(id, version, kind, debug, control);
    } catch (Throwable failure) {
      String code = unexpectedFailureCode(failure);
      LOG.error("event=run_failed run={} code={} type={}",
          id, code, failure.getClass().getName());
      try {
        finish(id, "FAILED", null, code, "Unexpected " + failure.getClass().getSimpleName(), null);
      } catch (Throwable recordingFailure) {
        LOG.warn("event=run_failure_record_failed run={} type={}",
            id, recordingFailure.getClass().getName());
      } finally {
        // The two-argument remove drops the entry only while it still maps to this run's own
        // control.
        controls.remove(id, control);
      }
    }
  }

  private void execute(UUID id, PlanVersion version, RunEngine.Kind kind, boolean debug, RunControl control) {
    RunRecorder recorder = new RunRecorder(id, owner, stores, tx, clock);
    try {
      // The start is claimed under the row lock. If this instance no longer owns the lease, the
      // task leaves the row untouched. A cancel flag set while the run was queued is copied into
      // the control.
      RunEntity run = tx.execute(status -> {
        java.time.Instant now = clock.instant();
        RunEntity row = runs.lock(id).orElseThrow();
        if (!row.ownedBy(owner, now)) return null;
        if (row.cancelRequested()) control.cancel();
        row.start(now);
        return row;
      });
      // null means the lease was lost before the task began, so another instance or
      // failInterrupted decides the row.
      if (run == null) return;
      MetricRun metric = metrics.open(new MetricRunStart("PROVISION", id,
          version.content().sourceId(), null, null));
      recorder.measure(metric);
      try (MetricScope.Scope scope = MetricScope.enter(metric)) {
        metric.fact(MetricFact.WORK_KIND, kind.name());
        metric.fact(MetricFact.WORKERS, settings.run().toSettings().workers());
        // Only the JDBC url prefix names the store engine; any other url records no STORE_ENGINE
        // fact.
        if (metricsStoreUrl != null && metricsStoreUrl.startsWith("jdbc:oracle:")) {
          metric.fact(MetricFact.STORE_ENGINE, "oracle");
        } else if (metricsStoreUrl != null && metricsStoreUrl.startsWith("jdbc:postgresql:")) {
          metric.fact(MetricFact.STORE_ENGINE, "postgresql");
        }
        LOG.info("event=run_started run={} kind={}", id, kind);
        // A cancel carried over from the queue ends the run here; the SourceException handler
        // below finishes it as CANCELLED.
        if (control.cancelled()) throw new SourceException("CANCELLED", "The run was cancelled");
        // Saved versions are read again because time may have passed in the queue. The content
        // hash, the APPROVED status and the requester's run access must all still hold. Drafts
        // keep the in-memory version.
        if (kind != RunEngine.Kind.DRAFT_DRY_RUN) {
          version = read(run.getPlanVersionId());
          if (!run.getContentSha256().equals(version.contentSha256())) {
            throw new ProvisionerException("CONTENT_HASH_MISMATCH", "The plan content changed after submission");
          }
          if (version.status() != PlanStatus.APPROVED) {
            throw new ProvisionerException("NOT_APPROVED", "The plan version is no longer approved");
          }
          // The requester is rebuilt from the row's stored id and issuer, so rights are judged as
          // they stand at start, not at submit.
          access.run(version, run.getTargetConnectionId(), new Actor(run.getRequestedBy(), run.getRequestedByIssuer()));
          // Only real runs whose content pins masking key versions get the designer's privacy
          // check, which is given control::cancelled as its cancel signal.
          if (kind == RunEngine.Kind.RUN && version.content().maskingKeyVersions() != null) {
            planVersions.checkPrivacy(version.versionId(), control::cancelled);
          }
        }
        // Drafts build the structure directly and carry no warnings; saved versions get structure
        // and warnings from forRun.
        StructureSource.ForRun input = kind == RunEngine.Kind.DRAFT_DRY_RUN
            ? new StructureSource.ForRun(structures.structure(version.content()), List.of())
            : structures.forRun(version.content());
        Structure structure = input.structure();
        ConnectionEntity source = connections.get(run.getSourceConnectionId());
        ConnectionEntity target = run.getTargetConnectionId() == null ? null
            : connections.get(run.getTargetConnectionId());
        // For a RUN the target identity frozen at submit must still equal the connection's current
        // one; start guarantees a RUN has a target.
        if (kind == RunEngine.Kind.RUN
            && !java.util.Objects.equals(run.getTargetDatabaseIdentity(), target.getDatabaseIdentity())) {
          throw new ProvisionerException("TARGET_IDENTITY_CHANGED", "The target connection changed after submission");
        }
        // The known source identities, from the indexer and from the stored connections, go to the
        // engine with the request.
        Set<DatabaseIdentity> identities = sourceIdentities();
        Databases.Opened opened = databases.open(source);
        final RunEngine.Outcome o;
        // Drafts pass no target, so Ports falls back to the source connector and an in-memory
        // journal. Marking applies only to RUN rows flagged at submit.
        try (Ports ports = new Ports(id, source, opened,
            kind == RunEngine.Kind.DRAFT_DRY_RUN ? null : target,
            kind == RunEngine.Kind.RUN && run.isMarkTarget())) {
          Connector targetConnector = ports.targetConnector();
          // Round trips are measured only while the metric records. The target probe uses the
          // first target session, which targetConnector opened just above.
          if (metric.recording()) {
            roundTrip(metric, MetricFact.SOURCE_ROUND_TRIP_MICROS, opened.session());
            if (ports.firstTarget != null) {
              roundTrip(metric, MetricFact.TARGET_ROUND_TRIP_MICROS, ports.firstTarget.session());
            }
          }
          RunEngine engine = new RunEngine(opened.connector(), targetConnector, catalog, clock);
          // The run settings carry the row's confirmed schema fingerprint and its create, align
          // and fingerprint options, so a confirmed run proceeds past the warning it confirmed.
          o = engine.execute(new RunEngine.Request(kind, version, structure, identities,
      settings.run().toSettings().withSchemaConfirmation(run.getConfirmedSchemaFingerprint()).withCreateTarget(run.isCreateTarget()).withAlignTarget(run.isAlignTarget()).withAlignFingerprint(run.getAlignFingerprint()),
      debug, this.version, input.warnings(), run.getTargetSchemas(), run.getTypeRules()), ports, recorder, control);
        }
        recordOutcome(metric, o);
        // Server facts reported by the engine update the stored connections, attributed to the
        // internal system actor.
        if (o.sourceFacts() != null) {
          connections.observed(source.getId(), o.sourceFacts(), Actor.internal("system"));
        }
        if (target != null && o.targetFacts() != null) {
          connections.observed(target.getId(), o.targetFacts(), Actor.internal("system"));
        }
        // finish writes only while this instance still owns the lease, then records evidence. The
        // selected count is the selection total, or null when the engine made no selection.
        finish(id, o.status().name(), o.phase().name(), o.errorCode(), o.errorMessage(),
            o.selection() == null ? null : o.selection().total());
        // The test database scan starts only after a successful RUN is already finished, so its
        // result cannot change the run's status.
        if (kind == RunEngine.Kind.RUN && o.status() == RunEngine.Status.SUCCEEDED) {
          scanTestDatabase(id, target, recorder);
        }
        MetricStatus status = switch (o.status()) {
          case SUCCEEDED -> MetricStatus.DONE;
          case CANCELLED -> MetricStatus.CANCELLED;
          default -> MetricStatus.FAILED;
        };
        recorder.finishMetrics(status, o.errorCode());
      }
    } catch (SourceException | ProvisionerException e) {
      String code = e instanceof SourceException s ? s.code() : ((ProvisionerException) e).code();
      recorder.log(new LogEntry(clock.instant(), LogEntry.Level.ERROR, Phase.COMPILE, "RUN",
          LogEntry.Event.FAILED, null, null, null, null,
          "The run failed in COMPILE: " + e.getMessage(),
          e instanceof SourceException sourceError ? sourceError.details() : null,
          code));
      finish(id, "CANCELLED".equals(code) ? "CANCELLED" : "FAILED", "COMPILE", code, e.getMessage(), null);
      recorder.finishMetrics("CANCELLED".equals(code) ? MetricStatus.CANCELLED : MetricStatus.FAILED, code);
    } catch (RuntimeException e) {
      // Unexpected runtime failures go to the run log through the recorder and finish as
      // INTERNAL_ERROR, with only the class name in the message.
      recorder.unexpectedFailure(Phase.COMPILE, e);
      finish(id, "FAILED", null, "INTERNAL_ERROR", "Unexpected " + e.getClass().getSimpleName(), null);
    } catch (Error failure) {
      // Errors close the metric with their code and are rethrown to executeBackground, which
      // finishes the run.
      recorder.finishMetrics(MetricStatus.FAILED, unexpectedFailureCode(failure));
      throw failure;
    } finally {
      recorder.finishMetrics(MetricStatus.FAILED, "INTERNAL_ERROR");
      // Removing the control ends lease renewal and local cancellation for this run on this
      // instance.
      controls.remove(id);
    }
  }

  private static String unexpectedFailureCode(Throwable failure) {
    return failure instanceof OutOfMemoryError ? "OUT_OF_MEMORY" : "INTERNAL_ERROR";
  }

  /**
   * Records what the run learnt about its servers and work: the engines and their versions, the number of tables and the rows
   * selected and written. Nothing is recorded while the metric is not recording.
   */
  private static void recordOutcome(MetricRun metric, RunEngine.Outcome outcome) {
    // TABLES counts the selected tables, and ROWS_WRITTEN sums the per-table written counts; for
    // example, counts of 10 and 32 record 42.
    if (!metric.recording()) return;
    var source = outcome.sourceFacts();
    if (source != null) {
      metric.fact(MetricFact.SOURCE_ENGINE, source.engine());
      metric.fact(MetricFact.SOURCE_ENGINE_VERSION, serverVersion(source));
    }
    var target = outcome.targetFacts();
    if (target != null) {
      metric.fact(MetricFact.TARGET_ENGINE, target.engine());
      metric.fact(MetricFact.TARGET_ENGINE_VERSION, serverVersion(target));
    }
    if (outcome.selection() != null) {
      metric.fact(MetricFact.TABLES, outcome.selection().selected().size());
      metric.fact(MetricFact.ROWS_SELECTED, outcome.selection().total());
    }
    if (outcome.load() != null) {
      metric.fact(MetricFact.ROWS_WRITTEN,
          outcome.load().written().values().stream().mapToLong(Long::longValue).sum());
    }
  }

  /** The dotted numeric server version, falling back to the major number when the version string has none. */
  private static String serverVersion(ServerFacts facts) {
    if (facts.version() != null) {
      // Example: "Server 16.2 build 7" gives 16.2, the first dotted group. "release 19" has no
      // dot, so the major version number is used.
      Matcher match = SERVER_VERSION.matcher(facts.version());
      if (match.find()) {
        return match.group();
      }
    }
    return Integer.toString(facts.majorVersion());
  }

  /** Records the round trip time of one probe on the session, when the probe gives one. */
  private static void roundTrip(MetricRun run, MetricFact fact, Session session) {
    try {
      // Any runtime failure, including one from session.connection(), is swallowed.
      MetricProbe.roundTripMicros(session.connection()).ifPresent(v -> run.fact(fact, v));
    } catch (RuntimeException ignored) {
      // A failed measurement never fails the run.
    }
  }

  /**
   * Starts a background scan of the test database after a successful run, so the map shows what the run left there. The run
   * does not wait: a failed start is a warning note in the run's log, never the run's verdict.
   */
  private void scanTestDatabase(UUID id, ConnectionEntity target, RunRecorder recorder) {
    // Only a target that names a test database source and opts into scanning after load is
    // scanned.
    if (target == null || target.getTestDatabaseSourceId() == null || !target.isScanAfterLoad()) {
      return;
    }
    UUID source = target.getTestDatabaseSourceId();
    String code = null;
    String message;
    try {
      structures.scanTestDatabase(source);
      LOG.info("event=test_database_scan_started run={} source={}", id, source);
      message = "Started a background scan of the test database for the map; the run does not wait for it";
    } catch (RuntimeException e) {
      // Source errors report their own code; other failures report the exception's simple class
      // name.
      code = e instanceof SourceException s ? s.code() : e.getClass().getSimpleName();
      LOG.warn("event=test_database_scan_failed run={} source={} code={}",
          id, source, code);
      message = "The background scan of the test database did not start; the map may be old";
    }
    recorder.log(new LogEntry(clock.instant(),
        code == null ? LogEntry.Level.INFO : LogEntry.Level.WARN, Phase.FINISH,
        "TEST_DATABASE_SCAN", LogEntry.Event.NOTE, null, null, null, null, message, null, code));
  }

  /**
   * Marks the run terminal only while it is still owned. Without this check a provisioner that kept running into a lost lease would
   * overwrite the status of a run that another instance owns.
   */
  private void finish(UUID id, String status, String phase, String code, String message, Long selected) {
    // The lambda parameter shadows the tx field, and a missing row is skipped. The log line and
    // the evidence record follow whether or not the row was written.
    tx.executeWithoutResult(tx -> runs.lock(id).ifPresent(run -> {
      java.time.Instant now = clock.instant();
      if (run.ownedBy(owner, now)) run.finish(status, phase, code, message, selected, now);
    }));
    LOG.info("event=run_finished run={} status={} phase={} code={}", id, status, phase, code);
    evidence.record(id);
  }

  /** The identities of the known sources: the indexer's, and the connections' values split at their first colon. */
  private Set<DatabaseIdentity> sourceIdentities() {
    Set<DatabaseIdentity> out = new HashSet<>(structures.sourceIdentities());
    for (String s : connections.sourceIdentities()) {
      // The value is split at its first colon only: "a:b:c" gives DatabaseIdentity("a", "b:c"). A
      // value with no colon, or one starting with a colon, is skipped.
      int colon = s.indexOf(':');
      if (colon > 0) out.add(new DatabaseIdentity(s.substring(0, colon), s.substring(colon + 1)));
    }
    return out;
  }

  /**
   * The run's sessions. The first source and target sessions are handed out once; every further worker session is opened anew
   * and probed against the stored identity before the engine gets it.
   */
  private final class Ports implements RunEngine.Ports, AutoCloseable {
    private final UUID runId;
    private final ConnectionEntity sourceConnection;
    private final Databases.Opened source;
    private final ConnectionEntity target;
    private final boolean markTarget;
    /**
     * Set once the first source session is handed to the engine; from then on close leaves that
     * session alone.
     */
    private boolean sourceGiven;
    /**
     * Opened lazily by targetConnector. It reports the target engine and is later handed out as
     * the first target session.
     */
    private Databases.Opened firstTarget;
    private boolean firstTargetGiven;

    Ports(UUID runId, ConnectionEntity sourceConnection, Databases.Opened source,
        ConnectionEntity target, boolean markTarget) {
      this.runId = runId;
      this.sourceConnection = sourceConnection;
      this.source = source;
      this.target = target;
      this.markTarget = markTarget;
    }

    /** The target connector, opening one session to probe its engine; workers get their own later. */
    Connector targetConnector() {
      // With no target, the source connector stands in, as it does in previews and draft dry runs.
      if (target == null) return source.connector();
      if (firstTarget == null) firstTarget = databases.open(target);
      return firstTarget.connector();
    }

    @Override
    public RestoreJournal journal() {
      // Without a target the journal lives in memory; otherwise the restore service keeps it for
      // this run and target.
      return target == null ? RestoreJournal.inMemory() : restores.journal(runId, target);
    }

    @Override
    public void close() {
      // Sessions already handed to the engine are not closed here, only the ones that were never
      // given out.
      if (!sourceGiven) source.session().close();
      if (firstTarget != null && !firstTargetGiven) firstTarget.session().close();
    }

    @Override
    public Session openSource() {
      if (!sourceGiven) {
        sourceGiven = true;
        return source.session();
      }
      Databases.Opened s;
      try {
        s = databases.open(sourceConnection);
      } catch (ProvisionerException e) {
        throw new RunException(e.code(), e.getMessage());
      }
      // Every extra worker session must come from the same connector class as the first and must
      // probe to the connection's stored identity. A failing session is closed before the error is
      // raised as a RunException.
      if (s.connector().getClass() != source.connector().getClass()) {
        s.session().close();
        throw new RunException("ENGINE_MISMATCH", "A worker's source session runs another engine");
      }
      try {
        ConnectionService.requireIdentity(sourceConnection.getDatabaseIdentity(),
            s.connector().probe(s.session()));
      } catch (RuntimeException e) {
        s.session().close();
        // Identity errors become RunException with their code; any other runtime failure is
        // rethrown unchanged.
        if (e instanceof ProvisionerException p) throw new RunException(p.code(), p.getMessage()); // NOPMD
        throw e;
      }
      return s.session();
    }

    @Override
    public Session openTarget() {
      if (target == null) return null;
      Databases.Opened t;
      try {
        // The engine may ask for a target before calling targetConnector. Opening it here keeps
        // firstTarget non-null for the class comparison below.
        if (firstTarget == null) targetConnector();
        if (!firstTargetGiven) {
          firstTargetGiven = true;
          t = firstTarget;
        } else {
          t = databases.open(target);
        }
      } catch (ProvisionerException e) {
        throw new RunException(e.code(), e.getMessage());
      }
      if (t.connector().getClass() != firstTarget.connector().getClass()) {
        t.session().close();
        throw new RunException("ENGINE_MISMATCH", "A worker's target session runs another engine");
      }
      // Unlike source sessions, the first target session is probed too. The probed identity must
      // match the stored one and also be exact.
      try {
        ServerFacts facts = t.connector().probe(t.session());
        ConnectionService.requireIdentity(target.getDatabaseIdentity(), facts);
        if (!facts.identity().exact()) {
          throw new RunException("TARGET_IDENTITY_NOT_EXACT",
              "The target's real database identity is required");
        }
      } catch (RuntimeException e) {
        t.session().close();
        if (e instanceof ProvisionerException p) throw new RunException(p.code(), p.getMessage()); // NOPMD
        throw e;
      }
      return t.session();
    }

    @Override
    public MaskingKey maskingKey(String name) {
      try {
        // Key lookups turn ProvisionerException into RunException, so the engine sees its own
        // error type with the same code.
        return keys.active(name);
      } catch (ProvisionerException e) {
        throw new RunException(e.code(), e.getMessage());
      }
    }

    @Override
    public MaskingKey maskingKey(String name, int version) {
      try {
        return keys.pinned(name, version);
      } catch (ProvisionerException e) {
        throw new RunException(e.code(), e.getMessage());
      }
    }

    @Override
    public MaskingChecks maskingChecks() {
      return maskingChecks;
    }

    @Override
    public Optional<UUID> targetMark() {
      // The mark is the run id; previews carry no run id and never mark.
      return markTarget ? Optional.of(runId) : Optional.empty();
    }

  }
}
