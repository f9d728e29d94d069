-- One row of server facts. Every source here is readable without extra grants.
select (select max(p.version_full) from product_component_version p
        where p.product like 'Oracle%') as version_full,
    user as user_name,
    sys_context('USERENV', 'CON_DBID') as con_dbid,
    sys_context('USERENV', 'DB_NAME') as db_name,
    (select count(*) from session_privs s
     where s.privilege = 'FLASHBACK ANY TABLE') as flashback_any
from dual
