-- Materialized views that read the listed tables or their partitions, directly or through views
-- and other materialized views.
with recursive affected(oid) as (
    select c.oid
    from pg_class c
    join pg_namespace n on n.oid = c.relnamespace
    where (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
    union
    select next.oid
    from affected
    cross join lateral (
        select i.inhrelid
        from pg_inherits i
        where i.inhparent = affected.oid
        union
        select rw.ev_class
        from pg_depend d
        join pg_rewrite rw on rw.oid = d.objid
        where d.classid = 'pg_rewrite'::regclass and d.refclassid = 'pg_class'::regclass
            and d.refobjid = affected.oid and rw.ev_class <> affected.oid
    ) next(oid)
)
select n.nspname as schema_name, c.relname as view_name
from affected
join pg_class c on c.oid = affected.oid and c.relkind = 'm'
join pg_namespace n on n.oid = c.relnamespace
order by n.nspname, c.relname
