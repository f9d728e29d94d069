select x.table_name
from all_external_tables x
where x.owner = ?
