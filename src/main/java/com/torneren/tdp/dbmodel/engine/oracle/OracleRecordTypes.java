package com.torneren.tdp.dbmodel.engine.oracle;

/**
 * Adds object type metadata to the Oracle column query, where {@code c} is {@code all_tab_cols}:
 * {@code data_type_mod} ({@code REF} for object references) and {@code record_arity}, the
 * attribute count of a column whose type is an object type (null for every other column).
 *
 * <p>The fields go in front of the {@code collection metadata} directive and the join in front of
 * the {@code collection join} directive, so both stay for {@link OracleCollectionTypes}.
 */
public final class OracleRecordTypes {

    static final String METADATA = "/* collection metadata */";
    static final String JOIN = "/* collection join */";

    private OracleRecordTypes() {}

    public static String withMetadata(String sql) {
        return sql.replace(METADATA, """
                c.data_type_mod as data_type_mod,
                case when tdp_rt.typecode = 'OBJECT' then tdp_rt.attributes end as record_arity,
                """ + METADATA)
                .replace(JOIN, """
                        left join all_types tdp_rt on tdp_rt.owner = c.data_type_owner
                            and tdp_rt.type_name = c.data_type
                        """ + JOIN);
    }
}
