select tc.owner as schema_name, tc.table_name, cast(null as varchar2(128)) as column_name,
    tc.comments
from all_tab_comments tc
where tc.owner = ? /* tables: tc.table_name */
    and tc.comments is not null
union all
select cc.owner as schema_name, cc.table_name, cc.column_name, cc.comments
from all_col_comments cc
where cc.owner = ? /* tables: cc.table_name */
    and cc.comments is not null
