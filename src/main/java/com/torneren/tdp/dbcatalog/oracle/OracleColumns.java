/*
 * Builds Oracle column-listing SQL from one columns template in two shapes and turns a result row
 * into a declared RawColumn plus TypeFacts. schema() scans all_tab_cols for one owner, keeping
 * either only columns with a data-type owner or only those without. tables() joins all_all_tables
 * with identity and nested-table data and drops nested tables and materialized views. Both bind
 * the owner as the first parameter. The modern flag chooses between reading c.vector_info and a
 * typed null.
 */
package com.torneren.tdp.dbcatalog.oracle;

import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.engine.oracle.OracleCollectionTypes;
import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.engine.oracle.OracleRecordTypes;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class OracleColumns {
  private static final String COLUMNS = OracleCatalogSql.load("columns");
  /**
   * This and TABLE_FIELDS end with a comma because they replace the marker "tdp_mode_fields,"
   * together with its comma.
   */
  private static final String SCAN_FIELDS = """
      c.column_id, c.internal_column_id, c.hidden_column, c.identity_column,
      c.character_set_name,
      """;
  private static final String TABLE_FIELDS = """
      t.partitioned, t.table_type as object_table_type, t.object_id_type,
      case when nt.table_name is null then 0 else 1 end as nested_collection,
      """;
  private static final String IDENTITY_JOIN = """
      left join all_tab_identity_cols ic on ic.owner = c.owner
          and ic.table_name = c.table_name and ic.column_name = c.column_name
      """;
  /**
   * Gives untyped scans the record_arity and coll_* aliases as typed nulls in place of the real
   * type metadata.
   */
  private static final String NO_TYPE_METADATA = """
      cast(null as number) as record_arity,
      cast(null as varchar2(128)) as coll_form,
      cast(null as number) as coll_limit,
      cast(null as varchar2(128)) as coll_element,
      cast(null as number) as coll_precision,
      cast(null as number) as coll_scale,
      cast(null as number) as coll_length,
      cast(null as varchar2(1)) as coll_char_used,
      cast(null as varchar2(128)) as coll_charset,
      """;
  private static final String NESTED_JOIN = """
      left join all_nested_tables nt on nt.owner = c.owner
          and nt.parent_table_name = c.table_name and nt.parent_table_column = c.column_name
      """;

  private OracleColumns() {}

  public static String schema(boolean modern, boolean typed) {
    // typed=false skips the record and collection metadata, removes the collection join and puts 0
    // in place of the URI-subtype expression.
    var projection = typed ? projection(modern)
        : vectorField(COLUMNS, modern).replace("/* collection metadata */", NO_TYPE_METADATA)
            .replace("/* collection join */", "").replace("tdp_uri_subtypes", "0");
    return projection.replace("tdp_mode_fields,", SCAN_FIELDS)
        .replace("tdp_relation_source", "all_tab_cols c")
        .replace("/* identity field */", "").replace("/* identity join */", "")
        .replace("/* mode joins */", "").replace("tdp_column_scope", "c.owner = ?")
        .replace("/* relation filter */", "and c.table_name not like 'BIN$%'"
            + (typed ? " and c.data_type_owner is not null" : " and c.data_type_owner is null"));
  }

  public static String tables(boolean modern) {
    return projection(modern).replace("tdp_mode_fields,", TABLE_FIELDS)
        .replace("/* identity field */", ", ic.generation_type")
        .replace("/* identity join */", IDENTITY_JOIN)
        .replace("tdp_relation_source", """
            all_all_tables t
            join all_tab_cols c on c.owner = t.owner and c.table_name = t.table_name
            """)
        .replace("/* mode joins */", NESTED_JOIN)
        .replace("tdp_column_scope", "t.owner = ? /* tables: t.table_name */")
        .replace("/* relation filter */", """
            and t.nested = 'NO'
            and not exists (select 1 from all_mviews m
                            where m.owner = t.owner and m.mview_name = t.table_name)
            """);
  }

  private static String projection(boolean modern) {
    return vectorField(OracleCollectionTypes
        .withMetadata(OracleRecordTypes.withMetadata(COLUMNS)), modern)
        .replace("tdp_uri_subtypes", OracleNativeTypes.customUriSubtypesSql());
  }

  private static String vectorField(String sql, boolean modern) {
    // Older servers get a null varchar2(56), so the vector_info column still exists for observe to
    // read.
    return sql.replace("tdp_vector", modern ? "c.vector_info"
        : "cast(null as varchar2(56))");
  }

  public record Observed(RawColumn declaration, TypeFacts type) {}

  /**
   * characterSet comes from the caller, not the row. The last flag is true when collation is null,
   * "BINARY" or "USING_NLS_COMP"; for example, "BINARY_CI" gives false.
   */
  public static Observed observe(ResultSet row, String characterSet) throws SQLException {
    var collation = row.getString("collation");
    var declared = new RawColumn(row.getString("data_type"), row.getString("data_type_owner"),
        row.getString("vector_info"), longValue(row, "char_length"), longValue(row, "data_length"),
        row.getString("char_used"), integer(row, "data_precision"), integer(row, "data_scale"),
        collation, characterSet, null, false, collation == null || "BINARY".equals(collation)
            || "USING_NLS_COMP".equals(collation));
    return new Observed(declared, OracleNativeTypes.INSTANCE.read(declared, row));
  }

  private static Long longValue(ResultSet row, String field) throws SQLException {
    // NUMBER values arrive as BigDecimal; longValueExact and intValueExact throw
    // ArithmeticException on a fraction or an out-of-range value instead of truncating, while null
    // stays null.
    var value = row.getBigDecimal(field);
    return value == null ? null : value.longValueExact();
  }

  private static Integer integer(ResultSet row, String field) throws SQLException {
    var value = row.getBigDecimal(field);
    return value == null ? null : value.intValueExact();
  }
}
