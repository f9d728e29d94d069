select i.table_name, i.owner as index_owner, i.index_name,
    /* mode fields */
    i.uniqueness, i.generated, i.status, i.funcidx_status, i.partitioned, i.index_type
from all_indexes i
where i.table_owner = ?
    and i.table_type = 'TABLE'
    and i.index_type <> 'LOB'
    /* table scope */
    /* scan exclusions */
    /* exclude storage indexes */
order by i.table_name, i.owner, i.index_name
