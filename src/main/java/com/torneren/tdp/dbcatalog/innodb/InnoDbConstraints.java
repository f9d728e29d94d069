/*
 * Reads constraint key columns from the constraints template and folds consecutive rows of one
 * constraint into a Definition through Collector. foreignKeys limits the rows to foreign keys of
 * the given tables, optionally also those pointing at them. It then loads delete and update rules
 * for the child tables in batches and returns only keys that have a rule row. Collector needs all
 * rows of one constraint to arrive next to each other; rows split apart would be emitted as two
 * definitions.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Collects multi-column constraints (FK, UNIQUE, PK) from key column rows. */
public final class InnoDbConstraints {
	private static final String QUERY = InnoDbCatalogSql.load("constraints");
	private static final String RULES = InnoDbCatalogSql.load("constraint-rules");
	private static final String CHILD_RULES =
			"r.constraint_schema in ({schemas}) and (r.constraint_schema, r.table_name) in ({tables})";
	/**
	 * Each rules batch binds its distinct schemas plus two values per table, so 500 tables in one
	 * schema use 1001 parameters.
	 */
	private static final int RULE_TABLES = 500;
	private static final String CHILD =
			"k.table_schema in ({schemas}) and (k.table_schema, k.table_name) in ({tables})";
	private static final String PARENT = "k.referenced_table_schema in ({schemas}) and "
			+ "(k.referenced_table_schema, k.referenced_table_name) in ({tables})";

	private InnoDbConstraints() {
	}

	/**
	 * Definitions built by Collector hold ArrayLists that are filled in place while rows are read;
	 * with() shares those same lists.
	 */
	public record Definition(QualifiedName table, String name, String type, List<String> columns,
	                         QualifiedName parent, List<String> parentColumns,
	                         // FOREIGN KEY rules; null for other constraints
	                         String onDelete,
	                         String onUpdate) {
		private Definition with(final Rules.Rule rule) {
			return new Definition(table, name, type, columns, parent, parentColumns,
					rule.onDelete(), rule.onUpdate());
		}
	}

	public static String scanSql() {
		return QUERY.replace("tdp_constraint_scope", "k.table_schema = ?");
	}

	public static String scanRulesSql() {
		return RULES.replace("tdp_rule_scope", "r.constraint_schema = ?");
	}

	public static List<Definition> foreignKeys(final Connection connection,
	                                           final List<QualifiedName> tables,
	                                           // true => also include FKs that reference these tables
	                                           final boolean bothDirections)
			throws SQLException {
		if (tables.isEmpty()) {
			return List.of();
		}
		// Both scopes carry their own tokens, so the values bind twice: two tables in one schema
		// give 1 + 4 + 1 + 4 = 10 parameters.
		var scope = bothDirections
				? "(" + CHILD + ") or (" + PARENT + ")"
				: CHILD;
		var sql = QUERY.replace("tdp_constraint_scope", "k.referenced_table_name is not null and (" + scope + ")");
		var result = new ArrayList<Definition>();
		try (var statement = InnoDbCatalogNames.names(sql, tables).prepare(connection);
				var rows = statement.executeQuery()) {
			// Rules are resolved afterwards, once the child tables are known.
			var collector = new Collector(result::add, new Rules());
			while (rows.next()) {
				collector.accept(rows);
			}
			collector.finish();
		}
		// Children are the distinct tables owning the found keys; with both directions these can
		// include tables outside the argument list.
		var rules = rules(connection, result.stream().map(Definition::table).distinct().toList());

		var resolved = new ArrayList<Definition>();
		for (var key : result) {
			var rule = rules.of(key.table(), key.name());
			// A key with no matching rule row is dropped rather than returned with null rules.
			if (rule != null) {
				resolved.add(key.with(rule));
			}
		}
		return resolved;
	}

	private static Rules rules(final Connection connection, final List<QualifiedName> children)
			throws SQLException {
		var rules = new Rules();
		var sql = RULES.replace("tdp_rule_scope", CHILD_RULES);
		// Example: 1200 children are queried as slices 0–500, 500–1000 and 1000–1200. No children
		// means no query runs.
		for (int from = 0; from < children.size(); from += RULE_TABLES) {
			var batch = children.subList(from, Math.min(children.size(), from + RULE_TABLES));
			try (var statement = InnoDbCatalogNames.names(sql, batch).prepare(connection);
					var rows = statement.executeQuery()) {
				while (rows.next()) {
					rules.accept(rows);
				}
			}
		}
		return rules;
	}

	/** FK delete/update rules keyed by schema, table and constraint name. */
	public static final class Rules {
		private record Rule(String onDelete, String onUpdate) {
		}

		/**
		 * Keys are List.of(schema, table, constraint name), compared element by element. List.of
		 * rejects null elements, so all three columns must be non-null.
		 */
		private final Map<List<String>, Rule> rules = new HashMap<>();

		public void accept(final ResultSet rows) throws SQLException {
			rules.put(List.of(rows.getString("schema_name"), rows.getString("table_name"),
							rows.getString("constraint_name")),
					new Rule(rows.getString("delete_rule"), rows.getString("update_rule")));
		}

		private Rule of(final QualifiedName table, final String name) {
			return rules.get(List.of(table.schema(), table.name(), name));
		}
	}

	public static final class Collector {
		private final Consumer<Definition> output;
		private final Rules rules;
		private Definition current;

		public Collector(final Consumer<Definition> output, final Rules rules) {
			this.output = output;
			this.rules = rules;
		}

		public void accept(final ResultSet rows) throws SQLException {
			var table = QualifiedName.of(rows.getString("schema_name"), rows.getString("table_name"));
			var name = rows.getString("constraint_name");
			var type = rows.getString("constraint_type");
			// A new definition starts whenever table, name or type differs from the previous row.
			if (current == null || !current.table().equals(table)
					|| !current.name().equals(name) || !current.type().equals(type)) {
				finish();
				var parentTable = rows.getString("referenced_table_name");
				var resolvedParent = parentTable == null ? null
						: QualifiedName.of(rows.getString("referenced_table_schema"), parentTable);
				var key = new Definition(table, name, type, new ArrayList<>(), resolvedParent,
						new ArrayList<>(), null, null);
				// only foreign keys carry referential rules
				var rule = resolvedParent == null ? null : rules.of(table, name);
				current = rule == null ? key : key.with(rule);
			}
			current.columns().add(rows.getString("column_name"));
			String refColumn = rows.getString("referenced_column_name");
			// Referenced columns are added only when present, so non-foreign-key constraints keep
			// an empty parent column list.
			if (refColumn != null) {
				current.parentColumns().add(refColumn);
			}
		}

		public void finish() {
			// Emits the pending definition once and clears it, so a second call does nothing. It
			// must be called after the last row, or that constraint is never emitted.
			if (current == null) {
				return;
			}
			output.accept(current);
			current = null;
		}
	}
}
