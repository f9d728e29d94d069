select tc.table_name, tc.comments
from all_tab_comments tc
where tc.owner = ?
    and tc.comments is not null
