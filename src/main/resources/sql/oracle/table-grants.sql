-- Object privileges on the tables held by the session user, PUBLIC or an enabled role.
select p.table_name, p.privilege
from all_tab_privs p
where p.table_schema = ? /* tables: p.table_name */
    and (p.grantee in (user, 'PUBLIC') or p.grantee in (select r.role from session_roles r))
