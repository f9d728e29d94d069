package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.types.CatalogValue;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.RecordValue;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.Order;
import com.torneren.tdp.provisioner.spi.query.Query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Renders SPI filters and queries into parameterized SQL.
 */
final class PostgresRenderer {

	/** Native array types whose keys are cast back to their own array type. */
	private static final Set<String> COMPARABLE_ARRAYS = Set.of(
			"smallint[]", "integer[]", "bigint[]", "numeric[]", "real[]", "double precision[]",
			"boolean[]", "character[]", "character varying[]", "text[]", "bytea[]", "date[]",
			"time without time zone[]", "time with time zone[]", "timestamp without time zone[]",
			"timestamp with time zone[]", "interval[]", "uuid[]", "jsonb[]");

	/** Quotes a single SQL identifier through the PostgreSQL engine model. */
	static String quote(String identifier) {
		return EngineModels.of("postgresql").names().quote(identifier);
	}

	/** {@code "schema"."name"}. */
	static String table(QualifiedName name) {
		return quote(name.schema()) + "." + quote(name.name());
	}

	/** The relation a statement reads: the table only, excluding inheritance descendants unless it is partitioned. */
	static String relation(TableShape table) {
		return relation(table.name(), table.partitioned());
	}

	static String relation(QualifiedName name, boolean partitioned) {
		// "only" leaves out inheritance children. A partitioned parent holds no rows itself, so it
		// is read without "only" to include its partitions.
		return (partitioned ? "" : "only ") + table(name);
	}

	/** Whether a column's type is character. */
	static boolean character(String nativeType) {
		var t = nativeType.toLowerCase(Locale.ROOT);
		return t.startsWith("character") || t.equals("text") || t.equals("name")
				|| t.equals("citext") || t.equals("\"char\"");
	}

	/**
	 * A blank-padded character keeps bpchar semantics in a comparison and as an IN
	 * parameter.
	 */
	private static boolean blankPadded(String nativeType) {
		var name = PostgresValues.baseName(nativeType).toLowerCase(Locale.ROOT);
		return name.equals("character") || name.equals("bpchar");
	}

	/** A bound parameter: a scalar value or a typed array for {@code = any(?)}. */
	sealed interface Bind permits Scalar, Array {}

	/** A parameter bound with a scalar {@code set*} call. */
	record Scalar(long value) implements Bind {}

	/** A parameter bound as a PostgreSQL array typed from the column, not the values. */
	record Array(String elementType, Object[] values) implements Bind {}

	/**
	 * A statement with bound parameters. Arrays are created on the connection the
	 * statement is prepared on.
	 */
	record Statement(String sql, List<Bind> binds) {
		PreparedStatement prepare(Connection connection) throws SQLException {
			var statement = connection.prepareStatement(sql,
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			// JDBC parameter indexes start at 1, and binds are applied in the order they were
			// collected.
			int index = 1;
			for (var bind : binds) {
				switch (bind) {
					case Scalar s -> statement.setLong(index++, s.value());
					// The array must be created on the same connection that prepares the
					// statement.
					case Array a -> statement.setArray(index++,
							connection.createArrayOf(a.elementType(), a.values()));
				}
			}
			return statement;
		}
	}

	private final List<Bind> binds = new ArrayList<>();
	/** Counter for the table aliases of one statement. */
	private int aliases;

	/** SELECT with an outer limit and per-parent truncation. */
	static Statement select(Query query) {
		var renderer = new PostgresRenderer();
		return new Statement(renderer.renderSelect(query), renderer.binds);
	}

	/** {@code SELECT count(*) FROM ... WHERE ...} with the same predicate rendering as {@link #select}. */
	static Statement count(TableShape table, Filter where) {
		var renderer = new PostgresRenderer();
		var alias = renderer.alias();
		// The alias is taken before the WHERE clause is rendered, so any EXISTS subquery gets t1
		// and later aliases.
		var sql = "select count(*) from " + relation(table) + " " + alias + renderer.where(where, table, alias);
		return new Statement(sql, renderer.binds);
	}

	/** MIN or MAX of a column, projected like every other scan. */
	static Statement extreme(TableShape table, String column, boolean maximum) {
		var shape = table.column(column);
		// No renderer is used here, so the alias t0 is written by hand and there are no binds.
		var expression = (maximum ? "max" : "min") + "(t0." + quote(column) + ")";
		return new Statement("select " + projection(shape, expression) + " from "
				+ relation(table) + " t0", List.of());
	}

	/** Validates a filter: the predicate is compiled and run, but the statement never returns rows. */
	static Statement check(TableShape table, Filter where) {
		var renderer = new PostgresRenderer();
		var alias = renderer.alias();
		var predicate = renderer.condition(where, table, alias);
		var sql = "select 1 from " + relation(table) + " " + alias + " where ("
				+ predicate + ") and 1 = 0";
		return new Statement(sql, renderer.binds);
	}

	private String alias() {
		// Aliases are unique within one renderer, so nested EXISTS subqueries never shadow an
		// outer alias.
		return "t" + aliases++;
	}

	private String renderSelect(Query query) {
		var table = query.table();
		var t = alias();
		// The row address carries the table OID because a ctid is only unique within one heap.
		var address = "(" + t + ".tableoid::text || ':' || " + t + ".ctid::text)";
		if (query.perParent() != null) {
			var per = query.perParent();
			var partition = per.partition().stream()
					.map(column -> col(table, t, column))
					.collect(Collectors.joining(", "));
			var inner = "select " + t + ".*, "
					+ (query.withRowAddress() ? address + " as tdp_addr, " : "")
					+ "row_number() over (partition by " + partition
					+ " order by " + order(table, t, per.order()) + ") as tdp_rn from "
					+ relation(table) + " " + t + where(query.where(), table, t);
			// This bind is added after the inner WHERE binds and before the outer limit, matching
			// the order of the placeholders in the text.
			binds.add(new Scalar(per.limit()));
			// The outer projection reads the columns through the subquery alias.
			var outerColumns = query.columns().stream()
					.map(column -> projection(table.column(column), col(table, "x", column)))
					.collect(Collectors.joining(", "));
			// Keeps at most per.limit rows for each partition value, chosen by the per-parent
			// order.
			return "select " + outerColumns + withAddress(outerColumns, query, "x.tdp_addr") + " from (" + inner + ") x where x.tdp_rn <= ?"
					+ (query.orderBy().isEmpty() ? "" : " order by " + order(table, "x", query.orderBy()))
					+ limit(query);
		}
		var columns = query.columns().stream()
				.map(column -> projection(table.column(column), col(table, t, column)))
				.collect(Collectors.joining(", "));
		return "select " + columns + withAddress(columns, query, address) + " from "
				+ relation(table) + " " + t + where(query.where(), table, t)
				+ (query.orderBy().isEmpty() ? "" : " order by " + order(table, t, query.orderBy()))
				+ limit(query);
	}

	/**
	 * Projects a column by its declared type; extended types leave as binary through
	 * their own *_send function.
	 */
	private static String projection(ColumnShape column, String expression) {
		return switch (column.type()) {
			case DECIMAL -> PostgresMoney.column(column)
					? expression + "::pg_catalog.numeric" : expression;
			case BINARY -> PostgresMacAddresses.projection(column, expression);
			case GEOMETRY -> PostgresGeometry.projection(column, expression);
			case CATALOG -> PostgresCatalogValues.projection(column, expression);
			case RECORD -> expression + "::pg_catalog.text";
			case INTERVAL -> "pg_catalog.interval_send(" + expression + ")";
			case TIME_TZ -> "pg_catalog.timetz_send(" + expression + ")";
			case ARRAY -> "pg_catalog.array_send(" + expression + ")";
			case RANGE -> (PostgresRanges.spec(column).multiple()
					? "pg_catalog.multirange_send(" : "pg_catalog.range_send(") + expression + ")";
			default -> expression;
		};
	}

	private static String withAddress(String columns, Query query, String address) {
		// The comma is left out when no columns are projected, so the address becomes the only
		// select item.
		return query.withRowAddress() ? (columns.isEmpty() ? "" : ", ") + address : "";
	}

	private String limit(Query query) {
		if (query.limit() == null) {
			return "";
		}
		binds.add(new Scalar(query.limit()));
		return " limit ?";
	}

	private String where(Filter filter, TableShape table, String alias) {
		if (filter instanceof Filter.All) {
			return "";
		}
		return " where " + condition(filter, table, alias);
	}

	/**
	 * Correlates an inner column with an outer column, keeping character semantics.
	 */
	private static String pair(TableShape innerTable, String innerAlias, String innerColumn,
			TableShape outerTable, String outerAlias, String outerColumn) {
		var inner = col(innerTable, innerAlias, innerColumn);
		var outer = col(outerTable, outerAlias, outerColumn);
		var a = innerTable.column(innerColumn);
		var b = outerTable.column(outerColumn);
		// Money and binary columns are compared in their projected form.
		inner = scalarProjection(a, inner);
		outer = scalarProjection(b, outer);
		// Only the inner column's native type decides whether both sides compare as bpchar.
		if (a.type() == ValueType.TEXT && b.type() == ValueType.TEXT
				&& blankPadded(a.nativeType())) {
			return inner + "::bpchar = " + outer + "::bpchar";
		}
		if (a.type() == b.type()) {
			return inner + " = " + outer;
		}
		// A text column linked to a whole-number key: text that does not parse becomes
		// null and matches nothing instead of failing the statement.
		if (a.type() == ValueType.TEXT && b.wholeNumber()) {
			return toInteger(inner) + " = " + outer;
		}
		if (b.type() == ValueType.TEXT && a.wholeNumber()) {
			return inner + " = " + toInteger(outer);
		}
		// Any other cross-type link is compared as text.
		return inner + "::text = " + outer + "::text";
	}

	private static String col(TableShape table, String alias, String column) {
		table.column(column); // rejects an unknown column
		return alias + "." + quote(column);
	}

	private static String order(TableShape table, String alias, List<Order> order) {
		return order.stream()
				.map(o -> col(table, alias, o.column()) + (o.descending()
						? " desc nulls first" : " asc nulls last"))
				.collect(Collectors.joining(", "));
	}

	private String condition(Filter filter, TableShape table, String alias) {
		return switch (filter) {
			case Filter.All a -> "true";
			// Raw SQL is wrapped in parentheses so its own operators cannot mix with the
			// surrounding and/or.
			case Filter.SqlCondition c -> "(" + c.sql() + ")";
			case Filter.ValueIn in -> valueIn(in, table, alias);
			case Filter.Exists exists -> {
				var inner = alias();
				var sb = new StringBuilder("exists (select 1 from ")
						.append(relation(exists.table())).append(' ').append(inner)
						.append(" where ");
				var parts = new ArrayList<String>();
				for (var pair : exists.pairs()) {
					parts.add(pair(exists.table(), inner, pair.inner(), table, alias, pair.outer()));
				}
				if (!(exists.where() instanceof Filter.All)) {
					parts.add(condition(exists.where(), exists.table(), inner));
				}
				yield sb.append(String.join(" and ", parts)).append(')').toString();
			}
			case Filter.Not n -> "not (" + condition(n.filter(), table, alias) + ")";
			case Filter.And a -> a.parts().stream()
					.map(part -> "(" + condition(part, table, alias) + ")")
					.collect(Collectors.joining(" and "));
			case Filter.Or o -> o.parts().stream()
					.map(part -> "(" + condition(part, table, alias) + ")")
					.collect(Collectors.joining(" or "));
			case Filter.NotNull notNull -> notNull.columns().stream()
					.map(column -> col(table, alias, column) + " is not null")
					.collect(Collectors.joining(" and "));
			case Filter.Sample sampling -> sample(sampling, table, alias);
			case Filter.KeyRange range -> keyRange(range, table, alias);
			case Filter.RowAddressIn addresses -> {
				binds.add(new Array("text", addresses.addresses().toArray()));
				// Builds the same oid:ctid text as the row address projected by renderSelect, so
				// addresses read from that column match here.
				yield "(" + alias + ".tableoid::text || ':' || " + alias
						+ ".ctid::text) = any(?)";
			}
		};
	}

	/** A single column keeps the familiar {@code = any(?)}; a composite key is matched as tuples. */
	private String valueIn(Filter.ValueIn in, TableShape table, String alias) {
		// No tuples can match. Returning here also adds no bind, so the bind list stays in step
		// with the placeholders.
		if (in.tuples().isEmpty()) {
			return "false";
		}
		var columns = table.columns(in.columns());
		var arrays = new ArrayList<String>();
		var lefts = new ArrayList<String>();
		var casts = new ArrayList<String>();
		var castTuples = false;
		for (int c = 0; c < columns.size(); c++) {
			var shape = columns.get(c);
			var asNumber = ValueType.textAsNumber(shape.type(), in.tuples(), c);
			var character = character(shape.nativeType());
			// When the parent's native types are given, they decide blank-padding, so the
			// comparison follows the parent side of the link.
			var parentNative = in.parentNativeTypes().isEmpty()
					? shape.nativeType() : in.parentNativeTypes().get(c);
			var padded = shape.type() == ValueType.TEXT && !asNumber
					&& blankPadded(parentNative);
			var arrayElementType = shape.type() == ValueType.ARRAY
					? PostgresNativeTypes.arrayName(PostgresArrays.element(shape))
					: PostgresValues.baseName(shape.nativeType());
			var comparableArray = shape.type() == ValueType.ARRAY
					|| shape.type() == ValueType.OTHER
							&& COMPARABLE_ARRAYS.contains(arrayElementType);
			// Geometry keys are compared as text.
			var originalGeometry = shape.type() == ValueType.GEOMETRY;
			// Catalog references are compared as text arrays in the C collation.
			var catalogReference = PostgresCatalogReferences.column(shape);
			var element = asNumber ? "int8" : padded ? "bpchar"
					: PostgresValues.arrayType(shape, character);
			var values = new Object[in.tuples().size()];
			for (int r = 0; r < values.length; r++) {
				var k = in.tuples().get(r)[c];
				// Numeric-as-text keys must be Long or null. Every other key must be accepted by
				// the column's value type.
				if (asNumber ? k != null && !(k instanceof Long) : !shape.type().accepts(k)) {
					throw new ConnectorException(ErrorCode.INVALID_VALUE,
							"A key of " + shape.name() + " has the wrong class");
				}
				if (k instanceof CatalogValue catalog) {
					PostgresCatalogValues.checkKind(shape, catalog);
				}
				// Non-integer keys bind as their input text.
				values[r] = shape.type() == ValueType.INTEGER || asNumber ? k
						: k instanceof RecordValue record ? PostgresRecords.text(shape, record)
						: PostgresValues.inputText(k);
			}
			// Integer keys bind as an int8 array and all others as text. The server then casts the
			// array to the element type in the SQL.
			if (shape.type() == ValueType.INTEGER || asNumber) {
				binds.add(new Array("int8", values));
			} else {
				binds.add(new Array("text", values));
			}
			// Exactly one array placeholder and one bind per key column, in column order, so
			// unnest lines them up with the bind list.
			arrays.add("cast(? as " + element + "[])");
			var column = col(table, alias, shape.name());
			var parameter = "keys.k" + c;
			casts.add(comparableArray ? parameter + "::" + arrayElementType
					: originalGeometry ? parameter + "::text"
					: catalogReference ? parameter + "::text[]" : parameter);
			castTuples |= comparableArray || originalGeometry || catalogReference;
			// Snapshot catalog values are compared as text.
			var catalogSnapshot = shape.type() == ValueType.CATALOG
					&& PostgresCatalogValues.snapshot(PostgresCatalogValues.type(shape));
			var asText = originalGeometry || catalogSnapshot
					|| shape.type() == ValueType.JSON
					|| shape.type() == ValueType.OTHER && !comparableArray;
			lefts.add(catalogReference
					? projection(shape, column) + " collate pg_catalog.\"C\""
					: asNumber ? toInteger(column)
					: padded ? column + "::bpchar"
					: asText ? column + "::text"
					: scalarProjection(shape, column));
		}
		// Unnesting into named columns k0, k1, ... lets each key column take its own cast before
		// the tuple comparison.
		if (castTuples) {
			// Keys that need a cast are unnested into named columns and cast one by one.
			var keyColumns = IntStream.range(0, columns.size()).mapToObj(index -> "k" + index)
					.collect(Collectors.joining(", "));
			return "(" + String.join(", ", lefts) + ") in (select "
					+ String.join(", ", casts) + " from unnest(" + String.join(", ", arrays)
					+ ") as keys(" + keyColumns + "))";
		}
		// A single uncast column needs no unnest.
		if (columns.size() == 1) {
			return lefts.getFirst() + " = any(" + arrays.getFirst() + ")";
		}
		return "(" + String.join(", ", lefts) + ") in (select * from unnest("
				+ String.join(", ", arrays) + "))";
	}

	/** Parses text as a bigint, or null when it is not a whole number of at most 18 digits. */
	static String toInteger(String text) {
		// Eighteen digits at most keeps every match inside the bigint range, so the cast cannot
		// overflow. Surrounding spaces are trimmed: ' 42 ' gives 42, while '12a' or an empty
		// string gives null.
		return "case when trim(" + text + "::text) ~ '^[+-]?[0-9]{1,18}$'"
				+ " then cast(trim(" + text + "::text) as bigint) end";
	}

	private String keyRange(Filter.KeyRange range, TableShape table, String alias) {
		var column = scalarProjection(table.column(range.column()), col(table, alias, range.column()));
		var parts = new ArrayList<String>();
		if (range.from() != null) {
			binds.add(new Scalar(range.from()));
			parts.add(column + " >= ?");
		}
		if (range.to() != null) {
			binds.add(new Scalar(range.to()));
			parts.add(column + " < ?");
		}
		// Bounds are half-open, from inclusive and to exclusive. With neither bound, only rows
		// with a non-null key pass.
		return parts.isEmpty() ? column + " is not null" : String.join(" and ", parts);
	}

	/** Money and binary predicates compare their projected form, as IN does. */
	private static String scalarProjection(ColumnShape column, String expression) {
		return column.type() == ValueType.DECIMAL || column.type() == ValueType.BINARY
				? projection(column, expression) : expression;
	}

	/** Stable modular sampling; a single integer key is hashed as int8. */
	private String sample(Filter.Sample sample, TableShape table, String alias) {
		var columns = table.columns(sample.columns());
		String hash;
		// A single integer key is hashed directly. Every other key set is hashed as the text of a
		// row built from its columns.
		if (columns.size() == 1 && columns.getFirst().type() == ValueType.INTEGER) {
			hash = "hashint8extended(" + col(table, alias, columns.getFirst().name()) + ", ?)";
		} else {
			hash = "hashtextextended(row("
					+ columns.stream().map(column -> col(table, alias, column.name()))
						.collect(Collectors.joining(", "))
					+ ")::text, ?)";
		}
		// Binds must follow the placeholder order of the returned text: the seed for the hash,
		// then the modulus three times, then the keep threshold.
		binds.add(new Scalar(sample.seed()));
		binds.add(new Scalar(sample.modulus()));
		binds.add(new Scalar(sample.modulus()));
		binds.add(new Scalar(sample.modulus()));
		binds.add(new Scalar(sample.keep()));
		// Adding the modulus before the second remainder folds a negative hash into 0..m-1. For
		// example, with hash -7 and m 10, -7 % 10 is -7, plus 10 is 3, and 3 % 10 is 3. A row is
		// kept when that bucket is below keep, so about keep/m of rows pass, and the same seed
		// always picks the same rows.
		return "(((" + hash + " % ?) + ?) % ?) < ?";
	}
}
