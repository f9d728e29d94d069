select k.constraint_name as key_name, k.owner as child_schema, k.table_name as child_table,
    p.owner as parent_schema, p.table_name as parent_table,
    k.deferrable, k.deferred, k.status, k.validated, k.delete_rule,
    kc.column_name as child_column, pc.column_name as parent_column
from all_constraints k
join all_constraints p on p.owner = k.r_owner and p.constraint_name = k.r_constraint_name
join all_cons_columns kc on kc.owner = k.owner and kc.table_name = k.table_name
    and kc.constraint_name = k.constraint_name
join all_cons_columns pc on pc.owner = p.owner and pc.table_name = p.table_name
    and pc.constraint_name = p.constraint_name and pc.position = kc.position
where k.constraint_type = 'R'
    and (/* direction filter */)
order by k.owner, k.table_name, k.constraint_name, kc.position
