-- Undo retention in seconds; needs read access to v$parameter, else the caller gets null.
select p.value
from v$parameter p
where p.name = 'undo_retention'
