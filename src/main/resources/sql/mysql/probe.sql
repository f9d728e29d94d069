select version() as version,
       exists (select 1
               from information_schema.user_privileges p
               where p.privilege_type = 'RELOAD'
                 -- A grantee, user or role, is the quoted name at the quoted host.
                 and (p.grantee = concat('''',
                          left(current_user(), char_length(current_user())
                               - char_length(substring_index(current_user(), '@', -1)) - 1),
                          '''@''', substring_index(current_user(), '@', -1), '''')
                      or p.grantee in (select concat('''', r.role_name, '''@''', r.role_host, '''')
                                       from information_schema.enabled_roles r))) as has_reload,
       current_user() as user_name,
       @@server_uuid as server_uuid
