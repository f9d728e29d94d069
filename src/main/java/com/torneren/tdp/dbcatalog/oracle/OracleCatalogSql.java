/*
 * Loads Oracle catalog SQL templates from the classpath and prepares statements limited to one
 * owner and, optionally, a list of names. scope swaps the table-scope marker for an IN predicate
 * sized to the list. named prepares that SQL, applies the read options, binds the owner at index 1
 * and binds the names from index 2. scoped is named with the column alias.table_name.
 */
package com.torneren.tdp.dbcatalog.oracle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

final class OracleCatalogSql {
  private static final Pattern DIRECTIVE = Pattern.compile("/\\* [a-z][a-z -]* \\*/");

  private OracleCatalogSql() {}

  static String load(String name) {
    try (var source = OracleCatalogSql.class
        .getResourceAsStream("/sql/shared-oracle/" + name + ".sql")) {
      // A missing resource fails at once as IllegalStateException; read errors are rethrown
      // unchecked.
      if (source == null) throw new IllegalStateException("Missing Oracle SQL: " + name);
      var sql = new String(source.readAllBytes(), StandardCharsets.UTF_8);
      // Places each marker on its own line in the loaded text.
      return DIRECTIVE.matcher(sql).replaceAll("\n$0\n");
    } catch (IOException failure) {
      throw new UncheckedIOException(failure);
    }
  }

  static PreparedStatement scoped(Connection c, String template, String alias, String owner,
      List<String> tables, OracleReadOptions options) throws SQLException {
    return named(c, template, alias + ".table_name", owner, tables, options);
  }

  static PreparedStatement named(Connection c, String template, String nameColumn,
      String owner, List<String> names, OracleReadOptions options) throws SQLException {
    // The placeholder count is names.size(), which matches the binds that start at index 2.
    var query = c.prepareStatement(scope(template, nameColumn, names.size()));
    try {
      options.apply(query);
      query.setString(1, owner);
      if (!names.isEmpty()) OracleNameList.bind(query, 2, names);
      return query;
    } catch (SQLException failure) {
      try {
        query.close();
      } catch (SQLException cleanup) {
        failure.addSuppressed(cleanup);
      }
      throw failure;
    }
  }

  static String scope(String template, String nameColumn, int names) {
    // Zero names removes the marker, so the query covers every table of the owner. Two names with
    // column t.table_name give " and t.table_name in (" + placeholders(2) + ") ".
    return template.replace("/* table scope */", names == 0 ? ""
        : " and " + nameColumn + " in (" + OracleNameList.placeholders(names) + ") ");
  }
}
