-- A PostgreSQL source with a wide range of column types, to copy between engines (schema types):
-- owners and their samples, one column of each type the PostgreSQL connector reads and writes.
-- The Indexer stand-in's structure (indexer/structures/types-pg-r1.json) describes exactly these
-- tables and the plan version types-pg-v1.json copies every column. Load it into a source database,
-- e.g.
--   psql "host=localhost port=55432 dbname=tdp_types_src user=tdp_test" -f stubs/data/types-pg.sql
-- Running it again starts the schema afresh.

set client_min_messages = warning;
drop schema if exists types cascade;
create schema types;

create type types.mood as enum ('sad', 'ok', 'happy', 'très bien');

create table types.owners (
    owner_id integer primary key,
    name     varchar(40) not null
);

create table types.samples (
    sample_id     integer primary key,
    owner_id      integer references types.owners (owner_id),
    c_smallint    smallint,
    c_integer     integer,
    c_bigint      bigint,
    c_numeric     numeric(20,6),
    c_numeric_any numeric,
    c_real        real,
    c_double      double precision,
    c_boolean     boolean,
    c_text        text,
    c_varchar     varchar(40),
    c_char        char(5),
    c_bytea       bytea,
    c_date        date,
    c_time        time,
    c_timetz      timetz,
    c_timestamp3  timestamp(3),
    c_timestamp   timestamp,
    c_timestamptz timestamptz,
    c_interval    interval,
    c_uuid        uuid,
    c_json        json,
    c_jsonb       jsonb,
    c_inet        inet,
    c_cidr        cidr,
    c_macaddr     macaddr,
    c_bit         bit(8),
    c_varbit      bit varying(16),
    c_mood        types.mood,
    c_int_array   integer[],
    c_text_array  text[],
    c_int4range   int4range,
    c_tstzrange   tstzrange,
    c_xml         xml,
    c_money       money
);

insert into types.owners values (1, 'Ana'), (2, 'Bruno'), (3, 'Zoë');

insert into types.samples values
    (1, 1, 1, 42, 1234567890123, 12345.678901, 3.14159265358979323846, 1.5, 2.718281828459045, true,
     'plain text', 'Lisboa', 'ab', '\x00ff10'::bytea, '2024-02-29', '13:45:07.123456',
     '13:45:07.5+02', '2024-03-01 10:11:12.345', '2024-03-01 10:11:12.123456', '2024-03-01 10:11:12.5+00',
     '1 year 2 mons 3 days 04:05:06.789', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11',
     '{"a": 1, "b": [true, null]}', '{"b": [1, 2], "a": "x"}', '192.168.0.1/24', '10.0.0.0/8',
     '08:00:2b:01:02:03', B'10101010', B'1101', 'ok', '{1,2,3}', '{"one","two words"}', '[1,10)',
     '["2024-01-01 00:00:00+00","2024-12-31 23:59:59.999+00")', '<a b="1">text</a>', 1234.56),
    (2, 2, -32768, -2147483648, -9223372036854775808, -99999999999999.999999, -0.000000000000000001,
     -3.4e38, 1.7976931348623157e308, false,
     '', 'x', 'abcde', '\x'::bytea, '0001-01-01', '00:00:00', '23:59:59.999999-12',
     '1970-01-01 00:00:00', '9999-12-31 23:59:59.999999', '1900-01-01 00:00:00+00',
     '-178000000 years -3 days -00:00:00.000001', '00000000-0000-0000-0000-000000000000',
     '[]', '{}', '::1', '2001:db8::/32', 'ff:ff:ff:ff:ff:ff', B'00000000', B'', 'sad', '{}', '{}', 'empty',
     '(,)', '<doc/>', -92233720368547758.08),
    (3, 3, 32767, 2147483647, 9223372036854775807, 99999999999999.999999, 12345678901234567890.12345678901234567890,
     1.0e-37, -4.9e-324, true,
     E'Unicode: Zoë, Łódź, 日本語, emoji 😀, tab\there, quote '' and "', 'Évora ünïcödé', 'ñ  ', '\xdeadbeef'::bytea,
     '2000-01-01', '23:59:59.999999', '00:00:00+14', '2024-06-15 12:00:00.001', '2024-06-15 12:00:00',
     '2024-06-15 12:00:00.000001+05:30', '-1 day +02:03:04', 'ffffffff-ffff-ffff-ffff-ffffffffffff',
     '{"ü": "日本", "n": -1.5e10}', '{"nested": {"deep": [1, {"x": null}]}, "num": 1.0}',
     '2001:db8::1/64', '192.168.100.128/25', '00:00:00:00:00:00', B'11111111', B'1111111111111111',
     'très bien', '{-1,NULL,2147483647}', '{"NULL",NULL,"a,b","ü"}', '[-5,5]',
     '("2024-06-15 12:00:00+05:30",)', 'text <b>mixed</b> &amp; content', 92233720368547758.07),
    (4, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
     null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null),
    (5, 1, 0, 0, 0, 0, 'NaN', 'Infinity', '-Infinity', false,
     'line1
line2', 'trailing  ', ' ', '\x0a'::bytea, '1999-12-31', '12:00:00', '12:00:00-03:30',
     '2024-01-01 00:00:00.999', '2024-01-01 00:00:00.1', '2024-01-01 00:00:00-08',
     '0', '12345678-1234-5678-1234-567812345678', 'null', '"str"', '10.1.2.3', '10.1.2.0/24',
     '01:23:45:67:89:ab', B'00000001', B'0', 'happy', '{0}', '{""}', '[0,1)', '[,"2024-01-01 00:00:00+00"]',
     '', 0),
    (6, 2, null, null, null, 1e-6, 1e100, -0.0, 'NaN', null, null, null, null, null, '4713-01-01 BC', '24:00:00',
     '24:00:00-15:59', '0044-03-15 12:00:00 BC', 'infinity', '-infinity', '-1 mons +1 day -00:00:01', null,
     null, null, '0.0.0.0/0', '::/0', null, null, null, null, '{{1,2},{3,4}}', null, '(,5]',
     null, null, null);
