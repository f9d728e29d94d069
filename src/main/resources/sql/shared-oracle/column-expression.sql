select c.data_default
from all_tab_cols c
where c.owner = ? and c.table_name = ? and c.column_name = ?
