select lower(c.extra) like '%auto_increment%' as is_counter,
       t.auto_increment as next_value,
       @@session.auto_increment_increment as increment_by
from information_schema.columns c
join information_schema.tables t
  on t.table_schema = c.table_schema
 and t.table_name = c.table_name
where c.table_schema = ?
  and c.table_name = ?
  and c.column_name = ?
