-- Follows the shared partition tree. For each partition below a listed table that has triggers
-- a load may switch (any trigger that enforces no constraint), whether the current user may use
-- its schema and holds its owner's rights.
select pn.nspname as schema_name,
    part.relname as table_name,
    pg_catalog.has_schema_privilege(pn.oid, 'USAGE') as can_use_schema,
    pg_catalog.pg_has_role(part.relowner, 'USAGE') as is_owner
from partition_tree t
join pg_class part on part.oid = t.relation_oid and t.relation_oid <> t.root_oid
join pg_namespace pn on pn.oid = part.relnamespace
where exists (select 1 from pg_trigger tg where tg.tgrelid = part.oid and tg.tgconstraint = 0)
order by pn.nspname, part.relname
