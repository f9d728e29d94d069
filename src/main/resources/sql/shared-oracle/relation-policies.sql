select distinct p.object_name
from all_policies p
where p.object_owner = ?
    and p.enable = 'YES'
