select t.table_type = 'SEQUENCE' as is_sequence
from information_schema.tables t
where t.table_schema = ?
  and t.table_name = ?
