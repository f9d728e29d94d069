-- Leading common table expressions for a query that follows. wanted holds the listed tables,
-- zipped by position from the schema and name arrays. partition_tree pairs each wanted table
-- (as its own root) and every partition below it with the wanted table it belongs to.
with recursive wanted(oid, schema_name, table_name) as (
    select c.oid, n.nspname, c.relname
    from pg_class c
    join pg_namespace n on n.oid = c.relnamespace
    where (n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[]))
        and c.relkind in ('r', 'p', 'f')
), partition_tree(relation_oid, root_oid) as (
    select w.oid, w.oid from wanted w
    union all
    select i.inhrelid, t.root_oid
    from partition_tree t
    join pg_inherits i on i.inhparent = t.relation_oid
    join pg_class part on part.oid = i.inhrelid and part.relispartition
)
