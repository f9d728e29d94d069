select c.table_name, c.constraint_name, c.constraint_type,
    /* parent field */
    c.r_owner, c.r_constraint_name, c.index_owner, c.index_name, c.generated,
    c.status, c.validated, c.deferrable, c.deferred, c.delete_rule, c.search_condition_vc
from all_constraints c
    /* parent join */
where c.owner = ?
    and c.constraint_type in ({types})
    /* table scope */
    /* scan exclusions */
    /* exclude storage indexes */
order by c.table_name, c.constraint_type, c.constraint_name
