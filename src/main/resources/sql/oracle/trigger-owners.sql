-- Binds: 1 table owner, 2 table name, 3 trigger name.
select tr.owner
from all_triggers tr
where tr.table_owner = ? and tr.table_name = ? and tr.trigger_name = ?
order by tr.owner
