select version() as version,
       -- A grantee is the quoted user at the quoted host. The privileges of roles are not listed
       -- here, so RELOAD held only through a role is not seen.
       exists (select 1
               from information_schema.user_privileges p
               where p.privilege_type = 'RELOAD'
                 and p.grantee = concat('''',
                         left(current_user(), char_length(current_user())
                              - char_length(substring_index(current_user(), '@', -1)) - 1),
                         '''@''', substring_index(current_user(), '@', -1), '''')) as has_reload,
       current_user() as user_name,
       @@server_uid as server_uid
