-- Bind 1: a SYS.ODCIOBJECTLIST of (owner, sequence name) pairs.
select s.sequence_owner, s.sequence_name
from all_sequences s
where (s.sequence_owner, s.sequence_name) in (select n.objectschema, n.objectname from table(?) n)
