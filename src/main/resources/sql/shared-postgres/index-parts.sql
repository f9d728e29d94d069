-- One row per index part, key parts first and then included columns, so the rows of an index
-- are adjacent. An expression part has no column_name and carries its text in expression.
-- descending applies to key parts only. NULLS NOT DISTINCT (15+) is read through to_jsonb.
select ic.oid::text as native_id,
    n.nspname as schema_name,
    c.relname as table_name,
    ic.relname as index_name,
    pg_catalog.obj_description(ic.oid, 'pg_class') as index_comment,
    ix.indisunique as is_unique,
    ix.indisvalid as is_valid,
    ix.indisready as is_ready,
    am.amname as method,
    pg_catalog.pg_get_expr(ix.indpred, ix.indrelid, true) as predicate,
    con.conname as backing_constraint,
    coalesce((to_jsonb(ix)->>'indnullsnotdistinct')::boolean, false) as nulls_not_distinct,
    case when con.contype = 'x' then pg_catalog.pg_get_constraintdef(con.oid, true) end
        as exclusion_definition,
    a.attname as column_name,
    case when ix.indkey[part.n - 1] = 0
        then pg_catalog.pg_get_indexdef(ix.indexrelid, part.n, true) end as expression,
    part.n <= ix.indnkeyatts and (ix.indoption[part.n - 1] & 1) = 1 as descending,
    part.n > ix.indnkeyatts as included
from pg_index ix
join pg_class ic on ic.oid = ix.indexrelid
join pg_class c on c.oid = ix.indrelid
join pg_namespace n on n.oid = c.relnamespace
join pg_am am on am.oid = ic.relam
cross join lateral generate_series(1, ix.indnatts) part(n)
left join pg_attribute a on a.attrelid = ix.indrelid and a.attnum = ix.indkey[part.n - 1]
    and ix.indkey[part.n - 1] <> 0
left join pg_constraint con on con.conindid = ix.indexrelid and con.conrelid = ix.indrelid
    and con.contype in ('p', 'u', 'x')
where tdp_index_scope
order by n.nspname, c.relname, ic.relname, ic.oid, part.n
