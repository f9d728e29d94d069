-- Binds: 1 parent table owner, 2 parent table name. One row per foreign key referencing it.
select k.owner as child_schema, k.table_name as child_table, k.constraint_name as key_name,
    k.validated
from all_constraints k
join all_constraints p on p.owner = k.r_owner and p.constraint_name = k.r_constraint_name
where k.constraint_type = 'R'
    and p.owner = ? and p.table_name = ?
order by k.owner, k.table_name, k.constraint_name
