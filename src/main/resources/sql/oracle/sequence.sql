-- Binds: 1 sequence owner, 2 sequence name.
select s.sequence_name, s.last_number, s.increment_by, s.min_value, s.max_value,
    s.cycle_flag, s.cache_size
from all_sequences s
where s.sequence_owner = ? and s.sequence_name = ?
