-- Tables (U), views (V) and external tables (ET) of one schema. object_type is the char(2) type;
-- an external table listed as U in sys.objects is still reported as ET.
select s.name as schema_name,
       o.name as table_name,
       o.object_id,
       case when t.is_external = 1 then 'ET' else o.type end as object_type,
       coalesce(t.temporal_type, 0) as temporal_type,
       coalesce(t.is_memory_optimized, cast(0 as bit)) as is_memory_optimized,
       cast(case when exists (select 1 from sys.triggers tr where tr.parent_id = o.object_id)
                 then 1 else 0 end as bit) as has_triggers,
       cast(case when exists (select 1
                              from sys.security_predicates sp
                              join sys.security_policies pol on pol.object_id = sp.object_id
                              where sp.target_object_id = o.object_id and pol.is_enabled = 1)
                 then 1 else 0 end as bit) as row_security,
       cast(ep.value as nvarchar(max)) as table_comment,
       m.definition as view_definition
from sys.objects o
join sys.schemas s on s.schema_id = o.schema_id
left join sys.tables t on t.object_id = o.object_id
left join sys.sql_modules m on m.object_id = o.object_id and o.type = 'V'
left join sys.extended_properties ep
  on ep.class = 1 and ep.major_id = o.object_id and ep.minor_id = 0 and ep.name = N'MS_Description'
where s.name = ?
  and o.type in ('U', 'V', 'ET')
  and o.is_ms_shipped = 0
order by o.name
