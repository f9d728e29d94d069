-- Tables with a trigger the session user does not own.
select distinct tr.table_name
from all_triggers tr
where tr.table_owner = ? /* tables: tr.table_name */
    and tr.base_object_type = 'TABLE'
    and tr.owner <> user
