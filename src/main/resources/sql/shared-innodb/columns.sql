select c.table_schema as schema_name,
       c.table_name,
       c.column_name,
       c.ordinal_position,
       c.data_type,
       c.column_type,
       tdp_column_dialect_fields,
       c.extra,
       c.column_default,
       c.generation_expression,
       c.character_maximum_length,
       c.character_octet_length,
       c.numeric_precision,
       c.numeric_scale,
       c.datetime_precision,
       c.character_set_name,
       c.collation_name,
       c.is_nullable,
       c.column_comment,
       tdp_column_mode_fields
from information_schema.columns c
where tdp_column_scope
order by c.table_schema, c.table_name, c.ordinal_position
