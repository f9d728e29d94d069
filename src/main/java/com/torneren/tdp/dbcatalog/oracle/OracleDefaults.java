/*
 * Reads column default expressions for an owner and returns them per table, then per column, in
 * the order rows arrive. Text that may be cut off is re-read one column at a time through
 * LONG_EXPRESSION. schema() drops defaults whose full text cannot be read, while tables() treats
 * that as an error and, unlike schema(), does not exclude BIN$ tables.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Batch reader for Oracle column default expressions. */
public final class OracleDefaults {
    private static final String EXPRESSIONS = OracleCatalogSql.load("column-expressions");
    private static final String LONG_EXPRESSION = OracleCatalogSql.load("column-expression");
    private static final int SHORT_TEXT_BYTES = 4000;
    private OracleDefaults() {}

    public static Map<QualifiedName, Map<String, String>> schema(Connection c, String owner,
                                                                 boolean supportsLongColumns,
                                                                 OracleReadOptions limits)
            throws SQLException {
        // Whole owner, all tables, the caller's limits and validation off, so BIN$ tables are
        // excluded and unreadable defaults are silently left out.
        return read(c, owner, List.of(), table -> true, supportsLongColumns,
                limits, false);
    }

    public static Map<QualifiedName, Map<String, String>> tables(Connection c,
                                                                  OracleTableScope scope,
                                                                  boolean supportsLongColumns)
            throws SQLException {
        return read(c, scope.owner(), scope.names(), scope::includes, supportsLongColumns,
                new OracleReadOptions(0, 128), true);
    }

    private static Map<QualifiedName, Map<String, String>> read(
            Connection c, String owner, List<String> names, Predicate<String> wanted,
            boolean supportsLongColumns, OracleReadOptions limits,
            boolean reScanValidation) throws SQLException {
        // supportsLongColumns selects the dictionary column and is also the only case in which the
        // re-read below is attempted.
        String sql = EXPRESSIONS
                .replace("{expression}", supportsLongColumns ? "c.data_default_vc" : "c.data_default")
                .replace("/* scan exclusions */", reScanValidation ? "" : "and c.table_name not like 'BIN$%'");
        Map<QualifiedName, Map<String, String>> out = new LinkedHashMap<>();
        limits.query("column-defaults",
                () -> OracleCatalogSql.scoped(c, sql, "c", owner,
                        names, limits), row -> {
            String tableName = row.getString(1);
            String column = row.getString(2);
            // getLong yields 0 for SQL NULL, which by itself never triggers the re-read.
            long declaredBytes = row.getLong(3);
            String definition = row.getString(4);
            if (!wanted.test(tableName)) return;
            // Missing or possibly truncated short text is re-read in full.
            if (supportsLongColumns && (declaredBytes >= SHORT_TEXT_BYTES || definition == null)) {
                definition = full(c, owner, tableName, column, limits);
            }
            // In validation mode a single unreadable default fails the entire read.
            if (definition == null && reScanValidation) {
                throw new SQLException("A complete column expression is unavailable");
            }
            // A default that is the literal NULL, in any letter case and with any surrounding
            // spaces, counts as no default.
            if (definition == null || "NULL".equalsIgnoreCase(definition.strip())) return;
            out.computeIfAbsent(QualifiedName.of(owner, tableName), table -> new LinkedHashMap<>())
                    .put(column, definition);
        });
        return out;
    }

    private static String full(Connection c, String owner, String table, String column,
                                OracleReadOptions limits) throws SQLException {
        // Last row wins; no row leaves null.
        String[] expression = new String[1];
        limits.query(c, "column-default", LONG_EXPRESSION,
                List.of(owner, table, column), row -> expression[0] = row.getString(1));
        return expression[0];
    }
}
