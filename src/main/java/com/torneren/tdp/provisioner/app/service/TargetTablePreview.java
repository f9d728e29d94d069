/*
 * Builds a read-only preview of how a plan version's source tables would land on a target
 * connection. It reports which schemas and tables already exist, the statements still needed, the
 * findings and an alignment plan. previewWithSnapshot validates its arguments, access, the
 * connections and the plan's source before taking one of two semaphore permits. It then opens a
 * source and a target session and closes both in reverse order. The private preview probes both
 * servers, compiles the plan, reads a source snapshot, plans the target tables and asks the target
 * which parts are present. Checked errors become ProvisionerException codes.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.dbmodel.schema.SchemaSnapshot;
import com.torneren.tdp.dbmodel.schema.TableModel;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.core.compile.CompileException;
import com.torneren.tdp.provisioner.core.compile.Compiler;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.crossengine.TargetAlignment;
import com.torneren.tdp.provisioner.core.crossengine.TargetNames;
import com.torneren.tdp.provisioner.core.crossengine.TargetPlanner;
import com.torneren.tdp.provisioner.core.crossengine.TargetTables;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.plan.PlanVersion;
import com.torneren.tdp.provisioner.core.ports.PlanVersionSource;
import com.torneren.tdp.provisioner.core.ports.SourceException;
import com.torneren.tdp.provisioner.core.ports.StructureSource;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.types.SourceSchemaReader;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** Plans the target tables from fresh source and target catalogs. */
@Service
public class TargetTablePreview {

  /**
   * A schema the plan needs on the target, and whether the target already has it.
   */
  public record SchemaState(String name, boolean exists) {}

  /**
   * Source and target names come from toString; exists is true when the target's shapes lookup
   * returned this target name.
   */
  public record Table(
      String source,
      String target,
      boolean exists,
      List<TargetTables.ColumnMapping> columns) {}

  /**
   * statements cover only the schemas, tables and sequences still absent on the target, while
   * blocked and findings come straight from the plan.
   */
  public record Result(
      String sourceEngine,
      String targetEngine,
      List<SchemaState> schemas,
      List<Table> tables,
      List<TargetTables.Finding> findings,
      List<String> statements,
      boolean blocked,
      TargetAlignment.Plan alignment) {}

  /** A preview together with the source snapshot it was built from. */
  public record Preview(Result result, SchemaSnapshot snapshot) {}

  private final ConnectionService connections;
  private final Databases databases;
  private final PlanVersionSource planVersions;
  private final StructureSource structures;
  private final AlgorithmCatalog catalog;
  private final RunAccess access;
  /**
   * Application version from spring.application.version, "development" when unset; it is handed to
   * the compiler, not the plan version.
   */
  private final String version;

  /**
   * At most two previews run at once.
   *
   * <p>Each holds two database sessions, one on the source and one on the target.
   */
  private final Semaphore gate = new Semaphore(2);

  public TargetTablePreview(
      ConnectionService connections,
      Databases databases,
      PlanVersionSource planVersions,
      StructureSource structures,
      AlgorithmCatalog catalog,
      RunAccess access,
      @Value("${spring.application.version:development}") String version) {
    this.connections = connections;
    this.databases = databases;
    this.planVersions = planVersions;
    this.structures = structures;
    this.catalog = catalog;
    this.access = access;
    this.version = version;
  }

  /**
   * Same checks, gate and error mapping as previewWithSnapshot, but the source snapshot is
   * dropped.
   */
  public Result preview(UUID planVersionId, UUID sourceId, UUID targetId, Actor actor) {
    return previewWithSnapshot(planVersionId, sourceId, targetId, actor).result();
  }

  /**
   * Builds the target-data guide and returns the exact source snapshot used.
   *
   * <p>Plan validation finishes before the gate so a rejected request cannot
   * occupy a preview slot.
   */
  public Preview previewWithSnapshot(
      UUID planVersionId, UUID sourceId, UUID targetId, Actor actor) {
    // Null IDs are rejected before any lookup or access check.
    if (planVersionId == null || sourceId == null || targetId == null) {
      throw ProvisionerException.invalid("A plan version, a source and a target are required");
    }
    access.target(targetId, actor);
    // First the requests that fail without holding a session.
    ConnectionEntity source = connections.active(sourceId, "SOURCE");
    ConnectionEntity target = connections.active(targetId, "TARGET");
    PlanVersion plan;
    try {
      plan = planVersions.planVersion(planVersionId);
    } catch (SourceException e) {
      // The plan lookup's error code and message pass through unchanged.
      throw new ProvisionerException(e.code(), e.getMessage());
    }
    // The source connection must read the indexer source the plan was built for, otherwise
    // SOURCE_MISMATCH before any session opens.
    if (!source.getSourceId().equals(plan.content().sourceId())) {
      throw new ProvisionerException(
          "SOURCE_MISMATCH", "Connection " + source.getName()
              + " reads another indexer source than the plan");
    }
    access.run(plan, targetId, actor);
    // tryAcquire does not wait, so a third concurrent request fails with BUSY at once instead of
    // queuing.
    if (!gate.tryAcquire()) {
      throw new ProvisionerException("BUSY", "Two previews are already running; retry later");
    }
    try {
      Structure structure = structures.forPreview(plan.content());
      // The target is opened inside the source's try, so the source session is still closed if
      // opening the target throws.
      Databases.Opened s = databases.open(source);
      try {
        Databases.Opened t = databases.open(target);
        try {
          return preview(plan, structure, s, t, target);
        } finally {
          // The target closes before the source, the reverse of opening order.
          t.session().close();
        }
      } finally {
        s.session().close();
      }
    } catch (SourceException e) {
      throw new ProvisionerException(e.code(), e.getMessage());
    } catch (CompileException e) {
      throw new ProvisionerException(e.code(), e.getMessage());
    } catch (ConnectorException e) {
      // UNSUPPORTED keeps its meaning; every other connector code becomes DATABASE_UNAVAILABLE
      // with that code named in the message.
      if (e.code() == ErrorCode.UNSUPPORTED) {
        throw new ProvisionerException("UNSUPPORTED", e.getMessage());
      }
      throw new ProvisionerException("DATABASE_UNAVAILABLE", "Reading the table definitions failed ("
          + e.code() + "): " + e.getMessage());
    } finally {
      // The BUSY throw sits outside this try, so a permit is released only after tryAcquire has
      // taken it.
      gate.release();
    }
  }

  /**
   * The version parameter is the plan version; the application version is reached as this.version.
   */
  private Preview preview(
      PlanVersion version,
      Structure structure,
      Databases.Opened source,
      Databases.Opened target,
      ConnectionEntity targetConnection) {
    Connector sc = source.connector();
    Connector tc = target.connector();
    Session ss = source.session();
    Session ts = target.session();
    // The source probe supplies capabilities, limits and major version; the target probe is used
    // only to check it matches the stored database identity.
    ServerFacts sourceFacts = sc.probe(ss);
    ConnectionService.requireIdentity(targetConnection.getDatabaseIdentity(), tc.probe(ts));
    ExecutionPlan plan = new Compiler(catalog)
        .compile(version, structure, sourceFacts.capabilities(), sourceFacts.limits(), this.version);
    TypeDialect sourceDialect = sc.dialect(ss);
    TypeDialect targetDialect = tc.dialect(ts);
    // Converts source names to target names using the connection's schema pairs and both dialects.
    TargetNames.Converter converter = new TargetNames.Converter(
        sourceDialect, targetDialect, targetConnection.getSchemas());
    // Only the tables the compiled plan reads go into the snapshot, and this same snapshot is
    // returned in Preview.
    SchemaSnapshot snapshot = SourceSchemaReader.read(
        sourceDialect,
        sourceFacts.majorVersion(),
        TargetTables.sourceTables(plan, sc, ss),
        TargetTables.counters(sc, ss));
    List<TypeRule> rules = targetConnection.getTypeRules();
    Map<QualifiedName, Map<String, LogicalType>> columnTypes = plan.targetTypes();
    // The target's existing tables are read only when there are type rules or
    // column types to check them against.
    Set<QualifiedName> existing = rules.isEmpty() && columnTypes.isEmpty() ? Set.of()
        : TargetTables.existing(
            converter, snapshot.tables().stream().map(TableModel::name).toList(), tc, ts);
    // The planner's result, the schema mapping and the target session go through
    // TargetTables.useExisting; its plan p drives everything below.
    TargetTables.Plan p = TargetTables.useExisting(
        TargetPlanner.plan(snapshot, converter, rules, columnTypes, existing),
        targetConnection.getSchemas(), tc, ts);
    Set<String> schemasPresent = tc.existingSchemas(ts, p.schemas());
    List<QualifiedName> sequenceNames =
        p.sequences().stream().map(TableDefinition.Sequence::name).toList();
    // An empty sequence list skips the catalog query.
    Set<QualifiedName> sequencesPresent =
        sequenceNames.isEmpty() ? Set.of() : tc.existingSequences(ts, sequenceNames);
    List<QualifiedName> tableNames =
        p.tables().stream().map(mapping -> mapping.target().name()).toList();
    // Only the key set of shapes is used, as the set of planned tables already on the target.
    Set<QualifiedName> tablesPresent = tc.shapes(ts, tableNames).keySet();
    List<SchemaState> schemas = new ArrayList<>();
    for (String name : p.schemas()) {
      schemas.add(new SchemaState(name, schemasPresent.contains(name)));
    }
    List<Table> tables = new ArrayList<>();
    for (TargetTables.TableMapping m : p.tables()) {
      tables.add(new Table(
          m.source().toString(), m.target().name().toString(),
          tablesPresent.contains(m.target().name()), m.columns()));
    }
    // Keeps engines and findings but only absent parts; e.g. planned schemas a and b with a
    // present leaves just b to create.
    TargetTables.Plan missing = new TargetTables.Plan(
        p.sourceEngine(), p.targetEngine(),
        p.schemas().stream().filter(n -> !schemasPresent.contains(n)).toList(),
        p.tables().stream()
            .filter(mapping -> !tablesPresent.contains(mapping.target().name())).toList(),
        p.sequences().stream().filter(q -> !sequencesPresent.contains(q.name())).toList(),
        p.findings());
    // Schemas and tables are copied into unmodifiable lists, and alignment is computed from the
    // full plan p rather than from missing.
    Result result = new Result(
        p.sourceEngine(), p.targetEngine(), List.copyOf(schemas), List.copyOf(tables),
        p.findings(), missing.statements(targetDialect), p.blocked(),
        TargetAlignment.plan(p, tc, ts, targetDialect));
    return new Preview(result, snapshot);
  }
}
