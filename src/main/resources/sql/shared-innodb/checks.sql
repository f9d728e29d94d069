select tdp_check_schema as schema_name,
       c.table_name,
       c.constraint_name,
       tdp_check_details
from tdp_check_relation c
/* check relation joins */
where tdp_check_scope
  and tdp_check_dialect_filter
order by 1, 2, 3
