select o.table_name
from all_object_tables o
where o.owner = ?
