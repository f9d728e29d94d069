package com.torneren.tdp.dbmodel.engine.oracle;

import java.util.regex.Pattern;

/**
 * Leaves Oracle's storage indexes out of an index or constraint query. Oracle creates these
 * itself for object-relational storage (an object table's object identifier, a nested table's
 * SETID and the like); each covers a hidden system column that is not virtual (the hidden
 * virtual columns behind function-based indexes do not count). In an index query ({@code i} is
 * {@code all_indexes}) such indexes are dropped; in a constraint query ({@code c} is
 * {@code all_constraints}) the constraints they back are. The other directives stay in place.
 */
public final class OracleStorageKeys {

    private static final String DIRECTIVE = "/* exclude storage indexes */";
    private static final Pattern INDEXES = Pattern.compile("(?i)\\ball_indexes\\s+i\\b");
    private static final Pattern CONSTRAINTS = Pattern.compile("(?i)\\ball_constraints\\s+c\\b");

    private OracleStorageKeys() {}

    public static String excludeFrom(String sql) {
        String owner, name;
        if (INDEXES.matcher(sql).find()) {
            owner = "i.owner";
            name = "i.index_name";
        } else if (CONSTRAINTS.matcher(sql).find()) {
            owner = "c.index_owner";
            name = "c.index_name";
        } else {
            throw new IllegalArgumentException("Not an Oracle index or constraint query");
        }
        return sql.replace(DIRECTIVE, """
                and not exists (select 1 from all_ind_columns tdp_sk
                                join all_tab_cols tdp_sc on tdp_sc.owner = tdp_sk.table_owner
                                    and tdp_sc.table_name = tdp_sk.table_name
                                    and tdp_sc.column_name = tdp_sk.column_name
                                where tdp_sk.index_owner = %s and tdp_sk.index_name = %s
                                    and tdp_sc.hidden_column = 'YES' and tdp_sc.virtual_column = 'NO')
                """.formatted(owner, name));
    }
}
