select to_char(o.object_id) as native_id, o.object_name, o.object_type
from all_objects o
where o.owner = ?
    and o.object_type in ('TABLE', 'VIEW', 'MATERIALIZED VIEW')
    and o.subobject_name is null
    and o.object_name not like 'BIN$%'
order by o.object_name, o.object_type
