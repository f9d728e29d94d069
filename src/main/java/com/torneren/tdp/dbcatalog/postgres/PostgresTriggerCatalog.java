/*
 * Builds trigger catalog SQL by swapping fields, joins, scope and ordering into one loaded
 * template, then maps each result row to a Definition. scanSql serves a schema scan of
 * non-partition tables whose rows scanTrigger turns into definitions carrying ScanDetails. tables
 * puts the partition-tree query in front so that triggers on partitions map back to their root
 * table and keep the partition name.
 */
package com.torneren.tdp.dbcatalog.postgres;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/// Reads Postgres trigger definitions with their partition bindings.
public final class PostgresTriggerCatalog {
  private static final String QUERY = PostgresCatalogSql.load("triggers");
  private static final String PARTITION_TREE = PostgresCatalogSql.load("partition-tree");

  private PostgresTriggerCatalog() {}

  /// One trigger definition; with `partition` null it is a trigger of the logical table, else it is
  /// bound to that partition. Only a whole-database scan carries `details`; reading by table needs none.
  public record Definition(QualifiedName table, String name, String firingMode,
      boolean constraintTrigger, QualifiedName partition, ScanDetails details) {
    public boolean enabled() {
      // Only the code "D" reads as disabled; any other value, null included, counts as enabled.
      return !"D".equals(firingMode);
    }
  }

  public record ScanDetails(String nativeId, int type, String function, String language,
      String source, String comment) {}

  public static String withPartitionTree(String query) {
    // The partition-tree text goes first, on its own line, so that the trigger query after it can
    // join partition_tree, as tables does.
    return PARTITION_TREE + "\n" + query;
  }

  public static String scanSql() {
    // The scope binds one schema parameter and leaves a {{table_filter}} marker that this method
    // does not fill, so the caller must substitute it before running the SQL.
    return query("""
        n.nspname as schema_name, c.relname as table_name, tg.oid::text as native_id,
        tg.tgtype::int as trigger_type, fn.nspname as function_schema,
        p.proname as function_name, l.lanname as language, p.prosrc as source,
        obj_description(tg.oid, 'pg_trigger') as trigger_comment
        """, """
        join pg_class c on c.oid = tg.tgrelid
        join pg_namespace n on n.oid = c.relnamespace
        left join pg_proc p on p.oid = tg.tgfoid
        left join pg_namespace fn on fn.oid = p.pronamespace
        left join pg_language l on l.oid = p.prolang
        """, "n.nspname = ? {{table_filter}} and c.relkind in ('r','p','f') and not c.relispartition",
        "c.relname");
  }

  public static Definition scanTrigger(ResultSet rows) throws SQLException {
    var function = rows.getString("function_name");
    // The function joins are left joins, so a missing function gives null; only a present name is
    // prefixed with its schema, for example "public.audit".
    if (function != null) {
      function = rows.getString("function_schema") + "." + function;
    }
    // Partition is null here because the scan scope excludes partitions through relispartition.
    return decode(rows, null, new ScanDetails(rows.getString("native_id"),
        rows.getInt("trigger_type"), function, rows.getString("language"),
        rows.getString("source"), rows.getString("trigger_comment")));
  }

  public static List<Definition> tables(Connection connection, List<QualifiedName> names)
      throws SQLException {
    // An empty name list returns at once and runs no query.
    if (names.isEmpty()) {
      return List.of();
    }
    var sql = withPartitionTree(query("""
        w.schema_name, w.table_name, pn.nspname as partition_schema,
        part.relname as partition_name
        """, """
        join partition_tree r on r.relation_oid = tg.tgrelid
        join wanted w on w.oid = r.root_oid
        left join pg_class part on part.oid = r.relation_oid and r.relation_oid <> r.root_oid
        left join pg_namespace pn on pn.oid = part.relnamespace
        """, "true", "w.schema_name, w.table_name, pn.nspname nulls first, part.relname"));
    // Sorting puts null partition schemas first, so each table's own triggers come before the ones
    // bound to its partitions.
    return PostgresCatalogSql.read(connection, sql, names, 1, rows -> {
      var result = new ArrayList<Definition>();
      while (rows.next()) {
        var partition = rows.getString("partition_name");
        // The partition join matches only when the trigger's relation differs from the root, so
        // triggers on the root table get a null partition.
        result.add(decode(rows, partition == null ? null
            : QualifiedName.of(rows.getString("partition_schema"), partition), null));
      }
      return result;
    });
  }

  private static Definition decode(ResultSet rows, QualifiedName partition, ScanDetails details)
      throws SQLException {
    return new Definition(QualifiedName.of(rows.getString("schema_name"),
        rows.getString("table_name")), rows.getString("trigger_name"),
        rows.getString("firing_mode"), rows.getBoolean("constraint_trigger"),
        partition, details);
  }

  private static String query(String fields, String joins, String scope, String order) {
    // Every occurrence of each marker is replaced, and order matters: "tdp_trigger_scope" is a
    // prefix of "tdp_trigger_scope_fields", so replacing scope first would corrupt the fields
    // marker.
    return QUERY.replace("tdp_trigger_scope_fields", fields)
        .replace("/* trigger relation joins */", "\n" + joins + "\n")
        .replace("tdp_trigger_scope", scope)
        .replace("tdp_trigger_order", order);
  }
}
