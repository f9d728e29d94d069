-- Out bind 1: the longest identifier in bytes, 128 from compatible 12.2 on and 30 before.
-- Without read access to v$parameter the block fails and the caller keeps its default.
declare
    compatible varchar2(64);
begin
    execute immediate 'select value from v$parameter where name = ''compatible''' into compatible;
    ? := case
        when to_number(regexp_substr(compatible, '^[0-9]+')) > 12 then 128
        when compatible like '12.2%' then 128
        else 30
    end;
end;
