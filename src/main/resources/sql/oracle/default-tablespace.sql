select u.default_tablespace
from user_users u
