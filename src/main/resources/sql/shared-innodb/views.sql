select v.table_schema as schema_name,
       v.table_name,
       v.view_definition
from information_schema.views v
where v.table_schema = ?
order by v.table_name
