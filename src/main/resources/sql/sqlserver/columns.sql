-- One row per column of the schema's tables and views, in column order. base_type is the system
-- type an alias type rests on; CLR types (geometry, geography, hierarchyid) keep their own name.
select s.name as schema_name,
       o.name as table_name,
       c.name as column_name,
       c.column_id,
       ty.name as type_name,
       schema_name(ty.schema_id) as type_schema,
       ty.is_user_defined,
       case when ty.is_user_defined = 1 and ty.is_assembly_type = 0 then bt.name else ty.name end
           as base_type,
       c.max_length,
       c.precision,
       c.scale,
       c.collation_name,
       cast(collationproperty(c.collation_name, 'CodePage') as int) as collation_code_page,
       c.is_nullable,
       c.is_identity,
       c.is_computed,
       c.is_hidden,
       c.generated_always_type,
       dc.definition as default_expression,
       cc.definition as computed_expression,
       cast(ic.seed_value as decimal(38, 0)) as identity_seed,
       cast(ic.increment_value as decimal(38, 0)) as identity_increment,
       cast(ic.last_value as decimal(38, 0)) as identity_last,
       case when c.is_identity = 1
            then ident_current(quotename(s.name) + N'.' + quotename(o.name)) end as identity_current,
       cast(ep.value as nvarchar(max)) as column_comment
from sys.columns c
join sys.objects o on o.object_id = c.object_id
join sys.schemas s on s.schema_id = o.schema_id
join sys.types ty on ty.user_type_id = c.user_type_id
left join sys.types bt on bt.user_type_id = ty.system_type_id
left join sys.default_constraints dc
  on dc.parent_object_id = c.object_id and dc.parent_column_id = c.column_id
left join sys.computed_columns cc on cc.object_id = c.object_id and cc.column_id = c.column_id
left join sys.identity_columns ic on ic.object_id = c.object_id and ic.column_id = c.column_id
left join sys.extended_properties ep
  on ep.class = 1 and ep.major_id = c.object_id and ep.minor_id = c.column_id
 and ep.name = N'MS_Description'
where s.name = ?
  and o.type in ('U', 'V', 'ET')
  and o.is_ms_shipped = 0
order by o.name, c.column_id
