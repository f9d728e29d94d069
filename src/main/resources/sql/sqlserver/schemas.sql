select s.name as schema_name,
       s.schema_id,
       p.name as owner_name,
       cast(ep.value as nvarchar(max)) as schema_comment
from sys.schemas s
left join sys.database_principals p on p.principal_id = s.principal_id
left join sys.extended_properties ep
  on ep.class = 3 and ep.major_id = s.schema_id and ep.minor_id = 0 and ep.name = N'MS_Description'
order by s.name
