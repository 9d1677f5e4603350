-- Stand-in for the VCM Configuration database, another product's, that capacity-management mode (app.mode=cm) reads
-- through the VCMConfiguration module (datasource "VCM Configuration", settings cm.vcm.configuration.datasource.*).
-- It holds only what the shipped KPI view ("KPI"/"KPI Health") reads: the systems. Load it into a PostgreSQL
-- database of your own and list your systems, e.g.
--   createdb -h 127.0.0.1 -U <user> vcm
--   psql -h 127.0.0.1 -U <user> -d vcm -f stubs/vcmconfiguration/vcm-configuration.sql
--   psql -h 127.0.0.1 -U <user> -d vcm -c "INSERT INTO systems (name) VALUES ('web01'), ('web02'), ('db01')"
CREATE TABLE systems (
	name text PRIMARY KEY
);
