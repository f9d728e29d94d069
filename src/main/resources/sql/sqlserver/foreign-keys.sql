-- Keys whose child or parent table lies in the schema, so that incoming keys from other schemas
-- are seen too. One row per column pair, in key order.
select cs.name as schema_name,
       ct.name as table_name,
       fk.object_id,
       fk.name as constraint_name,
       ps.name as parent_schema,
       pt.name as parent_table,
       fk.delete_referential_action_desc as on_delete,
       fk.update_referential_action_desc as on_update,
       fk.is_disabled,
       fk.is_not_trusted,
       fk.is_system_named,
       fk.is_not_for_replication,
       cast(ep.value as nvarchar(max)) as constraint_comment,
       cc.name as child_column,
       pc.name as parent_column
from sys.foreign_keys fk
join sys.tables ct on ct.object_id = fk.parent_object_id
join sys.schemas cs on cs.schema_id = ct.schema_id
join sys.tables pt on pt.object_id = fk.referenced_object_id
join sys.schemas ps on ps.schema_id = pt.schema_id
join sys.foreign_key_columns fkc on fkc.constraint_object_id = fk.object_id
join sys.columns cc on cc.object_id = fkc.parent_object_id and cc.column_id = fkc.parent_column_id
join sys.columns pc
  on pc.object_id = fkc.referenced_object_id and pc.column_id = fkc.referenced_column_id
left join sys.extended_properties ep
  on ep.class = 1 and ep.major_id = fk.object_id and ep.minor_id = 0 and ep.name = N'MS_Description'
where cs.name = ?
   or ps.name = ?
order by cs.name, ct.name, fk.name, fkc.constraint_column_id
