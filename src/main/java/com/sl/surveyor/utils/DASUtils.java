/*
 * Static helpers for the daily run pipeline. They build execute-script JSON requests and send them
 * through a RemoteClient, and they read and update das_runs, das_run_work and das_work_log rows in
 * the app database with concatenated SQL. They also report whether datasources and the broker are
 * connected, and keep the daily run schedule's start time in line with a stored application
 * setting. All shared state comes from App's singletons: config, data, schedule store and data
 * service. synchronizeScheduleStartTimeFromActiveMetrics calls updateDailyRunScheduleStartTime,
 * which finds the schedule through getDailyRunSchedule, and warehouse datasources are refreshed
 * only when the time actually changed.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.datastorage.AppDatabaseDatasource;
import com.sl.surveyor.datastorage.DataStorer;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.pdr.RemoteClient;
import com.sl.surveyor.pdr.SurveyorDataService;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * DAS Utilities class
 */
public class DASUtils {
    private static final Logger logger = Logger.getLogger(DASUtils.class);
    /**
     * Module names treated as internal. getOnlineWarehouseDatasources skips datasources whose
     * module name is in this list, and containsWarehouseModuleName reports true only for a name
     * outside it.
     */
    private final static Collection<String> internalDASModuleNames = Arrays.asList("ActiveMetrics", "DAS", "TeamQuest AutoPredict");

    /**
     * getDailyRunSchedule looks up this category name, and within it START_DAILY_RUN_0_SCHEDULE,
     * to find the schedule whose run time is synchronized.
     */
    public final static String        DAILY_RUN_CAT_NAME                        = "DAS Daily Run";
    public final static String        START_DAILY_RUN_0_SCHEDULE                = "0. Trigger Daily Run";
    public final static String        START_DAILY_RUN_1_VIEW                    = "1. Start Daily Run";
    public final static String        WAIT_FOR_DATA_AVAILABILITY_2_VIEW         = "2. Wait for Data Availability";
    public final static String        GENERATE_DAILY_JOBS_3_VIEW                = "3. Generate Daily Jobs";
    public final static String        GENERATE_AP_POLICIES_3A_VIEW              = "3a. Generate AutoPredict Policies";
    public final static String        WAIT_FOR_TPI_AVAILABILITY_3B_VIEW         = "3b. Wait for TPI Availability";
    public final static String        GENERATE_AUTOPREDICT_JOBS_3C_VIEW         = "3c. Generate AutoPredict Jobs";
    public final static String        AC_CPU_PROJECTIONS_4A_VIEW                = "4a. AutoCalc CPU Projections";
    public final static String        AC_IO_PROJECTIONS_4B_VIEW                 = "4b. AutoCalc IO Projections";
    public final static String        AC_MEMORY_HEALTH_4C_VIEW                  = "4c. AutoCalc Memory Health";
    public final static String        AC_FILESYSTEM_HEALTH_AND_RISK_4D_VIEW     = "4d. AutoCalc Filesystem Health and Risk";
    public final static String        AC_CPU_RISK_SCORES_4E_VIEW                = "4e. AutoCalc CPU Risk Scores";
    public final static String        AC_IO_RISK_SCORES_4F_VIEW                 = "4f. AutoCalc IO Risk Scores";
    public final static String        AUTOPREDICT_ANALYSIS_5_VIEW               = "5. AutoPredict Analysis";
    public final static String        FINALIZE_ANALYSIS_SCORES_6_VIEW           = "6. Finalize Analysis Scores";
    /**
     * Shares the "10." prefix with the next constant, so the two names differ only after the
     * prefix.
     */
    public final static String        STORE_UIDATA_CONTROLLER_10_VIEW           = "10. Store UI Data Controller";
    public final static String        STORE_INTO_AMDB_SYSTEMS_10_VIEW           = "10. Store Into AMDB Systems";
    /**
     * The upper-cased prefix of this name, "10A.", is the pattern getStorageScriptState counts in
     * das_work_log messages; the 10b, 11a and 11b names pair with its other patterns the same way.
     */
    public final static String        STORE_AC_INTO_AMDB_SYSTEMS_10A_VIEW       = "10a. Store AC Into AMDB Systems";
    public final static String        STORE_AP_INTO_AMDB_SYSTEMS_10B_VIEW       = "10b. Store AP Into AMDB Systems";
    public final static String        STORE_INTO_AMDB_SERVICES_11_VIEW          = "11. Store Into AMDB Services";
    public final static String        STORE_AC_INTO_AMDB_SERVICES_11A_VIEW      = "11a. Store AC Into AMDB Services";
    public final static String        STORE_AP_INTO_AMDB_SERVICES_11B_VIEW      = "11b. Store AP Into AMDB Services";

    public final static String        RUN_ID = "run_id";
    public final static String        WORK_ID = "work_id";
    /**
     * Key read from the application settings JSON in
     * synchronizeScheduleStartTimeFromActiveMetrics.
     */
    public final static String        DAILY_RUN_START_TIME = "analyticalChooseTime";

    // Escapes single quotes for use inside an SQL string literal
    private static String sqlQuote(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds one execute-script request by string concatenation, sends it and stops the client.
     * Every input value is written as a JSON string through its toString, so an Integer run_id of
     * 42 arrives as "run_id":"42".
     */
    static public void dispatchJob(String scriptCategory, String script, Map<String, Object> inputs, long delay) throws Exception {
        logger.debug("Dispatching " + scriptCategory + "  " + script + " with delay of " + delay + ". Inputs: "  + inputs);
        // A new client is created for each call and stopped right after the single send.
        RemoteClient rc = new RemoteClient("data-job-q");

        StringBuilder json = new StringBuilder(
                "{ \"request\"       : \"execute-script\", " +
                "    \"requestParams\" :              { \"category\" : \"" + scriptCategory + "\", " +
                "               \"view\"    : \"" + script + "\"");
        // The delay is in milliseconds. A delay of 60000 adds run-not-before as the current epoch
        // milliseconds plus 60000; zero or a negative delay leaves the field out.
        if ( delay > 0 ) {
            long future = (new Date()).getTime()+delay; // current time + delay time
            json.append(", \"run-not-before\" : " + future);
        }

        // Null or empty inputs leave out the inputs object entirely.
        if ( inputs != null && !inputs.isEmpty()) {
            json.append(", \"inputs\" : { ");
            boolean first = true;
            for (Map.Entry<String, Object> ec : inputs.entrySet()) {
                // The first flag puts a comma before every entry except the first.
                if ( !first ) {
                    json.append(",");
                }
                json.append("\"" + ec.getKey() + "\":\"" + ec.getValue() + "\"");
                first = false;
            }
            json.append(" } ");
        }
        // These two appends close requestParams and then the outer object; both are needed whether
        // or not inputs were added.
        json.append(" } ");
        json.append(" } ");
        rc.sendText(json.toString(), null);
        rc.stop();
    }

    /**
     * Sends one request per map, each built the same way as in dispatchJob, over a single client
     * that is stopped once after the loop. jobInputs must not be null. An empty list creates and
     * stops the client without sending anything.
     */
    static public void dispatchJobs(String scriptCategory, String script, List<Map<String, Object>> jobInputs, long delay) throws Exception {
        RemoteClient rc = new RemoteClient("data-job-q");
        for (Map<String, Object> inputs : jobInputs) {
            logger.debug("Dispatching " + scriptCategory + "  " + script + " with delay of " + delay + ". Inputs: " + inputs);

            StringBuilder json = new StringBuilder(
                    "{ \"request\"       : \"execute-script\", " +
                            "    \"requestParams\" :              { \"category\" : \"" + scriptCategory + "\", " +
                            "               \"view\"    : \"" + script + "\"");
            // run-not-before is computed as each message is built, so later jobs in the list get
            // slightly later times for the same delay.
            if (delay > 0) {
                long future = (new Date()).getTime() + delay; // current time + delay time
                json.append(", \"run-not-before\" : " + future);
            }

            if (inputs != null && !inputs.isEmpty()) {
                json.append(", \"inputs\" : { ");
                boolean first = true;
                for (Map.Entry<String, Object> ec : inputs.entrySet()) {
                    if (!first) {
                        json.append(",");
                    }
                    json.append("\"" + ec.getKey() + "\":\"" + ec.getValue() + "\"");
                    first = false;
                }
                json.append(" } ");
            }
            json.append(" } ");
            json.append(" } ");
            try {
                // Pauses 7 ms before each send, so 100 jobs take at least 700 ms. A failed send is
                // logged and the loop moves on to the remaining jobs instead of throwing.
                Thread.sleep(7);
                rc.sendText(json.toString(), null);
            } catch ( Exception ee ) {
                logger.error("Error sending jobs", ee);
            }
        }
        rc.stop();
    }

    static public void dispatchJobWithResponse(String scriptCategory, String script, Map<String, Object> inputs, long delay) throws Exception {
    }

    /**
     * Returns the first das_run_work row whose id matches as a map keyed by lower-cased column
     * names, or an empty map when no row matches.
     */
    public static Map<String, ?> getWorkById(int workId) throws InterruptedException {
        TableData td = (TableData) App.getAppDatabaseDatasource().getAppDatasource().getSqlData("SELECT * from das_run_work where id=" + workId, null, new HashMap<>());
        Map<String, Object> ret = new HashMap<>();
        if ( td.getRowCount() > 0 ) {
            for ( int col=0; col < td.getColumnCount(); col++) {
                ret.put(td.getColumnName(col).toLowerCase(), td.getAt(0, col));
            }
        }
        return ret;
    }

    /**
     * Returns the run's work rows whose status is anything other than 'complete'.
     */
    public static TableData getDASRunWorkRecords(int run_id) throws Exception {
        SurveyorAPI s = new SurveyorAPI();
        return s.getSqlData(App.getConfig().getAppDBDatasourceName(),
                "select * from das_run_work where run_id=" + run_id + " and status <> 'complete'");
    }

    /**
     * Groups service names by system for systems that have more than one incomplete row of
     * workType in the run. The query picks those systems. The caller's workTable is then scanned,
     * and its service column is collected for rows whose system is in that set and whose work_type
     * equals workType. Rows (sysA, svc1), (sysA, svc2), (sysB, svc3) give {sysA: [svc1, svc2]}.
     * workTable must have system, work_type and service columns with non-null work_type cells.
     */
    public static Map<String, List<String>> getMultiServiceSystems(int runId, String workType, TableData workTable) throws Exception {
        SurveyorAPI s = new SurveyorAPI();
        String query = "select system from ( " +
                            "select system, COUNT(system) as count from das_run_work where run_id = " + runId +
                                    " and work_type = '" + sqlQuote(workType) + "' and status <> 'complete' group by system " +
                        ") as derivedTable where count > 1";
        TableData td = s.getSqlData(App.getConfig().getAppDBDatasourceName(), query);

        Map<String, List<String>> map = new HashMap<String, List<String>>();
        if (td.hasData()){
            HashSet<String> systemNameSet = new HashSet<String>();
            for ( int index = 0; index < td.getRowCount(); index++) {
                 systemNameSet.add((String)td.getCell(index, "system"));
            }

            // workTable rows are not re-filtered by run or status here, so any row in it for a
            // qualifying system and type is included, and services keep workTable order and
            // duplicates.
            for ( int index = 0; index < workTable.getRowCount(); index++) {
                String systemName = (String)workTable.getCell(index, "system");
                String workTypeName = (String)workTable.getCell(index, "work_type");
                if (systemNameSet.contains(systemName) && workTypeName.equals(workType)) {
                    List<String> serviceNames = map.get(systemName);
                    if (null == serviceNames) {
                        serviceNames = new ArrayList<String>();
                        map.put(systemName, serviceNames);
                    }
                    serviceNames.add((String)workTable.getCell(index, "service"));
                }
            }
        }
        return map;
    }

    /**
     * Two counts for the run and work type from one union all query: the first select counts all
     * rows and the second counts only rows not yet complete, for example 5 and 2 when three of
     * five are done.
     */
    public static TableData getDASRunWorkRecordCount(int run_id, String work_type) throws Exception {
        SurveyorAPI s = new SurveyorAPI();
        return s.getSqlData(App.getConfig().getAppDBDatasourceName(),
                "select count(*) from das_run_work where run_id=" + run_id + " and work_type='" + sqlQuote(work_type) + "' union all " +
                        "select count(*) from das_run_work where run_id=" + run_id + " and work_type='" + sqlQuote(work_type) + "' " +
                        "AND status <> 'complete'");
    }

    /**
     * acScript chooses the AC pair of patterns ("10A." and "11A. PROCESS COMPLETE") or the AP pair
     * ("10B." and "11B. PROCESS COMPLETE"). Each pattern is matched against upper-cased messages
     * logged for the run and yields one count.
     */
    public static TableData getStorageScriptState(int run_id, boolean acScript) throws Exception {
        String sqlStr;
        if (acScript) {
            sqlStr = "select coalesce(count(*), 0) from " +
                    "das_work_log where run_id=" + run_id + " and UPPER(message) like '10A.%'" +
                    "union all " +
                    "select coalesce(count(*), 0) from " +
                    "das_work_log where run_id=" + run_id + " and UPPER(message) like '11A. PROCESS COMPLETE%'";
        } else {
            sqlStr = "select coalesce(count(*), 0) from " +
                    "das_work_log where run_id=" + run_id + " and UPPER(message) like '10B.%'" +
                    "union all " +
                    "select coalesce(count(*), 0) from " +
                    "das_work_log where run_id=" + run_id + " and UPPER(message) like '11B. PROCESS COMPLETE%'";
        }
        SurveyorAPI s = new SurveyorAPI();
        return s.getSqlData(App.getConfig().getAppDBDatasourceName(), sqlStr);
    }


    /**
     * Returns true on every path, so a failure shows up only as an exception from getSqlData. The
     * row is matched on the work_id column.
     */
    public static boolean setWorkCompleted(int workId) throws InterruptedException {
        boolean result = true;
        App.getAppDatabaseDatasource().getAppDatasource().getSqlData("UPDATE das_run_work SET status='complete' WHERE work_id=" + workId, null, new HashMap<>());
        return result;
    }

    public static boolean setRunCompleted(int runId) throws InterruptedException {
        boolean result = true;
        // finished is stored as epoch milliseconds taken when the update is built.
        App.getAppDatabaseDatasource().getAppDatasource().getSqlData("UPDATE das_runs SET state='complete', finished=" + (new Date()).getTime() + " WHERE id =" + runId, null, new HashMap<>());
        return result;
    }

    static public boolean updateWorkStatus(int workId, String newStatus) throws InterruptedException {
        boolean result = true;
        // Single quotes in newStatus are doubled by sqlQuote so they stay inside the SQL literal.
        App.getAppDatabaseDatasource().getAppDatasource().getSqlData("UPDATE das_run_work set status='" + sqlQuote(newStatus) + "' where work_id=" + workId, null, new HashMap<>());
        return result;
    }

    /**
     * A null message writes nothing. Otherwise single quotes are removed rather than doubled, so
     * "can't" is stored as "cant", and ts is the current epoch milliseconds.
     */
    public static void logWorkMessage(int runId, int workId, String message) throws InterruptedException {
        if ( message != null ) {
            message = StringUtils.strReplace(message, "'" , "");
            App.getAppDatabaseDatasource().getAppDatasource().getSqlData("insert into das_work_log ( run_id, work_id, ts, message) values ( "  +
                                runId + ", " + workId + ", " + (new Date()).getTime() + ", '" + message + "')", null, new HashMap<>());
        }
    }

    /**
     * True only when a das_runs row with this id exists in state in_progress. Any exception,
     * including interruption, is logged and yields false.
     */
    static public boolean validRunId(int run_id) {
        boolean ret = false;
        try {
            TableData td = (TableData) App.getAppDatabaseDatasource().getAppDatasource().getSqlData("SELECT * from das_runs where id=" + run_id + " AND state='in_progress'", null, new HashMap<>());
            ret = td != null && !td.isEmpty();
        } catch (Exception ie) {
            logger.error(ie.getMessage());
        }
        return ret;
    }

    static public Datasource getAppDatasource() {
        return App.getData().getDatasourceByName(App.getConfig().getAppDBDatasourceName());
    }

    static public Datasource getAMDBDatasource() {
        return App.getData().getDatasourceByName(App.getConfig().getAMDBDatasourceName());
    }

    static public Datasource getAPDatasource() {
        return App.getData().getDatasourceByName(App.getConfig().getTQAutoPredictDBDatasourceName());
    }

    /**
     * Returns the whole newest run row by started time among in_progress and complete runs, keyed
     * by lower-cased column names, or an empty map when there are no such runs.
     */
    public static Map<String, ?> getCurrentDailyRunId() throws InterruptedException {
        Map<String, Object> ret = new HashMap<>();
        TableData td = (TableData) App.getData().getDatasourceByName(App.getConfig().getAppDBDatasourceName()).getSqlData("SELECT * FROM das_runs WHERE state='in_progress' OR state='complete' ORDER BY started DESC", null, new HashMap<>());
        if ( td.getRowCount() > 0  ) {
            for ( int col=0; col < td.getColumnCount(); col++ ) {
                ret.put(td.getColumnName(col).toLowerCase(), td.getAt(0, col));
            }
        }
        return ret;
    }

    /**
     * Instance method, unlike most here. True only when system-level metric support exists, has an
     * entry for metricPath, and that set contains system under AnObject's equality.
     */
    public boolean isSupported(String metricPath, AnObject system) {
        Map<String, Set<AnObject>> systemSupport = App.getData().getMetricSupport(ObjectType.SYSTEM);
        if ( systemSupport == null ) return false;
        if ( systemSupport.get(metricPath) == null ) return false;

        return systemSupport.get(metricPath).contains(system);
    }

    public static TableData createTable() {
        // Two-column Messages table with left-aligned cells.
        TableData ret = new TableData("Messages");
        ret.addColumn("Type", String.class);
        ret.addColumn("Message", String.class);
        ret.addCellStyleScript("align='left'");
        return ret;
    }

    public static boolean isLeader() {
        return App.getDataService().isLeader();
    }

    public static boolean isBrokerConnected() {
        // A missing data service counts as not connected.
        SurveyorDataService ds = App.getDataService();
        if (ds == null) return false;
        return ds.isConnected();
    }

    public static Logger getLogger() {
        return logger;
    }

    public static boolean isAppDBConnected() {
        Datasource ds = App.getData().getDatasourceByName(App.getConfig().getAppDBDatasourceName());
        // Both connected and refreshing count as connected. A missing datasource or any other
        // status gives false.
        if ( ds != null &&
                (ds.getStatus() == Datasource.Status.connected || ds.getStatus() == Datasource.Status.refreshing) ) {
            return true;
        }
        return false;
    }

    public static boolean isAMDBConnected() {
        Datasource ds = App.getData().getDatasourceByName(App.getConfig().getAMDBDatasourceName());
        if ( ds != null &&
                (ds.getStatus() == Datasource.Status.connected || ds.getStatus() == Datasource.Status.refreshing) ) {
            return true;
        }
        return false;
    }

    /**
     * Return the ReportSchedule for the 0. Trigger Daily Run schedule
     * @param ss the schedule store to search
     * @return the schedule, or null if it is not found
     */
    public static ReportSchedule getDailyRunSchedule(ScheduleStore ss) {
        ReportSchedule sched = null;
        if ( ss != null ) {
            ScheduleCategory category = ss.getCategory(DASUtils.DAILY_RUN_CAT_NAME);
            if ( category != null ) {
                // This schedule is built only to carry the category and name into ss.find as the
                // search key.
                ReportSchedule rs = new ReportSchedule(false);
                rs.setCategory(category);
                rs.setName(DASUtils.START_DAILY_RUN_0_SCHEDULE);
                sched = ss.find(rs);
            }
        }
        return sched;
    }

    /**
     * Gets the collection of all the warehouse datasources which are connected.
     * @return a collection of warehouse datasources, empty if there are none.
     */
    public static java.util.Collection<Datasource> getOnlineWarehouseDatasources() {
        // A HashSet holds each datasource at most once; datasources whose module is internal are
        // skipped before the status check.
        Collection<Datasource> ret = new HashSet<>();

        for ( Datasource ds : App.getData().getDatasources().values() ) {
            if ( internalDASModuleNames.contains(ds.getModule().getName()) ) continue;

            if ( ds.getStatus() == Datasource.Status.connected || ds.getStatus() == Datasource.Status.refreshing ) {
                ret.add(ds);
            }
        }

        return ret;
    }

    /**
     * Checks if the modules contain a name which is not part of internalDASModuleNames.
     * If a module is found that is not part of internalDASModuleNames, true will be
     * returned (indicating at least 1 warehouse datasource); otherwise false is returned.
     * @param modules the module names to check
     * @return true if a warehouse module name is present
     */
    public static boolean containsWarehouseModuleName(final Collection<String> modules) {
        // A null or empty collection gives false. ["DAS", "ActiveMetrics"] gives false, while
        // ["DAS", "Warehouse1"] gives true on reaching "Warehouse1".
        boolean status = false;
        if (null != modules) {
            for (final String module : modules) {
                if (!internalDASModuleNames.contains(module)) {
                    status = true;
                    break;
                }
            }
        }
        return status;
    }

    /**
     * Method to determine the time before which data in the runs table should be purged.
     * @return - The time in millis
     */
    public static long getRunsTableExpirationTime() {
        // With 30 keep days this returns the current time minus 30 calendar days. Calendar handles
        // month and year boundaries, and a negative setting gives a time in the future.
        int keepDays = App.getConfig().getRunsTableKeepDays();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -keepDays);
        return calendar.getTimeInMillis();
    }

    /**
     * Method to determine the time before which data in the run work table should be purged.
     * @return - The time in millis
     */
    public static long getRunWorkTableExpirationTime() {
        // Same calculation as getRunsTableExpirationTime, driven by the run work keep-days
        // setting.
        int keepDays = App.getConfig().getRunWorkTableKeepDays();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -keepDays);
        return calendar.getTimeInMillis();
    }

    // Reads the daily run start time from the application settings and applies it to the schedule and configuration
    public static void synchronizeScheduleStartTimeFromActiveMetrics() {
        logger.info("Syncronizing daily run start time from ActiveMetrics.");

        String appSettings= "";
        SurveyorAPI s = new SurveyorAPI();
        try {
            // The first cell of the /Schedule Start Time metric for the /offering_catalog object
            // over "Yesterday" holds the settings as JSON text. Only InterruptedException is
            // caught here; other exceptions propagate.
            TableData td = (TableData) s.getData(s.getObject("catalog", "/offering_catalog"), s.getMetric("/Schedule Start Time","/offering_catalog"), s.getInterval("Yesterday") );
            if(td != null && !td.isEmpty())
                appSettings  = (String) td.getCell(0, 0);
        } catch (InterruptedException e) {
            logger.error("The view does not exist.");
        }

        String newStartTime = "";
        logger.debug("Application Settings:"+ appSettings);
        try {
            // If no settings were read, appSettings is still "", the parse fails and is logged,
            // and newStartTime stays empty, which the check below reports. A non-string value
            // fails the cast into the same catch; a missing key leaves null.
            JSONObject jsonAppSettings = (JSONObject) new JSONParser().parse(appSettings);
            newStartTime = (String)jsonAppSettings.get( DASUtils.DAILY_RUN_START_TIME);
        }
        catch(Exception e){
            logger.warn("Unable to parse application settings JSON string from database.",e);
        }
        if ( null == newStartTime || newStartTime.isEmpty() ) {
            logger.error("Could not get updated start time string.");
        } else if (updateDailyRunScheduleStartTime(newStartTime)) {
            App.getConfig().setRefreshStartTime(newStartTime);
            // Refresh the online warehouse datasources
            for (Datasource ds : getOnlineWarehouseDatasources()) {
                ds.refresh(false);
            }
        }
    }

    /**
     * Update the daily run schedule start time.
     * @param newStartTime the new start time
     * @return true if the start time was updated; otherwise false.
     */
    public static boolean updateDailyRunScheduleStartTime(final String newStartTime) {
        ScheduleStore ss = App.getScheduleStore();
        ReportSchedule sched = getDailyRunSchedule(ss);
        if ( null != sched ) {
            // An unchanged time returns false before any update, so no store write, event or
            // refresh happens.
            if (newStartTime.equals(sched.getRunTime())) {
                return false;
            }
            // The time is set, then persisted through the store, and only then is the view update
            // event raised asynchronously.
            sched.setRunTime(newStartTime);
            ss.update(sched);
            Events.throwEventAsynch(new ScheduleViewUpdateEvent(sched));
            logger.debug("The daily run start time has been updated...");
            return true;
        } else {
            logger.error("The view does not exist.");
            return  false;
        }
    }

    /**
     * Populates the app database with the systems present in the current das_run_work
     * which are not already there.
     *
     * @param runId the runid of the currently running das_run
     * @throws InterruptedException
     * @throws SQLException
     */
    public static void populateAppDbWithSystems(int runId) throws InterruptedException, SQLException {
        // Reads every system of the run, across all statuses and with repeats. Each non-null
        // trimmed name that the app datasource does not already know is created through DataStorer
        // inside one transaction. After the commit the app datasource is refreshed, but only when
        // at least one system was added.
        TableData td = (TableData) App.getData().getDatasourceByName(App.getConfig().getAppDBDatasourceName()).getSqlData("SELECT system FROM das_run_work WHERE run_id = " + runId, null, new HashMap<String, Object>());
        Datasource appDs = getAppDatasource();
        Connection conn = null;
        DataStorer ds = new DataStorer();
        final ObjectType type = AppDatabaseDatasource.buildObjectType("/system");
        int addedCount = 0;

        try {
            conn = AppDatabaseConnector.getConnection();
            // With auto-commit off, all inserts become visible together at the commit.
            conn.setAutoCommit(false);
            // The object type id is looked up once and reused for every system in the loop.
            Integer objectTypeId = ds.getObjectTypeId(conn, type, true);
            for (int i = 0; i < td.getRowCount(); i++)
            {
                String sysName = (String)td.getRow(i).get(0);
                if(sysName!=null)
                {
                    sysName = sysName.trim();
                    AnObject sys = appDs.getObject(type, sysName);
                    if (sys == null) {
                        ds.getObjectId( conn, objectTypeId, type, new AnObject( sysName, type), true, false);
                        addedCount++;
                    }
                }
            }
            conn.commit();
            if (addedCount > 0) {
                new AppDatabaseDatasource().dsRefresh(null);
            }
        } catch (SQLException e) {
            logger.debug( e.getMessage(), e);
            logger.error(e.getMessage());
            if (conn != null) {
                conn.rollback();
            }
            throw e;
        } catch (Exception e) {
            logger.debug( e.getMessage(), e);
            logger.error(e.getMessage());
        } finally {
            DBUtils.closeResource(conn, logger);
        }
    }

}
