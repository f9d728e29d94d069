-- The example source schema of the stand-ins' data (stubs/data): customers, their orders and the
-- order lines, in PostgreSQL schema shop. The Indexer stand-in's structure
-- (indexer/structures/shop-r1.json) describes exactly these tables; load it into the source
-- database before a first run, e.g.
--   psql "host=localhost port=55432 dbname=tdp_source user=tdp_test" -f stubs/data/shop.sql
-- Running it again starts the schema afresh.

set client_min_messages = warning;
drop schema if exists shop cascade;
create schema shop;

create table shop.customers (
    customer_id integer primary key,
    first_name  varchar(50)  not null,
    last_name   varchar(50)  not null,
    email       varchar(200) not null unique,
    phone       varchar(30),
    city        varchar(100),
    created_at  timestamp    not null
);

create table shop.orders (
    order_id    serial primary key,
    customer_id integer       not null references shop.customers (customer_id),
    ordered_at  timestamp     not null,
    status      varchar(20)   not null default 'NEW',
    total       numeric(10,2) not null check (total >= 0)
);

create index orders_customer_idx on shop.orders (customer_id);

create table shop.order_items (
    order_id   integer       not null references shop.orders (order_id) on delete cascade,
    line_no    integer       not null,
    product    varchar(100)  not null,
    quantity   integer       not null check (quantity > 0),
    unit_price numeric(10,2) not null,
    primary key (order_id, line_no)
);

insert into shop.customers values
    (1,  'Ana',     'Silva',     'ana.silva@example.com',     '+351 912 345 001', 'Lisboa',    '2024-01-05 09:12:00'),
    (2,  'Bruno',   'Costa',     'bruno.costa@example.com',   '+351 912 345 002', 'Porto',     '2024-01-18 14:30:00'),
    (3,  'Carla',   'Mendes',    'carla.mendes@example.com',  null,               'Braga',     '2024-02-02 11:05:00'),
    (4,  'David',   'Ferreira',  'david.ferreira@example.com','+351 912 345 004', 'Lisboa',    '2024-02-20 16:45:00'),
    (5,  'Eva',     'Martins',   'eva.martins@example.com',   '+351 912 345 005', 'Coimbra',   '2024-03-03 08:20:00'),
    (6,  'Filipe',  'Rocha',     'filipe.rocha@example.com',  null,               null,        '2024-03-15 19:10:00'),
    (7,  'Gabriela','Alves',     'gabriela.alves@example.com','+351 912 345 007', 'Faro',      '2024-04-01 10:00:00'),
    (8,  'Hugo',    'Pereira',   'hugo.pereira@example.com',  '+351 912 345 008', 'Porto',     '2024-04-22 13:35:00'),
    (9,  'Inês',    'Sousa',     'ines.sousa@example.com',    '+351 912 345 009', 'Aveiro',    '2024-05-09 17:50:00'),
    (10, 'João',    'Gomes',     'joao.gomes@example.com',    null,               'Lisboa',    '2024-05-30 12:15:00'),
    (11, 'Lúcia',   'Ribeiro',   'lucia.ribeiro@example.com', '+351 912 345 011', 'Évora',     '2024-06-11 09:40:00'),
    (12, 'Miguel',  'Carvalho',  'miguel.carvalho@example.com','+351 912 345 012','Setúbal',   '2024-06-28 15:25:00');

insert into shop.orders values
    (101, 1,  '2024-02-01 10:00:00', 'SHIPPED',   59.80),
    (102, 1,  '2024-03-12 18:30:00', 'PAID',      12.50),
    (103, 2,  '2024-02-14 09:15:00', 'SHIPPED',  104.00),
    (104, 3,  '2024-03-01 12:00:00', 'CANCELLED', 25.00),
    (105, 4,  '2024-03-22 20:45:00', 'SHIPPED',   77.70),
    (106, 4,  '2024-05-02 11:10:00', 'NEW',       15.90),
    (107, 5,  '2024-04-05 16:00:00', 'PAID',      42.00),
    (108, 7,  '2024-04-18 08:55:00', 'SHIPPED',   33.30),
    (109, 8,  '2024-05-07 14:20:00', 'SHIPPED',  150.00),
    (110, 8,  '2024-06-01 19:05:00', 'PAID',      19.99),
    (111, 9,  '2024-06-03 10:30:00', 'NEW',       64.40),
    (112, 10, '2024-06-15 13:45:00', 'SHIPPED',   88.00),
    (113, 11, '2024-07-02 09:00:00', 'PAID',      27.60),
    (114, 12, '2024-07-10 17:35:00', 'NEW',       45.00);

-- order_id draws from its serial sequence shop.orders_order_id_seq; the rows above came with their
-- numbers, so the counter is moved past them, as in a database whose orders were taken one by one.
select setval('shop.orders_order_id_seq', 114);

insert into shop.order_items values
    (101, 1, 'Coffee beans 1 kg',    2, 24.90),
    (101, 2, 'Paper filters',        1, 10.00),
    (102, 1, 'Tea sampler',          1, 12.50),
    (103, 1, 'Grinder',              1, 89.00),
    (103, 2, 'Coffee beans 250 g',   2,  7.50),
    (104, 1, 'Mug',                  2, 12.50),
    (105, 1, 'French press',         1, 39.90),
    (105, 2, 'Coffee beans 1 kg',    1, 24.90),
    (105, 3, 'Milk frother',         1, 12.90),
    (106, 1, 'Paper filters',        1, 10.00),
    (106, 2, 'Cocoa powder',         1,  5.90),
    (107, 1, 'Tea sampler',          2, 12.50),
    (107, 2, 'Honey jar',            1, 17.00),
    (108, 1, 'Coffee beans 250 g',   2,  7.50),
    (108, 2, 'Biscuits',             3,  6.10),
    (109, 1, 'Espresso machine',     1, 150.00),
    (110, 1, 'Mug',                  1, 12.50),
    (110, 2, 'Biscuits',             1,  7.49),
    (111, 1, 'Coffee beans 1 kg',    2, 24.90),
    (111, 2, 'Milk frother',         1, 14.60),
    (112, 1, 'Grinder',              1, 88.00),
    (113, 1, 'Honey jar',            1, 17.00),
    (113, 2, 'Cocoa powder',         1, 10.60),
    (114, 1, 'French press',         1, 45.00);
