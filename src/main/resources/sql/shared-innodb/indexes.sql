select tdp_index_fields
from information_schema.statistics s
where tdp_index_scope
order by s.table_schema, s.table_name, s.index_name/* index part order */
