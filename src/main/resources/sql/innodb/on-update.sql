select c.column_name
from information_schema.columns c
where c.table_schema = ?
  and c.table_name = ?
  and lower(c.extra) like '%on update%'
order by c.ordinal_position
