select c.table_name, c.column_name, c.default_length, {expression} as expression
from all_tab_cols c
where c.owner = ?
    and c.default_length > 0
    and c.user_generated = 'YES'
    /* table scope */
    /* scan exclusions */
order by c.table_name, c.internal_column_id
