-- One row per relation in scope, with the fields the caller asks for.
select n.nspname as schema_name,
    c.relname as table_name,
    tdp_relation_fields
from pg_class c
join pg_namespace n on n.oid = c.relnamespace
/* relation scan join */
where tdp_relation_scope
order by n.nspname, c.relname
