-- Bind 1: a SYS.ODCIVARCHAR2LIST of schema names.
select u.username
from all_users u
where u.username in (select n.column_value from table(?) n)
