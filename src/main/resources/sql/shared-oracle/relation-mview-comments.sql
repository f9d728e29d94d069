select mc.mview_name, mc.comments
from all_mview_comments mc
where mc.owner = ?
    and mc.comments is not null
