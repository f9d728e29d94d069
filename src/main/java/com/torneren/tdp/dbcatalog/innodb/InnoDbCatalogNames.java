/*
 * Expands the {schemas} and {tables} tokens of catalog SQL into positional parameter lists and
 * gathers the matching string values in bind order. Bound then prepares the statement and binds
 * those values as parameters 1..n.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

/** Parameter binding: one `?` per schema, one `(?, ?)` pair per table. */
public final class InnoDbCatalogNames {
	private InnoDbCatalogNames() {
	}

	private static final Pattern TOKEN = Pattern.compile("\\{(schemas|tables)}");

	public record Bound(String sql, List<String> values) {
		public PreparedStatement prepare(final Connection c) throws SQLException {
			var ps = c.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++) {
				ps.setString(i + 1, values.get(i));
			}
			return ps;
		}
	}

	public static Bound schemas(final String sql, final Collection<String> schemas) {
		// Duplicates are dropped and first-seen order is kept: schemas [a, b, a] give values [a,
		// b], and {schemas} becomes "?, ?".
		var values = List.copyOf(new LinkedHashSet<>(schemas));
		return new Bound(sql.replace("{schemas}", String.join(", ", Collections.nCopies(values.size(), "?"))), values);
	}

	public static Bound names(final String sql, final List<QualifiedName> tables) {
		var schemas = tables.stream().map(QualifiedName::schema).distinct().toList();
		var values = new ArrayList<String>();
		var out = new StringBuilder();
		var m = TOKEN.matcher(sql);
		// Tokens are handled left to right, so values follow placeholder order: tables a.t1 and
		// b.t2 give "?, ?" and "(?, ?), (?, ?)" with values a, b, a, t1, b, t2. A repeated token
		// binds its values again.
		while (m.find()) {
			if (m.group(1).equals("schemas")) {
				m.appendReplacement(out, String.join(", ", Collections.nCopies(schemas.size(), "?")));
				values.addAll(schemas);
			} else {
				m.appendReplacement(out, String.join(", ", Collections.nCopies(tables.size(), "(?, ?)")));
				for (var t : tables) {
					values.add(t.schema());
					values.add(t.name());
				}
			}
		}
		m.appendTail(out);
		return new Bound(out.toString(), values);
	}
}
