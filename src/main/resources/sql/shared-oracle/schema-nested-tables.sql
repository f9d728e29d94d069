select n.parent_table_name, n.parent_table_column
from all_nested_tables n
where n.owner = ?
