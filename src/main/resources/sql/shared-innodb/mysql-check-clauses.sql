select d.constraint_schema,
       d.constraint_name,
       d.check_clause
from information_schema.check_constraints d
where tdp_clause_scope
