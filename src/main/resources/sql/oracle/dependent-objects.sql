-- Objects that depend, directly or through other objects, on the root tables and are VALID now.
-- The caller puts its root filter (referenced_owner, referenced_name) in place of tdp_root_scope.
-- Columns by position: 1 owner, 2 name, 3 type, 4 depth (1 = direct), 5 refresh mode of a
-- materialized view, 6 root table owner, 7 root table name.
with edges (owner, name, type, referenced_owner, referenced_name, referenced_type) as (
    select d.owner, d.name, d.type, d.referenced_owner, d.referenced_name, d.referenced_type
    from sys.dba_dependencies d
    where d.referenced_link_name is null
    union
    select r.owner, r.mview_name, 'MATERIALIZED VIEW', r.detailobj_owner, r.detailobj_name,
        r.detailobj_type
    from sys.dba_mview_detail_relations r
),
tree (owner, name, type, depth, root_owner, root_name) as (
    select e.owner, e.name, e.type, 1, e.referenced_owner, e.referenced_name
    from edges e
    where e.referenced_type = 'TABLE' and tdp_root_scope
    union all
    select e.owner, e.name, e.type, t.depth + 1, t.root_owner, t.root_name
    from tree t
    join edges e on e.referenced_owner = t.owner and e.referenced_name = t.name
        and (e.referenced_type = t.type
            or (t.type = 'MATERIALIZED VIEW' and e.referenced_type = 'TABLE'))
) cycle owner, name, type set in_cycle to 'Y' default 'N'
select t.owner, t.name, t.type, max(t.depth) as depth, m.refresh_mode, t.root_owner, t.root_name
from tree t
join sys.dba_objects o on o.owner = t.owner and o.object_name = t.name
    and o.object_type = t.type and o.status = 'VALID'
left join sys.dba_mviews m on t.type = 'MATERIALIZED VIEW' and m.owner = t.owner
    and m.mview_name = t.name
where t.in_cycle = 'N'
    and t.type in ('VIEW', 'MATERIALIZED VIEW', 'TRIGGER', 'FUNCTION', 'PROCEDURE', 'PACKAGE',
        'PACKAGE BODY', 'TYPE', 'TYPE BODY')
group by t.owner, t.name, t.type, m.refresh_mode, t.root_owner, t.root_name
