/*
 * Starts, holds and shuts down the application's shared services as one static registry. start
 * runs a fixed sequence: script engines, the scheduling and worker executors, directories,
 * licensing, Velocity and configuration, then the embedded Derby database behind a MyBatis session
 * factory, then groups, intervals, the data layer, views, backups, the emailer and the job store,
 * and finally setup for the Surveyor, DAS or Capacity Management mode. The static getters expose
 * these objects, and most of them return null until start (or the matching init method) has set
 * them and again after shutdown. Background work runs on a one-thread scheduling service and a
 * worker pool. shutdown stops messaging, the stores, the database and the data layer, then drains
 * every executor.
 */
package com.sl.surveyor;

import com.sl.security.LDAPConfig;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.DataServiceDatasourceHandler;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.LoggingThreadPoolExecutor;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.database.DatabaseSetup;
import com.sl.surveyor.datastorage.AppDatabaseDatasource;
import com.sl.surveyor.datastorage.DataStorageService;
import com.sl.surveyor.db.BooleanTypeHandler;
import com.sl.surveyor.db.DBException;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.db.LongDateTypeHandler;
import com.sl.surveyor.db.NameToObjectTypeHandler;
import com.sl.surveyor.db.ObjectTypeTypeHandler;
import com.sl.surveyor.db.ReportOptionTypeHandler;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnDynamicGroupImpl;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.GroupMapper;
import com.sl.surveyor.group.GroupMemberRecord;
import com.sl.surveyor.group.GroupPropertyDefRecord;
import com.sl.surveyor.group.GroupPropertyMapper;
import com.sl.surveyor.group.GroupPropertyRecord;
import com.sl.surveyor.group.GroupPropertyStore;
import com.sl.surveyor.group.GroupStore;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.group.MetaGroup;
import com.sl.surveyor.group.MetaGroupStore;
import com.sl.surveyor.group.MetaGroups;
import com.sl.surveyor.importer.PackageImporter;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.Intervals;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.pdr.ServiceHandler;
import com.sl.surveyor.pdr.SurveyorDataService;
import com.sl.surveyor.publisher.EmailMapper;
import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.publisher.EmailStore;
import com.sl.surveyor.publisher.Emailer;
import com.sl.surveyor.publisher.Publisher;
import com.sl.surveyor.publisher.PublisherConfig;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportScheduler;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleMapper;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewCreateEvent;
import com.sl.surveyor.publisher.ScheduleViewDeleteEvent;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;
import com.sl.surveyor.publisher.Startup;
import com.sl.surveyor.report.JobMapper;
import com.sl.surveyor.report.JobStore;
import com.sl.surveyor.report.NamedThreadFactory;
import com.sl.surveyor.report.ViewExecutionManager;
import com.sl.surveyor.report.ViewExecutionRecord;
import com.sl.surveyor.report.store.DBViewCategory;
import com.sl.surveyor.report.store.DBViewInfo;
import com.sl.surveyor.report.store.FunFactory;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewMapper;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.HolidayUtil;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.publisher.ReportEventInfo;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.sql.DataSource;
import javax.xml.bind.JAXBException;

import jep.MainInterpreter;

import org.apache.derby.jdbc.EmbeddedDataSource40;
import org.apache.derby.tools.ij;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.TypeAliasRegistry;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;
import org.jfree.chart.servlet.ServletUtilities;
import org.json.simple.JSONObject;
import org.quartz.SchedulerException;

public class App {
    private static final Logger logger = Logger.getLogger(App.class);
    /**
     * Set by initDirectories from the "app.dir" property; most files the app reads (properties,
     * database directory, packages, modules, startup.once) are resolved under it, and its parent
     * is taken as the web root.
     */
    static File appHome;
    static Config config;
    static ViewStore views;
    private static Groups groups;
    static MetaGroups metaGroups;
    static Intervals intervals;
    static DataSource internalDataSource;
    static DataSource internalReadOnlyDataSource;
    /**
     * Created lazily by getPublisher once a config exists; stays null before that.
     */
    static Publisher publisher = null;
    static File reportsDir;
    static LibrariesFile libraries;
    static Object app = new Object();
    private static VelocityEngine appVelocityEngine;
    /**
     * Built with a single thread, so tasks run one at a time: a long task here (such as startup
     * actions sleeping on "delay" lines) holds back chart cleanup, backups and every other
     * scheduled job until it returns.
     */
    private static ScheduledExecutorService schedulingService;
    private static ExecutorService workerService;
    private static ViewExecutionManager viewExecMgr;
    /**
     * Kept so that a second initBackups call can cancel the earlier schedule before adding a new
     * one, leaving only one backup schedule active.
     */
    private static ScheduledFuture<?> backupFuture;
    /**
     * Kept so that scheduleJobPersistRun can cancel its previous schedule before scheduling again.
     */
    private static ScheduledFuture<?> jobPersistFuture;
    private static SystemStatus systemStatus;
    static ScheduleStore scheduleStore;
    static ReportScheduler scheduler;
    static PublisherConfig pubConfig;
    static Emailer emailer;
    /**
     * Set just before finalizeStartup, so it marks the end of start rather than its beginning.
     */
    static long appStartupTime;
    private static final String APPLICATION_PROPERTIES = "application.properties";
    private static final String USER_PROPERTIES = "user.properties";
    /**
     * Key under which processSummaryTypesEnumeration registers the summary-type enumeration with
     * PropertyDef.
     */
    public static final String SUMMARY_ENUM = "__summary";
    /**
     * Guards setJepLibraryPath so the JEP library path is handed to MainInterpreter at most once
     * per class loader.
     */
    private static boolean jepPathSet = false;
    static Properties startProps;
    private static DataLayer dataLayer;
    private static ScriptEngineManager scriptMgr;
    private static ScriptEngine groovyEngine;
    private static ScriptEngine jsEngine;
    static SqlSessionFactory sqlSessionFactory;
    private static EmailStore emailStore;
    private static JobStore jobStore;
    private static SurveyorDataService dataService;
    private static DataStorageService dataStorageService;
    private static AppDatabaseDatasource appDatabaseDatasource;
    /**
     * View categories that initViews deletes at each start when the app is in neither DAS nor
     * Capacity Management mode.
     */
    private static final List<String> dasCategories = Collections.unmodifiableList(Arrays.asList("DAS Daily Run", "DAS Daily Run Results", "DAS Retrieval Scripts", "Performance Charts Scripts"));
    /**
     * Categories that initViews disables at every start in every mode, so enabling one of them by
     * hand lasts only until the next restart.
     */
    private static final List<String> defaultNonDashboardCategories = Collections.unmodifiableList(Arrays.asList("Alerts", "DAS Retrieval Scripts"));
    /**
     * Set to true in the finally block of the worker task that starts the data layer, so it turns
     * true even when that start throws; the Capacity Management timer in start polls it.
     */
    private static AtomicBoolean dataLayerStarted = new AtomicBoolean(false);
    public static AtomicBoolean isInterMapper = new AtomicBoolean(false);

    public static File getReportsDir() {
        return reportsDir;
    }

    public static void setReportsDir(File reportsDir) {
        App.reportsDir = reportsDir;
    }

    /**
     * Returns null while config is null, that is before initConfig has run; after that it creates
     * one Publisher on the first call and hands back the same one on later calls.
     */
    public static Publisher getPublisher() {
        if (config == null) {
            return null;
        }
        if (publisher == null) {
            publisher = new Publisher();
        }
        return publisher;
    }

    /**
     * Without a config this returns a fresh empty Properties each call, so anything stored in it
     * is not kept.
     */
    public static Properties getProperties() {
        if (config != null) {
            return config.getCombinedProps();
        }
        return new Properties();
    }

    public static Groups getGroups() {
        return groups;
    }

    public static String getHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * Falls back to "localhost" when the local host name cannot be resolved; the lookup error is
     * logged, not thrown.
     */
    public static String getHostNameOrLocalhost() {
        String host = "localhost";
        try {
            host = getHostName();
        } catch (UnknownHostException ex) {
            logger.error(ex);
        }
        return host;
    }

    public static boolean isAppSecure() {
        return false;
    }

    /**
     * Returns null when the host name lookup fails and "error" when the URL cannot be built, so
     * callers see two different failure values.
     */
    public static String getInstallAdminUrl() {
        try {
            return getInstallAdminUrl(getHostName());
        } catch (UnknownHostException ex) {
            logger.error("Unable to retrieve name of host.", ex);
            return null;
        }
    }

    public static String getDashboardUrl() {
        try {
            return getDashboardUrl(getHostName());
        } catch (UnknownHostException ex) {
            logger.error("Unable to retrieve name of host.", ex);
            return null;
        }
    }

    public static String getInstallAdminUrl(String hostname) {
        URL url = null;
        try {
            // getProtocolAndPort is read twice; the first element is the protocol string and the
            // second is unboxed with intValue to give the port number.
            url = new URL(getConfig().getProtocolAndPort().getFirst(), hostname, getConfig().getProtocolAndPort().getSecond().intValue(), getConfig().getAppInstallAdminPath());
            return url.toExternalForm();
        } catch (MalformedURLException mue) {
            logger.error("Unable to build URL for the administrator interface.", mue);
            return "error";
        }
    }

    /**
     * Built like getInstallAdminUrl but with the dashboard path; on a malformed URL it also
     * returns "error".
     */
    public static String getDashboardUrl(String hostname) {
        URL url = null;
        try {
            url = new URL(getConfig().getProtocolAndPort().getFirst(), hostname, getConfig().getProtocolAndPort().getSecond().intValue(), getConfig().getDashboardUrlPath());
            return url.toExternalForm();
        } catch (MalformedURLException mue) {
            logger.error("Unable to build URL for the administrator interface.", mue);
            return "error";
        }
    }

    public static String getHeadlessUrl() {
        try {
            return getHeadlessUrl(getHostName());
        } catch (UnknownHostException ex) {
            logger.error("Unable to retrieve name of host.", ex);
            return null;
        }
    }

    public static String getHeadlessUrl(String hostname) {
        URL headlessURL = null;
        try {
            headlessURL = new URL(getConfig().getProtocolAndPort().getFirst(), hostname, getConfig().getProtocolAndPort().getSecond().intValue(), getConfig().getAppHeadlessPath());
            return headlessURL.toExternalForm();
        } catch (MalformedURLException mue) {
            logger.error("Unable to build URL for Headless DAS instance.", mue);
            return "error";
        }
    }

    public static void setGroups(Groups groups) {
        App.groups = groups;
    }

    public static MetaGroups getMetaGroups() {
        return metaGroups;
    }

    static void setMetaGroups(MetaGroups metaGroups) {
        App.metaGroups = metaGroups;
    }

    public static ViewStore getViews() {
        return views;
    }

    public static void setViews(ViewStore views) {
        App.views = views;
    }

    public static DataLayer getData() {
        return dataLayer;
    }

    public static void setDataLayer(DataLayer dl) {
        dataLayer = dl;
    }

    public static ScriptEngineManager getScriptEngineManager() {
        return scriptMgr;
    }

    public static void setScriptEngineManager(ScriptEngineManager scriptMgr) {
        App.scriptMgr = scriptMgr;
    }

    public static ScriptEngine getJSEngine() {
        return jsEngine;
    }

    public static void setJSEngine(ScriptEngine engine) {
        jsEngine = engine;
    }

    public static ScriptEngine getGroovyEngine() {
        return groovyEngine;
    }

    public static void setGroovyEngine(ScriptEngine engine) {
        groovyEngine = engine;
    }

    /**
     * Needs the ScriptEngineManager that start sets first; each call asks the manager for the
     * engine registered under the name "js".
     */
    public static ScriptEngine getNewJSEngine() {
        return getScriptEngineManager().getEngineByName("js");
    }

    /**
     * The cast assumes the "groovy" engine is the Groovy JSR-223 implementation; the class loader
     * LibrariesFile builds on top of App's own loader lets scripts load classes from the
     * configured libraries.
     */
    public static ScriptEngine getNewGroovyEngine() {
        GroovyScriptEngineImpl engine = (GroovyScriptEngineImpl) getScriptEngineManager().getEngineByName("groovy");
        engine.setClassLoader(LibrariesFile.buildClassLoader(App.class.getClassLoader()));
        return engine;
    }

    public static Intervals getIntervals() {
        return intervals;
    }

    static void setIntervals(Intervals intervals) {
        App.intervals = intervals;
    }

    public static VelocityEngine getAppVelocityEngine() {
        return appVelocityEngine;
    }

    /**
     * Taken as the parent of appHome; for example an app home of /srv/web/surveyor/WEB-INF gives
     * the web root /srv/web/surveyor and, through getContextName, the context name "surveyor".
     */
    public static File getWebRoot() {
        return getAppHome().getParentFile();
    }

    public static String getContextName() {
        return getWebRoot().getName();
    }

    public static File getAppHome() {
        return appHome;
    }

    public static void setAppHome(File appHome) {
        App.appHome = appHome;
    }

    /**
     * Resolved under the web root, unlike reportsDir, which initDirectories places under app home
     * as "templates".
     */
    public static File getPublisherReportsDir() {
        return new File(getWebRoot(), "reports");
    }

    public static Config getConfig() {
        return config;
    }

    public static void setConfig(Config config) {
        App.config = config;
    }

    /**
     * Order matters throughout: each step reads state set by earlier ones (config before the
     * database, the session factory before groups and stores, the data layer before enumerations
     * and mode setup). fromRestore skips the system status, the first-run defaults, the iChart
     * renames, messaging and the Capacity Management timer.
     */
    public static void start(Properties p, final boolean fromRestore) {
        // Must come before the two engine lines below, since getNewGroovyEngine and getNewJSEngine
        // both ask this manager for their engines.
        setScriptEngineManager(new ScriptEngineManager());
        initLogging();
        // Every chart temp file gets the "public-" prefix; scheduleChartFileCleanup deletes only
        // temp files whose names match "public-" followed by a .png or .jpeg ending, so this
        // prefix is what makes charts eligible for cleanup.
        ServletUtilities.setTempFilePrefix("public-" + ServletUtilities.getTempFilePrefix());
        logger.info("Initializing Groovy Engine...");
        groovyEngine = getNewGroovyEngine();
        logger.info("Initializing Javascript Engine...");
        jsEngine = getNewJSEngine();
        logger.info("Initializing events...");
        Events.initialize();
        logger.info("Initializing Scheduling Service...");
        // The executors are created before any step that schedules work, such as chart cleanup,
        // meta-group rebuilds and backups.
        initSchedulingService();
        logger.info("Initializing Worker Service...");
        initWorkerService();
        logger.info("Initializing View Execution Manager...");
        initViewExecutionManager();
        logger.info("Initializing Directories...");
        // Directories come first among the file-based steps because licensing, Velocity and Config
        // all read files under appHome.
        initDirectories(p);
        logger.info("Initializing Licensing...");
        initLicensing(p);
        logger.info("Initializing Velocity...");
        initVelocity();
        logger.info("Initializing Config...");
        initConfig(p);
        // On restore the existing SystemStatus object is kept; finalizeStartup likewise skips the
        // READY update in that case.
        if (!fromRestore) {
            logger.info("Initializing System Status...");
            initSystemStatus(config);
        }
        File internalDBDir = new File(getAppHome(), getConfig().getInternalDBName());
        // Checked before the data source is created, because getInternalDataSource creates this
        // directory; taken afterwards it would always be false.
        boolean firstRun = !internalDBDir.isDirectory();
        logger.info("Initializing Sql Session Factory...");
        // An app home whose path contains "test_files" gets a non-persistent in-memory Derby
        // database; any other path gets the on-disk database under app home.
        initSqlSessionFactory(getInternalDataSource(getAppHome().getPath().indexOf("test_files") < 0, fromRestore));
        // A configured cache size below Config's minimum is raised to it and one above the maximum
        // is lowered to it; a null size is left unset.
        if (config.getCacheSizeInMB() != null) {
            int cacheMB = config.getCacheSizeInMB().intValue();
            if (cacheMB < Config.getMinAllowedMB()) {
                config.setCacheSizeInMB(Integer.valueOf(Config.getMinAllowedMB()));
            } else if (cacheMB > Config.getMaxAllowedMB()) {
                config.setCacheSizeInMB(Integer.valueOf(Config.getMaxAllowedMB()));
            }
        }
        logger.info("Initializing Chart File Cleanup...");
        scheduleChartFileCleanup();
        logger.info("Initializing Groups...");
        // Groups and meta-groups need the session factory and internal data source built above, so
        // they cannot move earlier.
        initGroups(true, fromRestore);
        logger.info("Initializing Dynamic Groups...");
        initMetaGroups(true, true, fromRestore);
        logger.info("Initializing Intervals...");
        initIntervals();
        logger.info("Initializing Data Layer...");
        // A failure to build the data layer is only logged; startup continues with getData still
        // returning its earlier value.
        try {
            DataLayer dl = new SurveyorDataLayer(new File(getAppHome(), "modules"), getConfig());
            setDataLayer(dl);
        } catch (Exception e) {
            logger.error("", e);
        }
        // Runs before the data layer is started on the worker thread below, so the stale plugin
        // metrics are gone before datasources begin collecting.
        cleanUpVcmPluginMetrics();
        logger.info("Adding COLUMN title_name to TABLE schedule_target...");
        try {
            // Runs at every start; once the column exists the ALTER fails with a SQL error that
            // the helper logs at info level only.
            runInternalDBAlterTableScheduleTarget();
        } catch (Exception e2) {
            logger.error("", e2);
        }
        logger.info("Populating groups...");
        // Loads groups and meta-groups into memory before datasources start.
        populateGroups();
        logger.info("Starting Datasources...");
        try {
            // The data layer starts on a worker thread so start does not wait for datasource
            // connections; dataLayerStarted is set in the finally block so waiters are released
            // even when start throws.
            getWorkerService().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        App.getData().start();
                    } catch (Exception e3) {
                        App.logger.error("", e3);
                    } finally {
                        App.dataLayerStarted.set(true);
                    }
                }
            });
        } catch (Exception e3) {
            logger.error("", e3);
        }
        logger.info("Initializing Holidays...");
        initHolidays();
        logger.info("Initializing Enumerations...");
        // Needs the data layer, since the summary enumeration is built from
        // getData().getSummaryTypes().
        processStaticEnumerations(getProperties());
        logger.info("Initializing Libraries...");
        initLibraries();
        logger.info("Initializing Views...");
        initViews(fromRestore);
        logger.info("Initializing Backups...");
        initBackups();
        logger.info("Initializing LDAP...");
        setSslPropertiesForLdap();
        Startup.start(getSqlSessionFactory(), fromRestore);
        logger.info("Initializing Emailer...");
        initEmailer();
        logger.info("Initializing Job Store...");
        initJobStore();
        // Out-of-the-box packages are imported only when the database directory did not exist
        // before this start and the start is not from a restore.
        if (firstRun && !fromRestore) {
            logger.info("Populating defaults...");
            populateOutOfTheBoxDefaults(new File(getAppHome(), "packages/default"));
        }
        logger.info("Processing startup actions...");
        // These run on the scheduling thread after start has moved on, in this order: startup.once
        // actions first, then the iChart renames (skipped on restore), then duplicate interval
        // cleanup.
        getSchedulingService().submit(new Runnable() {
            @Override
            public void run() {
                App.runStartupActions();
                if (!fromRestore) {
                    App.renameIChartViews();
                }
                App.cleanupDuplicateIntervals();
            }
        });
        if (!fromRestore) {
            initMessagingService();
        }
        // Runs in every mode and on every start, so the listed view stays removed even if a
        // package brings it back.
        removeOldDashboardViews();
        // Surveyor mode removes both the DAS and the KPI functions from the shared function table
        // and deletes the "KPI" schedule category.
        if (isSurveyor()) {
            logger.debug("In Surveyor mode");
            appDatabaseDatasource = null;
            FunFactory.functions.remove("das-store-data");
            FunFactory.functions.remove("das-manage-data");
            FunFactory.functions.remove("das-start-daily-run");
            FunFactory.functions.remove("das-generate-daily-jobs");
            FunFactory.functions.remove("das-store-uidata-controller");
            FunFactory.functions.remove("das-generate-autopredict-policies");
            FunFactory.functions.remove("das-filesystem-health-and-risk");
            FunFactory.functions.remove("kpi-store-data");
            FunFactory.functions.remove("kpi-delete-data");
            FunFactory.functions.remove("kpi-calculate-efficiency");
            FunFactory.functions.remove("kpi-calculate-chargeback-allocation");
            FunFactory.functions.remove("kpi-calculate-chargeback-utilization");
            FunFactory.functions.remove("kpi-calculate-reclamation");
            deleteSchedule("KPI");
        } else if (isDas()) {
            logger.debug("In DAS mode");
            AppDatabaseDatasource appdbDS = new AppDatabaseDatasource();
            appDatabaseDatasource = appdbDS;
            String activeMetricsDSName = getConfig().getAMDBDatasourceName();
            if (null == getData().getDatasourceByName(activeMetricsDSName)) {
                logger.error("Required datasource \"" + activeMetricsDSName + "\" does not exist.");
            }
            initDAS();
        } else if (isCapacityManagement()) {
            logger.debug("In Capacity Management mode");
            FunFactory.functions.remove("das-store-data");
            FunFactory.functions.remove("das-manage-data");
            FunFactory.functions.remove("das-start-daily-run");
            FunFactory.functions.remove("das-generate-daily-jobs");
            FunFactory.functions.remove("das-store-uidata-controller");
            FunFactory.functions.remove("das-generate-autopredict-policies");
            FunFactory.functions.remove("das-filesystem-health-and-risk");
            if (!fromRestore) {
                // The mode's own out-of-the-box content (the "KPI" schedules, their views and
                // intervals), while it is missing. It lies a folder deeper than the packages of
                // packages/default, so the import of those (above) leaves it out.
                if (getScheduleStore().getCategory("KPI") == null) {
                    populateOutOfTheBoxDefaults(new File(getAppHome(), "packages/default/cm"));
                }
                // The timer first fires after 5 s and then every 5 s; once the data layer flag is
                // set it cancels itself and runs initCapacityManagement on the timer's own thread.
                Timer timer = new Timer();
                // Wait until the data layer has started before setting up capacity management
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (App.dataLayerStarted.get()) {
                            timer.cancel();
                            App.initCapacityManagement();
                        }
                    }
                };
                timer.scheduleAtFixedRate(timerTask, 5000L, 5000L);
            }
        }
        // Recorded before finalizeStartup marks the status READY.
        appStartupTime = System.currentTimeMillis();
        finalizeStartup(fromRestore);
        // In DAS mode the broker URI and the DAS datasource connection are logged at warn level
        // after startup.
        if (isDas()) {
            String brokerURI = config.getCombinedProps().getProperty("messaging.broker.url");
            String dasDbConnection = "<not configured>";
            // When the DAS datasource is missing or has no properties, the log shows
            // "<not configured>" instead of host and port.
            Datasource dasDs = DASUtils.getAppDatasource();
            Map<String, Object> dasDsProp = dasDs == null ? null : dasDs.getProperties();
            if (dasDsProp != null) {
                // For a datasource with host "db1" and port 5432 the logged connection reads
                // "db1:5432".
                dasDbConnection = String.format("%s:%d", dasDsProp.get("host"), dasDsProp.get("port"));
            }
            String brokerInfo = String.format("  Broker URI     : %s", brokerURI);
            String dasDbInfo = String.format("  DAS Datasource : %s", dasDbConnection);
            logger.warn(brokerInfo);
            logger.warn(dasDbInfo);
        }
        logger.info("Surveyor Startup Complete");
    }

    /**
     * Messaging starts in DAS or Capacity Management mode, or when "data.servicing" is "true" in
     * any letter case; it runs on the worker pool so a slow broker does not block startup, and
     * failures are only logged.
     */
    public static void initMessagingService() {
        if (isDataService() || "true".equalsIgnoreCase(config.getCombinedProps().getProperty("data.servicing"))) {
            logger.info("Initializing messaging services...");
            getWorkerService().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        App.initMessaging();
                    } catch (Exception e) {
                        App.logger.error("Error initializing messaging services", e);
                    }
                }
            });
        }
    }

    /**
     * Reached from the Capacity Management timer in start once the data layer has started, since
     * the datasource setups below look datasources up in it.
     */
    public static void initCapacityManagement() {
        setupVcmMetricsApiDatasource();
        setupVcmConfigurationDatasource();
        setupKpiDatasource();
        // A primary instance creates the service database and runs the KPI schedules. A secondary
        // instance switches the app mode to cm_headless and replaces the service datasource with
        // one of its own settings (the datasource it fetches the primary's packages through)
        // instead.
        if (!getConfig().isMessagingSecondary()) {
            createServiceDatasource();
            ServiceHandler.enablePrimaryMode();
            // Runs 60 s after setup; on success it cancels itself after one pass, but the early
            // returns for a missing store or "KPI" category skip the cancel, so the timer retries
            // every 60 s until both exist.
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    ScheduleStore scheduleStore = App.getScheduleStore();
                    if (scheduleStore == null) {
                        App.logger.error("The schedule store isn't available");
                        return;
                    }
                    ScheduleCategory scheduleCategory = scheduleStore.getCategory("KPI");
                    if (scheduleCategory == null) {
                        App.logger.error("The schedule category isn't available");
                        return;
                    }
                    List<ReportSchedule> schedules = scheduleStore.findAll(scheduleCategory);
                    // Each KPI schedule is enabled if it is not, and is run at once unless its
                    // latest recorded event succeeded.
                    for (final ReportSchedule rs : schedules) {
                        if (!rs.isEnabled()) {
                            rs.setEnabled(true);
                            scheduleStore.update(rs);
                        }
                        List<ReportEvent> events = App.getScheduleStore().getReportEvents(rs.getId());
                        // After reversing, index 0 holds what was the last event in the store's
                        // list; only a success status there suppresses the run, so a schedule with
                        // no events always runs.
                        Collections.reverse(events);
                        boolean runSchedule = true;
                        if (!events.isEmpty()) {
                            ReportEvent firstEvent = events.get(0);
                            ReportEventInfo rei = new ReportEventInfo(rs, firstEvent);
                            if (rei.getStatus() == ReportEventInstanceStatus.success) {
                                runSchedule = false;
                            }
                        }
                        if (runSchedule) {
                            App.getWorkerService().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Disabled targets are enabled first, so generateReport
                                        // includes them.
                                        for (ReportTarget rt : scheduleStore.getTargets(rs)) {
                                            if (!rt.isEnabled()) {
                                                rt.setEnabled(true);
                                                scheduleStore.update(rt);
                                            }
                                            // For "KPI Health Scheduler" each target's interval
                                            // input is set to "Last 24 Hours" for this catch-up
                                            // run and, after the report, set back to "Last Hour";
                                            // the target inputs are parsed into a map, changed and
                                            // rebuilt.
                                            if (rs.getName().equals("KPI Health Scheduler")) {
                                                Map<String, Object> targetMap = ServletUtils.convertQueryStringToMap(rt.getInputs());
                                                targetMap.put("interval", "Last 24 Hours");
                                                String newInputs = UIUtils.buildInputStringFromParams(targetMap);
                                                rt.setInputs(newInputs);
                                                scheduleStore.update(rt);
                                            }
                                        }
                                        // Passing null to generateReport is the only call made
                                        // here; the target rewrite that follows runs only when it
                                        // returns without throwing.
                                        rs.generateReport(null);
                                        for (ReportTarget rt2 : scheduleStore.getTargets(rs)) {
                                            if (rs.getName().equals("KPI Health Scheduler")) {
                                                Map<String, Object> targetMap2 = ServletUtils.convertQueryStringToMap(rt2.getInputs());
                                                targetMap2.put("interval", "Last Hour");
                                                String newInputs2 = UIUtils.buildInputStringFromParams(targetMap2);
                                                rt2.setInputs(newInputs2);
                                                scheduleStore.update(rt2);
                                            }
                                        }
                                    } catch (Exception e) {
                                        App.logger.warn("Problems generating report: " + rs.getName() + ". " + e.getMessage());
                                        App.logger.debug("", e);
                                    }
                                }
                            });
                            // The update event with the run-now flag is thrown asynchronously
                            // right after handing the run to the worker, without waiting for it.
                            ScheduleViewUpdateEvent sve = new ScheduleViewUpdateEvent(rs);
                            sve.setUserRunNow();
                            Events.throwEventAsynch(sve);
                        }
                    }
                    timer.cancel();
                }
            };
            timer.scheduleAtFixedRate(timerTask, 60000L, 60000L);
            return;
        }
        // A secondary instance switches to the "cm_headless" mode, deletes its service datasource
        // and creates it again from its own config before entering secondary mode.
        getConfig().setAppMode("cm_headless");
        ServiceHandler.deleteServiceDatasource();
        createServiceDatasource();
        ServiceHandler.enableSecondaryMode();
    }

    /**
     * Each entry is "category/view"; a listed view that exists is deleted together with every
     * schedule that points to it, and an update event is thrown for each deleted schedule.
     */
    public static void removeOldDashboardViews() {
        logger.debug("removeOldDashboardViews()...");
        ViewStore viewStore = getViews();
        String[] viewsToDelete = {"Dashboard Analysis/Service EC2 Rightsizing"};
        ScheduleStore ss = getScheduleStore();
        for (String view : viewsToDelete) {
            // 47 is the character code of '/', so "Dashboard Analysis/Service EC2 Rightsizing"
            // splits into the category "Dashboard Analysis" and the view "Service EC2
            // Rightsizing", both trimmed.
            int index = view.indexOf(47);
            String categoryName = view.substring(0, index).trim();
            String viewName = view.substring(index + 1).trim();
            ViewInfo viewToRemove = viewStore.getView(categoryName, viewName);
            if (null != viewToRemove) {
                logger.debug("Removing View: \"" + viewToRemove.getName() + "\"");
                viewStore.deleteView(viewToRemove);
                // Schedules are matched on the deleted view's id and collected first, then deleted
                // in a second loop.
                List<ReportSchedule> schedules = ss.getAll();
                List<ReportSchedule> schedulesToDelete = new ArrayList<>();
                for (ReportSchedule rs : schedules) {
                    if (rs.getViewId().equals(viewToRemove.getId())) {
                        schedulesToDelete.add(rs);
                    }
                }
                for (ReportSchedule rs2 : schedulesToDelete) {
                    logger.debug("Removing Schedule: \"" + rs2.getName() + "\"");
                    ss.delete(rs2);
                    Events.throwEventAsynch(new ScheduleViewUpdateEvent(rs2));
                }
            }
        }
        logger.debug("removeOldDashboardViews()...Complete");
    }

    /**
     * Builds the VCM Metrics API datasource from config values and adds it only when no datasource
     * of that name exists; an existing one is left as it is, and a missing module is logged as an
     * error.
     */
    private static void setupVcmMetricsApiDatasource() {
        String moduleName = getConfig().getVcmMetricsApiModuleName();
        String dsName = getConfig().getVcmMetricsApiDatasourceName();
        String protocol = getConfig().getVcmMetricsApiDatasourceProtocol();
        String host = getConfig().getVcmMetricsApiDatasourceHost();
        int port = getConfig().getVcmMetricsApiDatasourcePort();
        int dataFrequency = getConfig().getVcmMetricsApiDatasourceDataFrequency();
        String connectionTestUrl = getConfig().getVcmMetricsApiDatasourceConnectionTestUrl();
        Module module = DataServiceDatasourceHandler.getModule(moduleName);
        if (null != module) {
            Datasource ds = getData().getDatasourceByName(dsName);
            JSONObject dsProperties = new JSONObject();
            dsProperties.put("name", dsName);
            dsProperties.put("protocol", protocol);
            dsProperties.put("host", host);
            // Port and data frequency are stored as strings in the JSON property map, like every
            // other value here.
            dsProperties.put("port", Integer.toString(port));
            dsProperties.put("mode", "realtime");
            dsProperties.put("connectionTestUrl", connectionTestUrl);
            dsProperties.put("dataFrequency", Integer.toString(dataFrequency));
            dsProperties.put("disableCert", "false");
            dsProperties.put("tokenRefreshBuffer", "300");
            dsProperties.put("authEnabled", "true");
            dsProperties.put("clientId", "<client-id>");
            dsProperties.put("clientSecret", "<client-secret>");
            dsProperties.put("scope", "metricsapi.read_access");
            // Both branches return; the properties built above are used only for a new datasource.
            if (null == ds) {
                logger.debug("Adding new VCM Metrics API datasource " + dsName);
                DataServiceDatasourceHandler.addDatasource(module, dsName, false, dsProperties);
                return;
            }
            return;
        }
        logger.error("This mode requires module " + moduleName);
    }

    /**
     * Same pattern as the Metrics API setup: the datasource is added only when its name is not yet
     * known, and its password is stored encrypted through encryptPassword.
     */
    private static void setupVcmConfigurationDatasource() {
        String moduleName = getConfig().getVcmConfigurationModuleName();
        String dsName = getConfig().getVcmConfigurationDatasourceName();
        String host = getConfig().getVcmConfigurationDatasourceHost();
        int port = getConfig().getVcmConfigurationDatasourcePort();
        String database = getConfig().getVcmConfigurationDatasourceDatabase();
        String user = getConfig().getVcmConfigurationDatasourceUser();
        String password = getConfig().getVcmConfigurationDatasourcePassword();
        Module module = DataServiceDatasourceHandler.getModule(moduleName);
        if (null != module) {
            Datasource ds = getData().getDatasourceByName(dsName);
            JSONObject dsProperties = new JSONObject();
            dsProperties.put("name", dsName);
            dsProperties.put("host", host);
            dsProperties.put("port", Integer.toString(port));
            dsProperties.put("database", database);
            dsProperties.put("user", user);
            dsProperties.put("password", encryptPassword(password));
            if (null == ds) {
                logger.debug("Adding new VCM Configuration datasource " + dsName);
                DataServiceDatasourceHandler.addDatasource(module, dsName, false, dsProperties);
                return;
            }
            return;
        }
        logger.error("This mode requires module " + moduleName);
    }

    /**
     * For every datasource belonging to the VCM Metrics API module it deletes the SYSTEM metric
     * folder at "Plugin/<datasource name>", for example "Plugin/vcm1" for a datasource named
     * "vcm1"; it does nothing when that module is not loaded.
     */
    private static void cleanUpVcmPluginMetrics() {
        String vcmMetricsApiModuleName = getConfig().getVcmMetricsApiModuleName();
        Module vcmMetricsApiModule = getData().getModules().get(vcmMetricsApiModuleName);
        if (null != vcmMetricsApiModule) {
            Map<String, Datasource> datasources = getData().getDatasources();
            for (Datasource datasource : datasources.values()) {
                if (datasource.getModule().getName().equals(vcmMetricsApiModuleName)) {
                    String datasourceName = datasource.getName();
                    String datasourcePluginFolderPath = "Plugin/" + datasourceName;
                    logger.debug("Cleaning up plugin metrics for VCM Metrics API datasource: " + datasourceName);
                    try {
                        Metric datasourcePluginFolder = vcmMetricsApiModule.getMetrics(ObjectType.SYSTEM).getByPath(datasourcePluginFolderPath);
                        if (null != datasourcePluginFolder) {
                            logger.debug("Deleting datasource plugin folder metric: " + datasourcePluginFolder.getPath());
                            // The folder is removed twice, first as a metric and then with its
                            // filter support; a failure for one datasource is logged and the loop
                            // moves to the next.
                            vcmMetricsApiModule.deleteMetric(ObjectType.SYSTEM, datasourcePluginFolder);
                            vcmMetricsApiModule.deleteMetricAndFilterSupport(ObjectType.SYSTEM, datasourcePluginFolder);
                        }
                    } catch (Exception e) {
                        logger.error("Unable to remove datasource plugin metric folder: " + datasourcePluginFolderPath + ": " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * A primary instance first prepares the PostgreSQL service database; then a missing datasource
     * is added and an existing one that is not online is asked to reconnect.
     */
    private static void createServiceDatasource() {
        String sqlPrefix = getConfig().getServiceSqlPrefix();
        String moduleName = getConfig().getServiceModuleName();
        String dsName = getConfig().getServiceDatasourceName();
        String host = getConfig().getServiceDatasourceHost();
        int port = getConfig().getServiceDatasourcePort();
        String database = getConfig().getServiceDatasourceDatabase();
        String user = getConfig().getServiceDatasourceUser();
        String password = getConfig().getServiceDatasourcePassword();
        Module module = DataServiceDatasourceHandler.getModule(moduleName);
        if (null != module) {
            if (!getConfig().isMessagingSecondary()) {
                // Only a primary instance runs the database setup, so a secondary never creates
                // tables on the shared service database.
                DatabaseSetup.postgreSQL(sqlPrefix, dsName, host, port, database, user, password);
            }
            Datasource ds = getData().getDatasourceByName(dsName);
            JSONObject dsProperties = new JSONObject();
            dsProperties.put("name", dsName);
            dsProperties.put("host", host);
            dsProperties.put("port", Integer.toString(port));
            dsProperties.put("database", database);
            dsProperties.put("user", user);
            dsProperties.put("password", encryptPassword(password));
            dsProperties.put("mode", "realtime");
            if (null == ds) {
                logger.debug("Adding new Service datasource " + dsName);
                // Unlike the VCM datasources, this one is added with the boolean argument set to
                // true.
                DataServiceDatasourceHandler.addDatasource(module, dsName, true, dsProperties);
            } else if (!ServiceHandler.isDataSourceOnline(ds)) {
                try {
                    // A failed reconnect is logged at warn and the existing datasource is kept.
                    ds.connect(true);
                } catch (Exception e) {
                    logger.warn("Unable to connect " + ds.getName(), e);
                }
            }
        } else {
            logger.error("This mode requires module " + moduleName);
        }
    }

    /**
     * Mirrors createServiceDatasource with the KPI settings: a primary prepares the database, then
     * the datasource is added when missing or reconnected when offline.
     */
    private static void setupKpiDatasource() {
        String sqlPrefix = getConfig().getKpiSqlPrefix();
        String moduleName = getConfig().getKpiModuleName();
        String dsName = getConfig().getKpiDatasourceName();
        String host = getConfig().getKpiDatasourceHost();
        int port = getConfig().getKpiDatasourcePort();
        String database = getConfig().getKpiDatasourceDatabase();
        String user = getConfig().getKpiDatasourceUser();
        String password = getConfig().getKpiDatasourcePassword();
        Module module = DataServiceDatasourceHandler.getModule(moduleName);
        if (null != module) {
            if (!getConfig().isMessagingSecondary()) {
                DatabaseSetup.postgreSQL(sqlPrefix, dsName, host, port, database, user, password);
            }
            Datasource ds = getData().getDatasourceByName(dsName);
            JSONObject dsProperties = new JSONObject();
            dsProperties.put("name", dsName);
            dsProperties.put("host", host);
            dsProperties.put("port", Integer.toString(port));
            dsProperties.put("database", database);
            dsProperties.put("user", user);
            dsProperties.put("password", encryptPassword(password));
            dsProperties.put("mode", "realtime");
            if (null == ds) {
                logger.debug("Adding new KPI datasource " + dsName);
                DataServiceDatasourceHandler.addDatasource(module, dsName, true, dsProperties);
            } else if (!ServiceHandler.isDataSourceOnline(ds)) {
                try {
                    ds.connect(true);
                } catch (Exception e) {
                    logger.warn("Unable to connect " + ds.getName(), e);
                }
            }
        } else {
            logger.error("This mode requires module " + moduleName);
        }
    }

    /**
     * Returns the AES-encrypted form from StringUtils; when encryption throws, the error is logged
     * and the password is returned as given.
     */
    public static String encryptPassword(String password) {
        try {
            password = StringUtils.encryptUsingAes(password);
        } catch (Exception e) {
            logger.error("Unable to encrypt password", e);
        }
        return password;
    }

    /**
     * Deletes a schedule category by name; a missing schedule store or category is logged as an
     * error and nothing is removed.
     */
    private static void deleteSchedule(String scheduleCategoryName) {
        ScheduleStore scheduleStore = getScheduleStore();
        if (scheduleStore == null) {
            logger.error("The schedule store isn't available");
            return;
        }
        ScheduleCategory scheduleCategory = scheduleStore.getCategory(scheduleCategoryName);
        if (scheduleCategory == null) {
            logger.error("The schedule category isn't available");
            return;
        }
        logger.info("Removing schedule category " + scheduleCategory.getName());
        scheduleStore.deleteCategory(scheduleCategory.getName());
    }

    private static void initDAS() {
        logger.info("initializing DAS");
        getSchedulingService().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
            }
        }, 1L, 60L, TimeUnit.MINUTES);
        // First tries one minute after startup; while ActiveMetrics is not connected the task
        // schedules itself again five minutes later, so the sync runs once, on the first check
        // that finds a connection.
        getSchedulingService().schedule(new Runnable() {
            @Override
            public void run() {
                if (DASUtils.isAMDBConnected()) {
                    App.logger.info("Syncronizing daily run start time from ActiveMetrics.");
                    DASUtils.synchronizeScheduleStartTimeFromActiveMetrics();
                } else {
                    App.getSchedulingService().schedule(this, 5L, TimeUnit.MINUTES);
                }
            }
        }, 1L, TimeUnit.MINUTES);
    }

    /**
     * Keeps the "Offering Schedules" category in step with the top-level groups: for each schedule
     * it drops targets whose group is gone and adds a target for each group that has none.
     */
    public static void synchronizeOfferingSchedules() {
        ScheduleStore ss = getScheduleStore();
        ScheduleCategory offeringCategory = ss.getCategory("Offering Schedules");
        if (offeringCategory == null) {
            logger.error("Offering Schedules category not available");
            return;
        }
        Groups groups = getGroups();
        // The root's descendants of type GROUP with both flags false are taken; exclusion groups
        // and the "Dynamic Offerings" group are left out of the set.
        Collection<AnObject> topLevelGroups = groups.getRootGroup().getDescendants(ObjectType.GROUP, false, false);
        Set<String> groupNames = new HashSet<>();
        if (topLevelGroups != null && !topLevelGroups.isEmpty()) {
            for (AnObject obj : topLevelGroups) {
                if (!((AnGroup) obj).isExclusion()) {
                    groupNames.add(obj.getName());
                }
            }
            groupNames.remove("Dynamic Offerings");
        }
        Set<String> currentGroups = new HashSet<>();
        List<ReportSchedule> schedules = ss.findAll(offeringCategory);
        for (ReportSchedule rs : schedules) {
            // currentGroups is reused, so it is cleared for each schedule before that schedule's
            // targets are scanned.
            currentGroups.clear();
            List<ReportTarget> reportTargets = ss.getTargets(rs);
            for (ReportTarget rt : reportTargets) {
                Map<String, Object> targetMap = ServletUtils.convertQueryStringToMap(rt.getInputs());
                String targetGroupName = (String) targetMap.get("group");
                // A target whose inputs have no "group" key gives null here and is deleted too, as
                // is every target when no qualifying groups exist.
                if (!groupNames.contains(targetGroupName)) {
                    ss.delete(rt);
                } else {
                    currentGroups.add(targetGroupName);
                }
            }
            for (String s : groupNames) {
                if (!currentGroups.contains(s)) {
                    ReportTarget newTarget = new ReportTarget(rs.getId());
                    try {
                        // The inputs are URL-encoded as a query string; a group named "Web
                        // Servers" gives "group=Web+Servers".
                        String inputGroupStr = URLEncoder.encode("group", "UTF-8") + "=" + URLEncoder.encode(s, "UTF-8");
                        newTarget.setInputs(inputGroupStr);
                        newTarget.setDestination("$category/$name/$date");
                        newTarget.setFileDestination("$category/$name/$date");
                        ss.add(newTarget);
                    } catch (UnsupportedEncodingException e) {
                        logger.error("UTF-8 should always be a supported encoding!", e);
                    }
                }
            }
        }
    }

    /**
     * Reads startup.once from app home, runs its lines in order, then deletes the file so the
     * actions run once; an exception before the delete leaves the file in place, so its actions
     * run again at the next start.
     */
    private static void runStartupActions() {
        String action = "";
        try {
            File startupFile = new File(getAppHome(), "startup.once");
            if (startupFile.exists() && startupFile.canRead()) {
                logger.info("Executing startup file :" + startupFile.getName());
                for (String line : FileUtils.loadFromFile(startupFile).split("\n")) {
                    logger.info("Executing action: " + line);
                    // For "install-package <name>" the text after the keyword is parsed as a named
                    // list: the first entry is the package folder under "packages/" and any later
                    // entry equal to "removeViews", in any case, turns on removal of unreferenced
                    // views.
                    if (line.startsWith("install-package ")) {
                        boolean removeUnreferencedViews = false;
                        String packageName = line.substring("install-package".length()).trim();
                        String[] options = StringUtils.parseNamedList(packageName);
                        packageName = options[0].trim();
                        int i = 1;
                        while (true) {
                            if (i < options.length) {
                                String option = options[i].trim();
                                if (!"removeViews".equalsIgnoreCase(option)) {
                                    i++;
                                } else {
                                    removeUnreferencedViews = true;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        File packageFile = new File(getAppHome(), "packages/" + packageName);
                        if (packageFile.exists()) {
                            // The package is imported twice with different option flags; a name
                            // with no folder under packages is skipped without a message.
                            PackageImporter.importPackage(packageFile, false);
                            PackageImporter.importPackage(packageFile, true, true, true, false, false, false, removeUnreferencedViews);
                        }
                    } else if (line.startsWith("delay ")) {
                        Integer delay = 30;
                        try {
                            delay = Integer.valueOf(Integer.parseInt(line.substring("delay".length()).trim()));
                            if (delay.intValue() > 300) {
                                delay = 300;
                            }
                        } catch (Exception e) {
                            // keep the default delay
                        }
                        Thread.sleep(delay.intValue() * 1000);
                    }
                }
            }
            logger.info("Deleting startup file :" + startupFile.getName());
            startupFile.delete();
        } catch (Exception e2) {
            logger.error("Could not run startup action: " + action + " " + e2.getMessage());
        } finally {
            logger.info("Finished Processing Startup Actions");
        }
    }

    /**
     * In "Basic Charts", each old iChart view is renamed when the new name is free; when a view
     * with the new name already exists, schedules using the old view are pointed at the new one
     * and the old view is deleted.
     */
    public static void renameIChartViews() {
        String catName = "Basic Charts";
        Map<String, String> ichartViews = new HashMap<>();
        ichartViews.put("Group - iChart Samples", "Group - Interactive Chart Samples");
        ichartViews.put("Group - iChart Selection", "Group - Interactive Chart Selection");
        for (String oldViewName : ichartViews.keySet()) {
            ViewInfo oldIchartView = getViews().getView(catName, oldViewName);
            if (oldIchartView != null) {
                ViewInfo newIchartView = getViews().getView(catName, ichartViews.get(oldViewName));
                if (newIchartView == null) {
                    oldIchartView.setName(ichartViews.get(oldViewName));
                    getViews().updateView(oldIchartView);
                } else {
                    List<ReportSchedule> schedulesToRenameView = getSchedulesUsingView(oldIchartView);
                    if (schedulesToRenameView != null && !schedulesToRenameView.isEmpty()) {
                        for (ReportSchedule rs : schedulesToRenameView) {
                            rs.setViewId(newIchartView.getId());
                            getScheduleStore().update(rs);
                        }
                    }
                    getViews().deleteView(oldIchartView);
                }
            }
        }
    }

    /**
     * Collects every stored interval whose name is shared with another: the first id seen for a
     * name is added along with each later one, so all copies are candidates, not only the extra
     * ones.
     */
    public static void cleanupDuplicateIntervals() {
        Map.Entry<String, IntervalDefinition> e;
        try {
            Map<String, String> intervalNames = new HashMap<>();
            Set<String> duplicatesIDs = new HashSet<>();
            Iterator<Map.Entry<String, IntervalDefinition>> it = getIntervals().getStoredIntervals().entrySet().iterator();
            while (it.hasNext()) {
                e = it.next();
                String name = e.getValue().getName();
                String id = e.getValue().getId();
                if (intervalNames.containsKey(name)) {
                    duplicatesIDs.add(intervalNames.get(name));
                    duplicatesIDs.add(id);
                } else {
                    intervalNames.put(name, e.getValue().getId());
                }
            }
            Iterator<String> it2 = duplicatesIDs.iterator();
            while (it2.hasNext()) {
                try {
                    String id2 = it2.next();
                    // only numeric ids belong to stored intervals that can be deleted
                    Integer.parseInt(id2);
                    IntervalDefinition ivlToDelete = getIntervals().getInterval(id2);
                    logger.info("Deleting duplicate interval: " + ivlToDelete.getName());
                    getIntervals().deleteStoredInterval(ivlToDelete);
                } catch (NumberFormatException e2) {
                }
            }
        } catch (Exception ee) {
            logger.error("Error removing duplicate intervals", ee);
        }
    }

    /**
     * Scans every schedule and returns those whose view id equals the given view's id; the list is
     * empty, never null, when none match.
     */
    private static List<ReportSchedule> getSchedulesUsingView(ViewInfo vi) {
        List<ReportSchedule> ret = new ArrayList<>();
        List<ReportSchedule> schedules = getScheduleStore().getAll();
        for (ReportSchedule rs : schedules) {
            if (rs.getViewId().equals(vi.getId())) {
                ret.add(rs);
            }
        }
        return ret;
    }

    private static void populateOutOfTheBoxDefaults(File outOfBoxDir) {
        // A missing or non-directory folder imports nothing.
        if (outOfBoxDir.isDirectory()) {
            // Each entry of the folder is imported on its own. A failing package is logged
            // and the others still import. Non-INFO messages are logged as errors.
            for (File f : outOfBoxDir.listFiles()) {
                logger.debug("Importing out-of-box directory: " + f.getAbsolutePath());
                try {
                    Collection<EventMessage> messages = PackageImporter.importPackage(f, false);
                    for (EventMessage em : messages) {
                        if (em.getType() == EventMessage.Type.INFO) {
                            logger.info(em.getMessage());
                        } else {
                            logger.error(em.getMessage());
                        }
                    }
                } catch (Exception e) {
                    logger.error("Could not import package: " + f.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Writes the default holiday configuration only when none exists yet; returns false when
     * loading or saving it fails and true otherwise, including when a configuration was already
     * present.
     */
    public static boolean initHolidays() {
        if (!HolidayUtil.holidayConfigExists()) {
            try {
                HolidayUtil.saveHolidays(HolidayUtil.loadSurveyorConfig());
                return true;
            } catch (JAXBException ex) {
                logger.error("", ex);
                return false;
            } catch (IOException ex2) {
                logger.error("", ex2);
                return false;
            }
        }
        return true;
    }

    /**
     * The store must be set before the cleanup is scheduled, since the first cleanup runs
     * immediately and reads it through getJobStore.
     */
    public static void initJobStore() {
        JobStore jobStore = new JobStore(getSqlSessionFactory());
        setJobStore(jobStore);
        scheduleJobPersistRun();
    }

    /**
     * Runs at once and then every 86400 s (one day); a previous schedule is cancelled with
     * interruption first.
     */
    private static void scheduleJobPersistRun() {
        try {
            Runnable jobPersistTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        int jobPersist = App.config.getJobPersist();
                        if (jobPersist > 0) {
                            // The cut-off is the job-persist days before now minus one more hour;
                            // for 7 days everything older than 7 days and 1 hour is removed. A
                            // value of 0 or below keeps all history.
                            long deleteBefore = new Date().getTime() - 86400000L * jobPersist;
                            long deleteBefore2 = deleteBefore - 3600000;
                            App.logger.info("Deleting job history before: " + new Date(deleteBefore2));
                            App.getJobStore().removeJobBefore(deleteBefore2);
                        }
                    } catch (Exception e) {
                        App.logger.warn("Error running job persistance event - " + e.getStackTrace());
                    }
                }
            };
            if (jobPersistFuture != null) {
                jobPersistFuture.cancel(true);
            }
            logger.info("Scheduling Job persistence cleanup");
            jobPersistFuture = schedulingService.scheduleAtFixedRate(jobPersistTask, 0L, 86400L, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.warn("Error scheduling backup.");
            logger.debug("", e);
        }
    }

    public static void initEmailer() {
        EmailStore emailStore = new EmailStore(getSqlSessionFactory());
        setEmailStore(emailStore);
        Emailer emlr = new Emailer(emailStore);
        setEmailer(emlr);
    }

    /**
     * Every 30 minutes, starting at once, it deletes temp files named "public-" followed by
     * anything and ending in ".png" or ".jpeg" that are older than the configured chart lifetime
     * in hours.
     */
    private static void scheduleChartFileCleanup() {
        getSchedulingService().scheduleAtFixedRate(new Runnable() {
            final Pattern pattern = Pattern.compile("public-.*(\\.png|\\.jpeg)");

            @Override
            public void run() {
                long nowInMillis = new Date().getTime();
                // The lifetime is in hours; 2 hours gives 7,200,000 ms. The pattern must match the
                // whole file name, so "public-x.png" qualifies but "public-x.jpg" does not.
                long chartLifetimeMillis = App.getConfig().getChartFileLifetime() * 3600000L;
                File tempDir = new File(System.getProperty("java.io.tmpdir"));
                File[] listFiles = tempDir.listFiles();
                for (File file : listFiles) {
                    if (file.isFile() && this.pattern.matcher(file.getName()).matches() && nowInMillis - file.lastModified() > chartLifetimeMillis) {
                        if (file.delete() && App.logger.isDebugEnabled()) {
                            App.logger.debug("Deleted chart file " + file.getName());
                        } else if (App.logger.isDebugEnabled()) {
                            App.logger.debug("Failed to delete chart file " + file.getName());
                        }
                    }
                }
            }
        }, 0L, 30L, TimeUnit.MINUTES);
    }

    /**
     * Creates the one-thread scheduler only once; a later call only logs a warning and keeps the
     * existing service.
     */
    public static void initSchedulingService() {
        if (schedulingService == null) {
            schedulingService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("sched-service-"));
            if (schedulingService instanceof ScheduledThreadPoolExecutor) {
                ((ScheduledThreadPoolExecutor) schedulingService).setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                return;
            }
            return;
        }
        logger.warn("Scheduling service already initialized.");
    }

    public static ScheduledExecutorService getSchedulingService() {
        return schedulingService;
    }

    /**
     * Created only once; a second call logs a warning and keeps the existing pool.
     */
    public static void initWorkerService() {
        if (workerService == null) {
            workerService = new LoggingThreadPoolExecutor("worker-service-");
        } else {
            logger.warn("Worker service already initialized.");
        }
    }

    public static ExecutorService getWorkerService() {
        return workerService;
    }

    /**
     * Created only once; shutdownViewExecution sets it back to null, so it can be created again
     * after a shutdown.
     */
    public static void initViewExecutionManager() {
        if (viewExecMgr == null) {
            viewExecMgr = new ViewExecutionManager(50, 3);
        } else {
            logger.warn("ViewExecutionManager already initialized.");
        }
    }

    public static ViewExecutionManager getViewExecutionManager() {
        return viewExecMgr;
    }

    public static ScheduleStore getScheduleStore() {
        return scheduleStore;
    }

    public static void setScheduleStore(ScheduleStore scheduleStore) {
        App.scheduleStore = scheduleStore;
    }

    public static ReportScheduler getScheduler() {
        return scheduler;
    }

    /**
     * A different, non-null previous scheduler is removed from the event listeners and shut down;
     * a shutdown failure is only logged. The new scheduler is registered for create, update and
     * delete schedule events, and passing null detaches the old one without attaching anything.
     */
    public static void setScheduler(ReportScheduler scheduler) {
        if (App.scheduler != null && App.scheduler != scheduler) {
            Events.removeEventListener(App.scheduler);
            try {
                App.scheduler.shutdown();
            } catch (SchedulerException ex) {
                logger.error("", ex);
            }
        }
        if (scheduler != null) {
            Events.addEventListener(ScheduleViewCreateEvent.class, scheduler);
            Events.addEventListener(ScheduleViewUpdateEvent.class, scheduler);
            Events.addEventListener(ScheduleViewDeleteEvent.class, scheduler);
        }
        App.scheduler = scheduler;
    }

    public static PublisherConfig getPublisherConfig() {
        return pubConfig;
    }

    public static void setPublisherConfig(PublisherConfig config) {
        pubConfig = config;
    }

    /**
     * Returns an empty string when the config turns the stylesheet off, so callers can insert the
     * result unconditionally.
     */
    public static String getStyleCSSLink() {
        String styleLink = "";
        if (getConfig().getViewApplyStyleCSS()) {
            styleLink = "<link rel=\"stylesheet\" href=\"/surveyor/style.css\" type=\"text/css\"></link>";
        }
        return styleLink;
    }

    /**
     * Synchronized and built once; later calls return the cached source whatever the arguments
     * are, until shutdownInternalDataSource clears it.
     */
    public static synchronized DataSource getInternalDataSource(boolean persistent, boolean isFromRestore) {
        if (internalDataSource == null) {
            // The non-persistent path uses an in-memory Derby database named after the configured
            // database name and runs the init script on it; a script failure is logged and the
            // data source is still returned.
            if (!persistent) {
                EmbeddedDataSource40 ds = new EmbeddedDataSource40();
                ds.setDatabaseName("memory:" + getConfig().getInternalDBName());
                ds.setCreateDatabase("create");
                internalDataSource = ds;
                Connection connection = null;
                try {
                    connection = ds.getConnection();
                    runInternalDBInitScript(connection, isFromRestore);
                } catch (Exception e) {
                    logger.error("Problems running internal DB initialization script", e);
                }
                return internalDataSource;
            }
            File internalDBDir = new File(getAppHome(), getConfig().getInternalDBName());
            // An existing directory is opened with a pool; if that fails, the pool is shut down,
            // the directory is renamed aside and a fresh database is created below.
            if (internalDBDir.isDirectory()) {
                try {
                    internalDataSource = DBUtils.getPooledDataSource(internalDBDir, true, null);
                } catch (DBException e2) {
                    logger.error("Unable to create internal datasource");
                    shutdownInternalDataSource();
                }
                if (internalDataSource != null) {
                    return internalDataSource;
                }
                DateFormat df = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss.SSS");
                String backupSuffix = df.format(new Date());
                // The backup keeps the database name with the rename time (year down to
                // milliseconds, as in the pattern above) appended directly to it; if the rename
                // fails, startup stops with a RuntimeException.
                File internalDBDirBackup = new File(internalDBDir.getParentFile(), getConfig().getInternalDBName() + backupSuffix);
                boolean backedUp = internalDBDir.renameTo(internalDBDirBackup);
                if (!backedUp) {
                    String message = "Failed to backup original DB directory, manual fix required.";
                    logger.error(message);
                    throw new RuntimeException(message);
                }
                logger.info("Original DB backed up to directory " + internalDBDirBackup.getAbsolutePath());
            }
            if (!internalDBDir.exists()) {
                DataSource ds2 = DBUtils.getEmbeddedDataSource(internalDBDir, true, null);
                Connection connection2 = null;
                try {
                    connection2 = ds2.getConnection();
                    SQLWarning warning = connection2.getWarnings();
                    DBUtils.logSQLWarningChain(warning, logger, Level.WARN);
                    // Derby reports this SQL state as a warning on connect when the database was
                    // already there; in that case the viewer user and the init script are skipped.
                    boolean alreadyExists = DBUtils.checkForSQLState(warning, "01J01");
                    connection2.clearWarnings();
                    if (!alreadyExists) {
                        // The viewer user is registered as a database property before the schema
                        // is built; getInternalReadOnlyDataSource later connects as this user.
                        CallableStatement createViewer = connection2.prepareCall("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY(?, ?)");
                        createViewer.setString(1, "derby.user." + getConfig().getInternalDBViewerUser());
                        createViewer.setString(2, "");
                        createViewer.executeUpdate();
                        DBUtils.closeResource(createViewer, logger);
                        runInternalDBInitScript(connection2, isFromRestore);
                    }
                } catch (SQLException ex) {
                    String msg = "Unable to make connection to the internal db.";
                    logger.error(msg);
                    DBUtils.logSQLExceptionChain(ex, logger, Level.ERROR);
                    throw new DBException(msg, ex);
                } catch (IOException ex2) {
                    String msg2 = "Unable to create/populate internal database.";
                    logger.error(msg2, ex2);
                    throw new DBException(msg2, ex2);
                } finally {
                    DBUtils.closeResource(connection2, logger);
                }
            }
            // Reached both for a newly created database and for an existing directory created by
            // another path, and replaces the embedded source used for setup with a pooled one.
            internalDataSource = DBUtils.getPooledDataSource(internalDBDir, true, null);
        }
        return internalDataSource;
    }

    /**
     * Runs derbyInit.sql from app home's classes folder through Derby's ij tool in one
     * transaction; any script error rolls it back and throws, and the required tables are verified
     * after the commit.
     */
    private static void runInternalDBInitScript(Connection connection, boolean isFromRestore) throws FileNotFoundException, UnsupportedEncodingException, IOException, SQLException {
        InputStream in = new FileInputStream(new File(getAppHome(), "classes/derbyInit.sql"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String encoding = "UTF-8";
        try {
            boolean originalAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            int errorCount = ij.runScript(connection, in, encoding, out, encoding);
            in.close();
            // The captured ij output is decoded only when there were errors or debug logging is
            // on.
            if (errorCount > 0 || logger.isDebugEnabled()) {
                String output = out.toString(encoding);
                if (errorCount > 0) {
                    String msg = "Errors encountered during internal DB creation/population: " + errorCount;
                    logger.warn(msg);
                    logger.warn(output);
                    connection.rollback();
                    // This DBException is not a SQLException, so the catch below does not handle
                    // it and it propagates to the caller as thrown.
                    throw new DBException(msg);
                }
                logger.debug("Internal DB setup/population successful.");
                logger.debug(output);
            }
            // A fresh, non-restore database gets the job id sequence starting at 1; a failure here
            // is only warned about, so the rest of the init still commits. createSequenceForJobID
            // covers the other case.
            if (!isFromRestore) {
                Statement statement = null;
                try {
                    statement = connection.createStatement();
                    statement.executeUpdate("CREATE SEQUENCE job_id_seq AS BIGINT START WITH 1");
                } catch (SQLException ex) {
                    String msg2 = "Errors encountered during create sequence for job id " + ex.getMessage();
                    logger.warn(msg2);
                } finally {
                    DBUtils.closeResource(statement, logger);
                }
            }
            connection.commit();
            connection.setAutoCommit(originalAutoCommit);
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException rollbackEx) {
                logger.error("Error during rollback", rollbackEx);
            }
            throw new DBException("Database initialization failed", e);
        }
        verifyRequiredTablesExist(connection);
    }

    /**
     * Each query selects nothing because of "WHERE 1=0" but fails when the table does not exist;
     * the first missing table stops the check with a SQLException naming it.
     */
    private static void verifyRequiredTablesExist(Connection connection) throws SQLException {
        String[] requiredTables = {"GROUPS", "GROUP_PROPERTY_DEF", "GROUP_PROPERTIES", "SCHEDULE", "S_VIEW"};
        for (String tableName : requiredTables) {
            try (Statement stmt = connection.createStatement()) {
                stmt.executeQuery("SELECT 1 FROM " + tableName + " WHERE 1=0");
                logger.debug("Verified table exists: " + tableName);
            } catch (SQLException e) {
                logger.error("Required table missing: " + tableName);
                throw new SQLException("Database initialization incomplete - missing table: " + tableName, e);
            }
        }
        logger.info("All required database tables verified after initialization");
    }

    private static void runInternalDBAlterTableScheduleTarget() throws UnsupportedEncodingException, IOException {
        // The data source already exists when start calls this, so the arguments only matter if it
        // had been shut down in between.
        DataSource ds = getInternalDataSource(true, true);
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            connection = ds.getConnection();
            statement = connection.createStatement();
            statement.executeUpdate("ALTER TABLE schedule_target ADD title_name VARCHAR(255)");
        } catch (SQLException ex) {
            String msg = "ALTER schedule_target " + ex.getMessage();
            logger.info(msg);
        } finally {
            DBUtils.closeResource(statement, logger);
            DBUtils.closeResource(connection, logger);
        }
    }

    /**
     * Starts the job id sequence one past the largest job id; a max of 41 gives 42, and an empty
     * job table gives SQL NULL, which getInt reads as 0, so the sequence starts at 1. Failures are
     * added to messages and logged.
     */
    public static void createSequenceForJobID(List<String> messages) {
        DataSource ds = getInternalDataSource(true, true);
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            long maxID = 0;
            connection = ds.getConnection();
            statement = connection.createStatement();
            rs = statement.executeQuery("select max(ID) from job");
            while (rs.next()) {
                maxID = rs.getInt(1);
            }
            long nextID = maxID + 1;
            statement.executeUpdate("CREATE SEQUENCE job_id_seq AS BIGINT START WITH " + nextID);
        } catch (SQLException ex) {
            String msg = "Errors encountered during create sequence for job id " + ex.getMessage();
            messages.add(msg);
            logger.warn(msg, ex);
        } finally {
            DBUtils.closeResource(rs, logger);
            DBUtils.closeResource(statement, logger);
            DBUtils.closeResource(connection, logger);
        }
    }

    /**
     * Destroys both pools, shuts Derby down and nulls both fields, so the next
     * getInternalDataSource call builds a new source from scratch.
     */
    public static synchronized void shutdownInternalDataSource() {
        logger.debug("Starting to shut down internal data source.");
        DBUtils.destroyDataSource(internalDataSource, "internal");
        DBUtils.destroyDataSource(internalReadOnlyDataSource, "internal read-only");
        DBUtils.shutdownDatabase("");
        internalDataSource = null;
        internalReadOnlyDataSource = null;
        logger.debug("Finished shutting down internal data source.");
    }

    /**
     * Built only when the on-disk database directory exists and connects as the viewer user; with
     * the in-memory database it returns null.
     */
    public static DataSource getInternalReadOnlyDataSource() {
        if (internalReadOnlyDataSource == null) {
            File internalDBDir = new File(getAppHome(), getConfig().getInternalDBName());
            if (internalDBDir.isDirectory()) {
                String viewerUser = getConfig().getInternalDBViewerUser();
                internalReadOnlyDataSource = DBUtils.getPooledDataSource(internalDBDir, true, viewerUser);
            }
        }
        return internalReadOnlyDataSource;
    }

    /**
     * Marks the system READY, which isStarted and waitForStartup look for; on restore the status
     * is left unchanged.
     */
    public static void finalizeStartup(boolean fromRestore) {
        if (!fromRestore) {
            getSystemStatus().updateStatus(SystemStatus.Status.READY, true);
        }
    }

    public static boolean isStarted() {
        return getSystemStatus().getStatus() == SystemStatus.Status.READY;
    }

    public static boolean isDas() {
        return config.isDas();
    }

    public static boolean isHeadless() {
        return config.isHeadless();
    }

    public static boolean isSurveyor() {
        return config.isSurveyor();
    }

    public static boolean isCapacityManagement() {
        return config.isCapacityManagement();
    }

    /**
     * True in DAS or Capacity Management mode; it decides whether the DAS view categories survive
     * initViews.
     */
    public static boolean isDataService() {
        boolean isDataService = false;
        if (isDas() || isCapacityManagement()) {
            isDataService = true;
        }
        return isDataService;
    }

    /**
     * Reads the JEP_PATH environment variable and passes it to JEP's MainInterpreter on the first
     * call only; later calls do nothing.
     */
    public static synchronized void setJepLibraryPath() throws Exception {
        if (!jepPathSet) {
            String jepPath = System.getenv("JEP_PATH");
            MainInterpreter.setJepLibraryPath(jepPath);
            jepPathSet = true;
        }
    }

    /**
     * Wires MyBatis to the internal Derby source with JDBC transactions, registers aliases for the
     * record classes, type handlers and mappers, and builds the factory that the group, schedule,
     * view, email and job stores use.
     */
    public static void initSqlSessionFactory(DataSource internalDS) {
        LogFactory.useSlf4jLogging();
        TransactionFactory transactionFactory = new JdbcTransactionFactory();
        Environment envt = new Environment("standard", transactionFactory, internalDS);
        // This local config is MyBatis's Configuration and shadows App's static config field
        // within this method.
        Configuration config = new Configuration(envt);
        registerTypeAliases(config.getTypeAliasRegistry(), AnGroupImpl.class, ObjectType.class, ScheduleCategory.class, ReportSchedule.class, ReportTarget.class, ReportEventInstance.class, EventMessage.class, Interval.class, EventMessage.Type.class, ViewCategory.class, ViewInfo.class, EmailRecord.class, DBViewInfo.class, DBViewCategory.class, ViewExecutionRecord.class, GroupPropertyDefRecord.class, GroupPropertyRecord.class, AnDynamicGroupImpl.class, NameToObjectTypeHandler.class, GroupMemberRecord.class);
        TypeHandlerRegistry handlerRegistry = config.getTypeHandlerRegistry();
        // Boolean.TYPE is the primitive boolean class, so this handler applies to primitive
        // boolean properties.
        handlerRegistry.register(Boolean.TYPE, new BooleanTypeHandler());
        handlerRegistry.register(ObjectType.class, new ObjectTypeTypeHandler());
        handlerRegistry.register(ReportTarget.ReportOption.class, new ReportOptionTypeHandler());
        handlerRegistry.register(Date.class, new LongDateTypeHandler());
        config.addMapper(GroupMapper.class);
        config.addMapper(ScheduleMapper.class);
        config.addMapper(ViewMapper.class);
        config.addMapper(EmailMapper.class);
        config.addMapper(JobMapper.class);
        config.addMapper(GroupPropertyMapper.class);
        sqlSessionFactory = new SqlSessionFactoryBuilder().build(config);
    }

    private static void registerTypeAliases(TypeAliasRegistry registry, Class<?>... classes) {
        for (Class<?> clazz : classes) {
            registry.registerAlias(clazz);
        }
    }

    public static SqlSessionFactory getSqlSessionFactory() {
        return sqlSessionFactory;
    }

    /**
     * A failure is logged at warn and the previously set groups object stays in place.
     */
    public static void initGroups(boolean persistent, boolean isFromRestore) {
        try {
            GroupStore groupStore = new GroupStore(getSqlSessionFactory());
            GroupPropertyStore groupPropertyStore = new GroupPropertyStore(getSqlSessionFactory());
            Groups groups = new Groups(groupStore, groupPropertyStore);
            setGroups(groups);
            logger.info("Loaded groups");
        } catch (Exception e) {
            logger.warn("Problem loading groups: " + e.getMessage());
            logger.debug("", e);
        }
    }

    /**
     * Unlike groups, the meta-group store works on the raw internal data source rather than the
     * session factory.
     */
    public static void initMetaGroups(boolean scheduleRebuild, boolean persistent, boolean isFromRestore) {
        try {
            MetaGroupStore groupStore = new MetaGroupStore(getInternalDataSource(persistent, isFromRestore));
            MetaGroups metaGroups = new MetaGroups(groupStore);
            setMetaGroups(metaGroups);
            logger.info("Loaded meta-groups");
            if (scheduleRebuild) {
                Config config = getConfig();
                // The first rebuild is delayed by a number of seconds the config derives from the
                // current calendar time, then repeats at the configured period in seconds.
                int delayInSeconds = config.getMetaGroupGenerationDelay(Calendar.getInstance());
                int periodInSeconds = config.getMetaGroupGenerationPeriod();
                Runnable groupRebuilder = new Runnable() {
                    @Override
                    public void run() {
                        // The live meta-groups are read at each run, so a replacement set by
                        // setMetaGroups is used by later rebuilds; only meta-groups flagged as
                        // scheduled are rebuilt.
                        MetaGroups liveMetaGroups = App.getMetaGroups();
                        Collection<MetaGroup> scheduledMGroups = new ArrayList<>();
                        Iterator<MetaGroup> it = liveMetaGroups.getMetaGroups().iterator();
                        while (it.hasNext()) {
                            MetaGroup metaGroup = it.next();
                            if (metaGroup.isScheduled()) {
                                scheduledMGroups.add(metaGroup);
                            }
                        }
                        try {
                            List<EventMessage> errors = new ArrayList<>();
                            liveMetaGroups.buildGroups(scheduledMGroups, errors);
                            for (EventMessage em : errors) {
                                App.logger.warn(em.getMessage());
                            }
                            App.logger.info("Rebuilt groups for scheduled meta-groups.");
                        } catch (Exception e) {
                            App.logger.warn("Error rebuilding groups from meta-groups.", e);
                        }
                    }
                };
                schedulingService.scheduleAtFixedRate(groupRebuilder, delayInSeconds, periodInSeconds, TimeUnit.SECONDS);
            }
        } catch (Exception e2) {
            logger.warn("Problem loading metagroups/group builders: " + e2.getMessage());
            logger.debug("", e2);
        }
    }

    public static void initBackups() {
        try {
            final Config config = getConfig();
            int delayInSeconds = config.getBackupInitialDelay(Calendar.getInstance());
            // The backup period is configured in hours; 24 gives 86400 s between runs.
            int periodInSeconds = 3600 * config.getBackupPeriod();
            Runnable backupTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        App.logger.info("About to run scheduled backup.");
                        new Backup().run();
                        App.logger.info("Returned from backup event.");
                        String backupDirStr = App.getConfig().getBackupDir();
                        File backupDir = new File(backupDirStr);
                        // A relative backup directory is resolved under app home.
                        if (!backupDir.isAbsolute()) {
                            backupDir = new File(App.getAppHome(), backupDirStr);
                        }
                        App.logger.info("Deleting files from: " + backupDir);
                        int days = config.getBackupKeepDays();
                        // Files older than the keep days plus one hour are deleted; with 14 days,
                        // anything last modified more than 14 days and 1 hour ago goes.
                        long deleteBefore = new Date().getTime() - 86400000L * days;
                        long deleteBefore2 = deleteBefore - 3600000;
                        App.logger.info("Deleting files before: " + new Date(deleteBefore2));
                        File[] listFiles = backupDir.listFiles();
                        for (File f : listFiles) {
                            if (f.lastModified() < deleteBefore2) {
                                App.logger.info("Deleting old backup file: " + f.getName() + " dated:" + new Date(f.lastModified()));
                                f.delete();
                            }
                        }
                    } catch (Exception e) {
                        App.logger.warn("Error running backup event - " + e.getStackTrace());
                    }
                }
            };
            if (backupFuture != null) {
                // Cancelled without interruption, so a backup already running is allowed to
                // finish.
                backupFuture.cancel(false);
            }
            logger.info("Scheduling Backup");
            backupFuture = schedulingService.scheduleAtFixedRate(backupTask, delayInSeconds, periodInSeconds, TimeUnit.SECONDS);
            logger.info("Backup Scheduled: " + backupFuture.getDelay(TimeUnit.MINUTES) + " minutes from now.");
        } catch (Exception e) {
            logger.warn("Error scheduling backup.");
            logger.debug("", e);
        }
    }

    /**
     * Loads whichever of groups and meta-groups have been set; a null one is skipped.
     */
    static void populateGroups() {
        if (null != getGroups()) {
            getGroups().loadGroups();
        }
        if (null != getMetaGroups()) {
            getMetaGroups().loadMetaGroups();
        }
    }

    public static boolean isDisabledDashboardCategory(String categoryName) {
        return defaultNonDashboardCategories.contains(categoryName);
    }

    /**
     * The view store is published only after the category clean-up, so no caller sees DAS
     * categories that are about to be removed.
     */
    public static void initViews(boolean fromRestore) {
        ViewStore viewStore = new ViewStore(getSqlSessionFactory());
        if (!isDataService()) {
            logger.info("Checking for Data Service Categories");
            for (ViewCategory vc : viewStore.getCategories()) {
                if (dasCategories.contains(vc.getName())) {
                    logger.info("Removing Data Service Category " + vc.getName());
                    viewStore.deleteCategory(vc);
                }
            }
        }
        logger.info("Checking for default non-dashboard Categories");
        // Runs in every mode, so categories deleted above are not seen here.
        for (ViewCategory vc2 : viewStore.getCategories()) {
            if (isDisabledDashboardCategory(vc2.getName())) {
                logger.info("Disabling Data Service Category " + vc2.getName());
                vc2.setEnabled(false);
                viewStore.updateCategory(vc2);
            }
        }
        setViews(viewStore);
    }

    /**
     * A failure is logged and the previous intervals object is kept.
     */
    public static void initIntervals() {
        try {
            if (getData() == null) {
                setIntervals(new Intervals(getConfig()));
            } else {
                setIntervals(new Intervals(getConfig()));
            }
            logger.info("Loaded intervals");
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * The publisher config is set before Config is read; "server.port" must be present and numeric
     * or parseInt throws, while "server.secureport" is optional. A failure to read the properties
     * files ends startup with a RuntimeException.
     */
    public static void initConfig(Properties p) {
        pubConfig = new PublisherConfig(getAppHome());
        try {
            Config conf = new Config(new File(getAppHome(), APPLICATION_PROPERTIES), new File(getAppHome(), USER_PROPERTIES));
            setConfig(conf);
            conf.setPort(Integer.parseInt(p.getProperty("server.port")));
            if (p.getProperty("server.secureport") != null) {
                conf.setSecurePort(Integer.parseInt(p.getProperty("server.secureport")));
            }
            // The license is set from the install key stored in the freshly read config.
            Licensing.setLicense(conf.getInstallKey());
            logger.info("config initialized");
        } catch (IOException ioe) {
            logger.info("IO exception during config.xml - unable to start up");
            logger.info(ioe.getMessage());
            throw new RuntimeException(ioe);
        }
    }

    public static void initSystemStatus(Config c) {
        systemStatus = new SystemStatus(c);
    }

    /**
     * Built once; the file resource loader path is set to app home so templates resolve against
     * it. Any failure stops startup with a RuntimeException.
     */
    public static void initVelocity() {
        if (appVelocityEngine != null) {
            return;
        }
        try {
            Properties velocityProps = new Properties();
            velocityProps.load(new FileInputStream(new File(appHome, "velocity.properties")));
            velocityProps.put("resource.loader.file.path", appHome.getAbsolutePath());
            appVelocityEngine = new VelocityEngine(velocityProps);
            appVelocityEngine.init();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void initLicensing(Properties p) {
        // The license file is "key.inf" in the "app.dir" folder; encryption is initialized from
        // app home, which initDirectories set earlier.
        Licensing.init(new File(p.getProperty("app.dir"), "key.inf"), "surveyor", CurrentVersion.getBuildDate());
        StringUtils.initEncryption(getAppHome());
    }

    /**
     * Sets app home from "app.dir" and places reportsDir in its "templates" folder; returns the
     * raw "app.dir" value.
     */
    public static String initDirectories(Properties p) {
        String appDir = p.getProperty("app.dir");
        setAppHome(new File(appDir));
        logger.info("appHome=" + appDir);
        setReportsDir(new File(getAppHome(), "templates"));
        logger.info("reportsDir=" + getReportsDir().getPath());
        return appDir;
    }

    public static void initLogging() {
    }

    /**
     * Checks once a second until the status is READY; with a timeout of 5000 ms it gives up after
     * roughly five one-second sleeps and returns false.
     */
    public static boolean waitForStartup(long timeoutMsecs) throws InterruptedException {
        boolean ret = true;
        long timeToAbort = new Date().getTime() + timeoutMsecs;
        while (!isStarted()) {
            Thread.sleep(1000L);
            if (new Date().getTime() > timeToAbort) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * The license is applied before anything is stored, so a rejected key throws before the config
     * is changed.
     */
    public static void install(String key, int port) throws Exception {
        logger.info("License installing.");
        Licensing.applyLicense(key);
        Config c = getConfig();
        c.setInstallKey(key);
        c.setPort(port);
        logger.info("License installed successfully.");
    }

    /**
     * Each summary type is trimmed and labelled by the property "summary.tag.<type>" when present;
     * a type " avg " becomes the value "avg" with the label from "summary.tag.avg", or "avg"
     * itself. An "Off" entry with value "off" is always added last.
     */
    public static void processSummaryTypesEnumeration(Properties appProps) {
        PropEnum summaryPE = new PropEnum();
        for (String sType : getData().getSummaryTypes()) {
            String sType2 = sType.trim();
            summaryPE.add(getProperties().getProperty("summary.tag." + sType2, sType2), sType2);
        }
        summaryPE.add("Off", "off");
        summaryPE.setType(PropertyDef.SUMMARY);
        PropertyDef.registerEnum(SUMMARY_ENUM, summaryPE);
    }

    /**
     * The summary enumeration is registered before the enumerations defined in the config.
     */
    public static void processStaticEnumerations(Properties appProps) {
        processSummaryTypesEnumeration(appProps);
        for (PropEnum pe : config.getEnums()) {
            PropertyDef.registerEnum(pe.getName(), pe);
            logger.info("ENUM " + pe.getName() + " has been registered.");
        }
    }

    /**
     * Order matters: messaging and the scheduler stop first so no new work arrives, then the
     * stores, the database and the data layer, and only then are the executors drained; a missing
     * data layer or emailer ends in the catch that logs it.
     */
    public static void shutdown() {
        logger.debug("Shutdown - Messaging");
        shutdownMessaging();
        logger.debug("Shutdown - Scheduler");
        setScheduler(null);
        logger.debug("Shutdown - ScheduleStore");
        setScheduleStore(null);
        logger.debug("Shutdown - Views");
        // The view execution manager's executors are collected here and passed on, so they are
        // drained together with the others in shutdownServices.
        Map<String, ExecutorService> services = shutdownViewExecution();
        logger.debug("Shutdown - Groups");
        if (null != getGroups()) {
            getGroups().shutdown();
        }
        setGroups(null);
        logger.debug("Shutdown - Internal Database");
        sqlSessionFactory = null;
        shutdownInternalDataSource();
        try {
            logger.debug("Shutdown - Data Layer");
            getData().shutdown();
        } catch (Exception ex) {
            logger.error("Shutdown: Unable to shutdown data", ex);
        }
        setDataLayer(null);
        setViews(null);
        try {
            logger.debug("Shutdown - Emailer");
            emailer.shutdown();
        } catch (Exception ex2) {
            logger.error("Shutdown: Unable to shutdown email", ex2);
        }
        logger.debug("Shutdown - Services");
        shutdownServices(services);
        try {
            logger.debug("Shutdown - Properties");
            getProperties().clear();
        } catch (Exception ex3) {
            logger.error("Shutdown: Unable to clear properties", ex3);
        }
        logger.debug("Shutdown - Intervals");
        setIntervals(null);
        logger.debug("Shutdown - Meta Groups");
        setMetaGroups(null);
        logger.debug("Shutdown - Libraries");
        setSurveyorLibraries(null);
        logger.debug("Shutdown - PropertyDef Enums");
        PropertyDef.clearEnums();
    }

    /**
     * Returns the executors the view manager hands back and nulls the manager; a second call
     * returns an empty map and only warns.
     */
    public static Map<String, ExecutorService> shutdownViewExecution() {
        Map<String, ExecutorService> services = new HashMap<>();
        if (viewExecMgr != null) {
            logger.info("Shutting down ViewExecutionManager.");
            services.putAll(viewExecMgr.shutdown());
            viewExecMgr = null;
        } else {
            logger.warn("ViewExecutionManager already shutdown.");
        }
        return services;
    }

    /**
     * Calls shutdown on every executor, waits on one thread per executor for up to 30 s each, then
     * forces shutdownNow on any that have not terminated; the scheduling and worker fields are
     * nulled so later init calls can recreate them.
     */
    public static void shutdownServices(Map<String, ExecutorService> services) {
        logger.debug("Start shutting down services.");
        logger.debug("Shutting down scheduling service.");
        shutdownService(services, schedulingService, "scheduling");
        schedulingService = null;
        logger.debug("Shutting down worker service.");
        shutdownService(services, workerService, "worker");
        workerService = null;
        logger.debug("Shutting down events services.");
        services.putAll(Events.shutdown());
        if (services.isEmpty()) {
            logger.debug("All services are shutdown.");
            return;
        }
        logger.debug("Creating count down latch for remaining services.");
        // The latch is sized to the number of services, so the wait ends only after every
        // ServiceShutdown thread has counted down.
        CountDownLatch endGate = new CountDownLatch(services.size());
        for (ExecutorService service : services.values()) {
            new Thread(new ServiceShutdown(service, 30L, TimeUnit.SECONDS, endGate)).start();
        }
        try {
            endGate.await();
        } catch (InterruptedException ex) {
            logger.warn("Thread interrupted while waiting for service termination.");
            Thread.interrupted();
        }
        for (Map.Entry<String, ExecutorService> entry : services.entrySet()) {
            if (!entry.getValue().isTerminated()) {
                logger.warn("Service '" + entry.getKey() + "' still hasn't terminated - doing hard shutdown.");
                entry.getValue().shutdownNow();
            }
        }
        logger.debug("Finished shutting down services.");
    }

    /**
     * A null service means it was already shut down; only a live one is shut down and added to the
     * map to be waited on.
     */
    private static void shutdownService(Map<String, ExecutorService> services, ExecutorService service, String serviceName) {
        if (service != null) {
            logger.info("Shutting down " + serviceName + " service.");
            service.shutdown();
            services.put(serviceName, service);
            return;
        }
        logger.warn(serviceName + " service already shutdown.");
    }

    /**
     * An IO failure is logged and the previously set libraries stay in place.
     */
    public static void initLibraries() {
        try {
            setSurveyorLibraries(new LibrariesFile(new File(getAppHome(), "libraries.xml")));
            logger.info("Loaded libraries: libraries.xml");
        } catch (IOException ex) {
            logger.error("Error initializing libraries: libraries.xml", ex);
        }
    }

    public static void setSurveyorLibraries(LibrariesFile libraries) {
        App.libraries = libraries;
    }

    public static LibrariesFile getSurveyorLibraries() {
        return libraries;
    }

    public static SystemStatus getSystemStatus() {
        return systemStatus;
    }

    /**
     * Only when the LDAP config's SSL setting is exactly "true" are the trust store path and
     * password set, and as JVM-wide system properties they apply to every SSL connection the JVM
     * makes.
     */
    private static void setSslPropertiesForLdap() {
        LDAPConfig lc = LDAPConfig.getInstance();
        if (lc.getUse_SSL() != null && lc.getUse_SSL().equals("true")) {
            if (lc.getSSLTrustFile() != null) {
                System.setProperty("javax.net.ssl.trustStore", lc.getSSLTrustFile());
            }
            if (lc.getSSLTrustPassword() != null) {
                System.setProperty("javax.net.ssl.trustStorePassword", lc.getSSLTrustPassword());
            }
        }
    }

    public static void setEmailer(Emailer emailer) {
        App.emailer = emailer;
    }

    public static Emailer getEmailer() {
        return emailer;
    }

    private static void setEmailStore(EmailStore emailStore) {
        App.emailStore = emailStore;
    }

    public static EmailStore getEmailStore() {
        return emailStore;
    }

    private static void setJobStore(JobStore jobStore) {
        App.jobStore = jobStore;
    }

    public static JobStore getJobStore() {
        return jobStore;
    }

    /**
     * The machine id falls back to the local host name when "das.dataservice.id" is missing or
     * empty.
     */
    public static void initMessaging() throws Exception {
        Properties props = config.getCombinedProps();
        String thisMachine = props.getProperty("das.dataservice.id");
        if (thisMachine == null || "".equals(thisMachine)) {
            thisMachine = InetAddress.getLocalHost().getHostName();
        }
        // A missing broker URL is stored as an empty string with "messaging.data-service" set to
        // "false", and the combined properties are read again so the values below include these
        // changes.
        if (props.getProperty("messaging.broker.url") == null) {
            config.setPropValue("messaging.broker.url", "");
            config.setPropValue("messaging.data-service", "false");
        }
        Properties props2 = config.getCombinedProps();
        String brokerURL = props2.getProperty("messaging.broker.url");
        String isDataServiceStr = props2.getProperty("messaging.data-service");
        // The broker user defaults to "surveyor" and is trimmed; the password comes from config.
        String userName = props2.getProperty("messaging.broker.user", "surveyor").trim();
        String password = config.getMessagingBrokerPassword();
        // Each service is started only when its flag is "true" in any letter case; otherwise its
        // field is nulled so its getter returns null.
        if ("true".equalsIgnoreCase(isDataServiceStr)) {
            SurveyorDataService ds = new SurveyorDataService(brokerURL, userName, password, thisMachine);
            ds.start();
            dataService = ds;
        } else {
            dataService = null;
        }
        if ("true".equalsIgnoreCase(props2.getProperty("data.storage", "false"))) {
            DataStorageService dss = new DataStorageService(brokerURL, userName, password);
            dss.start();
            dataStorageService = dss;
        } else {
            dataStorageService = null;
        }
    }

    /**
     * Each service is stopped and its field nulled even when stop throws; the error is only
     * logged.
     */
    public static void shutdownMessaging() {
        if (dataService != null) {
            try {
                dataService.stop();
            } catch (Exception e) {
                logger.error("Exception stopping data-service", e);
            }
            dataService = null;
        }
        if (dataStorageService != null) {
            try {
                dataStorageService.stop();
            } catch (Exception ex) {
                logger.error("Could not stop data storage service: ", ex);
            }
            dataStorageService = null;
        }
    }

    public static SurveyorDataService getDataService() {
        return dataService;
    }

    public static DataStorageService getDataStorageService() {
        return dataStorageService;
    }

    public static AppDatabaseDatasource getAppDatabaseDatasource() {
        return appDatabaseDatasource;
    }

    public static long getStartupTime() {
        return appStartupTime;
    }
}
