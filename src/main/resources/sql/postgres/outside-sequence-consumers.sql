-- Columns outside the listed tables (and outside their partitions) that draw from the sequence:
-- through their default, or as the identity column or owner of the sequence. The sequence comes
-- first, by its (quoted, optionally qualified) name, then the schema and name arrays.
with sequence_ref(oid) as (
    select ?::regclass::oid
), consumers(relation_oid, attnum) as (
    select ad.adrelid, ad.adnum
    from pg_depend d
    join pg_attrdef ad on ad.oid = d.objid
    where d.classid = 'pg_attrdef'::regclass and d.refclassid = 'pg_class'::regclass
        and d.refobjid = (select oid from sequence_ref)
    union
    select d.refobjid, d.refobjsubid
    from pg_depend d
    where d.classid = 'pg_class'::regclass and d.objid = (select oid from sequence_ref)
        and d.refclassid = 'pg_class'::regclass and d.refobjsubid > 0 and d.deptype in ('a', 'i')
), listed(oid) as (
    select c.oid
    from pg_class c
    join pg_namespace n on n.oid = c.relnamespace
    where (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
)
select n.nspname as schema_name, c.relname as table_name, a.attname as column_name
from consumers u
join pg_class c on c.oid = u.relation_oid
join pg_namespace n on n.oid = c.relnamespace
join pg_attribute a on a.attrelid = u.relation_oid and a.attnum = u.attnum and not a.attisdropped
where c.oid not in (select oid from listed)
    and not exists (
        select 1 from pg_catalog.pg_partition_ancestors(c.oid) an
        where an.relid in (select oid from listed)
    )
order by n.nspname, c.relname, a.attnum
