-- Schema, table and index name of every index that is valid, ready and live.
select n.nspname as schema_name, c.relname as table_name, ic.relname as index_name
from pg_index ix
join pg_class ic on ic.oid = ix.indexrelid
join pg_class c on c.oid = ix.indrelid
join pg_namespace n on n.oid = c.relnamespace
where tdp_index_scope
    and ix.indisvalid and ix.indisready and ix.indislive
order by n.nspname, c.relname, ic.relname
