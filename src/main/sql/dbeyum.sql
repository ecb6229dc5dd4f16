-- Esquema de la base dbeyum que usa JRegTrans; se puede cargar de nuevo sin error.

-- Transferencias confirmadas entre dos tiendas, y su detalle
CREATE TABLE IF NOT EXISTS op_grl_confirm_transfer (
	transfer_id integer,
	local_store_id integer,
	neighbor_store_id integer,
	date_id timestamp,
	transfer_type integer,
	responsible varchar(60)
);

CREATE TABLE IF NOT EXISTS op_grl_confirm_transfer_detail (
	transfer_id integer,
	inv_id varchar(10),
	inventory_quantity numeric(12,2),
	inventory_unit_measure varchar(10)
);

-- Transferencias registradas en esta tienda; la sexta columna es la transferencia de la tienda vecina
CREATE TABLE IF NOT EXISTS op_grl_transfer (
	transfer_id integer,
	local_store_id integer,
	neighbor_store_id integer,
	date_id timestamp,
	transfer_type integer,
	neighbor_transfer_id integer,
	responsible varchar(60)
);

-- Un renglon por producto: si Main deshizo la transferencia, el detalle que quedo no se copia dos veces
CREATE TABLE IF NOT EXISTS op_grl_transfer_detail (
	transfer_id integer,
	inv_id varchar(10),
	inventory_quantity numeric(12,2),
	inventory_unit_measure varchar(10),
	PRIMARY KEY (transfer_id, inv_id)
);

-- Tolerancia: en date_limit, antes de date_id, se registra con la fecha now() - time_less
CREATE TABLE IF NOT EXISTS op_grl_set_date (
	date_limit date,
	date_id timestamp,
	time_less interval
);

-- Calendario del negocio: un renglon por dia
CREATE TABLE IF NOT EXISTS ss_cat_time (
	date_id date PRIMARY KEY,
	year_no integer,
	period_no integer,
	week_no integer,
	weekday_id integer
);

CREATE OR REPLACE FUNCTION minor_week(integer, integer) RETURNS integer AS $$
	SELECT min(week_no) FROM ss_cat_time WHERE year_no = $1 AND period_no = $2
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION current_year() RETURNS integer AS $$
	SELECT year_no FROM ss_cat_time WHERE date_id = current_date
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION current_period() RETURNS integer AS $$
	SELECT period_no FROM ss_cat_time WHERE date_id = current_date
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION current_week() RETURNS integer AS $$
	SELECT week_no - minor_week(year_no, period_no) + 1 FROM ss_cat_time WHERE date_id = current_date
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION current_day() RETURNS integer AS $$
	SELECT weekday_id - 1 FROM ss_cat_time WHERE date_id = current_date
$$ LANGUAGE sql STABLE;

-- Renglones de detalle de la transferencia cuya cabecera esta en op_grl_transfer
CREATE OR REPLACE FUNCTION add_otransfer_inv(integer) RETURNS integer AS $$
	SELECT count(*)::integer FROM op_grl_transfer_detail d
	WHERE d.transfer_id = $1 AND EXISTS (SELECT 1 FROM op_grl_transfer t WHERE t.transfer_id = $1)
$$ LANGUAGE sql STABLE;

CREATE OR REPLACE FUNCTION add_itransfer_inv(integer) RETURNS integer AS $$
	SELECT add_otransfer_inv($1)
$$ LANGUAGE sql STABLE;
