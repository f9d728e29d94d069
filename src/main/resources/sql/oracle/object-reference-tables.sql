-- Binds: 1 object type owner, 2 object type name, 3 table owner. Object tables of that type.
select o.table_name
from all_object_tables o
where o.table_type_owner = ? and o.table_type = ? and o.owner = ?
    and o.nested = 'NO'
    and o.dropped = 'NO'
order by o.table_name
