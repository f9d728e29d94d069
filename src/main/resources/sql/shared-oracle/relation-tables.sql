select t.table_name, t.temporary, t.partitioned, t.iot_type, t.nested, t.secondary, t.dropped
from all_all_tables t
where t.owner = ?
