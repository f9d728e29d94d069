select distinct tr.table_name
from all_triggers tr
where tr.table_owner = ?
    and tr.base_object_type in ('TABLE', 'VIEW')
    and tr.table_name is not null
