select e.index_owner, e.index_name, e.column_position, e.column_expression
from all_ind_expressions e
where e.table_owner = ?
    /* table scope */
