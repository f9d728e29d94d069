select count(*)
from all_all_tables t
where t.owner = ?
