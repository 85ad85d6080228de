create schema shop;
create table shop.items (id integer, name varchar(20), price decimal(8,2), code varbinary(4));
insert into shop.items values (1, 'bolt', 0.25, X'0a1f');
insert into shop.items values (2, 'nut', 0.10, X'0a20');
insert into shop.items values (3, 'washer', 0.10, null);
insert into shop.items values (4, 'screw', 0.40, X'ff01');
insert into shop.items values (5, 'hinge', null, null);
