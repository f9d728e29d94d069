select v.view_name, v.text_length, v.text
from all_views v
where v.owner = ?
