-- The listed sequences that exist, zipped by position from the schema and name arrays.
select n.nspname as schema_name, c.relname as sequence_name
from pg_class c
join pg_namespace n on n.oid = c.relnamespace
where c.relkind = 'S'
    and (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
order by n.nspname, c.relname
