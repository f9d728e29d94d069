select ic.index_owner, ic.index_name, ic.column_position, ic.column_name, ic.descend
    /* schema fields */
from all_ind_columns ic
where ic.table_owner = ?
    /* table scope */
order by ic.index_owner, ic.index_name, ic.column_position
