-- Facts the type dialect depends on.
select pg_catalog.current_setting('server_version_num')::int / 10000 as major,
    pg_catalog.current_setting('max_identifier_length')::int as max_identifier_length,
    pg_catalog.current_schema() as current_schema
