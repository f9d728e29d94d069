-- A MariaDB source with one table of many column types, for checking that values cross unchanged
-- from MariaDB to MariaDB and PostgreSQL: the database tdp_types, described by the Indexer
-- stand-in's structure indexer/structures/types-mariadb-r1.json (source 5a000000-0078-…-000000000001)
-- and copied whole by plan version designer/plan-versions/types-mariadb-v1.json. Row 1 is all
-- nulls, rows 2 and 3 the smallest and largest values, rows 4 and 5 ordinary and unicode values.
-- u64 stays within bigint: INTEGER values travel as Long, and a bigint unsigned above
-- 9223372036854775807 fails the read with VALUE_OUT_OF_RANGE.
-- Load it into the MariaDB source server; running it again starts the database afresh.

set names utf8mb4;
drop database if exists tdp_types;
create database tdp_types character set utf8mb4 collate utf8mb4_unicode_ci;

create table tdp_types.wide (
    id          int not null primary key,
    flag        tinyint(1),
    flag2       boolean,
    i8          tinyint,
    u8          tinyint unsigned,
    i16         smallint,
    u16         smallint unsigned,
    i24         mediumint,
    u24         mediumint unsigned,
    i32         int,
    u32         int unsigned,
    i64         bigint,
    u64         bigint unsigned,
    dec_money   decimal(10,2),
    dec_wide    decimal(38,10),
    dec_u       decimal(5,2) unsigned,
    f32         float,
    f64         double,
    b1          bit(1),
    b12         bit(12),
    b64         bit(64),
    c_char      char(10),
    c_varchar   varchar(100),
    c_bin       varchar(20) collate utf8mb4_bin,
    c_tiny      tinytext,
    c_text      text,
    c_medium    mediumtext,
    c_long      longtext,
    bn          binary(4),
    vb          varbinary(16),
    bl          blob,
    d           date,
    t           time(6),
    t0          time,
    dt          datetime(6),
    ts          timestamp(6) null default null,
    yr          year,
    en          enum('small','médium','large'),
    st          set('a','b','c','d'),
    js          json,
    u           uuid,
    ip4         inet4,
    ip6         inet6,
    pt          point
) engine = InnoDB;

insert into tdp_types.wide (id) values (1);

insert into tdp_types.wide values
    (2, 0, false, -128, 0, -32768, 0, -8388608, 0, -2147483648, 0, -9223372036854775808, 0,
     -99999999.99, -9999999999999999999999999999.9999999999, 0.00, -3.40282e38, -1.7976931348623157e308,
     b'0', b'000000000000', b'0',
     '', '', '', '', '', '', '', x'00000000', x'', x'',
     '1000-01-01', '-838:59:59.000000', '-838:59:59', '1000-01-01 00:00:00.000000',
     '1970-01-01 00:00:01.000000', 1901, 'small', '', '{}', '00000000-0000-0000-0000-000000000000',
     '0.0.0.0', '::', ST_GeomFromText('POINT(-180 -90)')),
    (3, 1, true, 127, 255, 32767, 65535, 8388607, 16777215, 2147483647, 4294967295,
     9223372036854775807, 9223372036854775807,
     99999999.99, 9999999999999999999999999999.9999999999, 999.99, 3.40282e38, 1.7976931348623157e308,
     b'1', b'111111111111', b'1111111111111111111111111111111111111111111111111111111111111111',
     'zzzzzzzzzz', repeat('z', 100), repeat('z', 20), repeat('z', 255), repeat('z', 1000),
     repeat('z', 5000), repeat('z', 70000), x'FFFFFFFF', x'FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF', x'FFFF00FF',
     '9999-12-31', '838:59:59.999999', '838:59:59', '9999-12-31 23:59:59.999999',
     '2038-01-19 03:14:07.999999', 2155, 'large', 'a,b,c,d',
     '{"a": [1, 2.5, true, null], "b": {"c": "d"}}', 'ffffffff-ffff-ffff-ffff-ffffffffffff',
     '255.255.255.255', 'ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff', ST_GeomFromText('POINT(180 90)')),
    (4, 1, false, -1, 1, -2, 2, -3, 3, -4, 4, -5, 5,
     12.34, 0.0000000001, 1.50, 3.14159, 2.718281828459045,
     b'1', b'101010101010', b'1000000000000000000000000000000000000000000000000000000000000001',
     'abc', 'Lisboa', 'Porto', 'short', 'a text', 'a medium text', 'a long text',
     x'DEADBEEF', x'0102', x'00FF10',
     '2024-02-29', '12:34:56.789012', '-01:02:03', '2024-02-29 12:34:56.789012',
     '2024-06-30 23:59:59.500000', 2024, 'médium', 'b,d',
     '[1, "two", {"three": 3}]', '123e4567-e89b-12d3-a456-426614174000',
     '192.168.0.1', '2001:db8::ff00:42:8329', ST_GeomFromText('POINT(9.1393 38.7223)')),
    (5, 0, true, 0, 128, 0, 32768, 0, 8388608, 0, 2147483648, 0, 4294967296,
     -0.01, -0.5, 0.01, -0.000001, 1e-300,
     b'0', b'000000000001', b'0111111111111111111111111111111111111111111111111111111111111111',
     'ação', 'Ünïcödé 日本語 😀', 'tail  ', 'quote '' "double" \\ back', 'line1\nline2\ttab',
     'Ελληνικά', '𝄞 music', x'00', x'000000', x'0D0A',
     '2000-01-01', '00:00:00.000001', '00:00:00', '2000-01-01 00:00:00.000001',
     '2000-01-01 00:00:00.000001', 2000, 'large', 'c',
     '{"emoji": "😀", "quote": "a\\"b", "n": -1.5e10}', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11',
     '10.0.0.255', '::ffff:192.0.2.1', ST_GeomFromText('POINT(0 0)'));
