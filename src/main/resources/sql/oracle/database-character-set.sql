select p.value
from nls_database_parameters p
where p.parameter = 'NLS_CHARACTERSET'
