select tr.event_object_schema as schema_name,
       tr.event_object_table as table_name,
       tr.trigger_name,
       tdp_trigger_fields
from information_schema.triggers tr
where tdp_trigger_scope
-- Triggers of one timing and event fire in action_order, and are made again in that order.
order by tr.event_object_schema, tr.event_object_table, tr.action_timing, tr.event_manipulation,
         tr.action_order, tr.trigger_name
