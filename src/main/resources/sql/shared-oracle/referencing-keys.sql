select k.r_constraint_name, k.owner, k.table_name, k.constraint_name, k.status, k.validated,
    k.deferrable, k.deferred, k.delete_rule
from all_constraints k
where k.r_owner = ?
    and k.constraint_type = 'R'
    /* table scope */
order by k.owner, k.table_name, k.constraint_name
