/*
 * Reads real values of chosen source columns so they can be shown next to their masked treatments,
 * or applies treatments to a sample that an earlier run stored. The live paths, treatments and
 * samples, validate request sizes and then go through read. That method resolves the active SOURCE
 * connection, checks the actor's access, takes one of two gate permits without waiting, opens an
 * audit entry and delegates to open. Open loads the structure, opens a session, arms a timer that
 * cancels that session, and runs the ColumnPreview work. Errors from core code, the structure
 * source and the connector all leave as ProvisionerException codes.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.provisioner.core.ports.StoredSample;
import com.torneren.tdp.provisioner.core.ports.StructureSource;
import com.torneren.tdp.provisioner.core.run.ColumnPreview;
import com.torneren.tdp.provisioner.core.run.RunException;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Reading a selected column's real values for previews: the access check on the source, the
 * 2-slot gate, the timeout that cancels the session, and the caps on requests. The audit and the
 * log keep counts and codes only.
 */
@Service
public class ColumnPreviewService {
  private static final org.slf4j.Logger LOG =
      org.slf4j.LoggerFactory.getLogger(ColumnPreviewService.class);

  /**
   * Every cap is checked before any connection is resolved. Treatment previews allow up to 20
   * treatments and 20 rows. Sample lists allow up to 100 columns over at most 20 tables, with up
   * to 5 values per column.
   */
  private static final int MAX_TREATMENTS = 20;
  private static final int MAX_ROWS = 20;
  private static final int MAX_LIST_COLUMNS = 100;
  private static final int MAX_LIST_TABLES = 20;
  private static final int MAX_LIST_VALUES = 5;

  private final ConnectionService connections;
  private final Databases databases;
  private final StructureSource structures;
  private final MaskingKeyService keys;
  private final AlgorithmCatalog catalog;
  private final ValueReadAudit audit;
  private final ProvisionerSettings settings;
  private final RunAccess access;
  // At most two previews read from sources at once.
  private final Semaphore gate = new Semaphore(2);

  public ColumnPreviewService(
      ConnectionService connections,
      Databases databases,
      StructureSource structures,
      MaskingKeyService keys,
      AlgorithmCatalog catalog,
      ValueReadAudit audit,
      ProvisionerSettings settings,
      RunAccess access) {
    this.connections = connections;
    this.databases = databases;
    this.structures = structures;
    this.keys = keys;
    this.catalog = catalog;
    this.audit = audit;
    this.settings = settings;
    this.access = access;
  }

  /**
   * Rejects null ids, an empty list or more than 20 treatments, a limit outside 1 to 20, and a
   * negative skip. All of these checks happen before read touches the connection or the gate.
   */
  public ColumnPreview.Result treatments(
      UUID sourceConnection, UUID tableId, UUID columnId, List<AlgorithmRef> treatments, int limit,
      int skip, Actor actor) {
    if (tableId == null || columnId == null) {
      throw ProvisionerException.invalid("A table and a column are required");
    }
    if (treatments.isEmpty() || treatments.size() > MAX_TREATMENTS) {
      throw ProvisionerException.invalid("From 1 to " + MAX_TREATMENTS + " treatments are required");
    }
    if (limit < 1 || limit > MAX_ROWS) {
      throw ProvisionerException.invalid("A limit from 1 to " + MAX_ROWS + " is required");
    }
    if (skip < 0) {
      throw ProvisionerException.invalid("Skip must not be negative");
    }
    // The audit's value count is the originals plus every treatment's values. For example, 5
    // originals and 3 treatments of 5 values each count 20.
    return read(sourceConnection, "TREATMENT_PREVIEW", List.of(new ValueReadAudit.ColumnRef(tableId,
        columnId)), actor, (preview) -> preview.treatments(tableId, columnId, treatments, limit,
        skip), ColumnPreview.Result::rowsRead, (result) -> result.originals().size()
        + result.treatments().stream().mapToLong((t) -> t.values().size()).sum());
  }

  /** A run and the treatment result over its stored values. */
  public record Stored(UUID runId, ColumnPreview.Result result) {
  }

  /** Treatments over the values an earlier run stored; the source itself is not read. */
  public Stored storedTreatments(
      UUID sourceId, UUID tableId, UUID columnId, List<AlgorithmRef> treatments, int limit,
      Actor actor) {
    if (sourceId == null || tableId == null || columnId == null) {
      throw ProvisionerException.invalid("A source, a table and a column are required");
    }
    if (treatments.isEmpty() || treatments.size() > MAX_TREATMENTS) {
      throw ProvisionerException.invalid("From 1 to " + MAX_TREATMENTS + " treatments are required");
    }
    if (limit < 1 || limit > MAX_ROWS) {
      throw ProvisionerException.invalid("A limit from 1 to " + MAX_ROWS + " is required");
    }
    // Access is checked on the given source id directly because no connection is resolved here.
    // This path takes no gate permit and writes no audit entry, only a log line with counts.
    access.sourceValues(sourceId, actor);
    try {
      // The column is checked against the source's structure before the stored sample is read.
      Structure structure = structures.forColumnPreview(sourceId, Set.of(tableId));
      // A missing table and a missing column both end in the same NOT_FOUND error.
      if (structure.table(tableId).flatMap((table) -> table.column(columnId)).isEmpty()) {
        throw new ProvisionerException("NOT_FOUND", "No such column in this source");
      }
      // The sample is looked up by table id alone, and its runId is returned with the result so
      // the caller knows which run's values were used.
      StoredSample sample = structures.storedSample(tableId);
      ColumnPreview.Result result =
          ColumnPreview.forStoredValues(structure, catalog, this::activeKey).stored(tableId,
              columnId, treatments, sample, limit);
      LOG.info("event=stored_value_preview source={} rows={} treatments={}", sourceId, result
          .rowsRead(), treatments.size());
      return new Stored(sample.runId(), result);
    } catch (RunException exception) {
      throw new ProvisionerException(exception.code(), exception.getMessage());
    } catch (SourceException exception) {
      throw new ProvisionerException(exception.code(), exception.getMessage());
    }
  }

  public ColumnPreview.Samples samples(UUID sourceConnection, List<ColumnPreview.Wanted> wanted,
      int limit, Actor actor) {
    if (wanted.isEmpty() || wanted.size() > MAX_LIST_COLUMNS) {
      throw ProvisionerException.invalid("From 1 to " + MAX_LIST_COLUMNS + " columns are required");
    }
    if (limit < 1 || limit > MAX_LIST_VALUES) {
      throw ProvisionerException.invalid("A limit from 1 to " + MAX_LIST_VALUES + " is required");
    }
    // The structure is loaded per table, so the number of tables is capped as well.
    Set<UUID> tables = new HashSet<>();
    // An entry with a null table or column fails the whole request, even if other entries are
    // valid.
    for (ColumnPreview.Wanted pick : wanted) {
      if (pick.tableId() == null || pick.columnId() == null) {
        throw ProvisionerException.invalid("Each entry needs a table and a column");
      }
      tables.add(pick.tableId());
    }
    // Duplicate table ids collapse in the set, so 100 columns spread over 3 tables count as 3
    // against the cap of 20.
    if (tables.size() > MAX_LIST_TABLES) {
      throw ProvisionerException.invalid("At most " + MAX_LIST_TABLES + " tables are allowed");
    }
    // A column with no result contributes only its originals to the audited value count.
    return read(sourceConnection, "COLUMN_SAMPLES", wanted.stream().map((pick) -> new ValueReadAudit.ColumnRef(pick
        .tableId(), pick.columnId())).toList(), actor, (preview) -> preview.samples(wanted, limit),
        ColumnPreview.Samples::rowsRead, (result) -> result.columns().stream().mapToLong((column) -> column
        .originals().size() + (column.result() == null ? 0 : column.result().values().size()))
        .sum());
  }

  /**
   * The rows and values functions pull the audited counts out of whichever result type the work
   * returns. The connection and access checks run before the gate, so refused requests never hold
   * a permit.
   */
  private <T> T read(UUID connectionId, String kind, List<ValueReadAudit.ColumnRef> columns,
      Actor actor, Function<ColumnPreview, T> work, ToLongFunction<T> rows, ToLongFunction<T> values) {
    ConnectionEntity source = connections.active(connectionId, "SOURCE");
    access.sourceValues(source.getSourceId(), actor);
    if (!gate.tryAcquire()) {
      // Not a queue: a preview beyond the two running ones fails at once.
      throw new ProvisionerException("BUSY", "Two previews are already running; retry later");
    }
    // The permit is released in finally on every path, including an exception from audit.start,
    // which leaves no audit entry to mark failed.
    try {
      // The entry is opened before the source is touched, so a failed read still records a failure
      // code. A ProvisionerException keeps its own code, while any other runtime exception is
      // recorded as INTERNAL_ERROR and rethrown unchanged.
      UUID entry = audit.start(actor, kind, source.getId(), columns);
      long started = System.nanoTime();
      try {
        // The table ids are derived from the audited column refs, so the structure is loaded once
        // per distinct table.
        Set<UUID> tableIds = columns.stream().map(ValueReadAudit.ColumnRef::tableId)
            .collect(java.util.stream.Collectors.toUnmodifiableSet());
        T result = open(source, tableIds, work);
        audit.succeeded(entry, rows.applyAsLong(result), values.applyAsLong(result));
        // Counts and the outcome only: never the values.
        LOG.info("event=value_read kind={} source={} rows={} ms={}", kind, source.getId(), rows
            .applyAsLong(result), java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System
            .nanoTime() - started));
        return result;
      } catch (ProvisionerException exception) {
        audit.failed(entry, exception.code());
        throw exception;
      } catch (RuntimeException exception) {
        audit.failed(entry, "INTERNAL_ERROR");
        throw exception;
      }
    } finally {
      gate.release();
    }
  }

  private <T> T open(ConnectionEntity source, Set<UUID> tables,
      Function<ColumnPreview, T> work) {
    ProvisionerSettings.Preview limits = settings.preview();
    Session session = null;
    CompletableFuture<Void> timer = null;
    try {
      // The structure comes from the structure source, not the connector.
      Structure structure = structures.forColumnPreview(source.getSourceId(), tables);
      Databases.Opened opened = databases.open(source);
      session = opened.session();
      // The lambdas below need an effectively final variable, and session is assigned twice, so
      // this copy is captured instead.
      Session running = session;
      // Cancels the session once the preview timeout has passed.
      timer = CompletableFuture.runAsync(running::cancel, CompletableFuture.delayedExecutor(limits
          .timeout().toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS));
      opened.connector().openShortRead(session);
      return work.apply(new ColumnPreview(opened.connector(), session, structure, catalog,
          this::activeKey, limits.toLimits(settings.run().toSettings().fetchSize()), () -> {
        if (running.cancelled()) {
          throw new RunException("PREVIEW_TIMEOUT", "The source took too long");
        }
      }));
    } catch (RunException exception) {
      throw new ProvisionerException(exception.code(), exception.getMessage());
    } catch (SourceException exception) {
      throw new ProvisionerException(exception.code(), exception.getMessage());
    } catch (ConnectorException exception) {
      // A connector failure after cancellation is reported as a timeout, not as an unavailable
      // source. STRUCTURE_CHANGED keeps its enum name as the code, and every other connector code
      // becomes SOURCE_UNAVAILABLE.
      if (session != null && session.cancelled()) {
        throw new ProvisionerException("PREVIEW_TIMEOUT", "The source took too long");
      }
      if (exception.code() == ErrorCode.STRUCTURE_CHANGED) {
        throw new ProvisionerException(exception.code().name(), exception.getMessage());
      }
      throw new ProvisionerException("SOURCE_UNAVAILABLE", exception.getMessage());
    } finally {
      // The timer is cancelled before the session closes.
      if (timer != null) {
        timer.cancel(false);
      }
      if (session != null) {
        session.close();
      }
    }
  }

  private com.torneren.tdp.provisioner.core.masking.MaskingKey activeKey(String name) {
    // A key failure is rethrown as a RunException with the same code, the type ColumnPreview
    // raises. Open and storedTreatments then turn it back into a ProvisionerException with that
    // code.
    try {
      return this.keys.active(name);
    } catch (ProvisionerException exception) {
      throw new RunException(exception.code(), exception.getMessage());
    }
  }
}
