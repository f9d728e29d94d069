-- The sql_variant bounds and values are read as whole decimals.
select s.name as schema_name,
       sq.name as sequence_name,
       sq.object_id,
       type_name(sq.user_type_id) as type_name,
       cast(sq.start_value as decimal(38, 0)) as start_value,
       cast(sq.increment as decimal(38, 0)) as increment_value,
       cast(sq.minimum_value as decimal(38, 0)) as minimum_value,
       cast(sq.maximum_value as decimal(38, 0)) as maximum_value,
       cast(sq.current_value as decimal(38, 0)) as current_value,
       cast(sq.last_used_value as decimal(38, 0)) as last_used_value,
       sq.is_cycling,
       sq.is_cached,
       sq.cache_size,
       sq.is_exhausted
from sys.sequences sq
join sys.schemas s on s.schema_id = sq.schema_id
where s.name = ?
order by sq.name
