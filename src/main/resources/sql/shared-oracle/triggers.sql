select t.table_name, t.owner, t.trigger_name, t.status
/* definition fields */
from all_triggers t
where t.table_owner = ?
    and t.base_object_type in ('TABLE', 'VIEW')
    and t.table_name is not null
    /* table scope */
order by t.table_name, t.owner, t.trigger_name
