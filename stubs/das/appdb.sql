-- Stand-in for the DAS application database (the "AppDB" datasource, setting das.appdb.datasource.name), an
-- outside PostgreSQL database of the DAS product. Only the tables and columns that DataStorer (store-data and
-- manage-data), DASUtils, the das-* functions and DataSourceStatusObserver use. Each id column comes first: the code
-- reads a new row's id as the first generated key. ON DELETE CASCADE (and TRUNCATE ... CASCADE of pd_objecttype)
-- carry manage-data's deletes of types, objects and metrics down to their instances and values.
-- Create it on a local PostgreSQL:  psql -h 127.0.0.1 -U <user> -d <database> -f stubs/das/appdb.sql

-- stored data: object types, objects, instances, metrics, dimensions and the metric values
CREATE TABLE pd_objecttype (
	objecttype_id serial PRIMARY KEY,
	name text NOT NULL
);
CREATE TABLE pd_object (
	object_id serial PRIMARY KEY,
	objecttype_id integer NOT NULL REFERENCES pd_objecttype ON DELETE CASCADE,
	name text NOT NULL
);
CREATE TABLE pd_instance (
	instance_id serial PRIMARY KEY,
	object_id integer NOT NULL REFERENCES pd_object ON DELETE CASCADE,
	instance text NOT NULL
);
CREATE TABLE pd_metric (
	metric_id serial PRIMARY KEY,
	objecttype_id integer NOT NULL REFERENCES pd_objecttype ON DELETE CASCADE,
	path text NOT NULL,
	datatype integer NOT NULL
);
-- dimension -1 is the default for values without a dimension; clearing the dimensions keeps it
CREATE TABLE pd_dimension (
	dimension_id serial PRIMARY KEY,
	type text NOT NULL,
	value text NOT NULL
);
INSERT INTO pd_dimension (dimension_id, type, value) VALUES (-1, 'none', '');
-- valuetime: epoch milliseconds
CREATE TABLE pd_metricvalue (
	instance_id integer NOT NULL REFERENCES pd_instance ON DELETE CASCADE,
	object_id integer NOT NULL REFERENCES pd_object ON DELETE CASCADE,
	metric_id integer NOT NULL REFERENCES pd_metric ON DELETE CASCADE,
	dim1_id integer NOT NULL,
	dim2_id integer NOT NULL,
	dim3_id integer NOT NULL,
	valuetime bigint NOT NULL,
	value double precision
);

-- the daily runs: a run, its work (one row per system and work type, AP or AC) and the work log; times are
-- epoch milliseconds
CREATE TABLE das_runs (
	id serial PRIMARY KEY,
	started bigint NOT NULL,
	finished bigint,
	analysis_date bigint,
	started_from text,
	state text NOT NULL
);
CREATE TABLE das_run_work (
	work_id serial PRIMARY KEY,
	run_id integer NOT NULL REFERENCES das_runs ON DELETE CASCADE,
	service text,
	system text,
	work_type text,
	growth double precision,
	status text
);
CREATE TABLE das_work_log (
	run_id integer,
	work_id integer,
	ts bigint,
	message text
);

-- the status of each datasource of each DAS instance (its data service id)
CREATE TABLE datasource_status (
	das_name text NOT NULL,
	ds_name text NOT NULL,
	ds_status text,
	ts timestamp
);
