-- Server release, session user and database identity.
select pg_catalog.current_setting('server_version') as version,
    pg_catalog.current_setting('server_version_num')::int as version_num,
    current_user as user_name,
    d.datname as database_name,
    d.oid::text as database_oid
from pg_database d
where d.datname = pg_catalog.current_database()
