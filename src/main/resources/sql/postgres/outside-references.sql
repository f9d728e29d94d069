-- Number of foreign keys that reference one of the listed tables (or a partition of one) from a
-- table that is neither listed nor a partition of a listed table. The schema and name arrays are
-- bound twice: first for the referenced side, then for the referencing side.
select count(*) as outside_references
from pg_constraint con
where con.contype = 'f'
    and exists (
        select 1
        from pg_class c
        join pg_namespace n on n.oid = c.relnamespace
        where (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
            and (c.oid = con.confrelid or c.oid in (
                select an.relid from pg_catalog.pg_partition_ancestors(con.confrelid) an))
    )
    and not exists (
        select 1
        from pg_class c
        join pg_namespace n on n.oid = c.relnamespace
        where (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
            and (c.oid = con.conrelid or c.oid in (
                select an.relid from pg_catalog.pg_partition_ancestors(con.conrelid) an))
    )
