-- Service database of capacity-management mode (cm.service.sql.prefix "service"), applied by
-- SetupPgsql.upgradeSchema. ServiceHandler writes the packages the primary hands to its secondaries
-- ("Files") and the progress of each hand-over ("Status").
CREATE TABLE "ProductSchema" ("Name" text PRIMARY KEY, "Value" text NOT NULL);
INSERT INTO "ProductSchema" ("Name", "Value") VALUES ('Version', '1');
CREATE TYPE "FileType" AS ENUM ('Backup');
CREATE TABLE "Status" (
	"Time" bigint NOT NULL,
	"ServiceName" text NOT NULL,
	"Node" text NOT NULL,
	"SourceTime" bigint NOT NULL,
	"SourceServiceName" text NOT NULL,
	"SourceFileType" "FileType" NOT NULL,
	"Complete" boolean NOT NULL,
	"UpdateTime" bigint NOT NULL,
	PRIMARY KEY ("Time", "ServiceName")
);
CREATE TABLE "Files" (
	"Time" bigint NOT NULL,
	"ServiceName" text NOT NULL,
	"FileName" text NOT NULL,
	"FileData" bytea NOT NULL,
	"FileType" "FileType" NOT NULL,
	PRIMARY KEY ("Time", "ServiceName")
);
