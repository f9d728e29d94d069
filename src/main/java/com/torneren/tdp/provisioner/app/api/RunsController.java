/*
 * Serves the run endpoints: starting plan runs and draft dry runs, confirming a schema,
 * cancelling, and reading a run with its child records. Starts, cancels and single reads go
 * through RunService. Each returned run is wrapped by view, which adds what RestoreService reports
 * as open for it. The child list endpoints resolve the run through RunService first, then read
 * their rows straight from the repositories in the order each query names. Log reads validate
 * level, limit and cursor before touching storage.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.service.RestoreService;
import com.torneren.tdp.provisioner.app.service.RunEvidenceService;
import com.torneren.tdp.provisioner.app.service.RunService;
import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RunEntity;
import com.torneren.tdp.shared.security.TdpRoles;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication
class RunsController implements RunsApi {

    /**
     * Ordered from most to least severe; listRunLog relies on this order and takes a prefix of the
     * list as the set of levels to return.
     */
    private static final List<String> LEVELS = List.of("ERROR", "WARN", "INFO", "DEBUG");

    private final RunService runs;
    private final Repositories.RunTables tables;
    private final Repositories.RunLinks links;
    private final Repositories.RunChecks checks;
    private final Repositories.RunKeys keys;
    private final Repositories.MaskingKeys maskingKeys;
    private final Repositories.RunLogs logs;
    private final Repositories.RunTargetChanges targetChanges;
    private final Repositories.RunColumns columns;
    private final RestoreService restores;
    private final RunEvidenceService evidence;

    RunsController(RunService runs, Repositories.RunTables tables, Repositories.RunLinks links,
                   Repositories.RunChecks checks, Repositories.RunKeys keys, Repositories.MaskingKeys maskingKeys,
                   Repositories.RunLogs logs, Repositories.RunTargetChanges targetChanges,
                   Repositories.RunColumns columns, RestoreService restores, RunEvidenceService evidence) {
        this.runs = runs;
        this.tables = tables;
        this.links = links;
        this.checks = checks;
        this.keys = keys;
        this.maskingKeys = maskingKeys;
        this.logs = logs;
        this.targetChanges = targetChanges;
        this.columns = columns;
        this.restores = restores;
        this.evidence = evidence;
    }

    @Override
    public ResponseEntity<Views.Run> startRun(Views.StartRun r) {
        // The actor is resolved once, so the test-request check and the start both see the same
        // caller.
        Actor actor = Actors.current();
        // Without Operator, the run must match a test request.
        if (!TdpRoles.has(SecurityContextHolder.getContext().getAuthentication(), "Operator")) {
            runs.requireTestRequest(r.requestId(), r.planVersionId(), r.sourceConnectionId(),
                    r.targetConnectionId(), Boolean.TRUE.equals(r.dryRun()), actor);
        }
        // Nullable Boolean flags are read with Boolean.TRUE.equals, so a missing flag counts as
        // false here and in the test-request check above. logLevel is checked by debug only after
        // the test-request check has passed. The response is 202 Accepted with a Location of
        // /api/v1/runs/{id}.
        RunEntity run = runs.start(new RunService.StartRun(
                r.planVersionId(), r.sourceConnectionId(), r.targetConnectionId(),
                Boolean.TRUE.equals(r.dryRun()), debug(r.logLevel()), r.requestId(),
                Boolean.TRUE.equals(r.createTarget()), Boolean.TRUE.equals(r.alignTarget()),
                r.alignFingerprint(), Boolean.TRUE.equals(r.markTarget())), actor);
        return ResponseEntity.accepted()
                .location(URI.create("/api/v1/runs/" + run.getId())).body(view(run));
    }

    @Override
    public ResponseEntity<Views.Run> startDraftDryRun(Views.StartDraftDryRun r) {
        // The SqlAuthor role is not enforced here; SecurityConfiguration admits Editor or
        // SqlAuthor, and the service is told whether this caller holds SqlAuthor.
        boolean sqlAuthor = TdpRoles.has(SecurityContextHolder.getContext().getAuthentication(), "SqlAuthor");
        RunEntity run = runs.startDraft(new RunService.StartDraft(r.planId(), r.content(),
                r.contentSha256(), r.sourceConnectionId(), debug(r.logLevel()), sqlAuthor),
                Actors.current());
        return ResponseEntity.accepted()
                .location(URI.create("/api/v1/runs/" + run.getId())).body(view(run));
    }

    @Override
    public ResponseEntity<Views.Run> confirmSchema(UUID runId, Views.SchemaConfirmation request) {
        // A missing acknowledged flag counts as false; the fingerprint, note and requestId go to
        // the service unchecked.
        RunEntity run = runs.confirmSchema(runId, request.fingerprint(),
                Boolean.TRUE.equals(request.acknowledged()), request.note(),
                request.requestId(), Actors.current());
        return ResponseEntity.accepted()
                .location(URI.create("/api/v1/runs/" + run.getId())).body(view(run));
    }

    /**
     * Every run this controller returns passes through here, paired with whatever
     * RestoreService.openOf reports for its ID.
     */
    private Views.Run view(RunEntity r) {
        return Views.Run.of(r, restores.openOf(r.getId()));
    }

    /**
     * Maps logLevel to the run's debug flag: null or INFO gives false, and DEBUG gives true.
     * Anything else is rejected as invalid, including ERROR and WARN, which listRunLog does
     * accept. The comparison is case-sensitive, so "debug" fails.
     */
    private static boolean debug(String level) {
        if (level == null || level.equals("INFO")) {
            return false;
        }
        if (level.equals("DEBUG")) {
            return true;
        }
        throw ProvisionerException.invalid("logLevel must be INFO or DEBUG");
    }

    @Override
    public List<Views.Run> listRuns(UUID designerPlanId, String status, int limit) {
        return runs.list(designerPlanId, status, limit).stream().map(this::view).toList();
    }

    @Override
    public Views.Run getRun(UUID runId) {
        return view(runs.get(runId));
    }

    @Override
    public Views.Run cancelRun(UUID runId) {
        return view(runs.cancel(runId, Actors.current()));
    }

    @Override
    public Map<String, Object> getRunPlan(UUID runId) {
        // A run without an execution plan yields an empty immutable map rather than null.
        Map<String, Object> plan = runs.get(runId).getExecutionPlan();
        return plan == null ? Map.of() : plan;
    }

    @Override
    public List<Views.RunTable> listRunTables(UUID runId) {
        // The result is discarded. The call makes whatever RunService does for a missing run
        // happen before any child rows are read, and the other child lists below follow the same
        // pattern.
        runs.get(runId);
        return tables.findByRunIdOrderByObjectNameAsc(runId).stream().map(Views.RunTable::of).toList();
    }

    @Override
    public List<Views.RunLink> listRunLinks(UUID runId) {
        runs.get(runId);
        return links.findByRunIdOrderByLinkNameAsc(runId).stream().map(Views.RunLink::of).toList();
    }

    @Override
    public List<Views.RunCheck> listRunChecks(UUID runId) {
        runs.get(runId);
        return checks.findByRunIdOrderByKindAscObjectNameAsc(runId).stream().map(Views.RunCheck::of).toList();
    }

    @Override
    public List<Views.TargetChange> listRunTargetChanges(UUID runId) {
        runs.get(runId);
        return targetChanges.findByRunIdOrderByOrdinal(runId).stream().map(Views.TargetChange::of).toList();
    }

    @Override
    public List<Views.RunColumn> listRunColumns(UUID runId) {
        runs.get(runId);
        return columns.findByRunIdOrderByTableNameAscColumnNameAsc(runId).stream().map(Views.RunColumn::of).toList();
    }

    @Override
    public Views.RunEvidence getRunEvidence(UUID runId) {
        RunEvidenceService.Stored stored = evidence.get(runId);
        var e = stored.evidence();
        return new Views.RunEvidence(e.getRunId(), e.getFormatVersion(), e.getContent(), e.getContentSha256(),
                e.getSignature(), e.getKeyId(), stored.publicKey(), e.getCreatedAt());
    }

    @Override
    public List<Views.RunKey> listRunKeys(UUID runId) {
        runs.get(runId);
        // Each run key is resolved to its masking key's ID, name and version. If a referenced
        // masking key is not found, orElseThrow raises NoSuchElementException and the whole list
        // fails.
        return keys.findByRunId(runId).stream()
                .map(k -> maskingKeys.findById(k.getMaskingKeyId())
                        .map(m -> new Views.RunKey(m.getId(), m.getName(), m.getVersion()))
                        .orElseThrow())
                .toList();
    }

    @Override
    public List<Views.RunLog> listRunLog(UUID runId, String level, long afterId, int limit) {
        // indexOf returns -1 for null or any unlisted value, so a null level is rejected as well.
        int at = LEVELS.indexOf(level);
        if (at < 0) {
            throw ProvisionerException.invalid("level must be ERROR, WARN, INFO or DEBUG");
        }
        if (limit < 1 || limit > 5000) {
            throw ProvisionerException.invalid("limit must be between 1 and 5000");
        }
        if (afterId < 0) {
            throw ProvisionerException.invalid("afterId must not be negative");
        }
        // All parameters are validated before the run is looked up. For level INFO, at is 2, so
        // subList(0, 3) asks for ERROR, WARN and INFO. The page index is always 0 with size limit,
        // so reading further depends on afterId.
        runs.get(runId);
        // The requested level and the more severe ones.
        return logs.page(runId, afterId, LEVELS.subList(0, at + 1),
                PageRequest.of(0, limit)).stream().map(Views.RunLog::of).toList();
    }
}
