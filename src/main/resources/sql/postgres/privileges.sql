-- Privileges of the current user on each listed ordinary or partitioned table. unreadable_columns
-- lists the columns the user cannot select, in attribute order.
select n.nspname as schema_name,
    c.relname as table_name,
    pg_catalog.has_schema_privilege(n.oid, 'USAGE') as can_use_schema,
    pg_catalog.has_table_privilege(c.oid, 'SELECT') as can_select,
    coalesce((select array_agg(a.attname::text order by a.attnum)
              from pg_attribute a
              where a.attrelid = c.oid and a.attnum > 0 and not a.attisdropped
                  and not pg_catalog.has_column_privilege(c.oid, a.attnum, 'SELECT')),
        '{}'::text[]) as unreadable_columns,
    pg_catalog.has_table_privilege(c.oid, 'INSERT') as can_insert,
    pg_catalog.has_table_privilege(c.oid, 'UPDATE') as can_update,
    pg_catalog.has_table_privilege(c.oid, 'DELETE') as can_delete,
    pg_catalog.pg_has_role(c.relowner, 'USAGE') as is_owner
from pg_class c
join pg_namespace n on n.oid = c.relnamespace
where c.relkind in ('r', 'p')
    and (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
order by n.nspname, c.relname
