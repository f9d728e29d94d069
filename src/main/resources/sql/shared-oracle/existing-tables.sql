select t.owner, t.table_name
from all_all_tables t
where t.owner = ? /* tables: t.table_name */
    and t.nested = 'NO'
