-- Binds: 1 table owner, 2 table name, 3 index name. An index of the table owner comes first.
select i.owner
from all_indexes i
where i.table_owner = ? and i.table_name = ? and i.index_name = ?
order by case when i.owner = i.table_owner then 0 else 1 end, i.owner
