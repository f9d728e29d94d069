select o.owner, o.object_name, o.object_type
from all_objects o
where o.owner = ? /* tables: o.object_name */
    and o.subobject_name is null
    and o.object_type in ('VIEW', 'MATERIALIZED VIEW', 'SYNONYM', 'SEQUENCE', 'PROCEDURE',
        'FUNCTION', 'PACKAGE', 'TYPE', 'OPERATOR', 'INDEXTYPE', 'JAVA CLASS', 'JAVA SOURCE',
        'JAVA RESOURCE', 'LIBRARY')
