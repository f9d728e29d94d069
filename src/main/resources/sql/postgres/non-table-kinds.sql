-- Schema, name and kind of the listed relations that are neither ordinary nor partitioned tables.
select n.nspname as schema_name, c.relname as relation_name,
    case c.relkind
        when 'v' then 'VIEW'
        when 'm' then 'MATERIALIZED_VIEW'
        when 'f' then 'FOREIGN_TABLE'
        when 'S' then 'SEQUENCE'
        when 'i' then 'INDEX'
        when 'I' then 'INDEX'
        when 'c' then 'COMPOSITE_TYPE'
        when 't' then 'TOAST_TABLE'
        else 'RELATION'
    end as kind
from pg_class c
join pg_namespace n on n.oid = c.relnamespace
where c.relkind not in ('r', 'p')
    and (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
order by n.nspname, c.relname
