-- One row per index column: key columns in key order, then included columns. Heaps (index 0)
-- have no columns and are left out.
select s.name as schema_name,
       o.name as table_name,
       i.index_id,
       i.name as index_name,
       i.type_desc as access_method,
       i.is_unique,
       i.is_disabled,
       i.is_hypothetical,
       i.has_filter,
       i.filter_definition,
       kc.name as constraint_name,
       kc.object_id as constraint_id,
       kc.type as constraint_type,
       coalesce(kc.is_system_named, cast(0 as bit)) as is_system_named,
       cast(iep.value as nvarchar(max)) as index_comment,
       cast(kep.value as nvarchar(max)) as constraint_comment,
       c.name as column_name,
       ic.is_descending_key,
       ic.is_included_column,
       ic.key_ordinal
from sys.indexes i
join sys.objects o on o.object_id = i.object_id
join sys.schemas s on s.schema_id = o.schema_id
join sys.index_columns ic on ic.object_id = i.object_id and ic.index_id = i.index_id
join sys.columns c on c.object_id = ic.object_id and c.column_id = ic.column_id
left join sys.key_constraints kc
  on kc.parent_object_id = i.object_id and kc.unique_index_id = i.index_id
left join sys.extended_properties iep
  on iep.class = 7 and iep.major_id = i.object_id and iep.minor_id = i.index_id
 and iep.name = N'MS_Description'
left join sys.extended_properties kep
  on kep.class = 1 and kep.major_id = kc.object_id and kep.minor_id = 0
 and kep.name = N'MS_Description'
where s.name = ?
  and o.type in ('U', 'V')
  and o.is_ms_shipped = 0
  and i.index_id > 0
order by o.name, i.index_id, case when ic.key_ordinal = 0 then 1 else 0 end, ic.key_ordinal,
         ic.index_column_id
