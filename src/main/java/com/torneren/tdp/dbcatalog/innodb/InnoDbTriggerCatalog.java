/*
 * Reads trigger metadata from a MySQL-family information schema through one template with scope
 * and field markers. scanSql gives a per-schema query whose rows scanTrigger turns into
 * Definitions with ScanDetails and no definer. tables runs a query limited to the given (schema,
 * table) pairs and returns Definitions with a definer and no details.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class InnoDbTriggerCatalog {
  private static final String QUERY = InnoDbCatalogSql.load("triggers");
  /**
   * Prefilters on schema, then matches (schema, table) row values so that a table name from one
   * schema cannot match in another.
   */
  private static final String TABLES = """
      tr.event_object_schema in ({schemas})
          and (tr.event_object_schema, tr.event_object_table) in ({tables})
      """;

  private InnoDbTriggerCatalog() {}

  public static String scanSql() {
    return query("tr.event_object_schema = ?", """
        tr.trigger_schema, tr.action_timing, tr.event_manipulation,
        tr.action_orientation, tr.action_order, tr.action_statement
        """);
  }

  /**
   * Leaves definer null. The row must also carry trigger_name, schema_name and table_name, which
   * come from the template.
   */
  public static Definition scanTrigger(ResultSet rows) throws SQLException {
    return new Definition(table(rows), rows.getString("trigger_name"), null, new ScanDetails(
        rows.getString("trigger_schema"), rows.getString("action_timing"),
        rows.getString("event_manipulation"), rows.getString("action_orientation"),
        rows.getString("action_order"), rows.getString("action_statement")));
  }

  public static List<Definition> tables(Connection connection, List<QualifiedName> names)
      throws SQLException {
    // An empty name list returns an immutable empty list, so no statement is prepared.
    if (names.isEmpty()) return List.of();
    try (var query = InnoDbCatalogNames.names(query(TABLES, "tr.definer"), names).prepare(connection);
        var rows = query.executeQuery()) {
      var result = new ArrayList<Definition>();
      // One Definition per row, in result-set order; details stays null on this path.
      while (rows.next()) result.add(new Definition(table(rows), rows.getString("trigger_name"),
          rows.getString("definer"), null));
      return result;
    }
  }

  private static QualifiedName table(ResultSet rows) throws SQLException {
    return QualifiedName.of(rows.getString("schema_name"), rows.getString("table_name"));
  }

  private static String query(String scope, String fields) {
    return QUERY.replace("tdp_trigger_scope", scope).replace("tdp_trigger_fields", fields);
  }

  public record ScanDetails(String schema, String timing, String event, String orientation,
      String order, String statement) {}

  /**
   * In this class, scanTrigger sets only details and tables sets only definer.
   */
  public record Definition(QualifiedName table, String name, String definer, ScanDetails details) {}
}
