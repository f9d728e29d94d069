/*
 * Builds MySQL-family information-schema SQL for tables and views and maps the result rows to
 * qualified names and Definition records. Each query is made by putting a scope predicate, a list
 * of table types and extra projected fields into one loaded template. scanSql gives a per-schema
 * statement with one bound parameter. baseTables runs a base-table-only query limited to the given
 * names and collects one column keyed by qualified name. The mysql flag decides whether 'SYSTEM
 * VERSIONED' counts as a base table type.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InnoDbRelations {
  private static final String QUERY = InnoDbCatalogSql.load("relations");
  private static final String VIEWS = InnoDbCatalogSql.load("views");

  private InnoDbRelations() {}

  /**
   * Returns quoted SQL literals meant for an IN list; for example, mysql=false gives "'BASE
   * TABLE', 'SYSTEM VERSIONED'".
   */
  static String baseTypes(boolean mysql) {
    return mysql ? "'BASE TABLE'" : "'BASE TABLE', 'SYSTEM VERSIONED'";
  }

  public static String scanSql(boolean mysql) {
    // Views are added by appending 'VIEW' to the type list; the caller binds the schema to the
    // single placeholder. The extra fields are the ones scanRelation reads.
    return query("t.table_schema = ?", baseTypes(mysql) + ", 'VIEW'",
        "t.table_type, t.create_options, t.table_collation, t.table_comment");
  }

  public static String scanViewsSql() {
    return VIEWS;
  }

  /**
   * The row must come from the scanSql statement, since table_type, create_options and
   * table_collation are only projected there; viewDefinition is supplied by the caller.
   */
  public static Definition scanRelation(ResultSet rows, String viewDefinition) throws SQLException {
    return new Definition(name(rows), rows.getString("table_type"), rows.getString("engine"),
        rows.getString("create_options"), rows.getString("table_collation"),
        rows.getString("table_comment"), viewDefinition);
  }

  public static Map<QualifiedName, String> engines(Connection connection, List<QualifiedName> names, boolean mysql)
      throws SQLException {
    return baseTables(connection, names, mysql, "engine");
  }

  public static Map<QualifiedName, String> comments(Connection connection, List<QualifiedName> names,
      boolean mysql) throws SQLException {
    return baseTables(connection, names, mysql, "table_comment");
  }

  private static Map<QualifiedName, String> baseTables(Connection connection, List<QualifiedName> names,
      boolean mysql, String field) throws SQLException {
    // An empty list returns an immutable empty map without touching the connection, and never
    // builds an empty IN list.
    if (names.isEmpty()) return Map.of();
    var sql = query("t.table_schema in ({schemas}) and (t.table_schema, t.table_name) in ({tables})",
        baseTypes(mysql), "t.table_comment");
    // The {schemas} and {tables} markers are left unresolved and passed with the names to
    // InnoDbCatalogNames.names.
    try (var query = InnoDbCatalogNames.names(sql, names).prepare(connection);
        var rows = query.executeQuery()) {
      var result = new LinkedHashMap<QualifiedName, String>();
      while (rows.next()) {
        var value = rows.getString(field);
        // A null value is stored as "", so a missing key means no row came back for that name.
        // LinkedHashMap keeps result-set order, and a repeated name overwrites the earlier entry.
        result.put(name(rows), value == null ? "" : value);
      }
      return result;
    }
  }

  private static QualifiedName name(ResultSet rows) throws SQLException {
    return QualifiedName.of(rows.getString("schema_name"), rows.getString("table_name"));
  }

  private static String query(String scope, String types, String fields) {
    // String.replace swaps every literal occurrence of each marker; it does not use regex.
    return QUERY.replace("tdp_relation_scope", scope)
        .replace("tdp_relation_types", types).replace("tdp_relation_fields", fields);
  }

  public record Definition(QualifiedName name, String type, String engine, String options,
      String collation, String comment, String viewDefinition) {}
}
