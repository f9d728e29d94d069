-- Follows the shared partition tree. Rules that restrict writes beyond keys, on each listed table
-- and its partitions, reported under the listed table: exclusion constraints (EXCLUSION) and unique
-- indexes that back no constraint (UNIQUE). Copies a partition receives from its parent are left
-- out. Definitions carry no index, table or schema name, so equal rules compare equal as text.
select w.schema_name, w.table_name, r.rule_kind, r.rule_name, r.definition
from partition_tree t
join wanted w on w.oid = t.root_oid
cross join lateral (
    select 'EXCLUSION' as rule_kind, con.conname::text as rule_name,
        pg_catalog.pg_get_constraintdef(con.oid) as definition
    from pg_constraint con
    where con.conrelid = t.relation_oid and con.contype = 'x' and con.conparentid = 0
    union all
    select 'UNIQUE', ic.relname::text,
        pg_catalog.substr(def.statement, pg_catalog.strpos(def.statement, ' USING ') + 1)
    from pg_index ix
    join pg_class ic on ic.oid = ix.indexrelid
    cross join lateral (select pg_catalog.pg_get_indexdef(ix.indexrelid)) def(statement)
    where ix.indrelid = t.relation_oid and ix.indisunique
        and not exists (select 1 from pg_constraint con where con.conindid = ix.indexrelid
            and con.conrelid = ix.indrelid and con.contype in ('p', 'u', 'x'))
        and not exists (select 1 from pg_inherits i where i.inhrelid = ix.indexrelid)
) r
order by w.schema_name, w.table_name, r.rule_kind, r.rule_name
