/*
 * Boots the data service and the storage service over an embedded ActiveMQ broker and checks their
 * JSON replies. setUp builds everything once, in a fixed order: the App subsystems the handlers
 * call into, then an in-memory Derby database holding sample rows and the pd_* tables, then the
 * data layer with a "sql" datasource on that database, and last the broker and App.initMessaging
 * with properties naming it. Each test sends its requests through send, one RemoteClient per
 * request, and reads status, result and error_message from the parsed reply. All tests share the
 * database, the data layer, the running service and the static ServiceHandler.instances, so tests
 * that change shared settings or objects undo that in finally blocks.
 */
package com.sl.surveyor.pdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ShippedModules;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceSystemsUpdatedEvent;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.datastorage.AppDatabaseDatasource;
import com.sl.surveyor.event.Events;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.broker.BrokerService;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;
import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data service and the storage service started by App.initMessaging against an embedded
 * broker on loopback, answering JSON requests sent the way RemoteClient sends them. The app
 * database is an in-memory Derby database behind a datasource of the shipped "sql" module.
 */
public class SurveyorDataServiceTest {
	/**
	 * Broker for the shared service, on a free loopback port; its bound address is kept in url.
	 */
	private static BrokerService broker;
	private static String url;
	/**
	 * Plain JDBC connection to the same in-memory database the app datasource names as
	 * memory:appdb; used to create tables and to check rows the service writes.
	 */
	private static Connection db;
	/**
	 * Data layer registered with App, so the service's handlers and the tests see the same objects
	 * and datasources.
	 */
	private static SurveyorDataLayer dl;

	@BeforeClass
	public static void setUp() throws Exception {
		InternalDBTestSupport.start();
		File home = ShippedModules.newAppHome();
		// get-objects evaluates its condition with the Groovy engine
		App.setGroovyEngine(new GroovyScriptEngineImpl());
		// execute-script runs functions as jobs
		App.initIntervals();
		App.initSystemStatus(App.getConfig());
		App.initJobStore();
		App.initViewExecutionManager();

		// create=true makes Derby build the in-memory database on this first connect.
		db = DriverManager.getConnection("jdbc:derby:memory:appdb;create=true");
		try (Statement st = db.createStatement()) {
			st.executeUpdate("create table samples (host varchar(64), ts timestamp, cpu double)");
			// Four samples: web1 has two inside the day that
			// getModelInputDescribesTheSeriesOfTheSystem requests (cpu 1.0 and 3.0) and one
			// outside it (90.0); db1 has one, at 50.0.
			st.executeUpdate("insert into samples values ('web1', {ts '2023-11-14 22:13:20'}, 1.0),"
					+ " ('web1', {ts '2023-11-14 23:13:20'}, 3.0), ('web1', {ts '2023-11-16 10:00:00'}, 90.0),"
					+ " ('db1', {ts '2023-11-14 22:13:20'}, 50.0)");
			// Column text shared by the pd_* tables, making each first column a generated identity
			// key; Derby numbers these from 1, so the 'system' type inserted below gets id 1,
			// which the web1 object row refers to.
			String id = " int generated always as identity primary key, ";
			st.executeUpdate("create table pd_objecttype (objecttype_id" + id + "name varchar(255))");
			st.executeUpdate("create table pd_object (object_id" + id + "objecttype_id int, name varchar(255))");
			st.executeUpdate("create table pd_instance (instance_id" + id + "object_id int, instance varchar(255))");
			st.executeUpdate("create table pd_metric (metric_id" + id + "objecttype_id int, path varchar(255), datatype int)");
			st.executeUpdate("create table pd_dimension (dimension_id" + id + "type varchar(64), value varchar(255))");
			// decimal(19,0) has room for any long, such as the millisecond times that store-data
			// writes.
			st.executeUpdate("create table pd_metricvalue (instance_id int, object_id int, metric_id int, dim1_id int,"
					+ " dim2_id int, dim3_id int, valuetime decimal(19,0), value double)");
			st.executeUpdate("insert into pd_objecttype (name) values ('system')");
			st.executeUpdate("insert into pd_object (objecttype_id, name) values (1, 'web1')");
		}

		// The data layer reads modules from the app home's modules folder and is started before
		// the "sql" module is looked up.
		dl = new SurveyorDataLayer(new File(home, "modules"), App.getConfig());
		App.setDataLayer(dl);
		dl.start();
		Module module = dl.getModules().get("sql");
		DatasourceType type = module.getDatasourceType();
		// The module's default properties, overridden so the datasource takes the app database's
		// configured name and opens the Derby memory database created above.
		Map<String, Object> props = ShippedModules.defaultProperties(type);
		props.put("name", App.getConfig().getAppDBDatasourceName());
		props.put("dbType", "Derby");
		props.put("database", "memory:appdb");
		Datasource appDb = type.createDatasource(null, props);
		dl.addDatasource(appDb);
		// isConnected is polled after connect returns, so setUp goes on only with a connected app
		// database.
		appDb.connect(false);
		waitFor(() -> appDb.isConnected());

		// Port 0 lets the OS choose a free port; getPublishableConnectString gives the address
		// actually bound, which the service and every RemoteClient use.
		broker = newBroker("tcp://127.0.0.1:0");
		url = broker.getTransportConnectors().get(0).getPublishableConnectString();

		// Half-second election and reconnect periods; waitFor gives up after about ten seconds, so
		// these must stay well below that.
		SurveyorDataService.electionMillis = 500;
		SurveyorDataService.reconnectMillis = 500;
		// Settings read by initMessaging: the broker address, the data and storage services
		// switched on, and das-a as this instance's id, which the election and service-status
		// tests expect.
		App.getConfig().setPropValue("messaging.broker.url", url);
		App.getConfig().setPropValue("messaging.data-service", "true");
		App.getConfig().setPropValue("data.storage", "true");
		App.getConfig().setPropValue("das.dataservice.id", "das-a");
		App.initMessaging();
		// The storage service must exist right after initMessaging, while the data service's
		// connection is awaited.
		assertNotNull(App.getDataStorageService());
		waitFor(() -> App.getDataService().isConnected());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Messaging stops while its broker is still up; the data layer and the JDBC connection
		// close after the services that used them.
		App.shutdownMessaging();
		broker.stop();
		dl.shutdown();
		db.close();
	}

	/**
	 * Non-persistent and without JMX, so the broker keeps no messages on disk and registers no
	 * MBeans; it is started before returning, so its connector already has a bound address.
	 */
	private static BrokerService newBroker(String uri) throws Exception {
		BrokerService b = new BrokerService();
		b.setPersistent(false);
		b.setUseJmx(false);
		b.addConnector(uri);
		b.start();
		return b;
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about ten seconds), stopping early once the condition
	 * holds; the final call is asserted, so a condition still false fails the test.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/**
	 * Connects as user surveyor with an empty password to the given queue, sends the request text
	 * and parses the reply as a JSON object; the client is stopped in finally even when parsing or
	 * the cast fails.
	 */
	private static JSONObject send(String queue, String request) throws Exception {
		RemoteClient rc = new RemoteClient(url, "surveyor", "", queue);
		try {
			return (JSONObject) new JSONParser().parse(rc.sendText(request));
		} finally {
			rc.stop();
		}
	}

	@Test
	public void requestsOnTheRequestQueueGetJsonReplies() throws Exception {
		// A known request with a result, one whose result lists the 'system' type inserted in
		// setUp, and an unknown name, which still gets a reply, with status INVALID_REQUEST and a
		// host field.
		JSONObject version = send(DataServiceConstants.QUEUE_REQUEST, "{\"request\":\"get-version\"}");
		assertEquals("OK", version.get("status"));
		assertNotNull(((JSONObject) version.get("result")).get("base_version"));

		JSONObject types = send(DataServiceConstants.QUEUE_REQUEST, "{\"request\":\"get-object-types\"}");
		assertEquals("OK", types.get("status"));
		assertTrue(types.get("result").toString().contains("system"));

		JSONObject unknown = send(DataServiceConstants.QUEUE_REQUEST, "{\"request\":\"no-such-request\"}");
		assertEquals("INVALID_REQUEST", unknown.get("status"));
		assertNotNull(unknown.get("host"));
	}

	/** ModelLoadWindow's request: each system's model input from its own samples in the interval. */
	@Test
	public void getModelInputDescribesTheSeriesOfTheSystem() throws Exception {
		// Start and end in epoch milliseconds, one day apart; web1's samples of 1.0 and 3.0 fall
		// inside, its 90.0 sample outside.
		String interval = "\"interval\":{\"start\":" + Timestamp.valueOf("2023-11-14 00:00:00").getTime()
				+ ",\"end\":" + Timestamp.valueOf("2023-11-15 00:00:00").getTime() + "}";
		JSONObject web1 = send(DataServiceConstants.QUEUE_REQUEST,
				"{\"request\":\"get-model-input\",\"requestParams\":{\"system\":\"web1\"," + interval + "}}");
		assertEquals(web1.toString(), "OK", web1.get("status"));
		// Only the two in-range samples count: points 2, average (1.0 + 3.0) / 2 = 2.0, maximum
		// 3.0; JSON simple parses whole numbers as Long and decimals as Double.
		JSONObject series = (JSONObject) ((JSONArray) ((JSONObject) web1.get("result")).get("series")).get(0);
		assertEquals("/CPU/Utilization", series.get("metric"));
		assertEquals(2L, series.get("points"));
		assertEquals(2.0, series.get("average"));
		assertEquals(3.0, series.get("maximum"));

		// db1 has one sample, 50.0, so with hourly summaries its minimum is that value.
		JSONObject db1 = send(DataServiceConstants.QUEUE_REQUEST, "{\"request\":\"get-model-input\",\"requestParams\":"
				+ "{\"system\":\"db1\",\"summaryType\":\"hour\"," + interval + "}}");
		assertEquals("db1", ((JSONObject) db1.get("result")).get("system"));
		assertTrue(db1.toString(), db1.toString().contains("\"minimum\":50.0"));

		// A system with neither samples nor an object is answered with PROCESSING_ERROR and a
		// message naming the request and the system.
		JSONObject unknown = send(DataServiceConstants.QUEUE_REQUEST,
				"{\"request\":\"get-model-input\",\"requestParams\":{\"system\":\"nosuch\"," + interval + "}}");
		assertEquals("PROCESSING_ERROR", unknown.get("status"));
		assertEquals("get-model-input: The system 'nosuch' is unknown", unknown.get("error_message"));
	}

	/** A condition on a property that only some systems have picks the systems that have it with that value. */
	@Test
	public void getObjectsAnswersTheSystemsTheConditionHoldsFor() throws Exception {
		// The property is set on the data layer's db1 object and never on web1, so only db1
		// matches; the finally block removes it again for the other tests.
		AnObject db1 = dl.getObject(dl.getObjectTypes().getByPath("/system"), "db1");
		db1.setProperty("os", "Linux");
		try {
			JSONObject reply = send(DataServiceConstants.QUEUE_REQUEST, "{\"request\":\"get-objects\",\"requestParams\":"
					+ "{\"type\":\"/system\",\"condition\":\"os == 'Linux'\"}}");
			assertEquals(reply.toString(), "[\"db1\"]", ((JSONObject) reply.get("result")).get("system").toString());
		} finally {
			db1.removeProperty("os");
		}
	}

	@Test
	public void executeScriptRunsTheFunctionsGivenAndAnswersTheirData() throws Exception {
		// &lt; is the escaped < because the SQL sits in an XML attribute of the function markup;
		// cpu below 5 selects web1's 1.0 and 3.0 rows, so the reply has to mention web1.
		String sql = "select host, cpu from samples where cpu &lt; 5";
		JSONObject reply = send(DataServiceConstants.QUEUE_REQUEST, "{\"request\":\"execute-script\",\"requestParams\":{\"functions\":"
				+ "\"<get-sql-data sql='" + sql + "' datasources='" + App.getConfig().getAppDBDatasourceName() + "'/>\"}}");
		assertEquals(reply.toString(), "OK", reply.get("status"));
		assertTrue(reply.toString(), reply.get("result").toString().contains("web1"));

		// The key is function instead of functions, which gets the request rejected.
		JSONObject unknown = send(DataServiceConstants.QUEUE_REQUEST,
				"{\"request\":\"execute-script\",\"requestParams\":{\"function\":\"<get-sql-data/>\"}}");
		assertEquals("INVALID_REQUEST", unknown.get("status"));
	}

	@Test
	public void storeDataWritesRowsIntoTheAppDatabase() throws Exception {
		// Two points one hour apart (start and start + 3600000 ms) inside a two-hour interval (end
		// = start + 7200000); the path is given without a leading slash and stored as
		// /CPU/Utilization, which the query below matches.
		String series = "{\"data-type\":\"series\",\"name\":\"cpu\",\"metric\":{\"path\":\"CPU/Utilization\"},"
				+ "\"object\":{\"type\":\"system\",\"name\":\"web1\"},"
				+ "\"interval\":{\"start\":1700000000000,\"end\":1700007200000},"
				+ "\"items\":[{\"1700000000000\":10.5},{\"1700003600000\":20}]}";
		JSONObject reply = send(DataServiceConstants.QUEUE_STORAGE,
				"{\"request\":\"store-data\",\"requestParams\":{\"data\":" + series + "}}");
		assertEquals(reply.toString(), "OK", reply.get("status"));
		// One record per item.
		assertEquals(2L, ((JSONObject) reply.get("result")).get("record_count"));
		// Read straight from the database: 10.5 + 20 = 30.5 over 2 rows; a zero delta works
		// because both values are exact in binary.
		try (Statement st = db.createStatement();
				ResultSet rs = st.executeQuery("select sum(value), count(*) from pd_metricvalue v join pd_metric m"
						+ " on v.metric_id = m.metric_id where m.path = '/CPU/Utilization'")) {
			assertTrue(rs.next());
			assertEquals(30.5, rs.getDouble(1), 0.0);
			assertEquals(2, rs.getInt(2));
		}

		// store-data without a data parameter.
		JSONObject missing = send(DataServiceConstants.QUEUE_STORAGE, "{\"request\":\"store-data\",\"requestParams\":{\"x\":1}}");
		assertEquals("INVALID_REQUEST", missing.get("status"));

		// The same delete sent twice: the first removes the metric, so the second finds none and
		// fails with a message naming metric and type.
		String deleteMetric = "{\"request\":\"manage-data\",\"requestParams\":{\"action\":\"delete-metric\","
				+ "\"object-type\":\"/system\",\"metric\":\"/CPU/Utilization\"}}";
		assertEquals("OK", send(DataServiceConstants.QUEUE_STORAGE, deleteMetric).get("status"));
		JSONObject gone = send(DataServiceConstants.QUEUE_STORAGE, deleteMetric);
		assertEquals("PROCESSING_ERROR", gone.get("status"));
		assertEquals("Delete failed. Metric '/CPU/Utilization' of type '/system' does not exist.", gone.get("error_message"));
	}

	/** A metric path is taken per object type: another type's metric of that path does not block a rename. */
	@Test
	public void renameMetricToAPathOfAnotherTypesMetric() throws Exception {
		// A second object type, disk, and one metric for each type with the same datatype: the
		// case gives system's the path /Old and disk's the path /Busy.
		try (Statement st = db.createStatement()) {
			st.executeUpdate("insert into pd_objecttype (name) values ('disk')");
			st.executeUpdate("insert into pd_metric (objecttype_id, path, datatype) select objecttype_id,"
					+ " case when name = 'system' then '/Old' else '/Busy' end, 1 from pd_objecttype where name in ('system', 'disk')");
		}
		// Renaming system's /Old to /Busy succeeds although /Busy exists, because that metric
		// belongs to disk.
		JSONObject reply = send(DataServiceConstants.QUEUE_STORAGE, "{\"request\":\"manage-data\",\"requestParams\":"
				+ "{\"action\":\"rename-metric\",\"object-type\":\"/system\",\"metric\":\"/Old\",\"name\":\"/Busy\"}}");
		assertEquals(reply.toString(), "OK", reply.get("status"));
	}

	/** An object-removed update of the app database drops the object and reports it as removed. */
	@Test
	public void anObjectRemovedUpdateReportsTheObjectAsRemoved() throws Exception {
		// A new AppDatabaseDatasource of its own, to which the update requests are handed
		// directly.
		AppDatabaseDatasource appDb = new AppDatabaseDatasource();
		String web2 = "\"datasource-name\":\"\",\"object\":{\"type\":\"/system\",\"name\":\"web2\"}";
		// web2 is added first, with object id 2, so the removal below has an object to drop.
		appDb.processUpdateRequest((JSONObject) new JSONParser().parse("{\"type\":\"object-added\"," + web2 + ",\"object-id\":2}"));
		// Thread-safe list, since waitFor reads it while the listener may add to it from another
		// thread; events that remove no systems, such as additions, are skipped.
		List<DatasourceSystemsUpdatedEvent> removals = new CopyOnWriteArrayList<DatasourceSystemsUpdatedEvent>();
		Observer o = (obs, arg) -> {
			if (!((DatasourceSystemsUpdatedEvent) arg).getSystemsRemoved().isEmpty()) {
				removals.add((DatasourceSystemsUpdatedEvent) arg);
			}
		};
		// Registered only after the addition and removed in finally, so the listener does not
		// outlive the test.
		Events.addEventListener(DatasourceSystemsUpdatedEvent.class, o);
		try {
			appDb.processUpdateRequest((JSONObject) new JSONParser().parse("{\"type\":\"object-removed\"," + web2 + "}"));
			waitFor(() -> !removals.isEmpty());
			// First removal event, first value of its removed-systems map, first system in that
			// collection: web2.
			assertEquals("web2", removals.get(0).getSystemsRemoved().values().iterator().next().iterator().next().getName());
			assertTrue(removals.get(0).getSystemsAdded().isEmpty());
		} finally {
			Events.removeEventListener(o);
		}
	}

	/**
	 * The shipped pool settings: a connection handed back with auto-commit off (as DataStorer's
	 * transactions leave it) is borrowed again with auto-commit on, so later plain statements commit.
	 */
	@Test
	public void pooledConnectionsComeBackWithAutoCommitOn() throws Exception {
		// The pool settings the webapp ships, read by a path relative to the working directory.
		Properties settings = new Properties();
		try (Reader in = new FileReader("src/main/webapp/WEB-INF/jdbc-pool.properties")) {
			settings.load(in);
		}
		PoolConfiguration config = DataSourceFactory.parsePoolProperties(settings);
		config.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
		config.setUrl("jdbc:derby:memory:appdb");
		// At most one connection, so the second borrow gets back the very connection returned with
		// auto-commit off; getAutoCommit true there shows the pool reset it.
		config.setMaxActive(1);
		org.apache.tomcat.jdbc.pool.DataSource pool = new org.apache.tomcat.jdbc.pool.DataSource(config);
		try {
			try (Connection c = pool.getConnection()) {
				// Closing a pooled connection hands it back to the pool.
				c.setAutoCommit(false);
			}
			try (Connection c = pool.getConnection()) {
				assertTrue(c.getAutoCommit());
			}
		} finally {
			pool.close();
		}
	}

	@Test
	public void configureDatasourcesOnTheControlTopicLoadsTheActiveMetricsDatasources() throws Exception {
		// Tables read for DAS datasource configuration: metric 7 named TQ_DATASOURCES and two
		// inputs of it. The first input's notes hold sql-module properties whose name matches its
		// text1, Hosts; the second's notes name Other, unlike its text1, Misnamed.
		try (Statement st = db.createStatement()) {
			st.executeUpdate("create table sci_metrics (sci_m_id int, sci_m_name varchar(64))");
			st.executeUpdate("create table sci_metric_inputs (sci_mi_m_id int, sci_mi_text1 varchar(64),"
					+ " sci_mi_text2 varchar(64), sci_mi_rank1 int, sci_mi_notes varchar(1000))");
			st.executeUpdate("insert into sci_metrics values (7, 'TQ_DATASOURCES')");
			st.executeUpdate("insert into sci_metric_inputs values (7, 'Hosts', 'sql', 1,"
					+ " '{\"name\":\"Hosts\",\"dbType\":\"Derby\",\"database\":\"memory:appdb\",\"priority\":\"1\","
					+ "\"dataFrequency\":\"60\",\"port\":\"0\",\"mode\":\"historical\"}'),"
					+ " (7, 'Misnamed', 'sql', 1, '{\"name\":\"Other\"}')");
		}
		// das mode, with the AMDB datasource setting pointed at the app database that holds the
		// tables above; app.mode goes back to surveyor in finally.
		App.getConfig().setPropValue("app.mode", "das");
		App.getConfig().setPropValue("das.amdb.datasource.name", App.getConfig().getAppDBDatasourceName());
		try {
			// Sent on the control topic with data-service-id das-z rather than this service's
			// das-a; no reply is read, so the effect is awaited on the data layer.
			RemoteClient rc = new RemoteClient(url, "surveyor", "", DataServiceConstants.TOPIC_CONTROL);
			rc.sendText("{\"request\":\"configure-datasources\",\"data-service-id\":\"das-z\"}");
			rc.stop();
			// Both the lookup and the connection are polled, since the datasource is added and
			// connected only after the request is handled.
			waitFor(() -> dl.getDatasourceByName("Hosts") != null && dl.getDatasourceByName("Hosts").isConnected());
			assertNull("a row whose name property differs is skipped", dl.getDatasourceByName("Misnamed"));
		} finally {
			App.getConfig().setPropValue("app.mode", "surveyor");
			// Removed so it does not stay in the shared data layer.
			if (dl.getDatasourceByName("Hosts") != null) {
				dl.removeDatasource(dl.getDatasourceByName("Hosts"));
			}
		}
	}

	@Test
	public void instancesOnTheControlTopicElectTheLowestIdAsLeader() throws Exception {
		// The shared service, das-a, is alone on the broker and leader before a second instance
		// joins.
		SurveyorDataService a = App.getDataService();
		waitFor(() -> a.isLeader());
		// A second instance, das-b, on the same broker; both must list two instances and finish
		// electing before roles are checked, and das-a, the lower id, stays leader.
		SurveyorDataService b = new SurveyorDataService(url, "surveyor", "", "das-b");
		b.start();
		try {
			waitFor(() -> a.getInstances().size() == 2 && b.getInstances().size() == 2
					&& !a.isElectionInProgress() && !b.isElectionInProgress());
			assertTrue(a.isLeader());
			assertFalse(b.isLeader());
		} finally {
			b.stop();
		}
		// After b stops, a drops it from its instances and remains leader.
		waitFor(() -> a.getInstances().size() == 1 && !a.isElectionInProgress());
		assertTrue(a.isLeader());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serviceStatusOfThePrimaryListsItselfAndItsSecondary() throws Exception {
		// The shared service announces itself on the control topic as not secondary.
		JSONObject beat = new JSONObject();
		beat.put("service-secondary", false);
		App.getDataService().sendTopicControlTextMessage("service-heartbeat", beat);
		// A heartbeat from a second sender, cm-b, marked secondary; the sender id goes under the
		// SurveyorDataService.SENDER key.
		RemoteClient secondary = new RemoteClient(url, "surveyor", "", DataServiceConstants.TOPIC_CONTROL);
		try {
			secondary.sendText("{\"request\":\"service-heartbeat\",\"requestParams\":{\"service-secondary\":true},"
					+ "\"" + SurveyorDataService.SENDER + "\":\"cm-b\"}");
			// ServiceHandler.instances is static; the finally block clears it so other tests start
			// with it empty.
			waitFor(() -> ServiceHandler.instances.size() == 2);
			JSONObject status = send(DataServiceConstants.QUEUE_REQUEST, "{\"request\":\"get-service-status\"}");
			// service-node gives this instance's role; the rows pair each known instance id with
			// its role.
			assertEquals("Primary", status.get("service-node"));
			String rows = ((JSONObject) status.get("result")).get("rows").toString();
			assertTrue(rows, rows.contains("[\"das-a\",\"Primary\"") && rows.contains("[\"cm-b\",\"Secondary\""));
		} finally {
			secondary.stop();
			ServiceHandler.instances.clear();
		}
	}

	@Test
	public void theServiceReconnectsWhenTheBrokerComesBack() throws Exception {
		// A broker of its own, so stopping it leaves the shared one running, and r is alone on it,
		// which the leadership check at the end relies on.
		BrokerService own = newBroker("tcp://127.0.0.1:0");
		String ownUrl = own.getTransportConnectors().get(0).getPublishableConnectString();
		SurveyorDataService r = new SurveyorDataService(ownUrl, "surveyor", "", "das-r");
		r.start();
		try {
			waitFor(() -> r.isConnected());
			own.stop();
			// Waits until the broker has fully stopped before r's loss of connection is awaited.
			own.waitUntilStopped();
			waitFor(() -> !r.isConnected());
			// ownUrl holds the concrete port chosen the first time, so the new broker binds the
			// address r was using.
			own = newBroker(ownUrl);
			waitFor(() -> r.isConnected() && r.isLeader());
		} finally {
			r.stop();
			// own now refers to the second broker, the one still running.
			own.stop();
		}
	}
}
