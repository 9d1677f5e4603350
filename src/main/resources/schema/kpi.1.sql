-- KPI database of capacity-management mode (cm.kpi.sql.prefix "kpi"), applied by SetupPgsql.upgradeSchema.
-- "Run" holds one row per KPI run that KpiRun stores (kpi-store-data) and kpi-delete-data deletes.
CREATE TABLE "ProductSchema" ("Name" text PRIMARY KEY, "Value" text NOT NULL);
INSERT INTO "ProductSchema" ("Name", "Value") VALUES ('Version', '1');
CREATE TYPE "RunType" AS ENUM ('Health', 'Risk', 'Efficiency', 'ChargebackAllocation', 'ChargebackUtilization', 'Reclamation', 'SystemCount');
CREATE TABLE "Run" (
	"TimeStart" bigint NOT NULL,
	"TimeEnd" bigint NOT NULL,
	"TimeStorage" bigint NOT NULL,
	"RunType" "RunType" NOT NULL,
	"SystemsAnalyzed" integer NOT NULL,
	"SystemsInGroup" integer NOT NULL,
	"Group" text NOT NULL,
	"Complete" boolean NOT NULL,
	PRIMARY KEY ("TimeStorage", "RunType", "Group")
);
