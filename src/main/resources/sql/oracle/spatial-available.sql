-- A row only when the session can see Oracle Spatial's geometry type.
select t.type_name
from all_types t
where t.owner = 'MDSYS' and t.type_name = 'SDO_GEOMETRY'
