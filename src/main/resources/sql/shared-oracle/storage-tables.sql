select o.table_name
from all_object_tables o
where o.owner = ? /* tables: o.table_name */
union all
select n.parent_table_name
from all_nested_tables n
where n.owner = ? /* tables: n.parent_table_name */
