/*
 * Reads CHECK constraints for a set of tables by filling the checks templates with scope filters
 * and binding names through InnoDbCatalogNames. MySQL needs two queries: clause texts are first
 * loaded per schema into a map, then check rows are matched against it by schema and constraint
 * name. MariaDB uses one query whose rows decode directly, optionally limited to column-level
 * checks. The scanSql variants take a single schema parameter instead of a table list.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;
import com.torneren.tdp.dbmodel.engine.innodb.mysql.MySqlDefaultRules;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Reads the CHECK constraints of tables for MySQL and MariaDB. */
public final class InnoDbChecks {
	private static final String QUERY = InnoDbCatalogSql.load("checks");
	private static final String MYSQL_CHECKS = InnoDbCatalogSql.load("mysql-checks");
	private static final String MYSQL_CLAUSES = InnoDbCatalogSql.load("mysql-check-clauses");

	private InnoDbChecks() {
	}

	public record Definition(QualifiedName table, String name, String clause, boolean enforced,
	                         boolean columnCheck,
	                         String jsonColumn) {
	}

	public static String scanSql(final boolean mysql) {
		// The MySQL scan returns check rows only; their clause text has to come from
		// mysqlClausesSql, bound with the same schema.
		return mysql ? MYSQL_CHECKS.replace("tdp_check_scope", "c.table_schema = ?") : query(false, false);
	}

	public static String mysqlClausesSql() {
		return MYSQL_CLAUSES.replace("tdp_clause_scope", "d.constraint_schema = ?");
	}

	public static List<Definition> tables(final Connection connection, final List<QualifiedName> tables,
	                                      final boolean mysql, final boolean complete)
			throws SQLException {
		// With complete false, MySQL yields nothing, while MariaDB is limited to checks whose
		// level is Column.
		if (tables.isEmpty() || (mysql && !complete)) {
			return List.of();
		}
		if (mysql) {
			return mysqlTables(connection, tables);
		}
		var sql = query(true, !complete);
		try (var statement = InnoDbCatalogNames.names(sql, tables).prepare(connection);
				var rows = statement.executeQuery()) {
			var result = new ArrayList<Definition>();
			while (rows.next()) {
				result.add(decode(rows));
			}
			return result;
		}
	}

	private static List<Definition> mysqlTables(final Connection connection, final List<QualifiedName> tables)
			throws SQLException {
		var result = new ArrayList<Definition>();
		var clauses = new HashMap<QualifiedName, String>();
		var schemas = tables.stream().map(QualifiedName::schema).distinct().toList();
		var clausesSql = MYSQL_CLAUSES.replace("tdp_clause_scope",
				"d.constraint_schema in ({schemas})");

		try (var statement = InnoDbCatalogNames.schemas(clausesSql, schemas).prepare(connection);
				var rows = statement.executeQuery()) {
			while (rows.next()) {
				// Columns are read by position, so the clause template must list constraint
				// schema, constraint name and clause first. The schema and constraint name share
				// one QualifiedName key.
				clauses.put(QualifiedName.of(rows.getString(1), rows.getString(2)), rows.getString(3));
			}
		}
		var checksSql = MYSQL_CHECKS.replace("tdp_check_scope",
				"c.table_schema in ({schemas}) and (c.table_schema, c.table_name) in ({tables})");
		try (var statement = InnoDbCatalogNames.names(checksSql, tables).prepare(connection);
				var rows = statement.executeQuery()) {
			while (rows.next()) {
				var key = QualifiedName.of(rows.getString("schema_name"), rows.getString("constraint_name"));
				// A check row whose schema and constraint name have no clause entry gives null and
				// is skipped.
				var check = mysqlCheck(rows, clauses.get(key));
				if (check != null) {
					result.add(check);
				}
			}
		}
		return result;
	}

	public static Definition mysqlCheck(final ResultSet rows, final String clause) throws SQLException {
		if (clause == null) {
			return null;
		}
		// Only the text "NO", in any case, marks the check as not enforced; a null counts as
		// enforced. MySQL checks are never flagged as column checks and carry no JSON column.
		return new Definition(QualifiedName.of(rows.getString("schema_name"), rows.getString("table_name")),
				rows.getString("constraint_name"), MySqlDefaultRules.unescape(clause),
				!"NO".equalsIgnoreCase(rows.getString("enforced")),
				false, null);
	}

	public static Definition decode(final ResultSet rows) throws SQLException {
		var table = QualifiedName.of(rows.getString("schema_name"), rows.getString("table_name"));
		var name = rows.getString("constraint_name");
		var clause = rows.getString("check_clause");
		boolean columnCheck = "Column".equalsIgnoreCase(rows.getString("check_level"));
		var jsonColumn = columnCheck ? InnoDbNativeTypes.jsonCheckColumn(clause) : null;
		// jsonColumn is kept only when the constraint is named like the column jsonCheckColumn
		// returns, ignoring case. A null result stays null, since equalsIgnoreCase(null) is false.
		return new Definition(table, name, clause, !"NO".equalsIgnoreCase(rows.getString("enforced")),
				columnCheck, name.equalsIgnoreCase(jsonColumn) ? jsonColumn : null);
	}

	private static String query(final boolean tables, final boolean dialectColumnChecksOnly) {
		var column = "c.constraint_schema";
		// The MariaDB query always selects 'YES' as enforced, so decode marks every MariaDB check
		// enforced. With tables set, the scope carries the {schemas} and {tables} tokens;
		// otherwise it takes one schema parameter.
		var scope = tables ? column + " in ({schemas}) and (" + column + ", c.table_name) in ({tables})"
				: column + " = ?";
		var dialectFilter = dialectColumnChecksOnly ?
				"c.level = 'Column'" :
				"true";
		return QUERY.replace("tdp_check_schema", column)
				.replace("tdp_check_details", "c.check_clause, 'YES' as enforced, c.level as check_level")
				.replace("tdp_check_relation", "information_schema.check_constraints")
				.replace("/* check relation joins */", "")
				.replace("tdp_check_scope", scope)
				.replace("tdp_check_dialect_filter", dialectFilter);
	}
}
