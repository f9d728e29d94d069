-- Per column of the listed tables, the sequence its default draws from (found through pg_depend;
-- with several, the one with the highest oid). Columns without such a default are absent.
select distinct on (n.nspname, c.relname, a.attnum)
    n.nspname as schema_name,
    c.relname as table_name,
    a.attname as column_name,
    sn.nspname as sequence_schema,
    s.relname as sequence_name
from pg_class c
join pg_namespace n on n.oid = c.relnamespace
join pg_attribute a on a.attrelid = c.oid and a.attnum > 0 and not a.attisdropped
join pg_attrdef ad on ad.adrelid = a.attrelid and ad.adnum = a.attnum
join pg_depend d on d.classid = 'pg_attrdef'::regclass and d.objid = ad.oid
    and d.refclassid = 'pg_class'::regclass
join pg_class s on s.oid = d.refobjid and s.relkind = 'S'
join pg_namespace sn on sn.oid = s.relnamespace
where c.relkind in ('r', 'p')
    and (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
order by n.nspname, c.relname, a.attnum, s.oid desc
