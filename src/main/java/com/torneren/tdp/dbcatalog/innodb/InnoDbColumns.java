/*
 * Reads column metadata for MySQL or MariaDB from the columns template and decodes each row into
 * an Observation with its generation kind, default and generated expressions, and nullable
 * lengths. tables() first fetches table comments through InnoDbRelations, then runs the scoped
 * column query and keeps only rows of tables found in that comment map, attaching their comment.
 * The scan SQL instead selects a null table comment, which the public decode reads from the row.
 * Dialect gaps are filled with null columns so that one decoder serves both dialects.
 */
package com.torneren.tdp.dbcatalog.innodb;

import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;
import com.torneren.tdp.dbmodel.engine.innodb.mariadb.MariaDbDefaultRules;
import com.torneren.tdp.dbmodel.engine.innodb.mysql.MySqlDefaultRules;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The dialect-specific column source, decoded into one observation. */
public final class InnoDbColumns {
	private static final String QUERY = InnoDbCatalogSql.load("columns");
	/**
	 * SQL expression that is true when the collation list has utf8mb4_0900_bin commented as an
	 * alias for utf8mb4_nopad_bin. Only MariaDB queries use it; MySQL gets the literal true.
	 */
	private static final String NO_PAD_ALIAS = """
			exists (select 1 from information_schema.collations x
			        where x.collation_name = 'utf8mb4_0900_bin'
			          and x.comment = 'Alias for utf8mb4_nopad_bin')
			""";

	private InnoDbColumns() {
	}

	public record Observation(QualifiedName table, String name, int position, String dataType,
	                          String columnType, String srid, Long length, Long octets, Integer precision, Integer scale,
	                          Integer datetimePrecision, String charset, String collation, boolean nullable,
	                          String extra, String rawDefault, String defaultExpression,
	                          String generatedExpression, Generation generation,
	                          String generatedMode, String comment, String tableComment,
	                          boolean noPadBinaryAlias,
	                          boolean mysql) {
		public TypeFacts type(final boolean json, final Long bytes,
		                      final String normalizedCollation, final String normalizedCharset,
		                      final List<String> values) {
			// When json is true, the data type passed to the type reader becomes "json". Bytes,
			// collation, charset and values come from the caller rather than from this row.
			var types = mysql ? InnoDbNativeTypes.MYSQL : InnoDbNativeTypes.MARIADB;
			return types.read(new RawColumn(json ? "json" : dataType, null, columnType, length, bytes, null,
					precision, scale, normalizedCollation, normalizedCharset, values, false, null));
		}

		public boolean identity() {
			// decode sets this generation only for non-generated columns whose extra mentions
			// auto_increment.
			return generation == Generation.IDENTITY_BY_DEFAULT_ON_NULL;
		}
	}

	public static String scanSql(final boolean mysql) {
		return query(mysql, "c.table_schema = ?", "null", mysql ? "true" : NO_PAD_ALIAS);
	}

	public static List<Observation> tables(final Connection connection, final List<QualifiedName> tables,
	                                       final boolean mysql)
			throws SQLException {
		if (tables.isEmpty()) {
			return List.of();
		}

		var comments = InnoDbRelations.comments(connection, tables, mysql);
		// An empty comment map ends the read without running the column query.
		if (comments.isEmpty()) {
			return List.of();
		}
		var noPadAlias = mysql ? "true" : NO_PAD_ALIAS;
		var sql = query(mysql,
				"c.table_schema in ({schemas}) and (c.table_schema, c.table_name) in ({tables})",
				"null", noPadAlias);
		try (var statement = InnoDbCatalogNames.names(sql, tables).prepare(connection);
				var rows = statement.executeQuery()) {
			var result = new ArrayList<Observation>();
			while (rows.next()) {
				var table = QualifiedName.of(rows.getString("schema_name"), rows.getString("table_name"));
				if (comments.containsKey(table)) {
					result.add(decode(rows, mysql, comments.get(table)));
				}
			}
			return result;
		}
	}

	public static Observation decode(final ResultSet rows, final boolean mysql) throws SQLException {
		return decode(rows, mysql, rows.getString("table_comment"));
	}

	private static Observation decode(final ResultSet rows, final boolean mysql,
	                                  final String tableComment) throws SQLException {
		var dataType = rows.getString("data_type");
		var columnType = rows.getString("column_type");
		// The spatial reference id (MySQL only) is appended to the column type.
		var srid = rows.getString("srs_id");
		if (srid != null) {
			// For example, column type point with srs_id 0 becomes "point SRID 0". MariaDB queries
			// select null for srs_id, so they never get the suffix.
			columnType = columnType + " SRID " + srid;
		}

		var extra = rows.getString("extra");
		// Blank instead of null, so the keyword tests below work and Observation.extra is never
		// null.
		if (extra == null) {
			extra = "";
		}
		// MySQL marks generated columns in extra; MariaDB reports them through is_generated.
		var extraLower = extra.toLowerCase(Locale.ROOT);
		// Trace: MySQL extra "VIRTUAL GENERATED" gives virtual and generated. MariaDB extra
		// "PERSISTENT GENERATED" with is_generated ALWAYS gives stored and generated.
		var virtual = extraLower.contains(mysql ? "virtual generated" : "virtual");
		var stored = mysql ? extraLower.contains("stored generated")
				: (extraLower.contains("stored") || extraLower.contains("persistent"));
		var generated = mysql ? virtual || stored : "ALWAYS".equalsIgnoreCase(rows.getString("is_generated"));
		// auto_increment columns count as identity columns
		var generation = generated
				? Generation.COMPUTED
				: extraLower.contains("auto_increment") ? Generation.IDENTITY_BY_DEFAULT_ON_NULL : Generation.NONE;
		// Generated columns ignore column_default, so their default expression is derived from
		// null.
		var rawDefault = generated ? null : rows.getString("column_default");
		var defaultExpression = mysql ? MySqlDefaultRules.defaultExpression(rawDefault, extra, dataType)
				: MariaDbDefaultRules.defaultExpression(rawDefault);
		var rawGenerated = generated ? rows.getString("generation_expression") : null;
		var generatedExpression = mysql ? MySqlDefaultRules.unescape(rawGenerated) : rawGenerated;
		long charLen = rows.getLong("character_maximum_length");
		// getLong returns 0 for SQL NULL, so wasNull separates a missing length (null) from a real
		// zero.
		Long length = rows.wasNull() ? null : charLen;
		long octets0 = rows.getLong("character_octet_length");
		final Long octets = rows.wasNull() ? null : octets0;
		// The generated mode prefers VIRTUAL when both keywords match. It is null for
		// non-generated columns and for a generated column whose extra names neither keyword.
		return new Observation(QualifiedName.of(rows.getString("schema_name"), rows.getString("table_name")),
				rows.getString("column_name"), rows.getInt("ordinal_position"), dataType, columnType, srid,
				length, octets, integer(rows, "numeric_precision"),
				integer(rows, "numeric_scale"), integer(rows, "datetime_precision"),
				rows.getString("character_set_name"), rows.getString("collation_name"),
				"YES".equalsIgnoreCase(rows.getString("is_nullable")), extra, rawDefault,
				defaultExpression, generatedExpression, generation,
				generated ? virtual ? "VIRTUAL" : stored ? "STORED" : null : null,
				rows.getString("column_comment"), tableComment,
				rows.getBoolean("no_pad_binary_alias"), mysql);
	}

	private static Integer integer(final ResultSet rows, final String field) throws SQLException {
		int value = rows.getInt(field);
		return rows.wasNull() ? null : value;
	}

	private static String query(final boolean mysql, final String scope,
	                            final String tableComment, final String noPadBinaryAlias) {
		// Each dialect selects null for the column only the other dialect has, keeping the column
		// names equal for decode.
		var dialectFields = mysql
				? "c.srs_id, null as is_generated"
				: "null as srs_id, c.is_generated";
		return QUERY.replace("tdp_column_dialect_fields", dialectFields)
				.replace("tdp_column_mode_fields", tableComment + " as table_comment, "
						+ noPadBinaryAlias + " as no_pad_binary_alias")
				.replace("tdp_column_scope", scope);
	}
}
