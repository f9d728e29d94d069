select t.table_schema as schema_name,
       t.table_name
from information_schema.tables t
where t.table_type = 'SEQUENCE'
  and t.table_schema in ({schemas})
  and (t.table_schema, t.table_name) in ({tables})
