-- Tables with an index the session user does not own.
select distinct i.table_name
from all_indexes i
where i.table_owner = ? /* tables: i.table_name */
    and i.index_type <> 'LOB'
    and i.owner <> user
