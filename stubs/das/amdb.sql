-- Stand-in for the ActiveMetrics database (AMDB, the datasource named by das.amdb.datasource.name), the outside
-- PostgreSQL database of another product that DAS mode reads its service catalog, settings and datasources from,
-- and stores the daily run's results into. It is read through the module WEB-INF/modules/ActiveMetrics (object
-- "catalog" of type /offering_catalog) and by configure-datasources; only the tables and columns that module, the
-- DAS Daily Run views and DataServiceDatasourceHandler use.
-- Create it on a local PostgreSQL:  psql -h 127.0.0.1 -U <user> -d <database> -f stubs/das/amdb.sql

-- The offering catalog: services (type 1) and the systems under them (type 5, parent_id = the service's id; status
-- 0 = inactive). A service's daily-run settings: growth_rate (annual %), ap / non_ap ('true' for AutoPredict /
-- AutoCalc work), service_hours ('0..24') and efficiency_threshold ('lower..upper').
CREATE TABLE offering (
	id integer PRIMARY KEY,
	label text NOT NULL,
	type integer NOT NULL,
	status integer,
	parent_id integer REFERENCES offering,
	growth_rate text,
	ap text,
	non_ap text,
	service_hours text,
	efficiency_threshold text
);

-- The application settings, one JSON text; "analyticalChooseTime" is the daily run's start time (H:mm).
CREATE TABLE application_settings (
	settings text NOT NULL
);

-- The results of the daily runs, one row per system and work type (AC or AP).
CREATE TABLE system_results (
	run_id integer,
	system text,
	service text,
	work_type text,
	value double precision,
	message text
);

-- The datasources of the DAS instances (configure-datasources): the metric named TQ_DATASOURCES and one input row
-- per datasource: text1 its name, text2 its module, rank1 1 = connected, notes its properties as JSON.
CREATE TABLE sci_metrics (
	sci_m_id integer PRIMARY KEY,
	sci_m_name text NOT NULL
);
CREATE TABLE sci_metric_inputs (
	sci_mi_m_id integer REFERENCES sci_metrics,
	sci_mi_text1 text,
	sci_mi_text2 text,
	sci_mi_rank1 integer,
	sci_mi_notes text
);
