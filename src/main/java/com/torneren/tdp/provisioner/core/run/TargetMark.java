package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.plan.PlanVersion;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.types.ColumnDefinition;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/// The target-side half of the run-to-version link: a table in the target
/// stamped with the run id and plan version id.
final class TargetMark {
  /// The mark table's unquoted name; the case actually used in a schema is
  /// dialect-applied.
  static final String TABLE = "tdp_evidence_mark";

  /// The mark's columns, unquoted canonical names.
  static final List<String> COLUMNS =
      List.of("run_id", "plan_version_id", "content_sha256", "written_at");

  /**
   * Static helpers only.
   */
  private TargetMark() {
  }

  /// Creates the mark table in the target when it does not exist and writes
  /// the row: run id, plan version id, plan content hash and write time.
  static QualifiedName write(Connector connector, Session session, String schema,
      UUID runId, PlanVersion version, Instant at) {
    var dialect = connector.dialect(session);
    var table = new QualifiedName(schema, dialect.plainCase(TABLE));
    var columns = COLUMNS.stream().map(dialect::plainCase).toList();
    // The table is created only when absent; an existing one is used as it is.
    if (!connector.existingTables(session, List.of(table)).contains(table)) {
      var definitions = new ArrayList<ColumnDefinition>();
      for (int i = 0; i < columns.size(); i++) {
        // The index follows COLUMNS: 36 characters fits a UUID string, 64 fits a hex SHA-256, and
        // written_at keeps microseconds.
        var logical = i == 3
            ? LogicalType.temporal(LogicalType.Kind.TIMESTAMP, 6, null)
            : LogicalType.text(i == 2 ? 64 : 36, false, false, false, null, null);
        // The flag is true only for run_id, the primary key column below.
        var native_ = dialect.nativeType(logical, i == 0);
        // Only plan_version_id gets true here; it is the one value that may be written as null.
        definitions.add(new ColumnDefinition(columns.get(i), native_.logical(), native_.sql(),
            i == 1, Generation.NONE, null, native_.check(), native_.exact()));
      }
      var definition = new TableDefinition(table, definitions,
          new TableDefinition.Key(dialect.plainCase(TABLE + "_pk"), List.of(columns.getFirst())),
          List.of(), List.of(), List.of());
      for (var statement : dialect.createTable(definition)) {
        connector.define(session, statement);
      }
    }
    // The shape is read after any create, so a table just made is found too.
    var shape = connector.shapes(session, List.of(table)).get(table);
    if (shape == null) {
      throw new ConnectorException(ErrorCode.UNSUPPORTED,
          "The evidence mark table is not readable");
    }
    var rows = new ArrayList<Object[]>();
    // Values follow COLUMNS order. Truncating to microseconds matches the column's precision of 6;
    // the time is stored as UTC wall-clock time.
    rows.add(new Object[]{
        runId.toString(),
        version.versionId() == null ? null : version.versionId().toString(),
        version.contentSha256(),
        LocalDateTime.ofInstant(at.truncatedTo(ChronoUnit.MICROS), ZoneOffset.UTC)
    });
    connector.write(session, shape, columns, rows);
    // Committed here so the mark stays even if later work in the session fails.
    connector.commit(session);
    return table;
  }
}
