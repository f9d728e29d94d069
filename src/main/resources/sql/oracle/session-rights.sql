-- The session user, its system privileges and its enabled roles.
select 'USER' as kind, user as name from dual
union all
select 'PRIVILEGE' as kind, p.privilege as name from session_privs p
union all
select 'ROLE' as kind, r.role as name from session_roles r
