select t.table_schema as schema_name,
       t.table_name,
       t.engine,
       tdp_relation_fields
from information_schema.tables t
where tdp_relation_scope
  and t.table_type in (tdp_relation_types)
order by t.table_schema, t.table_name
