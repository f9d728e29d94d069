select m.mview_name
from all_mviews m
where m.owner = ?
