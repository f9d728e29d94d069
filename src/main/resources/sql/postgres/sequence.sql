-- The settings of one sequence, named by its (quoted, optionally qualified) name. Values are read
-- from pg_sequence, which needs no privilege on the sequence itself.
select s.seqincrement::text as increment_by,
    s.seqmin::text as min_value,
    s.seqmax::text as max_value,
    s.seqcycle as cycles,
    s.seqcache as cache_size
from pg_sequence s
where s.seqrelid = ?::regclass
