-- Binds: 1 index owner, 2 index name, 3 (out) the CREATE INDEX statement without terminator.
declare
    index_owner varchar2(128) := ?;
    index_name varchar2(128) := ?;
begin
    ? := dbms_metadata.get_ddl('INDEX', index_name, index_owner);
end;
