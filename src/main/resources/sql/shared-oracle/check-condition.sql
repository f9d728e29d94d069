select c.search_condition
from all_constraints c
where c.owner = ? and c.constraint_name = ?
