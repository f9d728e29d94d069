select c.owner as schema_name, c.table_name, tdp_mode_fields,
    tdp_uri_subtypes as uri_subtype,
    /* collection metadata */
    c.column_name, c.data_type, c.data_type_owner, c.char_length, c.data_length, c.char_used,
    c.data_precision, c.data_scale, c.nullable, c.virtual_column, c.default_on_null,
    c.collation, tdp_vector as vector_info
    /* identity field */
from tdp_relation_source
    /* identity join */
    /* collection join */
    /* mode joins */
where tdp_column_scope
    and c.user_generated = 'YES'
    /* relation filter */
order by c.table_name, c.column_id nulls last, c.internal_column_id
