/*
 * Reads index definitions from the indexes template, filling in the selected fields, the scope
 * filter and an optional sort on key part sequence. tables() folds statistics rows, one per key
 * part, into Definitions through Collector, which needs the rows of one index to be adjacent and
 * in part order. visibleNames runs a distinct query without parts, filtered on visibility using
 * MySQL's is_visible or MariaDB's ignored column.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.dbmodel.engine.innodb.mysql.MySqlDefaultRules;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Reads index definitions and their key parts. */
public final class InnoDbIndexes {
	private static final String QUERY = InnoDbCatalogSql.load("indexes");
	private static final String SCOPED =
			"s.table_schema in ({schemas}) and (s.table_schema, s.table_name) in ({tables})";
	private static final String NAMES = "s.table_schema as schema_name, s.table_name, s.index_name";
	private static final String PARTS =
			"s.non_unique, s.column_name, s.collation, s.sub_part, s.index_type, s.index_comment\n";

	private InnoDbIndexes() {
	}

	/**
	 * MariaDB queries select null as expression, so rawExpression is null for every MariaDB part.
	 */
	public record Part(String column, String rawExpression, boolean descending, Integer prefix) {
		public String expression() {
			return MySqlDefaultRules.unescape(rawExpression);
		}
	}

	public record Definition(QualifiedName table, String name, boolean unique, boolean visible,
	                         String method, String comment, List<Part> parts) {
	}

	public static String scanSql(final boolean mysql) {
		return partsQuery(mysql, "s.table_schema = ?");
	}

	public static List<Definition> tables(final Connection connection,
	                                      final List<QualifiedName> tables, final boolean mysql)
			throws SQLException {
		if (tables.isEmpty()) {
			return List.of();
		}
		try (var query = InnoDbCatalogNames.names(partsQuery(mysql, SCOPED), tables).prepare(connection);
				var rows = query.executeQuery()) {
			var result = new ArrayList<Definition>();
			var collector = new Collector(result::add);
			while (rows.next()) {
				collector.accept(rows);
			}
			collector.finish();
			return result;
		}
	}

	public static Map<QualifiedName, Set<String>> visibleNames(final Connection connection,
	                                                           final List<QualifiedName> tables,
	                                                           final boolean mysql)
			throws SQLException {
		if (tables.isEmpty()) {
			return Map.of();
		}
		// Visibility moves into the filter and the order marker is emptied, giving one row per
		// visible index.
		var sql = query("distinct " + NAMES, SCOPED + " and " + visibility(mysql), "");
		try (var query = InnoDbCatalogNames.names(sql, tables).prepare(connection);
				var rows = query.executeQuery()) {
			// Linked collections keep row order; tables without a visible index are absent from
			// the map.
			var result = new LinkedHashMap<QualifiedName, Set<String>>();
			while (rows.next()) {
				result.computeIfAbsent(table(rows), key -> new LinkedHashSet<>())
						.add(rows.getString("index_name"));
			}
			return result;
		}
	}

	/** Folds ordered statistics rows; one index has many key parts but one set of attributes. */
	public static final class Collector {
		private final Consumer<Definition> output;
		private Definition current;

		public Collector(final Consumer<Definition> output) {
			this.output = output;
		}

		public void accept(final ResultSet rows) throws SQLException {
			var table = table(rows);
			var name = rows.getString("index_name");
			// A change of table or index name ends the previous definition.
			if (current == null || !current.table().equals(table) || !current.name().equals(name)) {
				finish();
				// Uniqueness, visibility, method and comment come from the first row of each
				// index; non_unique 0 means unique.
				current = new Definition(table, name, rows.getInt("non_unique") == 0,
						rows.getBoolean("visible"), rows.getString("index_type"),
						rows.getString("index_comment"), new ArrayList<>());
			}
			int length = rows.getInt("sub_part");
			// A NULL sub_part means the whole column is indexed; a value such as 10 becomes a
			// prefix of 10.
			final Integer prefix = rows.wasNull() ? null : length;
			// Only collation "D" marks a descending part; "A" or null count as ascending.
			current.parts().add(new Part(rows.getString("column_name"), rows.getString("expression"),
					"D".equals(rows.getString("collation")), prefix));
		}

		public void finish() {
			if (current == null) {
				return;
			}
			output.accept(current);
			current = null;
		}
	}

	private static QualifiedName table(final ResultSet rows) throws SQLException {
		return QualifiedName.of(rows.getString("schema_name"), rows.getString("table_name"));
	}

	private static String visibility(final boolean mysql) {
		// A null is_visible counts as visible and a null ignored counts as not ignored, so both
		// default to visible.
		return mysql ? "coalesce(s.is_visible, 'YES') <> 'NO'"
				: "coalesce(s.ignored, 'NO') <> 'YES'";
	}

	private static String partsQuery(final boolean mysql, final String scope) {
		// The visibility expression is selected as the visible column, and the order marker gets
		// ", s.seq_in_index" so parts reach Collector in sequence.
		return query(NAMES + ", " + PARTS + ", " + visibility(mysql) + " as visible, "
                + (mysql ? "s.expression" : "null as expression"), scope, ", s.seq_in_index");
	}

	private static String query(final String fields, final String scope, final String order) {
		return QUERY.replace("tdp_index_fields", fields)
				.replace("tdp_index_scope", scope)
				.replace("/* index part order */", order);
	}
}
