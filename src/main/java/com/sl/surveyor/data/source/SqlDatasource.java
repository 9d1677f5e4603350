package com.sl.surveyor.data.source;

import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableColumn;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.db.BasicNonQueryValidator;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ReportGenerator;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.SurveyorAPI;
import com.sl.util.Pair;
import com.sl.util.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.sql.DataSource;

import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.velocity.app.VelocityEngine;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.slf4j.MDC;

/**
 * SQL implementation of ExtendedDatasource. Its status moves between inactive, initializing,
 * refreshing, connected and error through connect, refresh and the failure paths, and each data
 * read borrows a pooled connection and returns it before the method ends.
 */
public class SqlDatasource extends ExtendedDatasource {

	private static final Logger logger = Logger.getLogger(SqlDatasource.class);
	/**
	 * Matches a value that starts and ends with a single quote. init tests inputDateFormat with
	 * it, and a match wraps the value in one more pair of quotes, so 'dd-MM' becomes ''dd-MM''.
	 */
	public static final Pattern SINGLE_QUOTED = Pattern.compile("'.*'");

	private static final String USER = "user";
	private static final String PASSWORD = "password";

	private static final String POOL_PROPERTIES_FILE = "jdbc-pool.properties";
	public static final String SQL_DELIMITER = "--sql--";

	/**
	 * Number of copies discoverSystems makes of each discovered system, read from the
	 * system.multiplier application property. Null means one system per row; values below 2 and an
	 * unreadable property also give null.
	 */
	private Integer systemMultiplier = null;

	/**
	 * Pool settings shared by every SqlDatasource. getDefaultPoolConfig builds them once under the
	 * class lock, and once set they are not rebuilt.
	 */
	private static Properties defaultPoolProps;
	/**
	 * Velocity template for the JDBC URL. It is rendered with the datasource properties each time
	 * a direct connection or the pool is created.
	 */
	protected String urlTemplate;
	protected String driverClass;
	/**
	 * SQL whose first column lists table names; discoverTables runs it.
	 */
	protected String tableDiscovery;
	/**
	 * Optional pool validation query; when it is non-blank it replaces the default validator
	 * class.
	 */
	protected String connTestQuery;
	/**
	 * Row prefetch size; init turns it into a defaultRowPrefetch driver property.
	 */
	protected String bufferSize;
	/**
	 * Fetch size passed to DBUtils.createStatement for the statements created here. It stays null
	 * when the attribute is missing or not an integer.
	 */
	private Integer fetchSize;
	/**
	 * Null unless the type sets defaultAutoCommit. When set, it is applied to the pool and passed
	 * to DBUtils when pooled connections are closed.
	 */
	private Boolean defaultAutoCommit;

	/**
	 * Semicolon-separated driver properties given to the pool as connection properties;
	 * dbProperties holds the parsed form used for direct connections.
	 */
	protected String dbPropertiesStr;
	protected Properties dbProperties;

	/**
	 * Connection pool. It is null before the first successful connect or refresh and again after
	 * internalCleanup, which lets refresh recreate it.
	 */
	private DataSource cpds;

	/**
	 * Reads the creation properties and the dbType-specific attributes of the type. Nothing here
	 * touches the database, so connect must follow before any data can be read.
	 */
	@Override
	public void init(String id, Map<String, Object> createProps, DatasourceType type) {
		super.init(id, createProps, type);

		try{
			// Integer.valueOf throws on a missing or non-numeric property, and the empty catch
			// then leaves systemMultiplier null. A value such as 1 is reset to null as well.
			systemMultiplier = Integer.valueOf(App.getProperties().getProperty("system.multiplier"));
			if (systemMultiplier<2) {
				systemMultiplier = null;
			}
			else {
				logger.info("Using system multiplier: "+systemMultiplier);
			}
		}
		catch(Exception e) {}

		inputDateFormat = (String) createProps.get("inputDateFormat");
		if (inputDateFormat != null && SINGLE_QUOTED.matcher(inputDateFormat).matches()) {
			StringBuilder sb = new StringBuilder(inputDateFormat);
			sb.insert(0, '\'');
			sb.append('\'');
			inputDateFormat = sb.toString();
		}

		// The attributes are chosen by the dbType value. When the type has none for it, the URL
		// template, driver class and related fields stay null.
		Map<String, String> extraAttribs = type.getExtraAttributes("dbType", dbType);
		if (extraAttribs != null) {
			urlTemplate = extraAttribs.get("urlTemplate");
			driverClass = extraAttribs.get("driverClass");
			tableDiscovery = extraAttribs.get("tableDiscovery");
			connTestQuery = extraAttribs.get("connTestQuery");
			bufferSize = extraAttribs.get("bufferSize");
			String autoCommitStr = extraAttribs.get("defaultAutoCommit");
			if (autoCommitStr != null) {
				defaultAutoCommit = Boolean.valueOf(autoCommitStr);
			}

			String fetchSizeStr = extraAttribs.get("fetchSize");
			if (fetchSizeStr != null) {
				try {
					fetchSize = Integer.valueOf(fetchSizeStr);
				} catch (NumberFormatException e) {
					logger.warn("Invalid value for fetchSize", e);
				}
			}

			dbPropertiesStr = extraAttribs.get("dbProperties");

			// With bufferSize 500 and dbProperties a=1, the driver properties become
			// a=1;defaultRowPrefetch=500. Without dbProperties they are just
			// defaultRowPrefetch=500.
			if (bufferSize != null) {
				bufferSize = "defaultRowPrefetch=" + bufferSize;
				dbPropertiesStr = dbPropertiesStr == null ? bufferSize : dbPropertiesStr + ";" + bufferSize;
			}
			// tomcat-jdbc parses the semicolon-separated key=value list into the Properties that
			// createConnectionDirectly copies.
			dbProperties = PoolProperties.getProperties(dbPropertiesStr, null);
		}

		try {
			// A missing mode makes the cast-and-uppercase throw, and an unknown name makes valueOf
			// throw. Both fall back to HISTORICAL, a mode in which refresh may schedule polling
			// for expected data.
			mode = UpdateMode.valueOf(((String) createProps.get("mode")).toUpperCase());
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
			mode = UpdateMode.HISTORICAL;
		}
	}

	/**
	 * Checks the settings without building a pool. A direct connection is opened and schema
	 * discovery is run, so a connection failure or an IllegalSchemaException reaches the caller;
	 * the connection is closed either way.
	 */
	@Override
	public synchronized void test() throws Exception {
		super.test();
		Connection conn = createConnectionDirectly();
		try {
			discoverSchema(conn);
		} finally {
			conn.close();
		}
	}

	/**
	 * Opens an unpooled connection. The driver class is loaded, the URL template is rendered with
	 * the datasource properties, and dbProperties are copied into a new Properties, so adding
	 * credentials leaves the shared set unchanged. Credentials are added only when the user is
	 * non-empty, and the password only then and only when present.
	 */
	public Connection createConnectionDirectly() throws ClassNotFoundException, SQLException, InterruptedException {
		Class.forName(driverClass);
		String url = applyTemplate(getVelocityEngine(), urlTemplate, getDatasourceProps(null, null), "url for " + dbType);
		Properties props = new Properties();
		props.putAll(dbProperties);
		String user = (String) getProperties().get(USER);
		if (!StringUtils.isEmpty(user)) {
			props.setProperty(USER, user);
			String password = (String) getProperties().get(PASSWORD);
			if (password != null) {
				props.setProperty(PASSWORD, password);
			}
		}
		Connection ret = DriverManager.getConnection(url, props);
		// An interrupt that arrived while the driver was connecting is cleared here and raised as
		// InterruptedException, so a cancelled caller does not go on with the connection.
		if (Thread.currentThread().isInterrupted()) {
			Thread.interrupted();
			throw new InterruptedException("Interrupted while connecting to " + getName());
		}
		return ret;
	}

	public DataSource getConnectionPool() {
		return cpds;
	}

	/**
	 * Borrows a connection from cpds; callers return it through DBUtils.closeResource in a finally
	 * block.
	 */
	protected Connection getPooledConnection() throws SQLException {
		return cpds.getConnection();
	}

	/**
	 * Builds the pool, runs table, schema and dynamic-property discovery on one pooled connection,
	 * and then starts an asynchronous refresh. The order matters because refresh and the data
	 * queries use the schema and dynamic properties set here. A non-empty persisted state lets the
	 * datasource report connected from cache before that refresh finishes.
	 */
	@Override
	public synchronized void connect(boolean force) throws DatasourceException, InterruptedException {
		super.connect(force);

		addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Connecting"));
		try {
			cpds = createConnectionPool();

			//get the connection to query the needed data
			Connection conn = getPooledConnection();
			try {
				tables = discoverTables(conn);
				setSchema(discoverSchema(conn));
				setDynamicProperties(discoverDynamicProperties(conn));

				// When the status is already error, nothing from the cached state is published and
				// no refresh is started here.
				if (getStatus() != Status.error) {
					DatasourceState datasourceState = getDatasourceState();
					// a persistent type that the cached state doesn't know yet is discovered by a full refresh
					boolean newTypes = false;
					// An empty persisted state skips the early connected step, so the datasource
					// stays unconnected until the refresh below has discovered everything.
					if (!datasourceState.isEmpty()) {
						cachedValidState = datasourceState;

						// Types no longer in the hierarchy are dropped from the cached state
						// before it is published.
						for (ObjectType type : getDeletedTypes(cachedValidState)) {
							cachedValidState.setObjects(type, null);
						}

						for (ObjectType type : getModule().getObjectHierarchy()) {
							if (cachedValidState.getObjects(type) == null) {
								cachedValidState.setObjects(type, new HashMap<>());
								newTypes = newTypes || type.isPersistent();
							}

							// Metric support is rebuilt from the cached objects of each type,
							// including the empty maps just added.
							populateMetricSupport(type, cachedValidState.getObjects(type));
						}

						// Publishing connected here lets data requests be answered from the cached
						// objects while the refresh below runs.
						moveToState(Status.connected, true, null);

						addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Connected"));
					}
					// Passing inactive as the old status makes the refresh skip the discovery just
					// done and post "Connected." when it succeeds. newTypes forces a full refresh.
					refresh(force, Status.inactive, newTypes);
				}
			} finally {
				// The discovery connection goes back to the pool whether discovery succeeded or
				// not, with defaultAutoCommit passed to DBUtils along with it.
				DBUtils.closeResource(conn, defaultAutoCommit, logger);
			}
		} catch (InterruptedException ie) {
			// Interrupts propagate without any state change or message.
			throw ie;
		} catch (Exception e) {
			// The retry reason follows the failure. SQL errors mean NoData while the application
			// is restoring and Inaccessible otherwise, a missing schema means NoData, and any
			// other exception leaves the reason null.
			RefreshType reason = null;

			String inst = (String) getProperties().get("instance");
			String user = (String) getProperties().get(USER);

			if (e instanceof SQLException) {
				if (App.getSystemStatus().getStatus() == SystemStatus.Status.RESTORING) {
					reason = RefreshType.NoData;
				} else {
					reason = RefreshType.Inaccessible;
				}

				addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), "Connection error: " + e.getMessage()));
			} else if (e instanceof IllegalSchemaException) {
				reason = RefreshType.NoData;
				addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(),
						"No schema detected for instance='" + inst + "', user='" + user + "' : " + e.getMessage()));
			}

			logger.error("Exception while trying to connect to datasource '" + getName() + "' - " + e.getLocalizedMessage());
			// A non-forced connect puts the datasource back to inactive and reports the failure to
			// the caller. A forced one marks it error and schedules a retry refresh for the reason
			// found above instead of throwing.
			if (!force) {
				moveToState(Status.inactive, true, null);
				throw new DatasourceException(e.getMessage(), e, this);
			} else {
				moveToState(Status.error, true, null);
				scheduleRefreshTask(reason);
			}
		}
	}

	/**
	 * Builds a tomcat-jdbc pool from the shared defaults plus this datasource's driver, URL,
	 * driver properties, auto-commit setting and credentials.
	 */
	protected DataSource createConnectionPool() throws SQLException, ClassNotFoundException, InterruptedException {
		//test the connection first
		createConnectionDirectly().close();

		// The direct test above makes a wrong URL or wrong credentials fail with the driver's own
		// SQLException before any pool is built.
		PoolConfiguration config = getDefaultPoolConfig();

		// Special case for access
		if (getProperties().get("dbType").toString().toLowerCase().contains("access")) {
			config.setInitialSize(1);
			config.setMaxIdle(5);
			config.setMaxActive(5);
		}
		config.setDriverClassName(driverClass);
		config.setUrl(applyTemplate(getVelocityEngine(), urlTemplate, getDatasourceProps(null, null), "url for " + dbType));
		if (dbPropertiesStr != null) {
			config.setConnectionProperties(dbPropertiesStr);
		}
		if (defaultAutoCommit != null) {
			config.setDefaultAutoCommit(defaultAutoCommit);
		}
		String user = (String) getProperties().get(USER);
		// A blank user or password is left off the pool configuration rather than set as an empty
		// string.
		if (StringUtils.length(StringUtils.trim(user)) > 0) {
			config.setUsername(user);
		}
		String pass = (String) getProperties().get(PASSWORD);
		if (StringUtils.length(StringUtils.trim(pass)) > 0) {
			config.setPassword(pass);
		}
		// A configured test query takes over validation, so the default BasicNonQueryValidator
		// class is cleared.
		if (StringUtils.length(StringUtils.trim(connTestQuery)) > 0) {
			config.setValidationQuery(connTestQuery);
			config.setValidatorClassName(null);
		}

		return new org.apache.tomcat.jdbc.pool.DataSource(config);
	}

	/**
	 * Returns a pool configuration built from shared properties: the in-code defaults, overlaid by
	 * jdbc-pool.properties in the application home when that file exists. The file is loaded into
	 * a Properties whose defaults are the in-code set, so any key missing from the file keeps its
	 * in-code value.
	 */
	private static PoolConfiguration getDefaultPoolConfig() {
		PoolConfiguration poolConfig;
		synchronized (SqlDatasource.class) {
			if (defaultPoolProps == null) {
				Properties inCodeProps = new Properties();
				inCodeProps.setProperty("initialSize", "1");
				inCodeProps.setProperty("testOnBorrow", "true");
				inCodeProps.setProperty("minIdle", "0");
				// suspectTimeout is in seconds, so 1800 is 30 minutes. minEvictableIdleTimeMillis
				// and maxWait are in milliseconds, 30 seconds each.
				inCodeProps.setProperty("suspectTimeout", "1800");
				inCodeProps.setProperty("minEvictableIdleTimeMillis", "30000");
				inCodeProps.setProperty("maxWait", "30000");
				inCodeProps.setProperty("validatorClassName", BasicNonQueryValidator.class.getName());
				defaultPoolProps = inCodeProps;
				File propsFile = new File(App.getAppHome(), POOL_PROPERTIES_FILE); 
				if (propsFile.isFile()) {
					defaultPoolProps = new Properties(inCodeProps);
					FileReader reader = null;
					try {
						reader = new FileReader(propsFile);
						defaultPoolProps.load(reader);
					} catch (IOException e) {
						// A read error is logged, and the properties loaded so far stay in use,
						// still backed by the in-code defaults.
						logger.warn("Problem loading jdbc-pool.properties", e);
					} finally {
						try {
							if (reader != null) {
								reader.close();
							}
						} catch (IOException e) {}
					}
				}
			}
		}
		// A new configuration object is parsed from the shared properties on every call, so
		// settings one datasource changes, such as the access limits, do not reach another.
		poolConfig = DataSourceFactory.parsePoolProperties(defaultPoolProps);
		return poolConfig;
	}

	private VelocityEngine getVelocityEngine() {
		return getModule().getVelocityEngine();
	}

	/**
	 * Disconnects through the superclass, then destroys the pool and clears the interval, so the
	 * next connect builds a new pool.
	 */
	@Override
	public synchronized void disconnect() {
		super.disconnect(true);
		internalCleanup("Disconnected");
		addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Disconnected"));
	}

	/**
	 * Performs the same cleanup as disconnect after the superclass shutdown, without posting the
	 * Disconnected event message.
	 */
	@Override
	public synchronized void shutdown() {
		super.shutdown();
		internalCleanup("Shut down");
	}

	/**
	 * Destroying cpds and setting it to null is what lets refresh notice a missing pool and create
	 * one again.
	 */
	private void internalCleanup(String msg) {
		if (cpds != null) {
			DBUtils.destroyDataSource(cpds, getName());
			cpds = null;
		}
		databaseInterval = null;
		logger.info(getName() + ": " + msg);		
	}

	/**
	 * Collects table names from the first column of the tableDiscovery result, trimmed and
	 * upper-cased, with null or blank names skipped. Any failure is only logged and the names
	 * collected so far are returned, so connect and refresh go on with a possibly empty set.
	 */
	private Set<String> discoverTables(Connection conn) throws DatasourceException {
		TableSet tables = new TableSet();
		Statement statement = null;
		try {
			statement = DBUtils.createStatement(conn, fetchSize);
			if (logger.isInfoEnabled()) {
				logger.info(this + " (module=" + getModule().getName() + "): Executing table-discovery\n" + tableDiscovery);
			}
			statement.execute(tableDiscovery);
			ResultSet rs = statement.getResultSet();
			// getResultSet returns null when the statement produced an update count instead of
			// rows, which the null check covers.
			while (rs != null && rs.next()) {
				String tableName = rs.getString(1);
				if (tableName != null) {
					tableName = tableName.trim().toUpperCase();
					if (tableName.length() > 0) {
						tables.add(tableName);
					}
				}
			}
			DBUtils.closeResource(rs, logger);
		} catch (Exception sqe) {
			logger.warn(this + ": Could not execute table-discovery - " + sqe.getMessage());
			if (sqe instanceof SQLException) {
				if (logger.isDebugEnabled()) {
					DBUtils.logSQLExceptionChain((SQLException) sqe, logger, Level.DEBUG);
				}
			}
		} finally {
			DBUtils.closeResource(statement, logger);
		}
		return tables;
	}

	/**
	 * Finds the earliest and latest time in the interval-discovery result for the current schema,
	 * reading each row with the module's time reader and ignoring rows whose time is null. A
	 * missing query, an SQL error or no usable time each throw DatasourceException, which makes
	 * refresh fail.
	 */
	private Interval discoverInterval(Connection conn) throws DatasourceException {
		Date start = null;
		Date end = null;

		SqlQuery query = getModule().getQueryFile().getIntervalDiscoveryQuery(getSchema());
		if (query == null) {
			throw new DatasourceException("Cannot find interval discovery.", this);
		}

		String sql = applyTemplate(getVelocityEngine(), query.getSql(), getDatasourceProps(null, null),
				"interval discovery for " + getSchema());
		addToSqlHistory("interval-discovery: schema=" + getSchema(), sql);

		Statement statement = null;
		try {
			TimeReader reader = selectTimeReader(false, null); //TODO add column processors? 

			statement = DBUtils.createStatement(conn, fetchSize);
			logger.debug(this + ": Executing interval-discovery for schema: " + getSchema() + "\n" + sql);
			statement.execute(sql);
			ResultSet rs = statement.getResultSet();
			while (rs.next()) {
				Date theDate = reader.readTimeDateValues(rs);
				if (theDate != null) {
					if (start == null || start.after(theDate)) {
						start = theDate;
					}
					if (end == null || end.before(theDate)) {
						end = theDate;
					}
				}
			}
			DBUtils.closeResource(rs, logger);
		} catch (SQLException sqe) {
			logger.warn(this + ": Could not execute interval discovery for schema: " + getSchema() + " - " + sqe.getMessage());
			DBUtils.logSQLExceptionChain(sqe, logger, Level.DEBUG);
			throw new DatasourceException("Could not execute interval discovery for schema: " + getSchema(), this);
		} finally {
			DBUtils.closeResource(statement, logger);
		}
		if (start == null) {
			throw new DatasourceException("Invalid interval discovery: no values.", this);
		}
		// A single distinct time would give an empty interval, so the end is pushed to 23:59 of
		// the same day. A lone value at 08:00:30 gives 08:00:30 to 23:59:30, because the seconds
		// of the start are kept.
		if (start.equals(end)) {
			Calendar c = Calendar.getInstance();
			c.setTime(start);
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			end = c.getTime();
		}
		return new Interval(start, end);
	}

	/**
	 * Appends to pri each row of sec whose first-column name, compared without case, is not yet in
	 * pri. pri is changed in place and returned, and rows already in it keep their values.
	 */
	static TableData mergePropertyDiscoveryTables(
			TableData pri, TableData sec, String datasourceName) {
		Set<String> existingNames = new HashSet<>();
		for (int i=0; i<pri.getRowCount(); ++i) {
			existingNames.add(pri.getRow(i).get(0).toString().toLowerCase());
		}
		Map<String, Integer> priCols = new HashMap<String, Integer>();
		for (int i=0; i<pri.getColumnCount(); ++i) {
			priCols.put(pri.getColumnName(i).toLowerCase(), i);
		}
		for (int i=0; i<sec.getRowCount(); ++i) {
			List<?> secRow = sec.getRow(i);
			String name = secRow.get(0).toString();
			if (!existingNames.contains(name.toLowerCase())) {
				addPropertyRow(pri, sec, sec.getRow(i), priCols, datasourceName);
				existingNames.add(sec.getRow(i).get(0).toString());
				logger.info(datasourceName + ": Applied secondary props for " + secRow.get(0) + ": " + secRow);
			}
		}
		return pri;
	}

	/**
	 * Rows with fewer than two cells are ignored. When both tables have the same column names (in
	 * any case) and the same classes in the same order, the row is copied as it is; otherwise a
	 * row of pri's width is built by matching columns by lower-cased name.
	 */
	private static void addPropertyRow(
			TableData pri, TableData sec, List<?> row, Map<String, Integer> priCols, String dsName) {
		if (row == null || row.size() <= 1) {
			return;
		}
		if (pri.getColumnCount() == sec.getColumnCount()) {
			boolean differenceFound = false;
			for (int i=0; i<pri.getColumnCount(); ++i) {
				if (!pri.getColumnName(i).equalsIgnoreCase(sec.getColumnName(i)) ||
						pri.getColumnClass(i) != sec.getColumnClass(i)) {
					differenceFound = true;
					break;
				}
			}
			if (!differenceFound) {
				pri.addRow(row);
				return;
			}
		}
		// Example: pri has columns name and cpus as Double, and sec has columns NAME, mem, and
		// cpus as Integer. The new row gets name and cpus converted to Double, mem is dropped with
		// a debug note, and any pri column with no sec match stays null.
		Object[] newRow = new Object[pri.getColumnCount()];
		for (int i=0; i<sec.getColumnCount(); ++i) {
			String colName = sec.getColumnName(i);
			Integer primaryColIndex = priCols.get(colName.toLowerCase());
			if (primaryColIndex != null) {
				Class<?> priClass = pri.getColumnClass(primaryColIndex);
				Class<?> secClass = sec.getColumnClass(i);
				if (priClass == secClass) {
					newRow[primaryColIndex] = row.get(i);
				} else {
					newRow[primaryColIndex] = DataUtils.convertObject(priClass, row.get(i));
				}
			} else {
				logger.debug(dsName + ": Cannot find secondary column '" + colName + "' in primary table - NOT ADDED");
			}
		}
		List<Object> rowToAdd = new ArrayList<>(Arrays.asList(newRow));
		pri.addRow(rowToAdd);
	}

	/**
	 * Takes the system-discovery queries for the schema, drops those whose platform is not known
	 * under /system, and runs the rest shallowest platform first. The rows are merged into one map
	 * keyed by lower-cased system name. A blank query is skipped, and a failing query is logged
	 * and skipped so the others still contribute.
	 */
	static Map<String, AnObject> discoverSystems(
			final Connection conn,
			final Integer fetchSize,
			final String schema,
			final SqlQueryFile qf,
			final Map<String, ?> dsProps,
			final VelocityEngine ve,
			final Deque<Pair<String,String>> sqlHistory,
			final String dsName,
			final Integer systemMultiplier) throws InterruptedException
	{
		List<SqlQuery> discoveryQueries = qf.getSystemDiscoveryQueries(schema);
		List<SqlQuery> orderedQueries = new ArrayList<SqlQuery>();
		for (SqlQuery query : discoveryQueries) {
			String platformStr = query.getPlatform();
			Platform p = qf.getPlatform("/system", platformStr);
			if (p == null) {
				logger.error(dsName + ": !!!!!!!!!!! Platform '" + query.getPlatform() + "' not found for discovery - skipping");
			} else {
				orderedQueries.add(query);
			}
		}

		/*
		 * Sort the SqlQuerys in order of ascending depth in the platform
		 * hierarchy, as this ensures that if duplicates are found, they will
		 * default to the lowest depth in the platform hierarchy.
		 */
		Collections.sort(orderedQueries, new Comparator<SqlQuery>() {
			@Override
			public int compare(SqlQuery q1, SqlQuery q2) {
				int d1 = qf.getPlatform("/system", q1.getPlatform()).getDepth();
				int d2 = qf.getPlatform("/system", q2.getPlatform()).getDepth();
				// Collections.sort is stable, so queries of equal depth keep the order the query
				// file gave them.
				return d1 - d2;
			}
		});

		Map<String, AnObject> nameToObject = new HashMap<>();

		for (SqlQuery query : orderedQueries) {
			String platformStr = query.getPlatform();
			Platform queryPlatform = qf.getPlatform("/system", platformStr);
			if (queryPlatform == null) {
				logger.error(dsName + ": Platform '" + query.getPlatform() + "' not found for discovery.");
			}
			if (query.getSql().trim().length() == 0) {
				logger.info(dsName + ": Platform '" + query.getPlatform() + "', Schema '" + query.getSchema() + "' is empty -- skipping.");
				continue;
			}

			String sql = applyTemplate(ve, query.getSql(), dsProps, "system discovery for " + platformStr);
			addToSqlHistory("platform-discovery: platform=" + platformStr, sql, sqlHistory);
			if (logger.isDebugEnabled()) {
				logger.debug(dsName + ": system discovery for " + platformStr + " is\n" + sql);
			}
			Statement statement = null;

			try {

				statement = DBUtils.createStatement(conn, fetchSize);
				statement.execute(sql);
				ResultSet rs = statement.getResultSet();
				// The whole result is read into a table first, without interrupt checks and with
				// the query's column processors applied. The first column is taken as the system
				// name.
				TableData sysTable = SqlDatasource.readTable(rs, "", false, query.getProcessors());
				int platformCol = sysTable.getColumnNum("platform");

				Set<Integer> aliasCols = new HashSet<>();
				for (int i=0; i<sysTable.getColumnCount(); ++i) {
					// Each column whose name starts with "alias" in any case, such as ALIAS1 or
					// alias_dns, supplies one extra name per row.
					if (sysTable.getColumnName(i).toLowerCase().startsWith("alias")) {
						aliasCols.add(i);
					}
				}

				int row = 0;
				for (row = 0; row < sysTable.getRowCount(); ++row) {
					Set<String> aliases = new HashSet<>();
					List<?> rowData = sysTable.getRow(row);
					Object rowEntry = rowData.get(0);
					if (rowEntry != null) {
						String name = rowEntry.toString().trim();
						Platform systemPlatform = queryPlatform;

						if (aliasCols.size() > 0) {
							for (Integer column : aliasCols) {
								// Alias columns are expected to hold strings; a non-blank value
								// equal to the system name adds nothing.
								String alias = (String)rowData.get(column);
								if (alias != null && alias.trim().length() > 0 && !alias.trim().equals(name)) {
									aliases.add(alias.trim());
								}
							}
						}

						// allow for dynamically setting the platform
						if (platformCol != -1) {
							// A platform column lets a row choose its own platform. Without one,
							// signalled by -1, every row keeps the query's platform.
							String sysPlatformStr = (String)rowData.get(platformCol);
							if (sysPlatformStr != null) {
								sysPlatformStr = sysPlatformStr.trim();
								Platform p2 = qf.getPlatform("/system", sysPlatformStr);
								if (p2 != null) {
									// A row can only narrow the platform. A named platform that is
									// not a subclass of the query's platform, or one that is not
									// found, is logged and the query's platform is kept.
									if (p2.isASubclassOf(queryPlatform)) {
										systemPlatform = p2;
									} 
									else {
										logger.warn(dsName + ": Dynamic platform '" + sysPlatformStr + "' was not " + 
												"used for system '" + name + "' during platform discovery of " + 
												queryPlatform + " because it is not a subclass");
									}
								} 
								else {
									logger.warn(dsName + ": Dynamic platform '" + sysPlatformStr + "' not found for " 
											+ "system '" + name	+ "' during platform discovery of " + systemPlatform.getName());
								}
							}
						}

						//number of systems to be generated
						if (systemMultiplier == null) {
							// Without a multiplier one system is built per row. With a multiplier
							// of 3, system web1 is built as web1-0, web1-1 and web1-2, all sharing
							// the same alias set.
							buildAnObject(name, systemPlatform, nameToObject, dsName, qf.getPlatformMap("/system"), aliases);
						}
						else {
							int systemMultInt = systemMultiplier;
							for(int i = 0 ; i < systemMultInt ; i++)
							{
								buildAnObject(name + "-" + i, systemPlatform, nameToObject, dsName, qf.getPlatformMap("/system"), aliases);
							}
						}
					}
				}
				DBUtils.closeResource(rs, logger);
				if (logger.isDebugEnabled()) {
					// After the loop, row equals the number of rows read, including rows skipped
					// for a null name.
					logger.debug(dsName + ": system discovery for " + platformStr + " returned " + row + " system(s)");
				}
			} catch (Exception sqe) {
				logger.warn(dsName + ": Could not execute system discovery for " + query.getPlatform() + " - " + sqe.getMessage());
				logger.debug("", sqe);
			} finally {
				DBUtils.closeResource(statement, logger);
			}
		}
		return nameToObject;
	}

	/**
	 * Adds or merges one system in nameToObject, keyed by lower-cased name. A new name creates the
	 * object with its aliases. A repeat adds any differently cased spelling and the new aliases to
	 * the existing alias set; the later query's platform then wins unless one of the hybrid rules
	 * applies.
	 */
	private static void buildAnObject(String name, Platform systemPlatform, Map<String, AnObject> nameToObject, String datasourceName,
			Map<String, Platform> platforms, Set<String> aliases) {

		AnObject sys = nameToObject.get(name.toLowerCase());
		String platformString = systemPlatform != null ? systemPlatform.getName() : "<unknown>";
		if (sys == null) {
			sys = new AnObject(name);
			nameToObject.put(sys.getName().toLowerCase(), sys);
			if (aliases.size() > 0) {
				sys.setAttribute("aliases", aliases);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(datasourceName + ": Discovered " + sys.getName() + " as a '" + platformString + "'");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(datasourceName + ": Re-discovered " + sys.getName() + " as a '" + platformString + "'");
			}

			// combine any duplicates
			if (!sys.getName().equals(name) || aliases.size() > 0) {
				Set<String> aliasList = (Set<String>) sys.getAttribute("aliases");
				if (aliasList == null) {
					aliasList = new HashSet<>();
				}
				if (!sys.getName().equals(name)) {
					aliasList.add(name);
				}
				aliasList.addAll(aliases);
				sys.setAttribute("aliases", aliasList);
			}

			String currentPlatform = sys.getPlatform().getName().toLowerCase();
			String newPlatform = systemPlatform.getName().toLowerCase();

			// Combined systems: once a system is hybrid it stays hybrid. A system seen both as
			// esx_vm and as a platform whose name starts with windows, in either order, becomes
			// windows_hybrid, and the same holds for unix. For example, esx_vm first and then a
			// windows platform gives windows_hybrid.
			if (currentPlatform.contains("_hybrid")) {
				systemPlatform = platforms.get(currentPlatform);
			} 
			else if ((newPlatform.startsWith("windows") && currentPlatform.equals("esx_vm"))
					|| (newPlatform.equals("esx_vm") && currentPlatform.startsWith("windows"))) {
				systemPlatform = platforms.get("windows_hybrid");
			} 
			else if ((newPlatform.startsWith("unix") && currentPlatform.equals("esx_vm"))
					|| (newPlatform.equals("esx_vm") && currentPlatform.startsWith("unix"))) {
				systemPlatform = platforms.get("unix_hybrid");
			}
		}

		// This runs for both new and repeated systems, so a repeat that matches no hybrid rule
		// moves the system to the newer query's platform.
		sys.setPlatform(systemPlatform);
	}

	/**
	 * Fetches one metric for one object, or for no object. The caller's props are overlaid by the
	 * datasource properties for the object and interval, and summary defaults to false. The query
	 * is chosen from the query file by object type path, platform, metric path and schema, and
	 * null is returned when none matches.
	 */
	@Override
	public Data getDataDirectly(AnObject tlo, Interval ivl, Metric metric, Map<String, Object> props)
			throws InterruptedException {
		// A request cancelled before it starts clears the flag and fails fast, without borrowing a
		// connection.
		if (Thread.currentThread().isInterrupted()) {
			Thread.interrupted();
			throw new InterruptedException("Thread interrupted, data fetch cancelled.");
		}
		Data ret = null;
		Map<String, Object> queryProps = new HashMap<>(props);
		queryProps.put("bestFitInterval", new BestFitInterval());
		if (logger.isDebugEnabled()) {
			logger.debug("Retrieving data from datasource " + getName() + ", prio= " + getPriority());
			logger.debug("Interval = " + ivl);
		}

		// Datasource properties are added after the caller's, so on a key clash the datasource
		// value wins.
		queryProps.putAll(getDatasourceProps(tlo, ivl));
		if (!queryProps.containsKey("summary")) {
			logger.debug("Request is for summary type summary");
			queryProps.put("summary", "false");
		}

		try {
			Connection conn = getPooledConnection();
			ResultSet rs = null;
			try {

				String platformStr = "all";
				if (tlo != null && tlo.getPlatform() != null) {
					// The platform comes from this datasource's own copy of the object, found by
					// type and lower-cased name, so the platform discovered here is used rather
					// than the one the caller's object carries. Without an object, "all" is used.
					platformStr = this.getObject(tlo.getType(), tlo.getName().toLowerCase()).getPlatform().getName();
				}
				String typePath = tlo != null ? tlo.getType().getPath() : metric.getObjectType().getPath();
				Platform platform = getModule().getQueryFile().getPlatform(typePath, platformStr);
				String path = metric.getPath();

				SqlQuery query = getModule().getQueryFile().getMetricQuery(typePath, platform, path,
						getSchema());
				if (query == null) {
					if (logger.isInfoEnabled()) {
						logger.info(this + ": No matching query for platform='" + platform + "', metric=" + path);
					}
					return null;
				}

				String sql = applyTemplate(getVelocityEngine(), query.getSql(), queryProps, "SQL for " + path);

				if (logger.isDebugEnabled()) {
					logger.debug(this + ": SQL for " + path + " is\n" + sql);
				}

				String sqlHistoryDesc = "get-data: " + (tlo == null 
						? "<no-system>" 
								: tlo.getName()) + ", " + path + ", " + ivl;
				rs = executeSql(sql, queryProps, conn, sqlHistoryDesc, null);

				Class<? extends Data> metricDataType = metric.getDataType();
				logger.debug("Data type is " + metricDataType.getSimpleName());

				// A row processor takes precedence over the metric's data type: the rows become a
				// table with its Time column converted to dates, and the script produces the
				// result. Data types other than the four handled leave the result null.
				if (!StringUtils.isEmpty(query.getRowProcessor())) {
					TableData table = readTable(rs, metric.getName(), true, query.getProcessors());
					table.setMetric(metric); 
					table.setInterval(ivl);
					table.setObject(tlo);
					selectTimeReader(false, null).replaceTimeDateValues(table, "Time"); //TODO add column processors? 

					ret = processMetricPostProcessor(table, metric, query.getRowProcessor(), queryProps, ivl);
				} else if (metricDataType == Series.class) {
					ret = readSeries(metric, ivl, rs, query.getProcessors());
				} else if (metricDataType == SeriesArray.class) {
					ret = readSeriesArray(metric, ivl, tlo, rs, query.getProcessors());
				} else if (metricDataType == TableData.class) {
					ret = readTable(rs, metric.getName(), true, query.getProcessors());
					selectTimeReader(false, null).replaceTimeDateValues((TableData) ret, "Time");
				} else if (metricDataType == PropertyData.class) {
					ret = readPropertyData(metric, rs);
				}
			} finally {
				if (rs != null) {
					// executeSql leaves the final statement open behind its result set. Closing
					// that statement here also releases the result set before the connection goes
					// back to the pool.
					DBUtils.closeResource(rs.getStatement(), logger);
				}
				DBUtils.closeResource(conn, defaultAutoCommit, logger);
			}
		} catch (SQLException sqe) {
			if (logger.isTraceEnabled()) {
				logger.trace(this + ": Error getting data.", sqe);
			} else if (logger.isInfoEnabled()) {
				logger.info(this + ": Error getting data." + sqe.getMessage());
			}
			// After an SQL error a direct connection is tried. If it opens, the database is
			// reachable, the error is treated as no data and null is returned. If it fails, the
			// datasource goes to error, a refresh is scheduled and DatasourceException is thrown;
			// a missing driver class is ignored.
			try {
				createConnectionDirectly().close();
			} catch (ClassNotFoundException e) {
			} catch (SQLException ee) {
				String msg = this + ": Could not connect to database -> error";
				logger.error(msg);
				addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));

				moveToState(Status.error, true, null);
				scheduleRefreshTask(RefreshType.Inaccessible);

				throw new DatasourceException("could not connect during get-data()", this);
			}
		}
		// The result is stamped with the requested metric, interval and object, even when the
		// script or reader already set them.
		if (ret != null) {
			ret.setMetric(metric);
			ret.setInterval(ivl);
			ret.setObject(tlo);
		}
		return ret;
	}

	/**
	 * Runs SQL that may hold several statements separated by runs of three or more hyphens, and
	 * returns the open result set of the last part. The caller has already rendered the first
	 * part. Later parts are rendered again with a context that gains each earlier result, so one
	 * query can feed values into the next.
	 */
	private ResultSet executeSql(
			String sql, Map<String, Object> queryProps, Connection conn, String sqlHistoryDesc, Queue<Object> log)
					throws SQLException, InterruptedException {

		// Any run of three or more hyphens splits the text wherever it appears, so SQL meant as a
		// single statement must not contain one.
		String[] sqls = sql.split("-{3,}");
		ResultSet ret = null;
		Map<String, Object> context = new HashMap<>(queryProps);
		for (int i=0; i<sqls.length; ++i) {
			String s = sqls[i];
			if (i != 0) {
				s = applyTemplate(getVelocityEngine(), s, context, "query[" + i + "] for " + this);
			} 
			// A blank part runs nothing and adds no resultset variable; if it is the last part,
			// the method returns null.
			if (s.trim().length() == 0) {
				logger.debug("Query is blank - skipping");
			}
			else {
				ResultSet rs = executeSingleStatement(s, conn, sqlHistoryDesc, log);
				if (i == sqls.length-1) {
					ret = rs;
				} 
				else {
					TableData t;
					try {
						// Earlier parts are read fully into a table and their statements are
						// closed right away, so only the last part's statement stays open for the
						// caller.
						t = readTable(rs, "resultset" + i, true, null);
					}
					finally {
						if (rs != null) {
							DBUtils.closeResource(rs.getStatement(), logger);
						}
					}
					// Each earlier result is available to later parts as "resultset" followed by
					// its part index, counting from zero.
					context.put("resultset" + i, t);
					// Single-column results are also bound under their column name, lower-cased
					// with spaces turned into underscores. One row binds the value itself, quoted
					// when it is a string. Several rows bind a comma-separated list, so a column
					// "Host ID" with rows a and b gives host_id = 'a', 'b' for use in an IN
					// clause.
					if (t.getColumnCount() == 1 && t.getRowCount() > 0) {
						boolean isString = t.getColumnClass(0) == String.class;
						// Use the column name for convenience.
						String colName = t.getColumnName(0).toLowerCase().trim().replace(" ", "_");
						if (t.getRowCount() == 1) {
							if (!isString) {
								context.put(colName, t.getCell(0, 0));
							} 
							else {
								context.put(colName, "'" + t.getCell(0, 0) + "'");
							}
						} 
						else {
							String vals = "";
							for (int rowIndex = 0; rowIndex < t.getRowCount(); ++rowIndex) {
								Object obj = t.getCell(rowIndex, 0);
								if (obj != null) {
									if (rowIndex > 0) {
										vals += ", ";
									}
									if (isString) {
										vals += "'" + obj.toString() + "'";
									} 
									else {
										vals += obj.toString();
									}
								}
							}
							context.put(colName, vals);
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Runs one statement on the application's worker service and waits for it, so the calling
	 * thread can be interrupted while the database works. The statement is closed here only when
	 * no result set was obtained; otherwise the caller closes it through the result set.
	 */
	private ResultSet executeSingleStatement(String sql, Connection conn, String sqlHistoryDesc, Queue<Object> log)
			throws SQLException, InterruptedException {
		Statement statement = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(this + ": Executing SQL\n------------------------------\n" + sql);
			}
			addToSqlHistory(sqlHistoryDesc, sql);

			statement = DBUtils.createStatement(conn, fetchSize);
			// QueryTask receives a copy of the logging context map, so log lines written by the
			// worker carry the caller's context.
			Future<ResultSet> queryFuture = App.getWorkerService().submit(new QueryTask(statement, sql, MDC.getCopyOfContextMap()));
			rs = queryFuture.get();
			if (logger.isDebugEnabled()) {
				logger.debug(this + ": SQL ResultSet returned.");
			}
		} catch (InterruptedException e) {
			// An interrupt while waiting cancels the statement so the database stops the query.
			// The cancellation is noted in the message queue when one is given, and the interrupt
			// is rethrown.
			logger.info(this + ": Query interrupted - calling Statement.cancel()");
			if (log != null) {
				log.add("Query interrupted - calling Statement.cancel()");
			}
			if (statement != null) {
				statement.cancel();
			}
			throw e;
		} catch (ExecutionException e) {
			// Failures inside the task arrive wrapped. SQL errors are unwrapped and rethrown
			// unchanged so callers can handle them as SQL failures, while anything else becomes
			// DatasourceException.
			if (e.getCause() instanceof SQLException) {
				throw (SQLException) e.getCause();
			} else {
				throw new DatasourceException("Error executing query.", e.getCause(), this);
			}
		} finally {
			if (rs == null) {
				DBUtils.closeResource(statement, logger);
			}
		}
		return rs;
	}

	/**
	 * Public refresh entry point. It does nothing while the datasource is inactive, initializing
	 * or already refreshing, so refreshes started here do not overlap. Otherwise it runs a
	 * non-forced refresh with the current status as the old status.
	 */
	@Override
	public void refresh(boolean full) {
		Status s = getStatus();
		if (s == Status.inactive || s == Status.refreshing || s == Status.initializing) {
			return;
		}
		refresh(false, s, full);
	}

	/**
	 * Queues the refresh work on the executor and returns at once. oldStatus picks the path:
	 * inactive means the refresh follows connect, error means it re-initializes, and anything else
	 * is a routine refresh that shows refreshing. A full refresh rediscovers summary types and all
	 * objects; it is forced by the caller, by a schema change, or by any change in the data
	 * interval.
	 */
	protected void refresh(
			final boolean force, final Status oldStatus, final boolean fullRefresh) {

		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				boolean doFullRefresh = fullRefresh;
				boolean interrupted = false;
				Connection conn = null;
				try {
					// Platform-discovery mode ends the refresh through the error branch. When that
					// leaves the status at error, the finally block schedules a Deprecated
					// refresh.
					if (getModule().isPlatformDiscoveryMode()) {
						throw new Exception("Cannot connect datasources in platform-discovery mode");
					}

					List<String> errors = new ArrayList<>();

					// Discovery uses a direct connection rather than the pool, which may not exist
					// yet; the pool is created further down only if it is missing.
					conn = createConnectionDirectly();

					// A refresh from error announces re-initialization and moves to initializing,
					// and a routine refresh moves to refreshing. A refresh right after connect
					// keeps its current status.
					if (oldStatus == Status.inactive || oldStatus == Status.error) {
						if (oldStatus == Status.error) {
							moveToState(Status.initializing);
							String msg = "Refreshing while in error - attempting to re-initialize.";
							addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), msg), true);
						}
					} else {
						moveToState(Status.refreshing);
						addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Refresh started."), true);
					}

					// After connect this discovery has just been done. Otherwise tables, schema
					// and dynamic properties are read again, and a changed schema turns a partial
					// refresh into a full one.
					if (oldStatus != Status.inactive) {
						String oldSchema = getSchema();
						tables = discoverTables(conn);
						String newSchema = discoverSchema(conn);
						setSchema(newSchema);
						setDynamicProperties(discoverDynamicProperties(conn));
						if (!doFullRefresh && !Utils.equals(oldSchema, newSchema)) {
							String schemaString = newSchema == null ? "" : newSchema;
							addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "New schema detected: " + schemaString + ". Performing full refresh."));
							doFullRefresh = true;
						}
					}

					// The interval is rediscovered every time and compared with the stored one.
					// Any difference, such as new rows moving the end time, forces a full refresh,
					// and a failure to discover it fails the whole refresh.
					Interval newDataInterval = discoverInterval(conn);
					Interval existingIvl = null;

					if (getDatasourceState() != null) {
						existingIvl = getDatasourceState().getDataInterval();
					}
					if (!Utils.equals(existingIvl, newDataInterval)) {
						// Do a full refresh.
						doFullRefresh = true;
					}

					// databaseInterval is updated even when no full refresh follows.
					databaseInterval = newDataInterval;

					if (doFullRefresh) {
						// Summary types are read only for a full refresh and are passed on
						// together with the new objects.
						Set<String> newSummaries = discoverSummaryTypes(conn);
						/*
						 * Cleanup any object-types that don't exist within the
						 * current hierarchy so they aren't there, ie: there
						 * existed an alternative config in the table at
						 * server-startup time that has now been removed, so it
						 * no longer exists and should be completely
						 * unavailable.
						 */
						for (ObjectType type : getDeletedTypes(cachedValidState)) {
							// Listeners are told about removed systems only when the datasource is
							// already serving data and the removed type still had objects.
							Set<AnObject> objs = getObjects(type);
							if (Utils.isNotEmpty(objs)) {
								if ((getStatus() == Status.connected) || (getStatus() == Status.refreshing)) {
									DatasourceSystemsUpdatedEvent ev = new DatasourceSystemsUpdatedEvent(SqlDatasource.this);
									throwEvent(ev, true);
								}
							}
							removeMetricSupport(type);
							cachedValidState.setObjects(type, null);
						}
						// Each child type of the object hierarchy is rebuilt into a new map, and
						// non-persistent types keep an empty one. While serving data, the new
						// objects are compared with the old ones through discoverStateChanges;
						// otherwise they go straight into the cached state with the new interval
						// and summary types.
						for (ObjectType type : getModule().getObjectHierarchy().getChildren()) {
							Map<String, AnObject> objNameMap = new HashMap<>();

							if (type.isPersistent()) {
								// A persistent type that passes none of the filters gets no
								// objects, only an entry in the errors list reported with the new
								// state.
								if (passesAnyFilters(type)) {
									discoverObjectsAndProperties(type, conn, getVelocityEngine(), errors, objNameMap);
								} else {
									String msg = SqlDatasource.this + ": Filtered out Object-type (" + type.getPath() + ") Discovery Queries";
									errors.add(msg);
									logger.warn(msg);
								}
							}
							if ((getStatus() == Status.connected) || (getStatus() == Status.refreshing)) {
								discoverStateChanges(type, objNameMap, newDataInterval, newSummaries, errors);
							} else {
								cachedValidState.setObjects(type, objNameMap);
								cachedValidState.setDataInterval(newDataInterval);
								cachedValidState.setSummaryTypes(newSummaries);

								populateMetricSupport(type, objNameMap);
							}
						}
						// The state cache is flushed once, after all types are rebuilt.
						flushStateCache();
					}

					// A connect that failed before building the pool, or a cleanup, leaves cpds
					// null, so the first successful refresh creates it.
					if (cpds == null) {
						cpds = createConnectionPool();
					}

					// Errors gathered during discovery travel with the connected state rather than
					// failing the refresh.
					moveToState(Status.connected, true, errors);

					if (oldStatus == Status.inactive) {
						addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Connected."));
					} else {
						addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Refresh complete."), true);
					}
				} catch (InterruptedException ie) {
					// An interrupted refresh changes no state and schedules nothing.
					interrupted = true;
				} catch (Exception e) {
					logger.error("Error during discovery for datasource '" + getName() + "' - " + e.getLocalizedMessage());

					// Failures are shown as messages unless the datasource is inactive. A first
					// refresh that was not forced returns it to inactive; any other failure leaves
					// it in error.
					if (getStatus() != Status.inactive) {
						addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), e.getMessage()));
						if (e instanceof IllegalSchemaException) {
							String inst = (String) getProperties().get("instance");
							String user = (String) getProperties().get(USER);
							addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(),
									"No schema detected for instance='" + inst + "', user='" + user + "' : " + e.getMessage()));
						}

						if (oldStatus == Status.inactive && !force) {
							moveToState(Status.inactive, true, null);
						} else {
							moveToState(Status.error, true, null);
						}
					}
				} finally {
					// The direct connection is closed on every path. It is null when opening it
					// failed, which the scheduling below uses to tell Inaccessible from NoData.
					DBUtils.closeResource(conn, logger);
					if (!interrupted) {
						// The next refresh depends on the status. In error it is Deprecated in
						// platform-discovery mode, Inaccessible without a connection and NoData
						// otherwise. When connected it is Daily, or PollForExpectedData in
						// historical or realtime mode while the data is not current. In any other
						// status a null type is passed.
						RefreshType refresh = null;
						if (getStatus() == Status.error) {
							if (getModule().isPlatformDiscoveryMode()) {
								refresh = RefreshType.Deprecated;
							} else if (conn == null) {
								refresh = RefreshType.Inaccessible;
							} else {
								refresh = RefreshType.NoData;
							}
						} else if (getStatus() == Status.connected) {
							refresh = RefreshType.Daily;
							if ((SqlDatasource.this.mode == UpdateMode.HISTORICAL || SqlDatasource.this.mode == UpdateMode.REALTIME)
									&& !isDataCurrent()) {
								refresh = RefreshType.PollForExpectedData;
							}
						}
						scheduleRefreshTask(refresh);
					}
				}
			}
		});
	}

	/**
	 * Runs one discovery query for a type and merges each row into existingObjects, keyed by
	 * lower-cased name for top-level types and by lower-cased path otherwise. The query's optional
	 * script row processor sees the row's columns and can change them or return an action name,
	 * and the action decides how the row is combined with an object already known. Errors are
	 * collected into errors and the optional message queue instead of being thrown.
	 */
	public void executeDiscoveryQuery(SqlQuery query, ScriptEngine engine, Map<String, Object> queryProps, ObjectType type,
			Map<String, AnObject> existingObjects, Connection conn, ConcurrentLinkedQueue<Object> messages, List<String> errors,
			Map<String, Map<String, AnObject>> refObjs, Map<String, AnObject> tloAliasMap) {

		ResultSet rs = null;
		boolean lastDateWarned = false;
		try {
			if (engine == null) {
				engine = App.getGroovyEngine();
			}
			if (queryProps == null) {
				queryProps = new HashMap<String, Object>();
			}
			// Datasource properties are written into the map the caller passed, so the same map
			// carries them to the caller's later queries.
			queryProps.putAll(getDatasourceProps(null, null));

			String sqlHistoryDesc = "discover " + type + ": " + query.getMetricPath() + " "
					+ (query.getSchema() == null ? "Any Schema" : query.getSchema());
			logger.debug(sqlHistoryDesc);
			String sql = applyTemplate(getVelocityEngine(), query.getSql(), queryProps, "");
			rs = executeSql(sql, queryProps, conn, sqlHistoryDesc, messages);
			TableData propTable = readTable(rs, "extra-props", false, query.getProcessors());

			log(messages, EventMessage.Type.INFO, "Number of rows returned from last query: " + propTable.getRowCount());

			if (!propTable.hasData()) {
				return;
			}
			if (propTable != null) {
				TimeReader reader = selectTimeReader(false, null);
				// Values in a last_date column are converted from the stored time format to dates
				// before any script sees them.
				reader.replaceTimeDateValues(propTable, "last_date");
			}
			List<String> columnNames = new ArrayList<>(propTable.getColumnCount());
			// Column names become script-friendly keys: lower-cased, with spaces and hyphens
			// turned into underscores, so "Last-Seen Date" becomes last_seen_date.
			for (TableColumn column : propTable.getColumnsDefs()) {
				String columnName = column.getName().toLowerCase();
				columnName = columnName.replace(' ', '_');
				columnName = columnName.replace('-', '_');
				columnNames.add(columnName);
			}
			String firstCol = columnNames.get(0);

			ViewLogger vl = ViewLogger.getNew();
			vl.enableAll();

			for (int rowIndex = 0; rowIndex < propTable.getRowCount(); ++rowIndex) {
				List<Object> row = propTable.getRow(rowIndex);
				Map<String, Object> systemValues = new HashMap<>();
				for (int i = 0; i < columnNames.size(); ++i) {
					systemValues.put(columnNames.get(i), row.get(i));
				}

				if (messages != null) {
					messages.add("------------------------------------------------");
					messages.add("row=" + systemValues);
				}
				// Without a row processor, every row is added with _add.
				RowProcessorAction action = RowProcessorAction._add;

				if (query.getRowProcessor() != null) {
					Bindings bindings = engine.createBindings();
					// The action constants are bound under their own names, so a script can
					// return, for example, _ignore.
					for (RowProcessorAction a : RowProcessorAction.values()) {
						bindings.put(a.name(), a);
					}

					for (int i = 0; i < columnNames.size(); ++i) {
						bindings.put(columnNames.get(i), row.get(i));
					}
					// A copy of the bindings taken before the script runs, used only to report
					// which values the script changed.
					Map origProps = new HashMap(bindings);
					bindings.put(type.getPluralName(), existingObjects);
					// The known objects are bound under the type's plural name. For type names
					// ending in y they are also bound under the name plus s, so a type named
					// policy is also visible as policys.
					if (type.getName().endsWith("y")) {
						bindings.put(type.getName() + "s", existingObjects);
					}

					String sysname = null;
					String nameColumnName = getNameColumnName(columnNames, type.getName(), firstCol);
					if (systemValues.get(nameColumnName) != null) {
						sysname = systemValues.get(nameColumnName).toString();
					}
					AnObject existingObject = null;
					if (sysname != null) {
						existingObject = existingObjects.get(sysname.toLowerCase().trim());
					}
					String existingObjStr = "existing" + StringUtils.capitalize(type.getName());
					bindings.put(existingObjStr, existingObject);
					bindings.put("platforms", getModule().getQueryFile());
					bindings.put("logger", vl);
					bindings.put("datasource_name", getName());
					bindings.put("datasource_type", dbType);
					bindings.put("surveyor", new SurveyorAPI());

					Object evalResult = null;
					try {
						evalResult = engine.eval(query.getRowProcessor(), bindings);

						if (evalResult != null) {
							// A result that names no action leaves the action at _add.
							try {
								action = RowProcessorAction.valueOf(evalResult.toString());
							} catch (Exception e) {}
						}
						outputToLog(vl, messages);
						log(messages, EventMessage.Type.INFO, "return type=" + action);
						// _ignore drops the row. A row whose name differs from the matched
						// object's name, such as WEB1 for a known web1, still records that
						// spelling as an alias.
						if (action == RowProcessorAction._ignore) {
							String name = sysname;
							if (existingObject != null && !name.equals(existingObject.getName())) {
								Set<String> aliases = (Set<String>) existingObject.getAttribute("aliases");
								if (aliases == null) {
									aliases = new HashSet<>();
									existingObject.setAttribute("aliases", aliases);
								}
								aliases.add(name);
							}
							continue;
						}

						// From here on, the bindings, including any changes the script made,
						// become the row's values once the helper entries and action constants are
						// taken out.
						systemValues = bindings;
						systemValues.remove(type.getPluralName());
						systemValues.remove("logger");
						systemValues.remove("surveyor");
						systemValues.remove(existingObjStr);
						systemValues.remove("platforms");
						systemValues.remove("datasource_name");
						systemValues.remove("datasource_type");
						Object lastDate = systemValues.get("last_date");
						// A last_date that the script left as a non-date is dropped, and the
						// warning is given once per query run.
						if (lastDate != null && !(lastDate instanceof Date)) {
							if (!lastDateWarned) {
								String msg = "'last_date' property is not a Java Date in '" + query.getQueryName() + "' query - prop removed";
								log(messages, EventMessage.Type.ERROR, msg);
								addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), "ERROR: " + msg), true);
								lastDateWarned = true;
							}
							systemValues.remove("last_date");
						}

						for (RowProcessorAction a : RowProcessorAction.values()) {
							systemValues.remove(a.name());
						}

						if (messages != null) {
							Map<String, Object> newProps = new HashMap<>(systemValues);
							Map changedProps = new HashMap();
							for (String key : newProps.keySet()) {
								// Values are compared by reference, so only values the script
								// replaced show as changed.
								if (origProps.get(key) != newProps.get(key)) {
									changedProps.put(key, newProps.get(key));
								}
							}
							messages.add("changed=" + changedProps);
						}
					} catch (Exception ee) {
						// A failing script still lets the row be processed below, with the values
						// and action as they stood when it failed. The errors list skips a message
						// equal to the last one, so a script that fails on every row is reported
						// once.
						if (errors != null) {
							String msg = "Row Processor: " + ee.getMessage();
							if (errors.size() == 0 || !errors.get(errors.size() - 1).equals(msg)) {
								errors.add(msg);
							}
						}
						outputToLog(vl, messages);
						log(messages, EventMessage.Type.ERROR, "Error executing row-processor " + query.getMetricPath() + ": "
								+ ee.getMessage());
					}
				}
				// A row that cannot be merged is logged and skipped, and later rows still run.
				try {
					processSystemRow(type, existingObjects, action, systemValues, firstCol, messages, refObjs, tloAliasMap);
					outputToLog(vl, messages);
				}
				catch (Exception ee) {
					logger.warn(this + ": Error processing row-processor results: " + ee.getMessage());
					log(messages, EventMessage.Type.ERROR, ee.getMessage() + " props=" + systemValues);
					logger.debug(ee);
				}
			}
		} catch (Exception e) {
			// Failures of the whole query, such as SQL errors, are reported once under the query's
			// metric path and end only this query.
			if (errors != null) {
				errors.add("Query Group " + query.getMetricPath() + " : " + e.getMessage());
			}
			logger.warn(e.getMessage());
			if (!(e instanceof SQLException)) {
				logger.debug(e);
			}
			log(messages, EventMessage.Type.ERROR, e.getMessage());
		} finally {
			if (rs != null) {
				try {
					DBUtils.closeResource(rs.getStatement(), logger);
				} catch (SQLException e) {}
			}
		}
	}

	/**
	 * Picks the column that holds object names: name if present, otherwise the column named after
	 * the type, otherwise the first column. For columns host, name and os of type host it returns
	 * name.
	 */
	private static String getNameColumnName(Collection<String> columnNames, String typeName, String firstCol) {
		String ret = null;
		if (columnNames.contains("name")) {
			ret = "name";
		} 
		else if (columnNames.contains(typeName)) {
			ret = typeName;
		} 
		else {
			ret = firstCol;
		}
		return ret;
	}

	/**
	 * Drains the messages the script logged. With a queue, they all go to it as text. Without one,
	 * INFO, DEBUG, WARN and TRACE messages go to the class logger, with WARN written at info
	 * level.
	 */
	private void outputToLog(ViewLogger vl, Queue<Object> messages) {
		for (EventMessage em : vl.pollAll()) {
			if (messages == null) {
				if (em.getType() == EventMessage.Type.INFO) {
					logger.info(em.getMessage());
				}
				if (em.getType() == EventMessage.Type.DEBUG) {
					logger.debug(em.getMessage());
				}
				if (em.getType() == EventMessage.Type.WARN) {
					logger.info(em.getMessage());
				}
				if (em.getType() == EventMessage.Type.TRACE) {
					logger.trace(em.getMessage());
				}
			} else {
				messages.add(em.getMessage());
			}
		}
	}

	/**
	 * Adds the message to the queue when there is one, prefixed "Error:" or "Warn:" by type. It
	 * always writes the message to the class logger as well, where anything other than WARN and
	 * ERROR, including INFO, is logged at debug level.
	 */
	private void log(Queue<Object> log, EventMessage.Type type, String msg) {
		if (log != null) {
			if (type == EventMessage.Type.ERROR) {
				log.add("Error: " + msg);
			} else if (type == EventMessage.Type.WARN) {
				log.add("Warn: " + msg);
			} else {
				log.add(msg);
			}
		}
		if (type == EventMessage.Type.WARN) {
			logger.warn(this + ": " + msg);
		} else if (type == EventMessage.Type.ERROR) {
			logger.error(this + ": " + msg);
		} else {
			logger.debug(this + ": " + msg);
		}
	}

	/**
	 * Runs each discovery query of the type for the current schema into systems, opening a direct
	 * connection when none is given. Errors are only logged. Afterwards, any object without a
	 * platform gets UNKNOWN, and objects with blank names are removed.
	 */
	protected void discoverObjectsAndProperties(ObjectType type, Connection conn, VelocityEngine velocityEngine, List<String> errors,
			Map<String, AnObject> systems) {
		try {
			if (conn == null) {
				conn = createConnectionDirectly();
			}
			if (velocityEngine == null) {
				velocityEngine = getVelocityEngine();
			}
			List<SqlQuery> queries = getModule().getQueryFile().getDiscoveryQueriesToExecute(type.getPath(), getSchema());
			Map<String, Object> queryProps = new HashMap<String, Object>();
			queryProps.putAll(getDatasourceProps(null, null));
			ScriptEngine engine = App.getGroovyEngine();

			for (SqlQuery query : queries) {
				executeDiscoveryQuery(query, engine, queryProps, type, systems, conn, null, errors, null, null);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
		}

		Iterator<AnObject> it = systems.values().iterator();
		while (it.hasNext()) {
			AnObject system = it.next();
			if (system.getPlatform() == null) {
				system.setPlatform(Platform.UNKNOWN);
			}

			if (system.getName().trim().length() == 0) {
				it.remove();
			}
		}

	}

	/**
	 * Merges one processed row into the map of known objects. Top-level types are matched by
	 * lower-cased name and created or combined through setPropsOnSystem. Child types get a path
	 * built from their own name and their parents' names and are stored under that lower-cased
	 * path.
	 */
	private void processSystemRow(
			ObjectType type, Map<String, AnObject> existingObjs, RowProcessorAction action, Map<String, Object> rowValues, String firstCol,
			Queue<Object> log, Map<String, Map<String, AnObject>> refObjs, Map<String, AnObject> tloAliasMap) {
		String nameColumnName = getNameColumnName(rowValues.keySet(), type.getName(), firstCol);
		String objName = null;
		if (rowValues.get(nameColumnName) != null) {
			objName = rowValues.get(nameColumnName).toString();
		}
		// A missing name, or a blank one from a column other than the first, falls back to the
		// first column. For columns host and name, a blank name with host db1 names the object
		// db1.
		if (objName == null || (objName.trim().length() == 0 && nameColumnName != firstCol)) {
			nameColumnName = firstCol;
			if (rowValues.get(nameColumnName) != null) {
				objName = rowValues.get(nameColumnName).toString();
			}
		}
		if (objName == null || objName.trim().length() == 0) {
			log.add("Error: No " + type.getName() + " name could be determined for this row - skipping");
			return;
		}
		objName = objName.trim();
		String platform = null;
		if (rowValues.get("platform") != null) {
			platform = rowValues.get("platform").toString();
		}
		Platform p = null;
		if (platform != null) {
			// The platform value is looked up lower-cased under the type's path. An unknown name
			// leaves p null, and a new object then gets UNKNOWN.
			p = getType().getModule().getQueryFile().getPlatform(type.getPath(), platform.toLowerCase());
		}

		AnObject existingObj = null;
		if (type.isTopLevel()) {
			// process aliases into a list of strings
			Set<String> aliases = buildAliases(rowValues, existingObj != null ? existingObj.getName() : objName);

			// Alias columns have just been taken out of the row, so they never become ordinary
			// properties. The object is matched by lower-cased name.
			existingObj = existingObjs.get(objName.toLowerCase());
			if (existingObj == null) {
				if (p == null) {
					p = Platform.UNKNOWN;
					log(log, EventMessage.Type.INFO, "Warn: Creating " + type.getName() + " with UNKNOWN platform");
				}
				log(log, EventMessage.Type.DEBUG, "Discovered '" + objName + "'");
				AnObject sys = new AnObject(objName);
				sys.setType(type);
				sys.setPlatform(p);
				// The platform is set from p directly, so the raw platform value is removed before
				// the remaining values are written with _overwrite.
				rowValues.remove("platform");
				existingObjs.put(sys.getName().toLowerCase(), sys);
				setPropsOnSystem(sys, rowValues, aliases, RowProcessorAction._overwrite, nameColumnName);
			} else {
				String msg = "Re-discovered '" + objName + "' combining props with " + action;
				log(log, EventMessage.Type.DEBUG, msg);
				setPropsOnSystem(existingObj, rowValues, aliases, action, nameColumnName);
			}
		} else {
			List<String> names = new ArrayList<String>();
			// Walks from this type up to the root. Each parent level's name is read from the
			// column named after that level, and this level's name from the name column; names are
			// collected child first.
			for (ObjectType t = type; !t.isRoot(); t = t.getParent()) {
				String typeColumnName = t.getName();
				if (t == type) {
					typeColumnName = nameColumnName;
				}
				String s = (String) rowValues.get(typeColumnName);
				s = s.trim();
				if (t.isTopLevel() && s != null) {
					// A top-level name this datasource does not know is translated through
					// tloAliasMap, so a row naming db1-alt, an alias of db1, is filed under db1.
					if (getObject(t, s.trim().toLowerCase()) == null) {
						AnObject unaliasedTLO = tloAliasMap.get(s);
						if (unaliasedTLO != null) {
							s = unaliasedTLO.getName();
						}
					}
				}
				names.add(s);
			}
			AnObject obj = DataUtils.getObject(names, type, refObjs);
			existingObjs.put(obj.getPath().toLowerCase(), obj);

			log(log, EventMessage.Type.DEBUG, "Discovered '" + obj.getPath() + "'");
		}
	}

	/**
	 * Collects trimmed, non-blank alias values that differ from name. Every alias key is removed
	 * from the map, even when its value is skipped.
	 */
	private Set<String> buildAliases(Map<String, Object> systemValues, String name) {
		Set<String> ret = new HashSet<>(2);
		Set<String> itemsToRemove = new HashSet<>(2);

		for (Map.Entry<String, Object> e : systemValues.entrySet()) {
			if (e.getKey().startsWith("alias")) {
				String alias = (String) e.getValue();
				if (alias != null) {
					alias = alias.trim();
					if (alias.length() > 0 && !alias.equals(name)) {
						ret.add(alias.trim());
					}
				}
				itemsToRemove.add(e.getKey());
			}
		}

		for (String i : itemsToRemove) {
			systemValues.remove(i);
		}

		return ret;
	}

	/**
	 * Writes a row's values onto an object. _replace first clears the properties, keeps the old
	 * platform unless the row names a known one, and then acts as _overwrite. Under _add,
	 * properties that already have a value are kept, and the platform is kept unless it is
	 * unknown; _overwrite writes every value.
	 */
	private void setPropsOnSystem(AnObject system, Map<String, Object> systemValues, Set<String> aliases, RowProcessorAction action, String nameColumnName) {
		assert action != RowProcessorAction._ignore;

		if (action == RowProcessorAction._replace) {
			Platform p = system.getPlatform();
			system.getProperties().clear();
			String newPlatformStr = (String) systemValues.get("platform");
			if (newPlatformStr != null) {
				Platform newPlatform = getModule().getQueryFile().getPlatform(system.getType().getPath(),
						newPlatformStr.toLowerCase());
				if (newPlatform != null) {
					p = newPlatform;
				}
			}
			system.setPlatform(p);
			action = RowProcessorAction._overwrite;
		}

		// A row spelling of the name that differs from the object's name becomes an alias.
		String newName = ((String) systemValues.get(nameColumnName)).trim();
		if (!system.getName().equals(newName)) {
			aliases.add(newName);
		}
		// When aliases show that two identities are being merged, last_date and last_config keep
		// the later of the two dates, so merging an older row does not move them back.
		if (!aliases.isEmpty()) {
			Object lastDateFirst = system.getProperty("last_date");
			Object lastDateSecond = systemValues.get("last_date");
			if (lastDateFirst != null && lastDateSecond != null) {
				if (((Date) lastDateFirst).after((Date) lastDateSecond)) {
					systemValues.put("last_date", lastDateFirst);
				} else {
					systemValues.put("last_date", lastDateSecond);
				}
			}
			Object lastConfigFirst = system.getProperty("last_config");
			Object lastConfigSecond = systemValues.get("last_config");
			if (lastConfigFirst != null && lastConfigSecond != null) {
				if (((Date) lastConfigFirst).after((Date) lastConfigSecond)) {
					systemValues.put("last_config", lastConfigFirst);
				} else {
					systemValues.put("last_config", lastConfigSecond);
				}
			}

			Set<String> existingAliases = (Set<String>) system.getAttribute("aliases");
			if (existingAliases == null) {
				existingAliases = new HashSet<>();
			}
			existingAliases.addAll(aliases);
			system.setAttribute("aliases", existingAliases);
		}

		for (Map.Entry<String, Object> e : systemValues.entrySet()) {
			String propName = e.getKey();
			Object propValue = e.getValue();

			if (action == RowProcessorAction._add) {
				if (system.getProperty(propName) != null) {
					continue;
				}
				if (propName.equals("platform") && system.getPlatform() != null
						&& !system.getPlatform().getName().equalsIgnoreCase("unknown")) {
					continue;
				}
			}
			// Null values are skipped, so a missing value does not clear a property, and the name
			// column is not stored as a property.
			if (propValue == null || propName.equals(nameColumnName)) {
				continue;
			}

			// A platform value sets the object's platform when it resolves and is not stored as a
			// property. platformType is accepted only as a Platform object.
			if (propName.equals("platform")) {
				Platform newPlatform = null;
				if (propValue instanceof Platform) {
					newPlatform = (Platform) propValue;
				} else if (propValue instanceof String) {
					newPlatform = getModule().getQueryFile().getPlatform(((String) propValue).toLowerCase());
				}

				if (newPlatform != null) {
					system.setPlatform(newPlatform);
				}

				continue;
			}
			if (propName.equals("platformType")) {
				if (propValue instanceof Platform) {
					system.setPlatform((Platform) propValue);
				}
				continue;
			}

			// Strings are trimmed, and a blank one is stored as null, so under _overwrite a blank
			// value replaces the old one with null.
			if (propValue instanceof String) {
				String propString = (String) propValue;
				propString = propString.trim();
				propValue = propString.length() == 0 ? null : propString;
			}

			system.getProperties().put(propName, propValue);
		}
	}

	/**
	 * Runs the datasource-property queries for the schema and returns the values their row
	 * processors leave behind. Each value left in the bindings, the row's own columns included, is
	 * kept when it is not null or blank. It is also added to queryProps so later queries can use
	 * it in their templates. Queries without a row processor contribute nothing.
	 */
	protected Map<String, Object> discoverDynamicProperties(Connection conn) throws InterruptedException, SQLException {
		Map<String, Object> ret = new HashMap<>();
		ViewLogger vl = ViewLogger.getNew();
		vl.enableAll();
		List<SqlQuery> queries = getModule().getQueryFile().getDatasourcePropQueriesToExecute(getSchema());
		Map<String, Object> queryProps = new HashMap<String, Object>();
		queryProps.putAll(getDatasourceProps(null, null));
		for (SqlQuery query : queries) {
			ResultSet rs = null;
			String sql = null;
			try {
				sql = StringUtils.applyTemplate(getVelocityEngine(), queryProps, "datasource property discovery for " + getName(), query.getSql());
				String sqlHistoryDesc = "datasource-props: " + query.getMetricPath() + " "
						+ (query.getSchema() == null ? "Any Schema" : query.getSchema());
				rs = executeSql(sql, queryProps, conn, sqlHistoryDesc, null);
				TableData propTable = readTable(rs, "datasource-props", false, query.getProcessors());
				if (!propTable.hasData()) {
					continue;
				}
				List<String> columnNames = new ArrayList<String>(propTable.getColumnCount());
				for (TableColumn column : propTable.getColumnsDefs()) {
					String colName = column.getName().toLowerCase();
					colName = colName.replace(' ', '_');
					colName = colName.replace('-', '_');
					columnNames.add(colName);
				}
				ScriptEngine engine = App.getGroovyEngine();
				// One set of bindings serves all rows of a query, so a value from an earlier row
				// stays bound unless a later row overwrites it.
				Bindings bindings = engine.createBindings();
				for (int rowIndex = 0; rowIndex < propTable.getRowCount(); ++rowIndex) {
					List<Object> row = propTable.getRow(rowIndex);
					if (query.getRowProcessor() == null) {
						continue;
					}

					RowProcessorAction action = RowProcessorAction._add;
					bindings.put("logger", vl);
					// The values found so far are offered to the script as existingVariables, or
					// null before the first one. Entries the script puts into that map are copied
					// back below.
					if (ret.size() != 0) {
						bindings.put("existingVariables", ret);
					} else {
						bindings.put("existingVariables", null);
					}
					for (int i = 0; i < columnNames.size(); ++i) {
						bindings.put(columnNames.get(i), row.get(i));
					}

					Object evalResult = null;
					try {
						evalResult = engine.eval(query.getRowProcessor(), bindings);

						if (evalResult != null) {
							try {
								action = RowProcessorAction.valueOf(evalResult.toString());
							} catch (IllegalArgumentException e) {}
						}

						// _ignore skips the row's values; a result naming no action keeps _add.
						if (action == RowProcessorAction._ignore) {
							continue;
						}
						Bindings values = bindings;
						values.remove("logger");
						Map<String, Object> existingVariables = null;
						for (Map.Entry<String, Object> entry : values.entrySet()) {
							if (entry.getKey().equals("existingVariables")) {
								existingVariables = (Map<String, Object>) entry.getValue();
								continue;
							}
							Object value = entry.getValue();
							if (value instanceof String) {
								value = ((String) value).trim();
								value = ((String) value).length() == 0 ? null : (String) value;
							}
							if (value != null) {
								ret.put(entry.getKey(), value);
								queryProps.put(entry.getKey(), value);
							}
						}

						if (existingVariables != null) {
							for (Map.Entry<String, Object> entry : existingVariables.entrySet()) {
								Object value = entry.getValue();
								if (value instanceof String) {
									value = ((String) value).trim();
									value = ((String) value).length() == 0 ? null : (String) value;
								}
								if (value != null) {
									ret.put(entry.getKey(), value);
								}
							}
						}
					} catch (Exception ee) {
						// Script errors for a row are only debug-logged, and the next row is
						// tried.
						logger.debug(ee.getMessage());
					}
				}
			} catch (Exception e) {
				// Query-level failures are logged by cause: a template that did not render, SQL
				// that failed, or a script error. The next query still runs.
				if (sql == null) {
					logger.warn("Error evaluating datasource-prop-discovery template: " + query.getMetricPath());
				} 
				else if (e instanceof SQLException) {
					logger.warn("Error executing datasource-prop-discovery SQL: " + query.getMetricPath() + "\n" + sql, e);
				} 
				else if (e instanceof ScriptException) {
					logger.warn("Error in row-processor for datasource-prop-discovery: " + query.getMetricPath() + "\n" + query.getRowProcessor(), e);
				}
			} finally {
				if (rs != null) {
					DBUtils.closeResource(rs.getStatement(), logger);
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the non-null first-column values of the summary-types query as strings. An absent or
	 * blank query gives an empty set, SQL and other errors are logged and give what was read, and
	 * interrupts propagate.
	 */
	private Set<String> discoverSummaryTypes(Connection conn) throws InterruptedException {
		Set<String> ret = new HashSet<>();
		SqlQuery query = getModule().getQueryFile().getSummaryTypesQuery(getSchema());
		if (query == null) {
			return ret;
		} else if (query.getSql().trim().length() == 0) {
			return ret;
		}
		String sql = applyTemplate(getVelocityEngine(), query.getSql(), getDatasourceProps(null, null), "summary-types query for " + this);
		addToSqlHistory("summary-types:", sql);
		Statement statement = null;
		try {
			statement = DBUtils.createStatement(conn, fetchSize);
			statement.execute(sql);
			ResultSet rs = statement.getResultSet();
			TableData table = readTable(rs, "", false, query.getProcessors());
			DBUtils.closeResource(rs, logger);
			for (int i = 0; i < table.getRowCount(); ++i) {
				List<?> row = table.getRow(i);
				if (row.get(0) != null) {
					ret.add(row.get(0).toString());
				}
			}
		} catch (SQLException sqe) {
			logger.warn(this + " Could not execute summary-type query\n" + sql);
			DBUtils.logSQLExceptionChain(sqe, logger, Level.WARN);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
		} finally {
			DBUtils.closeResource(statement, logger);
		}
		return ret;
	}

	/**
	 * Chooses how time columns are read, based on the module's date storage format. Column
	 * processors reach only the split-string reader used for the remaining formats, and each
	 * reader gets this datasource's time zone.
	 */
	public TimeReader selectTimeReader(
			boolean timeOptional, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {
		TimeReader reader;
		switch (getModule().getDateStorageFormat()) {
		case datestamp:
			reader = new TimestampTimeReader();
			break;
		case epoch_seconds:
			reader = new EpochSecondsTimeReader();
			break;
		case century:
			reader = new CenturyTimeReader();
			break;
		default:
			reader = new SplitStringTimeReader(getDateFormat(), Calendar.getInstance(), colProcs);
			break;
		}
		reader.setTimezone(getTimeZone());
		return reader;
	}

	/**
	 * Reads a single series from rows with time columns and a V value column. Points go into an
	 * XYSeries created with auto-sort on and duplicate x values off. An SQL error partway through
	 * is logged, and the points read so far are returned.
	 */
	Series readSeries(Metric m, Interval ivl, ResultSet rs, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) throws InterruptedException {
		Series ret = new Series(m != null ? m.getName() : "");
		ret.setUnits(m != null ? m.getUnits() : "");
		XYSeries xy = new XYSeries(ret.getName(), true, false);
		TimeReader reader = selectTimeReader(false, colProcs);
		int count = 0;
		List<Date> problemDates = new ArrayList<>();
		long startTime, totalResultSetFetchTime = 0;
		try {
			startTime = System.nanoTime();
			// Only time spent in rs.next is counted: the stopwatch restarts after each row is
			// processed. The total is added to the current view execution when there is one.
			while (rs.next()) {
				totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
				++count;
				// Interrupts are checked every 100 rows.
				checkForInterrupt(count, rs);
				Date theDate = reader.readTimeDateValues(rs);
				XYDataItem dataItem = readSeriesVal(rs, colProcs, theDate);
				if (dataItem != null) {
					addPointToXYSeries(dataItem, xy, theDate, ivl, problemDates);
				}
				startTime = System.nanoTime();
			}
			totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
		} catch (SQLException sqe) {
			DBUtils.logSQLExceptionChain(sqe, logger, Level.WARN);
		}
		ViewExecution ve = ReportGenerator.getCurrentExec();
		if (ve != null) {
			ve.addResultSetFetchTime(totalResultSetFetchTime);
		}
		logProblemDates(problemDates);
		if (logger.isDebugEnabled()) {
			logger.debug("total result set fetch time (in ms): " + totalResultSetFetchTime / 1000000);
			logger.debug("Query returned " + count + " rows");
		}
		ret.setSeries(xy);
		return ret;
	}

	/**
	 * Reads a multi-series result. Each row's INSTANCE column, trimmed and passed through the
	 * column processors, picks or creates the series that receives the point, and each series gets
	 * a child object of type INSTANCE under the given system. A row that fails is logged and
	 * skipped, and the array is finished with removeEmpties and updateStats.
	 */
	private SeriesArray readSeriesArray(Metric m, Interval ivl, AnObject sys, ResultSet rs, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs)
			throws InterruptedException {
		SeriesArray ret = new SeriesArray(m != null ? m.getName() : "");
		Map<String, Series> nameToSeries = new HashMap<>();
		TimeReader reader = selectTimeReader(false, colProcs);
		int count = 0;
		List<Date> problemDates = new ArrayList<>();
		long startTime, totalResultSetFetchTime = 0;
		try {
			startTime = System.nanoTime();
			while (rs.next()) {
				totalResultSetFetchTime += System.nanoTime() - startTime;
				++count;
				checkForInterrupt(count, rs);
				String name = null;
				try {
					Date theDate = reader.readTimeDateValues(rs);
					XYDataItem dataItem = readSeriesVal(rs, colProcs, theDate);
					String instance = null;
					try {
						instance = rs.getString("INSTANCE");
					} catch (SQLException instanceException){
						// A result without an INSTANCE column stops at the first row with a
						// warning message and returns the array as built so far, which is still
						// empty.
						String msg = "Error processing query for metric " + m.getName() + ".  Metric is defined as a multi-series but does not contain an " +
								"'INSTANCE' column in the SQL.";
						addMessage(new EventMessage(EventMessage.Type.WARN, new Date(), msg));
						return ret;
					}
					name = (String) applyProcessors(instance.trim(), "INSTANCE", String.class, colProcs);
					Series series = nameToSeries.get(name);
					if (series == null) {
						series = new Series(name);
						series.setValuesNoUpdate(new XYSeries(name, true, false)); // allow empty
						series.setMetric(m);
						series.setInterval(ivl);
						series.setObject(new AnObject(name, ObjectType.INSTANCE, sys));
						series.setUnits(m.getUnits());
						nameToSeries.put(name, series);
						ret.add(series);
					}

					if (dataItem != null) {
						addPointToXYSeries(dataItem, series.getValues(), theDate, ivl, problemDates);
					}
				} catch (Exception e) {
					logger.warn(this + ": Error adding point: " + e.getMessage());
				}
				startTime = System.nanoTime();
			}
			totalResultSetFetchTime += System.nanoTime() - startTime;
		} catch (SQLException sqe) {
			DBUtils.logSQLExceptionChain(sqe, logger, Level.WARN);
		}
		ViewExecution ve = ReportGenerator.getCurrentExec();
		if (ve != null) {
			ve.addResultSetFetchTime(totalResultSetFetchTime);
		}
		logProblemDates(problemDates);
		if (logger.isDebugEnabled()) {
			logger.debug("total result set fetch time (in ms): " + totalResultSetFetchTime / 1000000);
			logger.debug("Query returned " + count + " rows.");
			logger.debug("Data populated into multi-series data item with " + ret.getCount() + " series.");
		}
		ret.removeEmpties();
		ret.updateStats();
		return ret;
	}

	/**
	 * Reads the V column as a point at the given time. Strings go through the column processors
	 * and are parsed as doubles; numbers are converted to double and then processed. A null time,
	 * a null or other-typed value, or a parse error gives null, so the row adds no point. For
	 * example, V = 12.5 gives the point (time in milliseconds, 12.5).
	 */
	XYDataItem readSeriesVal(ResultSet rs, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs, Date theDate) {
		if (theDate == null) {
			return null;
		}
		XYDataItem dataItem = null;
		double val = -1;
		try {
			Object value = rs.getObject("V");
			if (value instanceof String) {
				String strval = (String) applyProcessors(value, "V", String.class, colProcs);
				val = Double.parseDouble(strval);
				dataItem = new XYDataItem(theDate.getTime(), val);
			} else if (value instanceof Number) {
				val = (Double) applyProcessors(((Number) value).doubleValue(), "V", Double.class, colProcs);
				dataItem = new XYDataItem(theDate.getTime(), val);
			}
		} catch (Exception e) {
			logger.warn(this + ": Error adding point: date=" + theDate + " val=" + val + ": " + e.getMessage());
		}
		return dataItem;
	}

	/**
	 * Turns each column of each row into a string property keyed by the lower-cased column label.
	 * Later rows overwrite earlier ones, so rows with cpu 2 and then cpu 4 leave cpu = 4.
	 */
	private PropertyData readPropertyData(Metric metric, ResultSet rs) {
		PropertyData ret = new PropertyData(metric.getName());
		int count = 0;
		long startTime, totalResultSetFetchTime = 0;
		try {
			ResultSetMetaData rsmd = rs.getMetaData();
			startTime = System.nanoTime();
			while (rs.next()) {
				totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
				++count;

				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					try {
						String propName = rsmd.getColumnLabel(i).toLowerCase();
						String propVal = rs.getString(i);

						ret.getProps().put(propName, propVal);
					} catch (Exception e) {
						logger.warn(e.getMessage());
						logger.debug("", e);
					}
				}
				startTime = System.nanoTime();
			}
			totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
		} catch (SQLException sqe) {
			DBUtils.logSQLExceptionChain(sqe, logger, Level.WARN);
		}
		ViewExecution ve = ReportGenerator.getCurrentExec();
		if (ve != null) {
			ve.addResultSetFetchTime(totalResultSetFetchTime);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("total result set fetch time (in ms): " + totalResultSetFetchTime / 1000000);
			logger.debug("Query returned " + count + " rows.");
		}
		return ret;
	}

	/**
	 * Tries the schema-discovery queries in order and returns the schema of the first one whose
	 * SQL runs and returns at least one row. An SQL error only means that schema is not the one.
	 * With no schema queries defined, the result is null; with queries but no match,
	 * IllegalSchemaException is thrown.
	 */
	protected String discoverSchema(Connection conn) throws IllegalSchemaException {

		String discoveredSchema = null;

		//enable auto-commit during discovery if it was off
		boolean isAutocommit = true;
		try {
			isAutocommit = conn.getAutoCommit();
			if (!isAutocommit) {
				conn.setAutoCommit(true);
			}
		} catch (SQLException e) {}

		if( !getModule().getQueryFile().getSchemaDiscoveryQueries().isEmpty()) {
			for (SqlQuery query : getModule().getQueryFile().getSchemaDiscoveryQueries()) {
				Map<String, ?> props = getDatasourceProps(null, null);
				Statement statement = null;
				ResultSet rs = null;
				try {
					statement = DBUtils.createStatement(conn, fetchSize);
					String sql = StringUtils.applyTemplate(getVelocityEngine(), props, "schema discovery for " + query.getSchema(),
							query.getSql());
					addToSqlHistory("schema-discovery: " + query.getSchema(), sql);
					logger.info(this + ": Executing schema-discovery for schema: " + query.getSchema() + "\n" + sql);
					statement.execute(sql);
					rs = statement.getResultSet();
					boolean aRow = false;
					// A statement with no result set counts as no match.
					if (rs != null) {
						aRow = rs.next();
					}
					if (aRow) {
						discoveredSchema = query.getSchema();
						logger.info(this + ": schema " + discoveredSchema + " was detected");
						break;
					}
				} catch (SQLException sqe) {
					logger.trace(this + ": " + sqe.getMessage());
					if (logger.isDebugEnabled()) {
						logger.debug(this + ": schema " + query.getSchema() + " was not detected: code=" + sqe.getErrorCode());
					}
				} finally {
					DBUtils.closeResource(rs, logger);
					DBUtils.closeResource(statement, logger);
				}
			}
			// Auto-commit is turned back off only after the queries have run, whatever their
			// outcome.
			if (!isAutocommit) {
				try {
					conn.setAutoCommit(false);
				} catch (SQLException e) {}
			}

			if (discoveredSchema == null) {
				String inst = (String) getProperties().get("instance");
				String user = (String) getProperties().get(USER);
				IllegalSchemaException ex = new IllegalSchemaException("");
				ex.setMessage("No schema detected for instance='" + inst + "', user='" + user + "'");
				throw ex;
			}

			return discoveredSchema;
		}
		else {
			logger.info(this + ": No schemas defined; schema=null");
			return discoveredSchema;
		}
	}

	/**
	 * Reads a result set into a TableData whose column names are the labels and whose classes are
	 * simplified: BigDecimal columns become Double, JDBC and Oracle timestamp columns become Date,
	 * and a class that cannot be loaded is treated as String. A null result set gives an empty
	 * table. An SQL error partway through is logged, and the rows read so far are kept.
	 */
	public static TableData readTable(
			ResultSet rs, String tableName, boolean interruptable, Map<String, LinkedHashMap<Pattern, Pattern>> columnProcessors)
					throws InterruptedException {
		TableData ret = new TableData(tableName, null);
		int count = 0;
		long startTime, totalResultSetFetchTime = 0;
		try {
			if (rs == null || rs.getMetaData() == null) {
				logger.trace("Query returned no data.");
				return ret;
			}
			ResultSetMetaData rsmd = rs.getMetaData();

			for (int i1 = 1; i1 <= rsmd.getColumnCount(); i1++) {
				String colName = rsmd.getColumnLabel(i1);

				String colClassStr = rsmd.getColumnClassName(i1);
				Class<?> colClass;
				try {
					colClass = Class.forName(colClassStr);
				} catch (ClassNotFoundException cnf) {
					logger.warn("Could not find class " + colClassStr + ": using String");
					colClass = String.class;
				}

				if (colClass == BigDecimal.class) {
					colClass = Double.class;
				} else if (colClass == Timestamp.class || colClass == TIMESTAMP.class || colClass == TIMESTAMPTZ.class) {
					colClass = Date.class;
				}
				ret.addColumn(colName, colClass);
			}
			startTime = System.nanoTime();
			while (rs.next()) {
				totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);

				++count;
				if (interruptable) {
					checkForInterrupt(count, rs);
				}

				List<Object> columnData = new ArrayList<>();

				for (int i = 1; i <= ret.getColumnCount(); i++) {
					try {
						Object obj = rs.getObject(i);

						// Cell values are converted to match the column classes: BigDecimal to
						// double, Oracle and JDBC timestamps and java.sql.Date to java.util.Date,
						// and Clob to its full text. The column processors then run with the
						// column's label and class.
						if (obj != null) {
							if (obj.getClass() == BigDecimal.class) {
								obj = ((BigDecimal) obj).doubleValue();
							} else {
								if (obj instanceof oracle.sql.TIMESTAMP) {
									obj = ((oracle.sql.TIMESTAMP) obj).dateValue();
								} else if (obj instanceof Timestamp) {
									obj = new Date(((Timestamp) obj).getTime());
								} else if (obj instanceof oracle.sql.TIMESTAMPTZ) {
									obj = ((oracle.sql.TIMESTAMPTZ) obj).dateValue(rs.getStatement().getConnection());
								} else if (obj instanceof oracle.sql.TIMESTAMPLTZ) {
									obj = ((oracle.sql.TIMESTAMPLTZ) obj).dateValue();
								} else if (obj instanceof java.sql.Clob) {
									obj = new String(((Clob) obj).getSubString(1, (int) ((Clob) obj).length()));
								}
							}
						}
						if (obj instanceof java.sql.Date) {
							obj = new Date(((java.sql.Date)obj).getTime());
						}
						obj = applyProcessors(obj, rsmd.getColumnLabel(i), ret.getColumnClass(i - 1), columnProcessors);
						columnData.add(obj);
					} catch (Exception ee) {
						logger.warn(ee.getMessage());
						logger.debug("", ee);
						// A cell that fails to convert becomes null, so the row keeps its width.
						columnData.add(null);
					}
				}
				ret.addRow(columnData);
				startTime = System.nanoTime();
			}
			totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
		} catch (SQLException sqe) {
			DBUtils.logSQLExceptionChain(sqe, logger, Level.WARN);
		}
		ViewExecution ve = ReportGenerator.getCurrentExec();
		if (ve != null) {
			ve.addResultSetFetchTime(totalResultSetFetchTime);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("total result set fetch time (in ms): " + totalResultSetFetchTime / 1000000);
			logger.debug("Query returned " + count + " rows.");
		}
		return ret;
	}

	/**
	 * Top-level objects come from a copy of the published state. Other types are discovered live
	 * on a pooled connection with the discovery queries for the type and schema. When a top-level
	 * object is given, the published objects of its type and its alias map let rows that name it
	 * by an alias resolve to it. A connection failure returns what was found, possibly nothing.
	 */
	@Override
	public Collection<AnObject> getAllObjects(AnObject tlo, ObjectType type) {
		SqlQueryFile qf = getModule().getQueryFile();

		if (type.isTopLevel()) {
			Set<AnObject> ret = new HashSet<>();
			ret.addAll(publishedState.getObjects(type).values());
			return ret;
		} else {
			List<SqlQuery> queries = qf.getDiscoveryQueriesToExecute(type.getPath(), getSchema());
			ScriptEngine engine = App.getGroovyEngine();
			Map<String, AnObject> discoveredObjects = new HashMap<>();
			Map<String, Object> qProps = getDatasourceProps(tlo, null);
			
			Map<String, Map<String, AnObject>> refObjs = new HashMap<>();
			Map<String, AnObject> tloAliasMap = new HashMap<>();
			
			if (tlo != null) {
				tloAliasMap = getTopLevelObjectAliasMap(tlo.getType());
				refObjs.put(tlo.getType().getPath(), new HashMap<>(publishedState.getObjects(tlo.getType())));
			}
			Connection conn = null;
			
			try {
				conn = getPooledConnection();
				for (SqlQuery query : queries) {
					executeDiscoveryQuery(query, engine, qProps, type, discoveredObjects, conn, null, new ArrayList<String>(), refObjs, tloAliasMap);
				}
			} catch (SQLException e) {
				// TODO -- ignore?
			} finally {
				DBUtils.closeResource(conn, logger);
			}

			return discoveredObjects.values();
		}
	}

	/**
	 * Returns the first system whose alias set contains the exact string, or null. Names
	 * themselves and differences in case are not matched.
	 */
	public AnObject getSystemByAlias(String alias) {
		AnObject ret = null;
		for (AnObject system : getObjectsReadOnly(ObjectType.SYSTEM)) {
			Set<String> aliases = (Set<String>)system.getAttribute("aliases");
			if (aliases != null && aliases.contains(alias)) {
				ret = system;
				break;
			}
		}
		return ret;
	}

	/**
	 * Maps each name and alias of the given top-level type, exactly as spelled, to its object; a
	 * depth other than 1 is rejected. A later object that shares a name or alias with an earlier
	 * one replaces it in the map.
	 */
	public Map<String, AnObject> getTopLevelObjectAliasMap(ObjectType type) {
		Map<String, AnObject> ret = new HashMap<>();

		if (type.getDepth() != 1) {
			throw new IllegalArgumentException(type + " is not a top-level type!");
		}

		for (AnObject obj : getObjectsReadOnly(type)) {
			ret.put(obj.getName(), obj);
			
			Set<String> aliases = (Set<String>)obj.getAttribute("aliases");
			if (aliases != null) {
				for (String alias : aliases) {
					ret.put(alias, obj);
				}
			}
		}
		return ret;
	}

	/**
	 * Fetches one metric for many objects with as few queries as possible. Objects are mapped to
	 * this datasource's systems and grouped by platform, and objects whose platforms resolve to
	 * the same SQL text share one query. Each query's rows are split back to objects by their type
	 * columns and merged into one map; a null or empty collection gives an empty map.
	 */
	@Override
	public Map<AnObject, Data> getObjectData(
			Collection<AnObject> objects, ObjectType type, Metric metric, Interval ivl, Map<String, Object> p)
					throws InterruptedException {

		Map<AnObject, Data> ret = new HashMap<>();

		if (objects == null || objects.isEmpty()) {
			return ret;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Retrieving object-data from datasource " + getName() + ", pri=" + getPriority());
			logger.debug("Interval = " + ivl);
		}

		Map<String, Object> queryProps = new HashMap<>(p);
		// As in getDataDirectly, the datasource properties override the caller's. condition holds
		// an SqlOptimizer built from all the requested objects.
		queryProps.putAll(getDatasourceProps(null, ivl));
		if (!queryProps.containsKey("summary")) {
			queryProps.put("summary", "false");
		}
		queryProps.put("condition", new SqlOptimizer(objects));
		queryProps.put("bestFitInterval", new BestFitInterval());
		try {
			Connection conn = getPooledConnection();
			ResultSet rs = null;
			try {
				Collection<AnObject> queryObjects = toDatasourceSystems(objects);
				Map<Platform, Collection<AnObject>> objectsByPlatform = groupObjectsByPlatform(queryObjects);
				String metricPath = metric.getPath();
				Map<String, Collection<AnObject>> uniqueSqlToObjects = new HashMap<>();
				Collection<SqlQuery> uniqueQueries = getUniqueQueries(type, metricPath, objectsByPlatform, uniqueSqlToObjects);

				for (SqlQuery query : uniqueQueries) {
					Collection<AnObject> platformObjects = uniqueSqlToObjects.get(query.getSql());
					// addTypeQueryProps writes into the same props map for this query's objects
					// before the query is rendered.
					addTypeQueryProps(type, platformObjects, queryProps);

					String sqlHistoryDesc = "get-object-data: " + platformObjects + metricPath + ", " + ivl;
					String sql = applyTemplate(getVelocityEngine(), query.getSql(), queryProps, "get-object-data " + getSchema());

					// The previous query's statement is closed before the next one runs, so at
					// most one statement from this loop is open on the connection.
					if (rs != null) {
						DBUtils.closeResource(rs.getStatement(), logger);
					}
					rs = executeSql(sql, queryProps, conn, sqlHistoryDesc, null);
					Class<? extends Data> metricDataType = metric.getDataType();
					logger.debug("Data type is " + metricDataType.getSimpleName());

					if (!StringUtils.isEmpty(query.getRowProcessor())) {
						TableData table = readTable(rs, metric.getName(), true, query.getProcessors());
						table.setMetric(metric);
						table.setInterval(ivl);
						selectTimeReader(false, null).replaceTimeDateValues(table, "Time"); //TODO add column proccessors?

						// The results of all queries go into one map, so an object returned by two
						// queries keeps the later result.
						ret.putAll(processGetObjectMetricPostProcessor(table, metric, query.getRowProcessor(), queryProps, ivl));
					} else if (metricDataType == Series.class) {
						ret.putAll(readObjectSeriesArray(metric, ivl, platformObjects, rs, type, query.getProcessors()));
					} else if (metricDataType == SeriesArray.class) {
						Array array = readObjectMultiSeriesArray(metric, ivl, platformObjects, rs, type, query.getProcessors());
						for (Data d : array.getItems()) {
							ret.put(d.getObject(), d);
						}
					} else if (metricDataType == TableData.class) {
						ret.putAll(readObjectTableArray(metric, ivl, platformObjects, rs, type, query.getProcessors()));
					} else if (metricDataType == PropertyData.class) {
						ret.putAll(readObjectPropertyArray(metric, ivl, platformObjects, rs, type, query.getProcessors()));
					}

				}
			} finally {
				if (rs != null) {
					DBUtils.closeResource(rs.getStatement(), logger);
				}
				DBUtils.closeResource(conn, defaultAutoCommit, logger);
			}
		} catch (SQLException sqe) {
			if (logger.isTraceEnabled()) {
				logger.trace(this + ": Error getting data.", sqe);
			} else if (logger.isInfoEnabled()) {
				logger.info(this + ": Error getting data." + sqe.getMessage());
			}
			// This is the same reachability probe as in getDataDirectly: a database that still
			// accepts connections turns the error into an empty or partial result.
			try {
				createConnectionDirectly().close();
			} catch (ClassNotFoundException e) {
			} catch (SQLException ee) {
				String msg = this + ": Could not connect to database -> error";
				logger.error(msg);
				DBUtils.logSQLExceptionChain(ee, logger, Level.WARN);
				addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));

				moveToState(Status.error, true, null);
				scheduleRefreshTask(RefreshType.Inaccessible);

				throw new DatasourceException("could not connect during get-object-data()", this);
			}
		}
		return ret;
	}

	/**
	 * Builds one Series per object from rows that carry a column for each level of the type. The
	 * path is assembled from those columns (for example, system db1 and disk c give db1/c) and
	 * matched to the requested objects. An unknown path is logged and gets a new object whose type
	 * is built from the INSTANCE type name and the given type. Missing type columns give an empty
	 * map.
	 */
	private Map<AnObject, Data> readObjectSeriesArray(
			Metric m, Interval ivl, Collection<AnObject> objects, ResultSet rs, ObjectType type,
			Map<String, LinkedHashMap<Pattern, Pattern>> colProcs)
					throws InterruptedException {
		Map<AnObject, Data> ret = new HashMap<>(objects.size());
		Map<String, Series> objectPathNameToSeries = new HashMap<>();
		TimeReader reader = selectTimeReader(false, colProcs);
		Map<String, AnObject> objectPathNameToObject = buildPathsToObjects(objects);
		Map<String, Integer> columnPositions = new HashMap<>();
		Set<String> nonDataColumns = new HashSet<>();

		try {
			checkTypeColumnsExist(rs.getMetaData(), type, m, columnPositions, nonDataColumns);
		} catch (Exception e) {
			return ret;
		}
		int count = 0;
		long startTime, totalResultSetFetchTime = 0;
		List<Date> problemDates = new ArrayList<>();
		try {
			startTime = System.nanoTime();
			while (rs.next()) {
				totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
				++count;
				checkForInterrupt(count, rs);
				try {
					Date theDate = reader.readTimeDateValues(rs);
					XYDataItem dataItem = readSeriesVal(rs, colProcs, theDate);
					String objectPath = buildObjectPathFromResultSet(rs, type, columnPositions, colProcs);
					Series series = objectPathNameToSeries.get(objectPath);
					if (series == null) {
						series = new Series(m.getName());
						AnObject o = objectPathNameToObject.get(objectPath);
						if (o == null) {
							logger.warn(
									"Unexpected object returned getting data for " + m.getPath() + ": " + objectPath + "   Please check the query qualifiers");
							ObjectType instanceType = new ObjectType(ObjectType.INSTANCE.getName(), type);
							o = new AnObject(objectPath, instanceType);
							objectPathNameToObject.put(objectPath, o);
						}
						series.setObject(o);
						series.setValuesNoUpdate(new XYSeries(objectPath, true, false)); // allow
						// empty
						series.setMetric(m);
						series.setInterval(ivl);
						series.setUnits(m.getUnits());
						objectPathNameToSeries.put(objectPath, series);
					}

					if (dataItem != null) {
						addPointToXYSeries(dataItem, series.getValues(), theDate, ivl, problemDates);
					}
				} catch (Exception e) {
					logger.warn(this + ": Error adding point: " + e.getMessage());
				}
				startTime = System.nanoTime();
			}
			totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
		} catch (SQLException sqe) {
			DBUtils.logSQLExceptionChain(sqe, logger, Level.WARN);
		}
		ViewExecution ve = ReportGenerator.getCurrentExec();
		if (ve != null) {
			ve.addResultSetFetchTime(totalResultSetFetchTime);
		}
		logProblemDates(problemDates);
		if (logger.isDebugEnabled()) {
			logger.debug("total result set fetch time (in ms): " + totalResultSetFetchTime / 1000000);
			logger.debug("Query returned " + count + " rows.");
			logger.debug("Data populated into series-array data item with " + objectPathNameToSeries.size() + " series.");
		}
		// Statistics are computed once per series, after all rows are in.
		for (Series s : objectPathNameToSeries.values()) {
			s.updateStats();
			ret.put(s.getObject(), s);
		}
		return ret;
	}

	/**
	 * Works like readObjectSeriesArray, but each object gets a SeriesArray, and each value of the
	 * instance column gets a Series inside it, keyed by path and instance. For example, db1/c with
	 * instance user gives the series db1/c/user.
	 */
	private MultiSeriesArray readObjectMultiSeriesArray(
			Metric m, Interval ivl, Collection<AnObject> objects, ResultSet rs, ObjectType type,
			Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) throws InterruptedException {
		MultiSeriesArray ret = new MultiSeriesArray(m != null ? m.getName() : "");
		Map<String, SeriesArray> objectPathNameToSeriesArray = new HashMap<>();
		Map<String, Series> instancePathToSeriesMap = new HashMap<>();
		TimeReader reader = selectTimeReader(false, colProcs);
		Map<String, AnObject> objectPathNameToObject = buildPathsToObjects(objects);
		Map<String, Integer> columnPositions = new HashMap<>();
		Set<String> nonDataColumns = new HashSet<>();

		try {
			checkTypeColumnsExist(rs.getMetaData(), type, m, columnPositions, nonDataColumns);
		} catch (Exception e) {
			return ret;
		}
		ObjectType instanceType = new ObjectType(ObjectType.INSTANCE.getName(), null);
		instanceType.setParent(type);

		int count = 0;
		List<Date> problemDates = new ArrayList<>();
		long startTime, totalResultSetFetchTime = 0;
		try {
			startTime = System.nanoTime();
			while (rs.next()) {
				totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
				++count;
				checkForInterrupt(count, rs);
				try {
					Date theDate = reader.readTimeDateValues(rs);
					XYDataItem dataItem = readSeriesVal(rs, colProcs, theDate);
					String objectPath = buildObjectPathFromResultSet(rs, type, columnPositions, colProcs);
					SeriesArray sa = objectPathNameToSeriesArray.get(objectPath);
					if (sa == null) {
						sa = new SeriesArray(m.getName());
						AnObject o = objectPathNameToObject.get(objectPath);
						if (o == null) {
							o = new AnObject(objectPath, type);
							logger.warn(this + ": Unexpected object returned getting data for " + m.getPath() + ": " + objectPath
									+ "   Please check the query qualifiers");
							objectPathNameToObject.put(objectPath, o);
						}
						sa.setObject(o);
						sa.setMetric(m);
						sa.setInterval(ivl);
						objectPathNameToSeriesArray.put(objectPath, sa);
						ret.addItem(sa);
					}

					// Rows need an instance column as well; a row where it cannot be read is
					// logged and skipped by the catch below.
					String instance = rs.getString(columnPositions.get("instance").intValue());
					if (instance != null) {
						instance = instance.trim();
					}
					String instancePath = objectPath + "/" + instance;
					Series series = instancePathToSeriesMap.get(instancePath);
					if (series == null) {
						series = new Series(instance);
						series.setObject(new AnObject(instance, instanceType, sa.getObject()));
						series.setValuesNoUpdate(new XYSeries(series.getName(), true, false)); // allow
						// empty
						series.setMetric(m);
						series.setInterval(ivl);
						series.setUnits(m.getUnits());
						instancePathToSeriesMap.put(instancePath, series);
						sa.addItem(series);
					}

					if (dataItem != null) {
						addPointToXYSeries(dataItem, series.getValues(), theDate, ivl, problemDates);
					}
				} catch (Exception e) {
					logger.warn(this + ": Error adding point: " + e.getMessage());
				}
				startTime = System.nanoTime();
			}
			totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
		} catch (SQLException sqe) {
			DBUtils.logSQLExceptionChain(sqe, logger, Level.WARN);
		}
		ViewExecution ve = ReportGenerator.getCurrentExec();
		if (ve != null) {
			ve.addResultSetFetchTime(totalResultSetFetchTime);
		}
		logProblemDates(problemDates);
		if (logger.isDebugEnabled()) {
			logger.debug("total result set fetch time (in ms): " + totalResultSetFetchTime / 1000000);
			logger.debug("Query returned " + count + " rows.");
			logger.debug("Data populated into multi-series data item with " + ret.getSize() + " series.");
		}
		ret.removeEmpties();
		ret.updateStats();
		return ret;
	}

	/**
	 * Reads the whole result into one table first, then splits its rows into one table per object
	 * path, leaving out the type columns. Each table is named after the row's own type column
	 * value, and an unknown path gets a new object of type INSTANCE.
	 */
	private Map<AnObject, Data> readObjectTableArray(
			Metric m, Interval ivl, Collection<AnObject> objects, ResultSet rs, ObjectType type, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs)
					throws InterruptedException {
		Map<AnObject, Data> ret = new HashMap<>();
		Map<String, TableData> objectPathNameToTableData = new HashMap<>();
		TableData data = readTable(rs, m.getName(), true, colProcs);
		Map<String, AnObject> objectPathNameToObject = buildPathsToObjects(objects);
		Map<String, Integer> colPositions = new HashMap<>();
		Set<String> nonDataColumns = new HashSet<>();

		try {
			checkTypeColumnsExist(rs.getMetaData(), type, m, colPositions, nonDataColumns);
		} catch (Exception e) {
			return ret;
		}
		// Column positions from the metadata are 1-based, while table rows are 0-based lists, so
		// each position is shifted down by one.
		for (String c : colPositions.keySet()) {
			colPositions.put(c, colPositions.get(c).intValue() - 1);
		}

		for (int i = 0; i < data.getRowCount(); ++i) {
			List<?> row = data.getRow(i);
			String objectPath = null;
			for (ObjectType t = type; !t.isRoot(); t = t.getParent()) {
				String s = (String) row.get(colPositions.get(t.getName()).intValue());
				if (objectPath == null) {
					objectPath = s;
				} else {
					objectPath = s + "/" + objectPath;
				}
			}
			TableData t = objectPathNameToTableData.get(objectPath);
			if (t == null) {
				String name = (String) row.get(colPositions.get(type.getName()).intValue());
				t = new TableData(name, null);
				AnObject o = objectPathNameToObject.get(objectPath);
				if (o == null) {
					logger.warn(
							"Unexpected object returned getting data for " + m.getPath() + ": " + objectPath + "   Please check the query qualifiers");
					o = new AnObject(objectPath, ObjectType.INSTANCE);
					objectPathNameToObject.put(objectPath, o);
				}
				t.setObject(o);
				t.setMetric(m);
				t.setInterval(ivl);
				for (int j = 0; j < data.getColumnCount(); j++) {
					String colName = data.getColumnName(j);
					if (!nonDataColumns.contains(colName.toLowerCase())) {
						t.addColumn(colName, data.getColumnClass(j));
					}
				}
				objectPathNameToTableData.put(objectPath, t);
				ret.put(t.getObject(), t);
			}
			List<Object> newRow = new ArrayList<>();
			for (int j = 0; j < data.getColumnCount(); ++j) {
				String colName = data.getColumnName(j);
				if (!nonDataColumns.contains(colName.toLowerCase())) {
					newRow.add(row.get(j));
				}
			}
			t.addRow(newRow);
		}
		return ret;
	}

	/**
	 * Gives each object path one PropertyData holding every non-type column as a string under its
	 * lower-cased label, with later rows overwriting earlier values. Missing type columns are
	 * caught as IllegalArgumentException and give an empty map, and an unknown path gets a plain
	 * object named by the path.
	 */
	private Map<AnObject, Data> readObjectPropertyArray(Metric metric, Interval ivl,
			Collection<AnObject> objects, ResultSet rs, ObjectType type, Map<String, LinkedHashMap<Pattern, Pattern>> colProcs)
					throws InterruptedException {

		Map<AnObject, Data> ret = new HashMap<>();
		Map<String, PropertyData> objectPathNameToPropertyData = new HashMap<>();
		Map<String, AnObject> objectPathNameToObject = buildPathsToObjects(objects);
		int count = 0;
		long startTime, totalResultSetFetchTime = 0;
		try {
			Map<String, Integer> columnPositions = new HashMap<>();
			Set<String> nonDataColumns = new HashSet<>();
			ResultSetMetaData rsmd = rs.getMetaData();
			checkTypeColumnsExist(rsmd, type, metric, columnPositions, nonDataColumns);

			startTime = System.nanoTime();
			while (rs.next()) {
				totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
				++count;
				checkForInterrupt(count, rs);
				String objectPath = buildObjectPathFromResultSet(rs, type, columnPositions, colProcs);
				PropertyData pd = objectPathNameToPropertyData.get(objectPath);
				if (pd == null) {
					pd = new PropertyData(metric.getName());
					AnObject o = objectPathNameToObject.get(objectPath);
					if (o == null) {
						logger.warn(this + ": Unexpected object returned getting data for " + metric.getPath()
								+ ": " + objectPath + "   Please check the query qualifiers");
						o = new AnObject(objectPath);
						objectPathNameToObject.put(objectPath, o);
					}
					pd.setObject(o);
					pd.setMetric(metric);
					pd.setInterval(ivl);
					objectPathNameToPropertyData.put(objectPath, pd);
					ret.put(o, pd);
				}

				for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
					try {
						String colName = rsmd.getColumnLabel(i).toLowerCase();
						if (!nonDataColumns.contains(colName)) {
							String propVal = rs.getString(i);

							pd.setProperty(colName, propVal);
						}
					} catch (Exception ee) {

						logger.warn(ee.getMessage());
						logger.debug("", ee);
					}
				}
				startTime = System.nanoTime();
			}
			totalResultSetFetchTime += Math.abs(System.nanoTime() - startTime);
		} catch (SQLException sqe) {
			DBUtils.logSQLExceptionChain(sqe, logger, Level.WARN);
		} catch (IllegalArgumentException ila) {
			logger.debug("", ila);
		}
		ViewExecution ve = ReportGenerator.getCurrentExec();
		if (ve != null) {
			ve.addResultSetFetchTime(totalResultSetFetchTime);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("total result set fetch time (in ms): " + totalResultSetFetchTime / 1000000);
			logger.debug("Query returned " + count + " rows.");
			logger.debug("Data populated into property data item");
		}
		return ret;
	}

	/**
	 * Builds the slash-separated path from the type's own column up through its parents, passing
	 * each value through the column processors for that level's name. A processor failure keeps
	 * the raw value.
	 */
	private String buildObjectPathFromResultSet(ResultSet rs, ObjectType type, Map<String, Integer> columnPositions,
			Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) throws SQLException {
		String objectPath = null;
		for (ObjectType t = type; !t.isRoot(); t = t.getParent()) {
			String typeName = t.getName().toLowerCase();
			String s = rs.getString(columnPositions.get(typeName).intValue());
			try {
				s = (String) applyProcessors(s, typeName, String.class, colProcs);
			}
			catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Error applying col-processor for " + typeName + " " + s, e);
				}
			}
			if (objectPath == null) {
				objectPath = s;
			} else {
				objectPath = s + "/" + objectPath;
			}
		}
		return objectPath;
	}

	/**
	 * Fills columnPositions with 1-based positions keyed by lower-cased label, where a repeated
	 * label keeps its last position, and marks each type level's column as non-data. A level with
	 * no column posts a warning message and throws IllegalArgumentException.
	 */
	private void checkTypeColumnsExist(ResultSetMetaData rsmd, ObjectType type, Metric m, Map<String, Integer> columnPositions,
			Set<String> nonDataColumns) throws SQLException {
		for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
			columnPositions.put(rsmd.getColumnLabel(i).toLowerCase(), i);
		}
		for (ObjectType t = type; !t.isRoot(); t = t.getParent()) {
			nonDataColumns.add(t.getName().toLowerCase());
			if (columnPositions.get(t.getName().toLowerCase()) == null) {
				String msg = "Error processing query for metric " + m.getName() + ".  Metric does not return a required column in the SQL:"
						+ t.getName().toUpperCase();
				addMessage(new EventMessage(EventMessage.Type.WARN, new Date(), msg));
				throw new IllegalArgumentException(msg);
			}
		}
	}

	/**
	 * On every 100th row, such as rows 100 and 200, the thread is checked for an interrupt. When
	 * one is found it is cleared, the statement is cancelled if possible, and InterruptedException
	 * is thrown.
	 */
	private static void checkForInterrupt(int count, ResultSet rs) throws InterruptedException {
		/*
		 * Check for thread interruption every so often. This makes no sense to
		 * do every row as there is a small overhead presumably.
		 */
		if (count % 100 == 0) {
			if (Thread.currentThread().isInterrupted()) {
				Thread.interrupted();
				String msg = "Reading database result-set interrupted.";
				logger.debug(msg);
				try {
					logger.info("Query interrupted - calling Statement.cancel()");
					rs.getStatement().cancel();
				} catch (SQLException sqe) {
					String msg2 = "Exception while trying to cancel statement: ";
					if (logger.isDebugEnabled()) {
						logger.debug(msg2, sqe);
					} else {
						logger.info(msg2 + sqe.getMessage());
					}
				}
				throw new InterruptedException(msg);
			}
		}
	}

	/**
	 * Runs ad hoc SQL and returns the rows as a table with its Time column converted. Here the
	 * caller's props override the datasource properties, the reverse of getDataDirectly. An SQL
	 * error is rethrown as DatasourceException, and the result set, statements and connection are
	 * closed in the finally block.
	 */
	@Override
	public Data getSqlData(String sql, Interval ivl, Map<String, Object> queryProps) throws InterruptedException {
		Data ret = null;
		Map<String, Object> props = getDatasourceProps(null, ivl);
		props.putAll(queryProps);
		props.put("bestFitInterval", new BestFitInterval());

		sql = applyTemplate(getVelocityEngine(), sql, props, "get-sql-data " + getSchema());
		addToSqlHistory("get-sql-data: ", sql);

		Connection conn = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			conn = getPooledConnection();

			TimeReader reader = selectTimeReader(false, null); //TODO add column processors

			statement = DBUtils.createStatement(conn, fetchSize);
			logger.trace(this + ": Executing get-sql-data for schema: " + getSchema() + "\n" + sql);

			rs = executeSql(sql, queryProps, conn, sql, null);
			TableData table = readTable(rs, "table", true, null);
			reader.replaceTimeDateValues(table, "Time");
			ret = table;
		} catch (SQLException sqe) {
			String msg = "Could not execute sql for schema: " + getSchema() + " - " + sqe.getMessage();
			logger.warn(this + ": " + msg);
			DBUtils.logSQLExceptionChain(sqe, logger, Level.DEBUG);
			throw new DatasourceException(msg, this);
		} finally {
			if (rs != null) {
				try {
					DBUtils.closeResource(rs.getStatement(), logger);
				} catch (SQLException e) {}
			}
			DBUtils.closeResource(rs, logger);
			DBUtils.closeResource(statement, logger);
			DBUtils.closeResource(conn, defaultAutoCommit, logger);
		}
		return ret;
	}

	/**
	 * SQL datasources do not handle web API requests; this call always throws DatasourceException.
	 */
	@Override
	public Data getWebApiData(String metricUrl, Interval ivl, Map<String, Object> queryProps) throws InterruptedException {

		String msg = "The getWebApiData function is not supported for SQL datasources.";
		logger.error(this + ": " + msg);
		throw new com.sl.surveyor.data.source.DatasourceException(msg, this);

	}
}
