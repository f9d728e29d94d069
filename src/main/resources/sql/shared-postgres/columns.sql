-- One row per column, in table and attribute order. Domains are followed to their base type:
-- the base_* fields and the enum, range and money facts describe that base type, while
-- native_type is the declared type as format_type prints it. A domain column takes the type
-- modifier of the nearest domain that has one.
select n.nspname as schema_name,
    c.relname as table_name,
    c.relkind::text as relkind,
    c.oid::text || ':' || a.attnum as native_id,
    a.attname as column_name,
    a.attnum as position,
    a.attnotnull as not_null,
    pg_catalog.format_type(a.atttypid, a.atttypmod) as native_type,
    t.typnamespace = 'pg_catalog'::regnamespace as built_in,
    t.typtype = 'd' as domain_type,
    case when t.typtype = 'd' then tn.nspname || '.' || t.typname end as domain_name,
    bt.typname as base_type,
    bn.nspname as base_namespace,
    bt.typtype::text as base_typtype,
    bt.typcategory::text as base_category,
    base.typmod,
    case when bt.typcategory = 'A'
            and exists (select 1 from pg_type et where et.oid = bt.typelem and et.typarray = bt.oid)
        then greatest(a.attndims, 1) else 0 end as dimensions,
    case when bt.oid = 'pg_catalog.money'::regtype
        then pg_catalog.scale(0::pg_catalog.money::pg_catalog.numeric)::int end as money_scale,
    labels.enum_labels,
    pg_catalog.md5(labels.enum_labels::text) as enum_labels_hash,
    pg_catalog.format_type(rg.rngsubtype, null) as range_subtype,
    bt.typtype in ('r', 'm') and bn.nspname <> 'pg_catalog' as custom_range,
    nullif(a.attidentity::text, '') as identity,
    nullif(a.attgenerated::text, '') as generated,
    co.collname as collation,
    coalesce(co.collisdeterministic, true) as deterministic,
    pg_catalog.pg_get_expr(ad.adbin, ad.adrelid) as default_expr,
    pg_catalog.col_description(c.oid, a.attnum) as column_comment,
    tdp_mode_fields
from pg_class c
join pg_namespace n on n.oid = c.relnamespace
join pg_attribute a on a.attrelid = c.oid and a.attnum > 0 and not a.attisdropped
join pg_type t on t.oid = a.atttypid
join pg_namespace tn on tn.oid = t.typnamespace
join lateral (
    with recursive chain(type_oid, type_kind, base_oid, type_modifier, depth) as (
        select t.oid, t.typtype, t.typbasetype, t.typtypmod, 0
        union all
        select d.oid, d.typtype, d.typbasetype, d.typtypmod, chain.depth + 1
        from chain
        join pg_type d on d.oid = chain.base_oid
        where chain.type_kind = 'd'
    )
    select (select ch.type_oid from chain ch order by ch.depth desc limit 1) as type_oid,
        coalesce(nullif(a.atttypmod, -1),
            (select ch.type_modifier from chain ch
             where ch.type_kind = 'd' and ch.type_modifier <> -1
             order by ch.depth limit 1),
            -1) as typmod
) base on true
join pg_type bt on bt.oid = base.type_oid
join pg_namespace bn on bn.oid = bt.typnamespace
left join lateral (
    select array_agg(e.enumlabel::text order by e.enumsortorder) as enum_labels
    from pg_enum e
    where bt.typtype = 'e' and e.enumtypid = bt.oid
) labels on true
left join pg_range rg on bt.typtype in ('r', 'm')
    and (rg.rngtypid = bt.oid or to_jsonb(rg)->>'rngmultitypid' = bt.oid::text)
left join pg_collation co on co.oid = a.attcollation
left join pg_attrdef ad on ad.adrelid = a.attrelid and ad.adnum = a.attnum
/* column mode joins */
where tdp_column_scope
order by n.nspname, c.relname, a.attnum
