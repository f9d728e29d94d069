-- Schema and name of the listed tables on which row-level security applies to the current user.
select n.nspname as schema_name, c.relname as table_name
from pg_class c
join pg_namespace n on n.oid = c.relnamespace
where c.relkind in ('r', 'p')
    and (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
    and pg_catalog.row_security_active(c.oid)
order by n.nspname, c.relname
