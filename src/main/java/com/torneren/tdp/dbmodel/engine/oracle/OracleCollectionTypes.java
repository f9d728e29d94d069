package com.torneren.tdp.dbmodel.engine.oracle;

/**
 * Fills the collection directives of the Oracle column query, where {@code c} is
 * {@code all_tab_cols}: for a VARRAY or nested table column, its form, VARRAY limit, element
 * type and the element's precision, scale, length, length unit and character set, under the same
 * labels the untyped query selects as nulls ({@code coll_form} ... {@code coll_charset}).
 */
public final class OracleCollectionTypes {

    private OracleCollectionTypes() {}

    public static String withMetadata(String sql) {
        return sql.replace(OracleRecordTypes.METADATA, """
                tdp_ct.coll_type as coll_form,
                tdp_ct.upper_bound as coll_limit,
                tdp_ct.elem_type_name as coll_element,
                tdp_ct.precision as coll_precision,
                tdp_ct.scale as coll_scale,
                tdp_ct.length as coll_length,
                tdp_ct.char_used as coll_char_used,
                tdp_ct.character_set_name as coll_charset,
                """)
                .replace(OracleRecordTypes.JOIN, """
                        left join all_coll_types tdp_ct on tdp_ct.owner = c.data_type_owner
                            and tdp_ct.type_name = c.data_type
                        """);
    }
}
