-- The listed schemas that exist.
select n.nspname as schema_name
from pg_namespace n
where n.nspname = any (?::text[])
order by n.nspname
