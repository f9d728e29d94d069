-- Join clause giving the alias seq: the sequence a column default draws from, found through
-- pg_depend and, as with several, the one with the highest oid. Columns without one get nulls.
left join (
    select distinct on (d.objid) d.objid as default_oid,
        sn.nspname as schema_name, s.relname as sequence_name
    from pg_depend d
    join pg_class s on s.oid = d.refobjid and s.relkind = 'S'
    join pg_namespace sn on sn.oid = s.relnamespace
    where d.classid = 'pg_attrdef'::regclass and d.refclassid = 'pg_class'::regclass
    order by d.objid, s.oid desc
) seq on seq.default_oid = ad.oid
