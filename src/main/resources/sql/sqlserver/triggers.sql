-- DML triggers of the schema's tables and views, one row per firing event.
select s.name as schema_name,
       o.name as table_name,
       tr.object_id,
       tr.name as trigger_name,
       tr.is_disabled,
       tr.is_instead_of_trigger,
       tr.is_not_for_replication,
       m.definition,
       te.type_desc as event_type
from sys.triggers tr
join sys.objects o on o.object_id = tr.parent_id
join sys.schemas s on s.schema_id = o.schema_id
join sys.trigger_events te on te.object_id = tr.object_id
left join sys.sql_modules m on m.object_id = tr.object_id
where s.name = ?
  and tr.parent_class = 1
order by o.name, tr.name, te.type
