-- Schema and name of the listed tables that are partitioned.
select n.nspname as schema_name, c.relname as table_name
from pg_class c
join pg_namespace n on n.oid = c.relnamespace
where c.relkind = 'p'
    and (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
