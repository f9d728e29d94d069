select c.constraint_name, c.table_name
from all_constraints c
where c.owner = ?
    and c.constraint_type in ('P', 'U')
    /* table scope */
