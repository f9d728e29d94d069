-- Binds: 1 table owner, 2 table name, 3 column name. The sequence behind the identity column
-- belongs to the table owner; without access to it the sequence fields stay null.
select ic.sequence_name, s.last_number, s.increment_by, s.min_value, s.max_value,
    s.cycle_flag, s.cache_size, ic.generation_type, c.default_on_null
from all_tab_identity_cols ic
join all_tab_cols c on c.owner = ic.owner and c.table_name = ic.table_name
    and c.column_name = ic.column_name
left join all_sequences s on s.sequence_owner = ic.owner and s.sequence_name = ic.sequence_name
where ic.owner = ? and ic.table_name = ? and ic.column_name = ?
