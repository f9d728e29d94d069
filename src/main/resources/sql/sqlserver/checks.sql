select s.name as schema_name,
       o.name as table_name,
       ck.name as constraint_name,
       ck.object_id,
       ck.definition,
       ck.is_disabled,
       ck.is_not_trusted,
       ck.is_system_named,
       ck.is_not_for_replication,
       cast(ep.value as nvarchar(max)) as constraint_comment
from sys.check_constraints ck
join sys.objects o on o.object_id = ck.parent_object_id
join sys.schemas s on s.schema_id = o.schema_id
left join sys.extended_properties ep
  on ep.class = 1 and ep.major_id = ck.object_id and ep.minor_id = 0 and ep.name = N'MS_Description'
where s.name = ?
  and o.is_ms_shipped = 0
order by o.name, ck.name
