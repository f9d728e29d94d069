-- The cluster's system identifier. Reading it may be refused to ordinary roles.
select system_identifier::text as system_identifier
from pg_catalog.pg_control_system()
