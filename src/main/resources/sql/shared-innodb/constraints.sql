select k.table_schema as schema_name,
       k.table_name,
       k.constraint_name,
       t.constraint_type,
       k.referenced_table_schema,
       k.referenced_table_name,
       k.column_name,
       k.referenced_column_name
from information_schema.key_column_usage k
join information_schema.table_constraints t
  on t.constraint_schema = k.constraint_schema
 and t.table_schema = k.table_schema
 and t.table_name = k.table_name
 and t.constraint_name = k.constraint_name
 -- A foreign key may share its name with a unique key of the same table.
 and (t.constraint_type = 'FOREIGN KEY') = (k.referenced_table_name is not null)
where tdp_constraint_scope
order by k.table_schema, k.table_name, k.constraint_name, t.constraint_type, k.ordinal_position
