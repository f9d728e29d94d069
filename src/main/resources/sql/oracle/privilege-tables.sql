-- The requested tables the session can see.
select t.table_name
from all_all_tables t
where t.owner = ? /* tables: t.table_name */
