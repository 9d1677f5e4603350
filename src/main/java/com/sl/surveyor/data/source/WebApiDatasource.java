/*
 * Connects a datasource to a web API through a functions object compiled from the module's Groovy
 * script. connect and refresh run discovery on the datasource executor: connection test, data
 * interval, summary types, dynamic datasource properties and the objects of each persistent
 * top-level type. The results either go through discoverStateChanges or fill cachedValidState, and
 * then the state moves to connected. Data requests render the query text as a Velocity template,
 * pass it to the functions' getData and turn the table into a series when the metric wants one.
 * The HTTP helpers build URLs from the protocol, host and port properties and add a
 * client-credentials bearer token, which is cached in accessToken and accessTokenExpiry.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.SurveyorAPI;

import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * A datasource over a REST (web) API. What the API offers is described by the module's
 * functions (a Groovy class implementing {@link WebApiScriptInterface}, usually by extending
 * {@link WebApiScriptAdapter}) and by its query file, whose "SQL" texts are the request
 * specifications handed to the functions (URLs, or "method(URL)" for {@code getData}).
 * <p>
 * Requests go to {@code <protocol>://<host>:<port><url>}. With {@code authEnabled} the datasource
 * obtains an access token from the token endpoint ({@code tokenUrl}, default
 * {@code /oauth2/token} on the same host) with the OAuth client-credentials grant
 * ({@code clientId}, {@code clientSecret}, {@code scope}), sends it as a bearer token and renews
 * it {@code tokenRefreshBuffer} seconds before it expires. {@code disableCert} turns off the
 * checking of the server certificate.
 */
public class WebApiDatasource extends ExtendedDatasource {
	/**
	 * Also handed to the functions through WEB_LOGGER, so script messages land in this class's
	 * log.
	 */
	private static final Logger logger = Logger.getLogger(WebApiDatasource.class);

	/**
	 * Built lazily by getFunctions; test and connect set it to null so the next use compiles the
	 * module's current script again.
	 */
	private volatile WebApiScriptInterface functions;
	/**
	 * Cached bearer token, read and written only inside the synchronized getAccessToken;
	 * disconnect sets it to null, which forces a new token request on the next call.
	 */
	private String accessToken;
	/**
	 * Absolute expiry in epoch milliseconds, computed from expires_in when the token was fetched.
	 */
	private long accessTokenExpiry;

	/**
	 * Compiles the module's functions: the script must define a class implementing
	 * WebApiScriptInterface, or evaluate to an instance of one.
	 */
	static WebApiScriptInterface buildFunctions(String script) throws Exception {
		// A missing or blank script gives an adapter with its default behaviour instead of
		// failing.
		if (script == null || script.trim().isEmpty()) {
			return new WebApiScriptAdapter() {
			};
		}
		// The loader's parent is this class's loader, so the script resolves the same
		// WebApiScriptInterface type that isAssignableFrom checks against; the loader is closed
		// once the instance exists.
		try (GroovyClassLoader gcl = new GroovyClassLoader(WebApiDatasource.class.getClassLoader())) {
			Class<?> c = gcl.parseClass(script);
			if (WebApiScriptInterface.class.isAssignableFrom(c)) {
				// Needs a no-argument constructor; without one the reflection exception propagates
				// to the caller.
				return (WebApiScriptInterface) c.getDeclaredConstructor().newInstance();
			}
			// Covers a script whose main class is a script body that also declares an implementing
			// class; the first implementing class found is used.
			for (Class<?> loaded : gcl.getLoadedClasses()) {
				if (WebApiScriptInterface.class.isAssignableFrom(loaded)) {
					return (WebApiScriptInterface) loaded.getDeclaredConstructor().newInstance();
				}
			}
			if (Script.class.isAssignableFrom(c)) {
				// Runs the script body, and the value of its last expression is taken as the
				// functions when it implements the interface.
				Object result = ((Script) c.getDeclaredConstructor().newInstance()).run();
				if (result instanceof WebApiScriptInterface) {
					return (WebApiScriptInterface) result;
				}
			}
		}
		// Reached when none of the three forms (implementing main class, implementing declared
		// class, returned instance) matched.
		throw new IllegalArgumentException("The functions define no implementation of " + WebApiScriptInterface.class.getSimpleName());
	}

	/**
	 * Checks that the functions script of a module compiles and defines the functions; the
	 * problems found are added to messages.
	 */
	public static boolean validateScript(String moduleName, String script, List<String> messages) {
		// Catches Throwable so that compile errors are reported as messages; only the message goes
		// to the caller, and the stack trace is logged at debug.
		try {
			buildFunctions(script);
			return true;
		} catch (Throwable e) {
			messages.add("Module " + moduleName + ": " + e.getMessage());
			logger.debug("", e);
			return false;
		}
	}

	private WebApiScriptInterface getFunctions() throws Exception {
		if (functions == null) {
			functions = buildFunctions(getModule().getFunctions());
		}
		return functions;
	}

	/**
	 * The properties given to every function call: the datasource properties plus the entries
	 * WebApiScriptInterface defines.
	 */
	HashMap<String, Object> buildQueryProps(AnObject tlo, Interval ivl, Metric metric) {
		// Starts from a copy of the datasource properties; the entries put below replace any
		// datasource property with the same key.
		HashMap<String, Object> ret = new HashMap<String, Object>(getDatasourceProps(tlo, ivl));
		ret.put(WebApiScriptInterface.WEB_DATASOURCE, this);
		ret.put(WebApiScriptInterface.WEB_LOGGER, logger);
		ret.put(WebApiScriptInterface.WEB_VIEWLOGGER, ViewLogger.get());
		ret.put(WebApiScriptInterface.WEB_SURVEYORAPI, new SurveyorAPI());
		// Metric and interval are added only when given, so discovery calls (both null) see no
		// such keys at all.
		if (metric != null) {
			ret.put(WebApiScriptInterface.WEB_METRIC, metric);
		}
		if (ivl != null) {
			ret.put(WebApiScriptInterface.WEB_INTERVAL, ivl);
		}
		return ret;
	}

	/**
	 * A blank value counts as missing: a port of "  " gives the default.
	 */
	private String prop(String name, String def) {
		Object v = getProperties().get(name);
		return v == null || v.toString().trim().isEmpty() ? def : v.toString().trim();
	}

	// ---------------------------------------------------------------- connection life cycle

	@Override
	public synchronized void test() throws Exception {
		super.test();
		// Clears the functions so that a just-edited script is compiled before the connection
		// test.
		functions = null;
		getFunctions().testConnection(prop("connectionTestUrl", ""), buildQueryProps(null, null, null));
	}

	@Override
	public synchronized void connect(boolean force) throws DatasourceException, InterruptedException {
		super.connect(force);
		addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Connecting"));
		functions = null;
		// Passes inactive as the old status, so discovery does not show refreshing, and a failure
		// returns to inactive unless force is set.
		refresh(force, Status.inactive, true);
	}

	@Override
	public void refresh(boolean full) {
		Status s = getStatus();
		// Does nothing while the datasource is not connected or a discovery is already under way,
		// so refreshes never overlap.
		if (s == Status.inactive || s == Status.refreshing || s == Status.initializing) {
			return;
		}
		refresh(false, s, full);
	}

	/**
	 * Discovers, on the datasource executor, the data interval, the summary types and the objects
	 * of each top-level type through the module's functions, then publishes them.
	 */
	protected void refresh(final boolean force, final Status oldStatus, final boolean fullRefresh) {
		// All discovery runs asynchronously; the caller returns at once and learns the outcome
		// through the status and messages.
		getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List<String> errors = new ArrayList<String>();
				try {
					WebApiScriptInterface f = getFunctions();
					HashMap<String, Object> queryProps = buildQueryProps(null, null, null);
					// Coming from inactive or error, the status stays as it is until discovery
					// either succeeds or fails.
					if (oldStatus != Status.inactive && oldStatus != Status.error) {
						moveToState(Status.refreshing);
					}
					// A failing test throws into the catch block before any interval, property or
					// object is changed.
					f.testConnection(prop("connectionTestUrl", ""), queryProps);
					SqlQueryFile qf = getModule().getQueryFile();

					Interval newIvl = discoverInterval(f, qf, queryProps);
					Set<String> summaries = discoverSummaryTypes(f, qf, queryProps);
					Map<String, Object> dsProps = new HashMap<String, Object>();
					// Each properties query receives the map built so far and returns the next
					// one, so later queries can add to or replace earlier entries.
					for (SqlQuery q : qf.getQueries(SqlQueryFile.QueryType.DATASOURCE_PROPS)) {
						dsProps = f.getDatasourceProperties(q.getMetricPath(), q.getSchema(), q.getSql(), queryProps, dsProps);
					}
					setDynamicProperties(dsProps);
					databaseInterval = newIvl;

					// Changes are recorded when the caller asked for a full refresh or the
					// functions request one.
					boolean full = fullRefresh || f.doFullRefresh(queryProps);
					for (ObjectType type : getModule().getObjectHierarchy().getChildren()) {
						Map<String, AnObject> objects = new HashMap<String, AnObject>();
						// Types that are not persistent or that fail the filters keep an empty
						// map, so their objects are emptied.
						if (type.isPersistent() && passesAnyFilters(type)) {
							for (SqlQuery q : qf.getDiscoveryQueriesToExecute(type.getPath(), getSchema())) {
								objects = f.getObjectList(type, q.getMetricPath(), q.getSchema(), q.getSql(), queryProps, objects);
							}
						}
						for (AnObject obj : objects.values()) {
							obj.setType(type);
							// Defaults the platform so that getDataDirectly can read
							// tlo.getPlatform().getName() for every discovered object.
							if (obj.getPlatform() == null) {
								obj.setPlatform(Platform.UNKNOWN);
							}
						}
						Map<String, AnObject> byName = new HashMap<String, AnObject>();
						for (AnObject obj : objects.values()) {
							// Keys are lower-cased names; of two objects whose names differ only
							// in case, the later one wins.
							byName.put(obj.getName().toLowerCase(), obj);
						}
						// An already-connected datasource records the differences as state
						// changes, and only on a full refresh; otherwise (first connect, recovery
						// from error) the cached state is overwritten directly.
						if (getStatus() == Status.connected || getStatus() == Status.refreshing) {
							if (full) {
								discoverStateChanges(type, byName, newIvl, summaries, errors);
							}
						} else {
							cachedValidState.setObjects(type, byName);
							cachedValidState.setDataInterval(newIvl);
							cachedValidState.setSummaryTypes(summaries);
							populateMetricSupport(type, byName);
						}
					}
					flushStateCache();
					// Captured before the move so that stateChange receives the real previous
					// status.
					Status before = getStatus();
					moveToState(Status.connected, true, errors);
					f.stateChange(before, Status.connected, queryProps);
					addMessage(new EventMessage(EventMessage.Type.INFO, new Date(),
							oldStatus == Status.inactive ? "Connected." : "Refresh complete."), true);
				} catch (Exception e) {
					logger.error("Error during discovery for datasource '" + getName() + "' - " + e.getMessage());
					logger.debug("", e);
					addMessage(new EventMessage(EventMessage.Type.ERROR, new Date(), String.valueOf(e.getMessage())));
					// For example, connect(false) from inactive that fails goes back to inactive,
					// while a failed refresh of a connected datasource goes to error.
					moveToState(oldStatus == Status.inactive && !force ? Status.inactive : Status.error, true, null);
				} finally {
					// Error schedules the retry for inaccessible datasources, connected schedules
					// the daily refresh, and inactive schedules nothing.
					if (getStatus() == Status.error) {
						scheduleRefreshTask(RefreshType.Inaccessible);
					} else if (getStatus() == Status.connected) {
						scheduleRefreshTask(RefreshType.Daily);
					}
				}
			}
		});
	}

	private static Interval discoverInterval(WebApiScriptInterface f, SqlQueryFile qf, Map<String, Object> queryProps) throws Exception {
		Date start = null;
		Date end = null;
		for (SqlQuery q : qf.getIntervalDiscoveryQueries()) {
			TableData t = f.discoverInterval(q.getSql(), queryProps);
			for (int row = 0; t != null && row < t.getRowCount(); row++) {
				Object v = t.getCell(row, 0);
				if (v instanceof Date) {
					Date d = (Date) v;
					// Keeps the earliest and latest Date across all rows of all queries: cell
					// times 5, 2 and 9 give the interval 2 to 9; non-Date cells are ignored.
					if (start == null || d.before(start)) {
						start = d;
					}
					if (end == null || d.after(end)) {
						end = d;
					}
				}
			}
		}
		// Also taken when the queries returned no Date cells; the cells are cast to Date, and the
		// first and last rows give the start and end.
		if (start == null) {
			// No interval query: the functions' default interval.
			TableData t = f.discoverInterval("", queryProps);
			start = (Date) t.getCell(0, 0);
			end = (Date) t.getCell(t.getRowCount() - 1, 0);
		}
		return new Interval(start, end);
	}

	private static Set<String> discoverSummaryTypes(WebApiScriptInterface f, SqlQueryFile qf, Map<String, Object> queryProps) throws Exception {
		Set<String> ret = new HashSet<String>();
		for (SqlQuery q : qf.getSummaryTypesQueries()) {
			TableData t = f.discoverSummaryTypes(q.getSql(), queryProps);
			for (int row = 0; t != null && row < t.getRowCount(); row++) {
				// Only the first column is read; null cells are skipped and the set drops
				// duplicates.
				if (t.getCell(row, 0) != null) {
					ret.add(t.getCell(row, 0).toString());
				}
			}
		}
		return ret;
	}

	@Override
	public synchronized void disconnect() {
		super.disconnect(true);
		accessToken = null;
		// Cleared together with the token so that a later connect discovers the interval anew.
		databaseInterval = null;
		addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Disconnected"));
	}

	@Override
	public synchronized void shutdown() {
		try {
			// Calls the shutdown hook only when the functions were already built; it does not
			// compile them just for the hook.
			if (functions != null) {
				functions.onShutdown(buildQueryProps(null, null, null));
			}
		} catch (Exception e) {
			logger.warn(getName() + ": onShutdown failed - " + e.getMessage());
		}
		super.shutdown();
	}

	@Override
	public void destroy() {
		try {
			// Builds the functions if needed so that the delete hook always gets a chance to run;
			// a failure is logged and deletion continues.
			getFunctions().onDatasourceDelete(buildQueryProps(null, null, null));
		} catch (Exception e) {
			logger.warn(getName() + ": onDatasourceDelete failed - " + e.getMessage());
		}
		super.destroy();
	}

	// ---------------------------------------------------------------- data

	@Override
	public Data getDataDirectly(AnObject tlo, Interval ivl, Metric metric, Map<String, Object> props) throws InterruptedException {
		SqlQueryFile qf = getModule().getQueryFile();
		// "all" is the platform name used when there is no top-level object or it has no platform.
		String platformStr = "all";
		if (tlo != null && tlo.getPlatform() != null) {
			platformStr = tlo.getPlatform().getName();
		}
		// Without a top-level object the type comes from the metric, so metric must be non-null on
		// every path.
		String typePath = tlo != null ? tlo.getType().getPath() : metric.getObjectType().getPath();
		Platform platform = qf.getPlatform(typePath, platformStr);
		SqlQuery query = qf.getMetricQuery(typePath, platform, metric.getPath(), getSchema());
		if (query == null) {
			logger.info(this + ": No matching query for platform='" + platformStr + "', metric=" + metric.getPath());
			return null;
		}
		HashMap<String, Object> queryProps = buildQueryProps(tlo, ivl, metric);
		// Caller properties are put last and override the built entries with the same key.
		queryProps.putAll(props);
		String request = applyTemplate(getModule().getVelocityEngine(), query.getSql(), queryProps, "request for " + metric.getPath());
		TableData table;
		try {
			table = getFunctions().getData(request, queryProps);
		} catch (Exception e) {
			throw new WebApiDatasourceException("get-data failed for " + metric.getPath() + ": " + e.getMessage(), e, this);
		}
		if (table == null) {
			return null;
		}
		Data ret;
		// A row processor takes precedence over the series conversion; any other table is returned
		// as it is.
		if (query.getRowProcessor() != null && !query.getRowProcessor().isEmpty()) {
			ret = processMetricPostProcessor(table, metric, query.getRowProcessor(), queryProps, ivl);
		} else if (metric.getDataType() == Series.class) {
			ret = toSeries(metric, ivl, table);
		} else {
			ret = table;
		}
		if (ret != null) {
			ret.setMetric(metric);
			ret.setInterval(ivl);
			ret.setObject(tlo);
		}
		return ret;
	}

	/**
	 * A series from the first date column and the first numeric column of the table.
	 */
	private Series toSeries(Metric metric, Interval ivl, TableData table) {
		int dateCol = -1;
		int valueCol = -1;
		for (int c = 0; c < table.getColumnCount(); c++) {
			Class<?> type = table.getColumnsDefs().get(c).getType();
			// A column can be only one of the two: with columns [String, Date, Integer, Double],
			// dateCol is 1 and valueCol is 2.
			if (dateCol < 0 && type == Date.class) {
				dateCol = c;
			} else if (valueCol < 0 && type != null && Number.class.isAssignableFrom(type)) {
				valueCol = c;
			}
		}
		Series ret = new Series(metric.getName());
		ret.setUnits(metric.getUnits());
		// The XYSeries sorts by time and allows no duplicate x values; points go through
		// addPointToXYSeries, which collects problem dates.
		XYSeries xy = new XYSeries(metric.getName(), true, false);
		List<Date> problemDates = new ArrayList<Date>();
		if (dateCol >= 0 && valueCol >= 0) {
			for (int row = 0; row < table.getRowCount(); row++) {
				Object d = table.getCell(row, dateCol);
				Object v = table.getCell(row, valueCol);
				// Rows whose date or value cell has another type, or is null, are skipped
				// silently.
				if (d instanceof Date && v instanceof Number) {
					addPointToXYSeries(new XYDataItem(((Date) d).getTime(), ((Number) v).doubleValue()), xy, (Date) d, ivl, problemDates);
				}
			}
		}
		logProblemDates(problemDates);
		ret.setSeries(xy);
		return ret;
	}

	@Override
	public Map<AnObject, Data> getObjectData(Collection<AnObject> objects, ObjectType supportedObjectType, Metric metric,
			Interval interval, Map<String, Object> options) throws InterruptedException {
		Map<AnObject, Data> ret = new HashMap<AnObject, Data>();
		for (AnObject obj : objects) {
			// Each object gets its own copy of the options, so changes made during one call do not
			// reach the next.
			ret.put(obj, getData(obj, interval, metric, new HashMap<String, Object>(options)));
		}
		return ret;
	}

	@Override
	public Collection<AnObject> getAllObjects(AnObject tlo, ObjectType type) {
		// Top-level objects come from the discovered state; lower-level types are queried live for
		// the given top-level object.
		if (type.isTopLevel()) {
			return new HashSet<AnObject>(getObjectsReadOnly(type));
		}
		Map<String, AnObject> objects = new HashMap<String, AnObject>();
		try {
			HashMap<String, Object> queryProps = buildQueryProps(tlo, null, null);
			for (SqlQuery q : getModule().getQueryFile().getDiscoveryQueriesToExecute(type.getPath(), getSchema())) {
				objects = getFunctions().getObjectList(type, q.getMetricPath(), q.getSchema(), q.getSql(), queryProps, objects);
			}
		} catch (Exception e) {
			logger.warn(this + ": discovery of " + type.getPath() + " failed - " + e.getMessage());
		}
		return objects.values();
	}

	/**
	 * Runs one discovery query (as the test-query window does) and reports what it found.
	 */
	public void executeDiscoveryQuery(SqlQuery query, Map<String, Object> queryProps, ObjectType type, Collection<Object> messages)
			throws Exception {
		// The test-window properties override the built ones, as in getDataDirectly.
		HashMap<String, Object> props = buildQueryProps(null, null, null);
		props.putAll(queryProps);
		String url = applyTemplate(getModule().getVelocityEngine(), query.getSql(), props, "discovery for " + type.getPath());
		messages.add("Request: " + url);
		Map<String, AnObject> found = getFunctions().getObjectList(type, query.getMetricPath(), query.getSchema(), url, props,
				new HashMap<String, AnObject>());
		messages.add("Number of " + type.getPluralName() + " found: " + found.size());
		for (AnObject obj : found.values()) {
			messages.add(obj.getName() + " " + obj.getProperties());
		}
	}

	@Override
	public Data getSqlData(String sql, Interval ivl, Map<String, Object> queryProps) throws InterruptedException {
		// Web API datasources answer only through getWebApiData and the metric queries.
		throw new DatasourceException("The getSqlData function is not supported for web API datasources.", this);
	}

	@Override
	public Data getWebApiData(String request, Interval ivl, Map<String, Object> options) throws InterruptedException {
		HashMap<String, Object> queryProps = buildQueryProps(null, ivl, null);
		queryProps.putAll(options);
		String url = applyTemplate(getModule().getVelocityEngine(), request, queryProps, "get-web-api-data");
		try {
			return getFunctions().getData(url, queryProps);
		} catch (Exception e) {
			throw new WebApiDatasourceException("get-web-api-data failed: " + e.getMessage(), e, this);
		}
	}

	public AnObject getObject(List<String> names, ObjectType objectType, Map<String, Map<String, AnObject>> typeObjectMap) {
		return DataUtils.getObject(names, objectType, typeObjectMap);
	}

	// ---------------------------------------------------------------- HTTP

	private String baseUrl() {
		String protocol = prop("protocol", "https");
		String port = prop("port", "");
		return protocol + "://" + prop("host", "localhost") + (port.isEmpty() ? "" : ":" + port);
	}

	private String toUrl(String url) {
		// Absolute URLs are used as given; a relative one gets the base URL and a "/" if it lacks
		// one, so "v1/items" becomes base + "/v1/items".
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return baseUrl() + (url.startsWith("/") ? "" : "/") + url;
	}

	private HttpURLConnection open(String method, String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(toUrl(url)).openConnection();
		conn.setRequestMethod(method);
		// With disableCert true, this connection accepts any server certificate and host name.
		if (conn instanceof HttpsURLConnection && Boolean.parseBoolean(prop("disableCert", "false"))) {
			try {
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(null, new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
			} catch (Exception e) {
				// Raised as an IOException so that getConnection and getAccessToken wrap it like
				// other connection failures.
				throw new IOException("Could not disable certificate checks: " + e.getMessage(), e);
			}
		}
		return conn;
	}

	/**
	 * The access token of the client-credentials grant, fetched again once it is within
	 * tokenRefreshBuffer seconds of expiring.
	 */
	private synchronized String getAccessToken() throws WebApiDatasourceException {
		// tokenRefreshBuffer is in seconds and defaults to 300; it is parsed on every call, so a
		// change takes effect without reconnecting.
		long buffer = Long.parseLong(prop("tokenRefreshBuffer", "300")) * 1000L;
		// For example, a token with expires_in 3600 and the default buffer is reused for 3300
		// seconds and then fetched again.
		if (accessToken != null && System.currentTimeMillis() < accessTokenExpiry - buffer) {
			return accessToken;
		}
		try {
			// A relative token URL goes through toUrl, so it resolves to the API's own host, and
			// disableCert applies here too.
			HttpURLConnection conn = open("POST", prop("tokenUrl", "/oauth2/token"));
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Client id and secret are always sent, even when empty; scope only when it is set.
			String body = "grant_type=client_credentials"
					+ "&client_id=" + URLEncoder.encode(prop("clientId", ""), "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(prop("clientSecret", ""), "UTF-8")
					+ (prop("scope", "").isEmpty() ? "" : "&scope=" + URLEncoder.encode(prop("scope", ""), "UTF-8"));
			// exchange requires HTTP 200; its WebApiDatasourceException carries the status code
			// and is rethrown unchanged below.
			String response = new String(exchange(conn, body, true, 200), StandardCharsets.UTF_8);
			JSONObject json = (JSONObject) new JSONParser().parse(response);
			accessToken = (String) json.get("access_token");
			Object expiresIn = json.get("expires_in");
			// A missing expires_in counts as 3600 seconds.
			accessTokenExpiry = System.currentTimeMillis() + (expiresIn == null ? 3600L : Long.parseLong(expiresIn.toString())) * 1000L;
			return accessToken;
		} catch (WebApiDatasourceException e) {
			throw e;
		} catch (Exception e) {
			throw new WebApiDatasourceException("Could not obtain an access token: " + e.getMessage(), e, this, -1);
		}
	}

	/**
	 * An unopened connection to the API for the request, with the given request headers and the
	 * credentials.
	 */
	public HttpURLConnection getConnection(String method, String url, Properties properties) throws WebApiDatasourceException {
		try {
			HttpURLConnection conn = open(method, url);
			if (properties != null) {
				// Caller headers are set first; the Authorization header set after them replaces
				// any caller value.
				for (String name : properties.stringPropertyNames()) {
					conn.setRequestProperty(name, properties.getProperty(name));
				}
			}
			if (Boolean.parseBoolean(prop("authEnabled", "false"))) {
				// The token is fetched or renewed on the calling thread, which may first make a
				// token request.
				conn.setRequestProperty("Authorization", "Bearer " + getAccessToken());
			}
			return conn;
		} catch (IOException e) {
			throw new WebApiDatasourceException("Could not connect to " + url + ": " + e.getMessage(), e, this, -1);
		}
	}

	public String getRemoteData(String url) throws WebApiDatasourceException {
		return makeRequest("GET", url, null, true, null, HttpURLConnection.HTTP_OK);
	}

	public String makeRequest(String method, String url, Properties properties, boolean readInput, String body, int validCode)
			throws WebApiDatasourceException {
		return makeRequest(getConnection(method, url, properties), method, readInput, body, validCode);
	}

	public byte[] makeByteArrayRequest(String method, String url, Properties properties, boolean readInput, String body,
			int validCode) throws WebApiDatasourceException {
		return makeByteArrayRequest(getConnection(method, url, properties), method, readInput, body, validCode);
	}

	public String makeRequest(HttpURLConnection connection, String method, boolean readInput, String body, int validCode)
			throws WebApiDatasourceException {
		byte[] bytes = makeByteArrayRequest(connection, method, readInput, body, validCode);
		// The body is decoded as UTF-8; the result is null when readInput is false.
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public byte[] makeByteArrayRequest(HttpURLConnection connection, String method, boolean readInput, String body, int validCode)
			throws WebApiDatasourceException {
		try {
			// Sets the method again, which matters for connections the caller built or changed
			// itself.
			connection.setRequestMethod(method);
			return exchange(connection, body, readInput, validCode);
		} catch (WebApiDatasourceException e) {
			throw e;
		} catch (IOException e) {
			throw new WebApiDatasourceException(method + " " + connection.getURL() + " failed: " + e.getMessage(), e, this, -1);
		}
	}

	/**
	 * Sends the body (if any), checks the response code and reads the response (if readInput).
	 */
	private byte[] exchange(HttpURLConnection conn, String body, boolean readInput, int validCode) throws IOException {
		// setDoOutput must come before getOutputStream; without a body nothing is written and the
		// request is sent when the response code is read.
		if (body != null) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = conn.getResponseCode();
		// Exactly one code is accepted: with validCode 200, a 201 or 204 response also throws,
		// carrying the error body when the server sent one.
		if (code != validCode) {
			String error = "";
			// getErrorStream can be null when the server sent no error body, so the message then
			// ends at the code.
			InputStream err = conn.getErrorStream();
			if (err != null) {
				error = ": " + new String(readAll(err), StandardCharsets.UTF_8);
			}
			throw new WebApiDatasourceException(conn.getRequestMethod() + " " + conn.getURL() + " returned " + code + error, this, code);
		}
		if (!readInput) {
			return null;
		}
		return readAll(conn.getInputStream());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		// Closes the stream after reading it in full, so callers need not close it.
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}
}
