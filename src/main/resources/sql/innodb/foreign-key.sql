select k.column_name as child_column,
       k.referenced_column_name as parent_column,
       k.referenced_table_schema as parent_schema,
       k.referenced_table_name as parent_table,
       r.update_rule,
       r.delete_rule
from information_schema.key_column_usage k
join information_schema.referential_constraints r
  on r.constraint_schema = k.constraint_schema
 and r.table_name = k.table_name
 and r.constraint_name = k.constraint_name
where k.table_schema = ?
  and k.table_name = ?
  and k.constraint_name = ?
  and k.referenced_table_name is not null
order by k.ordinal_position
