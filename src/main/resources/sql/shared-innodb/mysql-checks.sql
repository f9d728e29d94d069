select c.table_schema as schema_name,
       c.table_name,
       c.constraint_name,
       c.enforced
from information_schema.table_constraints c
where c.constraint_type = 'CHECK'
  and tdp_check_scope
order by c.table_schema, c.table_name, c.constraint_name
