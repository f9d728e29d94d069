-- Primary key, unique, check and foreign key constraints of ordinary and partitioned tables.
-- Column lists keep key order. A foreign key counts as enabled while none of its enforcing
-- triggers is disabled. NULLS NOT DISTINCT (15+) and PERIOD (18+) are read through to_jsonb,
-- which yields null on releases without those catalog columns.
select n.nspname as schema_name,
    c.relname as table_name,
    con.conname as constraint_name,
    con.contype::text as constraint_type,
    con.oid::text as native_id,
    (select array_agg(a.attname::text order by k.ord)
     from unnest(con.conkey) with ordinality k(attnum, ord)
     join pg_attribute a on a.attrelid = con.conrelid and a.attnum = k.attnum) as columns,
    pn.nspname as ref_schema,
    pc.relname as ref_table,
    (select array_agg(a.attname::text order by k.ord)
     from unnest(con.confkey) with ordinality k(attnum, ord)
     join pg_attribute a on a.attrelid = con.confrelid and a.attnum = k.attnum) as ref_columns,
    con.condeferrable as deferrable,
    con.condeferred as deferred,
    tdp_enforced as enforced,
    con.contype <> 'f' or not exists (
        select 1 from pg_trigger tr where tr.tgconstraint = con.oid and tr.tgenabled = 'D'
    ) as enabled,
    con.convalidated as validated,
    coalesce((to_jsonb(ix)->>'indnullsnotdistinct')::boolean, false) as nulls_not_distinct,
    coalesce((to_jsonb(con)->>'conperiod')::boolean, false) as period,
    case when con.contype = 'f' then con.confmatchtype::text end as match_type,
    case when con.contype = 'f' then con.confdeltype::text end as on_delete,
    case when con.contype = 'f' then con.confupdtype::text end as on_update,
    ic.relname as index_name,
    case when con.contype = 'c' then pg_catalog.pg_get_expr(con.conbin, con.conrelid) end as check_expr,
    pg_catalog.obj_description(con.oid, 'pg_constraint') as constraint_comment
from pg_constraint con
join pg_class c on c.oid = con.conrelid and c.relkind in ('r', 'p')
join pg_namespace n on n.oid = c.relnamespace
left join pg_class pc on pc.oid = con.confrelid
left join pg_namespace pn on pn.oid = pc.relnamespace
left join pg_index ix on con.contype in ('p', 'u') and ix.indexrelid = con.conindid
left join pg_class ic on ic.oid = ix.indexrelid
where (tdp_constraint_scope)
order by tdp_constraint_order
