/*
 * Reads the physical model of a SQL Server database through one JDBC connection that the caller
 * supplies: identity, schemas, relations, columns, indexes, constraints, sequences and triggers.
 * Most readers load a named query from the classpath, which is cached in SQL, bind the schema, and
 * run it through query. That method applies the timeout and fetch size and hands the running
 * statement to the callback. Indexes, foreign keys and triggers come back as one row per column or
 * event, and are folded into a single record per object id in first-seen order.
 */
package com.torneren.tdp.dbcatalog.sqlserver;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.engine.EngineModel;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/// A SQL Server catalog reader that reads the physical model over JDBC alone.
/// It loads no driver class and needs no particular connection pool; the caller decides how
/// connections are obtained, cancelled and timed out.
public final class SqlServerCatalog {
  /**
   * Shared by all instances; computeIfAbsent reads each resource once and reuses the text after
   * that.
   */
  private static final Map<String, String> SQL = new ConcurrentHashMap<>();
  private static final EngineModel MODEL = EngineModels.of("sqlserver");
  private final Connection connection;
  /**
   * Passed to setQueryTimeout, so JDBC reads it as seconds.
   */
  private final int timeout;
  private final int fetchSize;
  /**
   * Receives each statement before it executes and null once it finishes, which lets the caller
   * cancel the statement in flight; it may be null.
   */
  private final Consumer<Statement> running;

  public SqlServerCatalog(Connection connection, int timeout, int fetchSize,
      Consumer<Statement> running) {
    this.connection = connection;
    this.timeout = timeout;
    this.fetchSize = fetchSize;
    this.running = running;
  }

  public record Schema(String name, int id, String owner, String comment) {}

  public record Relation(QualifiedName table, int id, String kind, int temporalType,
      boolean memoryOptimized, boolean triggers, boolean rowSecurity, String comment,
      String viewDefinition) {}

  public record Column(QualifiedName table, ColumnModel model, TypeFacts type, long byteLength,
      boolean hidden, BigInteger identitySeed, BigInteger identityIncrement,
      BigInteger identityLast, BigInteger identityCurrent, QualifiedName defaultSequence) {
    /**
     * Once the identity has been used, the next value is last plus increment: last 10 with
     * increment 5 gives 15. Before that it is the current value, or the seed if there is no
     * current value.
     */
    public BigInteger nextIdentity() {
      return identityLast == null
          ? identityCurrent == null ? identitySeed : identityCurrent
          : identityLast.add(identityIncrement);
    }
  }

  public record Index(QualifiedName table, String name, int id, String method, boolean unique,
      boolean enabled, boolean filtered, String predicate, String constraint, int constraintId,
      boolean primary, boolean systemNamed, String comment, String constraintComment,
      List<IndexColumn> columns) {
    /// Only `CLUSTERED` and `NONCLUSTERED` (B-tree rowstore) indexes return true.
    public boolean rowstore() {
      return method.equals("CLUSTERED") || method.equals("NONCLUSTERED");
    }
  }

  public record IndexColumn(String name, boolean descending, boolean included, int ordinal) {}

  public record ForeignKey(QualifiedName table, String name, int id, QualifiedName parent,
      String onDelete, String onUpdate, boolean enabled, boolean trusted, boolean systemNamed,
      boolean forReplication, String comment, List<String> columns, List<String> parentColumns) {}

  public record Check(QualifiedName table, String name, int id, String expression,
      boolean enabled, boolean trusted, boolean systemNamed, boolean forReplication,
      String comment) {}

  public record Sequence(QualifiedName name, int id, String type, BigInteger start,
      BigInteger increment, BigInteger min, BigInteger max, BigInteger current,
      BigInteger lastUsed, boolean cycle, Long cache, boolean exhausted) {
    public BigInteger next() {
      // An exhausted sequence, or one with no current value, yields null.
      if (exhausted || current == null) {
        return null;
      }
      // Before first use lastUsed is null and current itself is next; after that it is current
      // plus increment.
      var next = lastUsed == null ? current : current.add(increment);
      if (next.compareTo(min) >= 0 && next.compareTo(max) <= 0) {
        return next;
      }
      // When out of range, for example current 10, increment 5 and max 12 giving 15, a cycling
      // sequence wraps to min if ascending or to max if descending; otherwise there is no next
      // value.
      return cycle ? increment.signum() > 0 ? min : max : null;
    }
  }

  public record Trigger(QualifiedName table, String name, int id, boolean enabled,
      boolean insteadOf, boolean forReplication, String definition, List<String> events) {}

  public DatabaseIdentity identity() throws SQLException {
    var sql = """
        select cast(r.database_guid as varchar(36)) database_guid, db_name() database_name,
               convert(nvarchar(128), serverproperty('ServerName')) server_name
        from (values (db_id())) d(id)
        left join sys.database_recovery_status r on r.database_id = d.id
        """;
    // The values row from db_id() always yields exactly one row. A missing recovery status gives a
    // null GUID and falls back to server/database naming with the false flag. Parsing through UUID
    // normalises the text and rejects a malformed GUID.
    return read(sql, List.of(), row -> {
      var guid = row.getString("database_guid");
      return guid == null
          ? new DatabaseIdentity("sqlserver", row.getString("server_name") + "/"
              + row.getString("database_name"), false)
          : new DatabaseIdentity("sqlserver", UUID.fromString(guid).toString());
    }).getFirst();
  }

  public List<Schema> schemas() throws SQLException {
    return read(sql("schemas"), List.of(), row -> new Schema(row.getString("schema_name"),
        row.getInt("schema_id"), row.getString("owner_name"), row.getString("schema_comment")));
  }

  public List<Relation> relations(String schema) throws SQLException {
    return read(sql("relations"), List.of(schema), row -> new Relation(table(row),
        row.getInt("object_id"), row.getString("object_type").strip(),
        row.getInt("temporal_type"), row.getBoolean("is_memory_optimized"),
        row.getBoolean("has_triggers"), row.getBoolean("row_security"),
        row.getString("table_comment"), row.getString("view_definition")));
  }

  public List<Column> columns(String schema) throws SQLException {
    return read(sql("columns"), List.of(schema), SqlServerCatalog::column);
  }

  private static Column column(ResultSet row) throws SQLException {
    var table = table(row);
    var typeName = row.getString("type_name");
    var base = row.getString("base_type");
    // Only a user-defined type whose name differs from its base type is treated as a domain; its
    // quoted schema.name becomes the alias.
    var domain = row.getBoolean("is_user_defined") && !typeName.equals(base);
    var bytes = row.getLong("max_length");
    var collation = row.getString("collation_name");
    var alias = domain ? quote(row.getString("type_schema")) + "." + quote(typeName) : null;
    var facts = MODEL.types().read(new RawColumn(base, row.getString("type_schema"), alias, null,
        bytes, null, row.getInt("precision"), row.getInt("scale"), collation, null, null,
        domain, null));
    var defaultSql = row.getString("default_expression");
    var computedSql = row.getString("computed_expression");
    var generatedAlways = row.getInt("generated_always_type");
    var rowVersion = base.equals("timestamp") || base.equals("rowversion");
    // Rowversion columns get the marker expression ROWVERSION(), which overrides any reported
    // computed text.
    if (rowVersion) {
      computedSql = "ROWVERSION()";
    }
    // Generated-always columns that have no expression get a marker such as GENERATED_ALWAYS(1),
    // so the generation kind is kept.
    if (generatedAlways != 0 && computedSql == null) {
      computedSql = "GENERATED_ALWAYS(" + generatedAlways + ")";
    }
    var generation = Generation.NONE;
    // Identity takes precedence: an identity column is never marked computed.
    if (row.getBoolean("is_identity")) {
      generation = Generation.IDENTITY_ALWAYS;
    } else if (row.getBoolean("is_computed") || generatedAlways != 0 || rowVersion) {
      generation = Generation.COMPUTED;
    }
    String characterSet = null;
    if (facts.logical().kind() == LogicalType.Kind.TEXT) {
      var codePage = row.getInt("collation_code_page");
      // Text that is not byte-sized is UTF-16LE. Byte text maps code page 65001 to UTF-8 and 1252
      // to "CP1252", and leaves zero or negative code pages unset.
      characterSet = !facts.logical().bytes() ? "UTF-16LE"
          : codePage == 65001 ? "UTF-8" : codePage > 0 ? "CP" + codePage : null;
    }
    var model = ColumnModel
        .builder(row.getString("column_name"), facts.logical())
        .position(row.getInt("column_id")).nativeType(facts.declared())
        .family(facts.family()).valueType(facts.valueType())
        .nullability(row.getBoolean("is_nullable") ? Nullability.YES : Nullability.NO)
        .generation(generation).expressions(defaultSql, computedSql)
        .defaultValue(MODEL.defaults().parse(defaultSql, facts.logical(), table.schema()))
        .collation(collation).characterSet(characterSet)
        .domain(domain).builtIn(!domain).comment(row.getString("column_comment")).build();
    // The default expression is also searched for a sequence call, so defaults that draw from a
    // sequence record it.
    return new Column(table, model, facts, bytes, row.getBoolean("is_hidden"),
        number(row, "identity_seed"), number(row, "identity_increment"),
        number(row, "identity_last"), number(row, "identity_current"),
        MODEL.defaults().nextvalSequence(defaultSql, table.schema()));
  }

  public List<Index> indexes(String schema) throws SQLException {
    // Indexes are grouped by table and then by id, so the same index id on two tables gives two
    // separate indexes.
    var indexes = new LinkedHashMap<QualifiedName, Map<Integer, Index>>();
    query(sql("indexes"), List.of(schema), row -> {
      var table = table(row);
      var id = row.getInt("index_id");
      var tableIndexes = indexes.computeIfAbsent(table, ignored -> new LinkedHashMap<>());
      var index = tableIndexes.get(id);
      if (index == null) {
        // A disabled or hypothetical index is reported as not enabled.
        var enabled = !row.getBoolean("is_disabled") && !row.getBoolean("is_hypothetical");
        index = new Index(table, row.getString("index_name"), id,
            row.getString("access_method"), row.getBoolean("is_unique"), enabled,
            row.getBoolean("has_filter"), row.getString("filter_definition"),
            row.getString("constraint_name"), row.getInt("constraint_id"),
            "PK".equals(row.getString("constraint_type")), row.getBoolean("is_system_named"),
            row.getString("index_comment"), row.getString("constraint_comment"),
            new ArrayList<>());
        tableIndexes.put(id, index);
      }
      // Each row adds one key or included column, in the order the query returns them.
      index.columns().add(new IndexColumn(row.getString("column_name"),
          row.getBoolean("is_descending_key"), row.getBoolean("is_included_column"),
          row.getInt("key_ordinal")));
    });
    // Flattening keeps tables and their indexes in first-seen order.
    return indexes.values().stream().flatMap(table -> table.values().stream()).toList();
  }

  public List<ForeignKey> foreignKeys(String schema) throws SQLException {
    var keys = new LinkedHashMap<Integer, ForeignKey>();
    // The schema is bound twice because the query has two parameters.
    query(sql("foreign-keys"), List.of(schema, schema), row -> {
      var id = row.getInt("object_id");
      var key = keys.get(id);
      if (key == null) {
        key = new ForeignKey(table(row), row.getString("constraint_name"), id,
            QualifiedName.of(row.getString("parent_schema"), row.getString("parent_table")),
            action(row, "on_delete"), action(row, "on_update"), !row.getBoolean("is_disabled"),
            !row.getBoolean("is_not_trusted"), row.getBoolean("is_system_named"),
            !row.getBoolean("is_not_for_replication"), row.getString("constraint_comment"),
            new ArrayList<>(), new ArrayList<>());
        keys.put(id, key);
      }
      // Child and parent columns are appended in step, so entries at the same position form one
      // column pair.
      key.columns().add(row.getString("child_column"));
      key.parentColumns().add(row.getString("parent_column"));
    });
    // The outer list is unmodifiable, while each key's column lists stay the mutable lists built
    // above.
    return List.copyOf(keys.values());
  }

  public List<Check> checks(String schema) throws SQLException {
    return read(sql("checks"), List.of(schema), row -> new Check(table(row),
        row.getString("constraint_name"), row.getInt("object_id"), row.getString("definition"),
        !row.getBoolean("is_disabled"), !row.getBoolean("is_not_trusted"),
        row.getBoolean("is_system_named"), !row.getBoolean("is_not_for_replication"),
        row.getString("constraint_comment")));
  }

  public List<Sequence> sequences(String schema) throws SQLException {
    return read(sql("sequences"), List.of(schema),
        row -> new Sequence(QualifiedName.of(row.getString("schema_name"),
            row.getString("sequence_name")), row.getInt("object_id"),
            row.getString("type_name"), number(row, "start_value"),
            number(row, "increment_value"), number(row, "minimum_value"),
            number(row, "maximum_value"), number(row, "current_value"),
            number(row, "last_used_value"), row.getBoolean("is_cycling"),
            row.getBoolean("is_cached") ? nullableLong(row, "cache_size") : Long.valueOf(0L),
            row.getBoolean("is_exhausted")));
  }

  public List<Trigger> triggers(String schema) throws SQLException {
    var triggers = new LinkedHashMap<Integer, Trigger>();
    query(sql("triggers"), List.of(schema), row -> {
      var id = row.getInt("object_id");
      var trigger = triggers.get(id);
      if (trigger == null) {
        trigger = new Trigger(table(row), row.getString("trigger_name"), id,
            !row.getBoolean("is_disabled"), row.getBoolean("is_instead_of_trigger"),
            !row.getBoolean("is_not_for_replication"), row.getString("definition"),
            new ArrayList<>());
        triggers.put(id, trigger);
      }
      // One row per event, so a trigger for insert and update collects two events.
      trigger.events().add(row.getString("event_type"));
    });
    return List.copyOf(triggers.values());
  }

  private static String action(ResultSet row, String label) throws SQLException {
    // Underscores become spaces, so "SET_NULL" reads as "SET NULL".
    return row.getString(label).replace('_', ' ');
  }

  private static QualifiedName table(ResultSet row) throws SQLException {
    return QualifiedName.of(row.getString("schema_name"), row.getString("table_name"));
  }

  private static BigInteger number(ResultSet row, String label) throws SQLException {
    var value = row.getBigDecimal(label);
    // toBigIntegerExact throws ArithmeticException if the value has a nonzero fraction.
    return value == null ? null : value.toBigIntegerExact();
  }

  private static Long nullableLong(ResultSet row, String label) throws SQLException {
    var value = row.getLong(label);
    // getLong returns 0 for SQL NULL, so wasNull is what tells a null apart from a real zero.
    return row.wasNull() ? null : value;
  }

  public static String quote(String identifier) {
    return MODEL.names().quote(identifier);
  }

  public static String quote(QualifiedName name) {
    return quote(name.schema()) + "." + quote(name.name());
  }

  private <T> List<T> read(String sql, List<?> parameters, ColumnReader<T> mapper)
      throws SQLException {
    var out = new ArrayList<T>();
    // Each mapped row is appended, so the list keeps query order.
    query(sql, parameters, row -> out.add(mapper.read(row)));
    return out;
  }

  private void query(String sql, List<?> parameters, RowHandler rows) throws SQLException {
    try (var statement = connection.prepareStatement(sql)) {
      // Timeout and fetch size are set on every statement before any parameter is bound.
      statement.setQueryTimeout(timeout);
      statement.setFetchSize(fetchSize);
      for (var i = 0; i < parameters.size(); i++) {
        // JDBC parameters are numbered from 1, hence i + 1.
        statement.setObject(i + 1, parameters.get(i));
      }
      if (running != null) {
        // The callback sees the statement before it executes, so the caller can cancel a long
        // query.
        running.accept(statement);
      }
      try (var result = statement.executeQuery()) {
        while (result.next()) {
          rows.read(result);
        }
      } finally {
        if (running != null) {
          // The finally block clears the callback with null even when execution or row handling
          // throws.
          running.accept(null);
        }
      }
    }
  }

  /**
   * Consumes rows for their side effects; unlike java.util.function types, it may throw
   * SQLException.
   */
  @FunctionalInterface private interface RowHandler {
    void read(ResultSet row) throws SQLException;
  }

  /**
   * Maps one row to one value; it may throw SQLException.
   */
  @FunctionalInterface private interface ColumnReader<T> {
    T read(ResultSet row) throws SQLException;
  }

  private static String sql(String resource) {
    // Loads "/sql/sqlserver/<name>.sql" as UTF-8 text. A missing resource throws
    // IllegalStateException, and an IOException is wrapped as unchecked because the
    // computeIfAbsent function cannot throw checked exceptions.
    return SQL.computeIfAbsent(resource, name -> {
      try (var in = SqlServerCatalog.class.getResourceAsStream(
          "/sql/sqlserver/" + name + ".sql")) {
        if (in == null) {
          throw new IllegalStateException("Missing SQL Server catalog query " + name);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException error) {
        throw new UncheckedIOException(error);
      }
    });
  }
}
