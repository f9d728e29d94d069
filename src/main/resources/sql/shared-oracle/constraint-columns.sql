select cc.constraint_name, cc.column_name
from all_cons_columns cc
where cc.owner = ?
    /* table scope */
order by cc.constraint_name, cc.position
