/*
 * Tests drive the module manager's operations on the sql module of a new application home. Most of
 * them then shut the data layer down and load it again from the same modules directory, so each
 * change must be written to the module's files and read back from them. Some tests connect
 * datasources over in-memory Derby databases and poll until their objects or messages match.
 * Others build a ManageMetricsWindow by reflection and run its click and select handlers inside a
 * faked ZK execution, where dialogs return at once with answers the test has already set.
 */
package com.sl.surveyor.data.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.ShippedModules;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.SqlQueryFile.QueryType;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.ui.module.ColumnProcessorBox;
import com.sl.surveyor.ui.module.ManageMetricsWindow;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.Test;
import org.zkoss.util.media.AMedia;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zk.ui.sys.WebAppsCtrl;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zk.ui.util.GenericAutowireComposer;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.FileuploadDlg;

/** What the module manager changes in a module (metrics, macros, types, queries) is written to its files. */
public class ModuleManagementTest {

	/**
	 * Registers the new data layer with App before starting it and returns it started. A later
	 * data layer built on the same modules directory reads back what this one wrote.
	 */
	private static SurveyorDataLayer load(File modules) throws Exception {
		SurveyorDataLayer dl = new SurveyorDataLayer(modules, App.getConfig());
		App.setDataLayer(dl);
		dl.start();
		return dl;
	}

	/**
	 * Creates a metric under CPU, changes its data type and sets the module's macros, then reloads
	 * and checks that all of them were kept. It then deletes the metric and reloads again to check
	 * that the deletion was kept too.
	 */
	@Test
	public void metricsAndMacrosAreKeptInTheModuleFiles() throws Exception {
		File home = ShippedModules.newAppHome();
		File modules = new File(home, "modules");

		SurveyorDataLayer dl = load(modules);
		Module m = dl.getModules().get("sql");
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Metric cpu = m.getMetrics(system).getByPath("CPU");
		// as ManageMetricsWindow.onClick$newMetricB does it
		Metric ready = m.createMetric(system, cpu, "Ready");
		// updateMetric takes the metric as it is and an edited copy of it, so the change is made
		// on a copy.
		Metric info = new Metric(ready);
		info.setDataType(TableData.class);
		m.updateMetric(system, ready, info);

		try {
			// The unclosed "#macro(" must make testMacrosText throw; if the call returns normally,
			// fail ends the test. Any exception type is accepted.
			m.testMacrosText("#macro(broken");
			fail("a macro that does not parse is refused");
		} catch (Exception e) {
			// expected
		}
		// The well-formed macro is checked first and only then stored, in the same order the
		// window uses.
		m.testMacrosText("#macro(hostFilter $h)host = '$h'#end");
		m.setMacros("#macro(hostFilter $h)host = '$h'#end");
		// Shutting down before the reload makes the next load read the module's files rather than
		// what is held in memory.
		dl.shutdown();

		// The module and its types are looked up again because the earlier instances belong to the
		// data layer that was shut down.
		m = load(modules).getModules().get("sql");
		system = m.getObjectHierarchy().getByPath("/system");
		Metric readyAgain = m.getMetrics(system).getByPath("CPU/Ready");
		assertNotNull(readyAgain);
		assertEquals(TableData.class, readyAgain.getDataType());
		assertEquals("#macro(hostFilter $h)host = '$h'#end", m.getMacros().trim());

		// as ManageMetricsWindow.onClick$deleteMetricB does it
		m.deleteMetric(system, readyAgain);
		// Both calls are needed, in this order: the first removes the metric, the second removes
		// its filters and support.
		m.deleteMetricAndFilterSupport(system, readyAgain);
		App.getData().shutdown();
		m = load(modules).getModules().get("sql");
		// Only CPU/Ready is gone after the reload; its sibling CPU/Utilization must still be
		// there, so the delete removed just the one node.
		assertNull(m.getMetrics(m.getObjectHierarchy().getByPath("/system")).getByPath("CPU/Ready"));
		assertNotNull(m.getMetrics(m.getObjectHierarchy().getByPath("/system")).getByPath("CPU/Utilization"));
		App.getData().shutdown();
	}

	/** A metric renamed in the same edit as its units keeps both across a restart. */
	@Test
	public void aMetricRenamedTogetherWithItsUnitsKeepsBoth() throws Exception {
		File modules = new File(ShippedModules.newAppHome(), "modules");
		Module m = load(modules).getModules().get("sql");
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Metric ready = m.createMetric(system, m.getMetrics(system).getByPath("CPU"), "Ready");
		Metric info = new Metric(ready);
		// The name and the units change in one copy and go through a single updateMetric call.
		info.setName("Waiting");
		info.setUnits("ms");
		m.updateMetric(system, ready, info);
		App.getData().shutdown();
		m = load(modules).getModules().get("sql");
		// The metric is looked up under its new name, so a rename that was not kept ends this line
		// with a NullPointerException.
		assertEquals("ms", m.getMetrics(m.getObjectHierarchy().getByPath("/system")).getByPath("CPU/Waiting").getUnits());
		App.getData().shutdown();
	}

	/**
	 * Joins the SQL of the queries, each followed by ';'. Two queries "a" and "b" give "a;b;", one
	 * gives "sql;", and an empty list gives "". Assertions can then compare a whole query list as
	 * one string.
	 */
	private static String sqlOf(List<SqlQuery> queries) {
		StringBuilder ret = new StringBuilder();
		for (SqlQuery q : queries) {
			ret.append(q.getSql()).append(';');
		}
		return ret.toString();
	}

	/**
	 * In a predefined module, as ManageMetricsWindow does it: object types created, renamed and
	 * deleted, queries and schemas added (below the chosen one), edited, moved, reverted and removed;
	 * the user's changes are kept in change files and marked across a restart; integrations read.
	 */
	@Test
	public void typesQueriesAndSchemasAreEditedAndTheUsersChangesMarkedAndReverted() throws Exception {
		File modules = new File(ShippedModules.newAppHome(), "modules");
		File props = new File(modules, "sql/module.properties");
		// Turns the module into a predefined one, which the user-change marks and reverts below
		// depend on. If the file holds no "predefined=false", the text stays unchanged.
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("predefined=false", "predefined=true"));
		// Replaces the integrations: one script with a body for /system, and two empty scripts for
		// /vm, a type that does not exist yet.
		Files.writeString(new File(modules, "sql/integrations.xml").toPath(),
				"<integrations><script type='/system' name='inventory'><![CDATA[print(name)]]></script>"
				+ "<script type='/vm' name='start'/><script type='/vm' name='stop'/></integrations>");
		Module m = load(modules).getModules().get("sql");
		SqlQueryFile qf = m.getQueryFile();
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		assertEquals(List.of("inventory"), m.getIntegrationFile().getScriptNames("/system"));
		assertEquals("print(name)", m.getIntegrationFile().getScript("/system", "inventory"));

		// The type is created as vm and renamed to guest further down. The assertion after the
		// reload shows that the /vm scripts follow the rename.
		ObjectType guest = m.createObjectType(m.getObjectHierarchy(), "vm");
		// A child type created and deleted at once must not come back after the reload.
		m.deleteObjectType(m.createObjectType(system, "disk"));
		m.renameObjectType(guest, "guest");
		m.setPlatformDiscoveryMode(true);
		qf.addSchema("v2", "values 2");
		qf.addSchema("v1", "values 1");
		try {
			// "V1" differs from "v1" only in case and is still refused, so schema names are
			// compared ignoring case.
			qf.addSchema("V1", "values 3");
			fail("a schema is added once");
		} catch (IllegalArgumentException e) {
			assertEquals("Cannot add schema - it already exists.", e.getMessage());
		}
		// This platform query is removed again by revertAllPlatformQueries, which leaves the
		// PLATFORMS list empty after the second reload.
		qf.addPlatformDiscoveryQuery("v2", qf.getPlatform("all"), "values 'all'", null, null);
		qf.addDiscoveryQuery("speed", "all", null, "select host as name, cpu as speed from samples", null, null, QueryType.DISCOVERIES, "/system");
		qf.addDiscoveryQuery("load", "all", null, "select host as name, cpu as load from samples", null, null, QueryType.DISCOVERIES, "/system");
		// Index 2 holds load, which was added after speed. Moving it up gives shipped, load,
		// speed.
		qf.moveGroupUp(QueryType.DISCOVERIES, qf.getQueries("/system", QueryType.DISCOVERIES).get(2), "/system");
		// added below the first query
		SqlQuery origin = qf.addDiscoveryQuery("origin", "all", null, "select host as name, 'db' as origin from samples", null, null, QueryType.DISCOVERIES, "/system");
		// Inserting origin at index 1 puts it right after the shipped query: shipped, origin,
		// load, speed. The assertion after the reload checks indexes 1 to 3 of this list.
		qf.insertAt(QueryType.DISCOVERIES, origin, "/system", 1);
		SqlQuery ivl = qf.getIntervalDiscoveryQueries().get(0);
		// The shipped SQL is kept here so the revert can be checked against it.
		String shipped = ivl.getSql();
		qf.updateSql(ivl, "select max(ts) as ts from samples");
		qf.updateSqlDesc(ivl, "the last sample");
		Metric util = m.getMetrics(system).getByPath("CPU/Utilization");
		qf.updateSql(qf.getMetricQueries("/system", "CPU/Utilization").get(0), "select ts, 2 * cpu as v from samples");
		// Adds a filter with an empty datasource condition and an object condition only.
		qf.addFilter("/CPU/Utilization", "", "/^web/.test(name)", "/system");
		App.getData().shutdown();

		m = load(modules).getModules().get("sql");
		qf = m.getQueryFile();
		system = m.getObjectHierarchy().getByPath("/system");
		util = m.getMetrics(system).getByPath("CPU/Utilization");
		assertTrue(m.isUserCreated(m.getObjectHierarchy().getByPath("/guest")));
		assertEquals(List.of("start", "stop"), m.getIntegrationFile().getScriptNames("/guest"));
		assertNull(m.getObjectHierarchy().getByPath("/system/disk"));
		assertTrue(m.isPlatformDiscoveryMode());
		assertEquals(List.of("v2", "v1"), qf.getSchemaNames());
		List<SqlQuery> discoveries = qf.getQueries("/system", QueryType.DISCOVERIES);
		assertEquals(List.of("origin", "load", "speed"), List.of(discoveries.get(1).getQueryName(), discoveries.get(2).getQueryName(), discoveries.get(3).getQueryName()));
		assertTrue(qf.isUserCreated(discoveries.get(1), QueryType.DISCOVERIES, "/system"));
		ivl = qf.getIntervalDiscoveryQueries().get(0);
		// Interval queries belong to no object type, so the type is null.
		assertTrue(qf.isUserModified(ivl, QueryType.INTERVALS, null));
		assertEquals("the last sample", ivl.getDescription());
		assertTrue(qf.isUserModified(qf.getMetricQueries("/system", "CPU/Utilization").get(0), QueryType.METRICS, "/system"));
		assertTrue(qf.isUserModifiedFilter("/system", util));

		// Each revert or removal below is checked after the next reload.
		qf.revertQuery(null, ivl, QueryType.INTERVALS);
		m.revertMetricAndQueries(system, util, List.of());
		qf.revertAllPlatformQueries(qf.getPlatform("all"));
		// Deletes the first schema, v2, which leaves only v1.
		qf.deleteSchema(qf.getQueries(QueryType.SCHEMAS).get(0));
		// discoveries was read before the reverts, so index 1 is still origin, the query the user
		// created.
		qf.removeQuery("/system", discoveries.get(1), QueryType.DISCOVERIES);
		App.getData().shutdown();
		qf = load(modules).getModules().get("sql").getQueryFile();
		assertEquals(shipped + ";", sqlOf(qf.getIntervalDiscoveryQueries()));
		// The shipped interval query has no description, so the revert must clear the one set
		// above.
		assertNull(qf.getIntervalDiscoveryQueries().get(0).getDescription());
		assertEquals("select ts as ts, cpu as v from samples where host = '$name' order by ts;", sqlOf(qf.getMetricQueries("/system", "CPU/Utilization")));
		assertEquals("", sqlOf(qf.getQueries(QueryType.PLATFORMS)));
		assertEquals(List.of("v1"), qf.getSchemaNames());
		// The three queries left are the shipped one, load and speed.
		assertEquals(3, qf.getQueries("/system", QueryType.DISCOVERIES).size());
		App.getData().shutdown();
	}

	/** A connected datasource of the module sql over a Derby database of its own holding the systems web1 and db1. */
	private static Datasource connectedDatasource(SurveyorDataLayer dl, String database) throws Exception {
		// Each caller passes its own database name. The create table below fails if a database
		// with that name already exists in this JVM.
		try (Connection db = DriverManager.getConnection("jdbc:derby:memory:" + database + ";create=true")) {
			db.createStatement().executeUpdate("create table samples (host varchar(64), ts timestamp, cpu double)");
			db.createStatement().executeUpdate("insert into samples values ('web1', current_timestamp, 1), ('db1', current_timestamp, 2)");
		}
		// Starts from the type's default properties and points them at the in-memory Derby
		// database.
		DatasourceType type = dl.getModules().get("sql").getDatasourceType();
		Map<String, Object> props = ShippedModules.defaultProperties(type);
		props.put("name", database);
		props.put("dbType", "Derby");
		props.put("database", "memory:" + database);
		Datasource ds = type.createDatasource(null, props);
		dl.addDatasource(ds);
		ds.connect(false);
		// The expected text is sorted, as waitFor builds it from a TreeSet.
		waitFor(ds, "/system", "[db1, web1]");
		return ds;
	}

	/** Waits until the datasource holds the named objects of the type. */
	private static void waitFor(Datasource ds, String type, String names) throws InterruptedException {
		// Polls up to 300 times with 100 ms between tries, about 30 seconds, until the sorted
		// names match. For example, objects web1 and db1 give "[db1, web1]". A null object set
		// counts as empty. If the names never match, the assertion fails and shows the
		// datasource's messages.
		Set<String> found = new TreeSet<String>();
		for (int i = 0; i < 300 && !found.toString().equals(names); i++) {
			Thread.sleep(100);
			found.clear();
			Set<AnObject> objects = ds.getObjects(ds.getModule().getObjectHierarchy().getByPath(type));
			for (AnObject o : objects == null ? Set.<AnObject>of() : objects) {
				found.add(o.getName());
			}
		}
		assertEquals(ds.getMessages().toString(), names, found.toString());
	}

	/**
	 * Reads a private field of the window by reflection. The cast is unchecked, so a wrong type
	 * fails only where the caller uses the value, with a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(ManageMetricsWindow w, String name) throws Exception {
		Field f = ManageMetricsWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(w);
	}

	/** The module manager with the components of manage_metrics.zul, the module and the type chosen. */
	private static ManageMetricsWindow manager(Module m, String type) throws Exception {
		// Puts a new instance of the declared type into every Component-typed field, standing in
		// for the components the page would wire. Each of those types needs a public no-argument
		// constructor.
		ManageMetricsWindow w = new ManageMetricsWindow();
		for (Field f : ManageMetricsWindow.class.getDeclaredFields()) {
			if (Component.class.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				f.set(w, f.getType().getDeclaredConstructor().newInstance());
			}
		}
		((Listbox) field(w, "queryKindLB")).appendItem("Discovery Queries", null).setValue("DISCOVERIES");
		((Listbox) field(w, "queryKindLB")).setSelectedIndex(0);
		((Listbox) field(w, "moduleLB")).appendItem(m.getName(), null).setValue(m);
		((Listbox) field(w, "moduleLB")).setSelectedIndex(0);
		// Selecting the module is what fills typeLB. The loop below therefore has to come after
		// this call, and it selects only the item whose path equals type; if none matches, no type
		// is selected.
		w.onSelect$moduleLB(null);
		for (Listitem li : ((Listbox) field(w, "typeLB")).getItems()) {
			li.setSelected(((ObjectType) li.getValue()).getPath().equals(type));
		}
		// Runs with the type already chosen, so the query list shown is that type's discovery
		// queries.
		w.onSelect$queryKindLB(null);
		return w;
	}

	/** A user action, as a test drives it. */
	private interface Action {
		/**
		 * Unlike Runnable, this may throw checked exceptions, which the window's handlers declare.
		 */
		void run() throws Exception;
	}

	/** A dialog the test has answered: showing it returns at once. */
	private static Window answered() {
		// Attributes set on this window stand for the user's answers. Because doModal returns at
		// once, the handler that shows the dialog goes on to read them.
		return new Window() {
			private static final long serialVersionUID = 1L;

			@Override
			public void doModal() {
			}
		};
	}

	/** Runs the action in a ZK execution outside a request, of a browser that is no Explorer; the components it creates are the given ones, in turn. */
	private static void inExecution(Action action, Component... created) throws Exception {
		// createComponents hands out the given components in order and throws
		// NoSuchElementException if asked for more than were given.
		Iterator<Component> made = Arrays.asList(created).iterator();
		Desktop desktop = (Desktop) Proxy.newProxyInstance(Desktop.class.getClassLoader(), new Class<?>[] { Desktop.class },
				(p, method, a) -> method.getName().equals("getDeviceType") ? "ajax" : null);
		// getDesktop returns the fake desktop, every boolean-returning method answers false, and
		// all other methods return null. A handler that calls a method returning another primitive
		// type gets a NullPointerException from the proxy.
		ExecutionsCtrl.setCurrent((Execution) Proxy.newProxyInstance(Execution.class.getClassLoader(), new Class<?>[] { Execution.class, ExecutionCtrl.class },
				(p, method, a) -> method.getName().equals("createComponents") ? made.next() : method.getName().equals("getDesktop") ? desktop
						: method.getReturnType() == boolean.class ? false : null));
		// detaching the old list items asks the web application's configuration
		Configuration config = new Configuration();
		WebAppsCtrl.setCurrent((WebApp) Proxy.newProxyInstance(WebApp.class.getClassLoader(), new Class<?>[] { WebApp.class },
				(p, method, a) -> method.getName().equals("getConfiguration") ? config : null));
		try {
			action.run();
		} finally {
			// The fake execution and web application are cleared even when the action throws, so
			// no later test sees them.
			WebAppsCtrl.setCurrent(null);
			ExecutionsCtrl.setCurrent(null);
		}
	}

	/** The module manager's Edit SQL of its chosen query, the user typing the given SQL into the raw text editor. */
	private static void editSql(ManageMetricsWindow w, String sql) throws Exception {
		// The editor that onClick$editSqlB creates is this window. Its "text" attribute holds the
		// SQL the user typed.
		Window editor = answered();
		editor.setAttribute("text", sql);
		inExecution(() -> w.onClick$editSqlB(null), editor);
	}

	/**
	 * A discovery query edited in the module manager reaches a connected datasource of the module:
	 * its objects follow at once, and after a restart too.
	 */
	@Test
	public void anEditedDiscoveryQueryReachesTheConnectedDatasource() throws Exception {
		File modules = new File(ShippedModules.newAppHome(), "modules");
		SurveyorDataLayer dl = load(modules);
		Datasource ds = connectedDatasource(dl, "edited");
		ManageMetricsWindow w = manager(dl.getModules().get("sql"), "/system");
		((Listbox) field(w, "queryLB")).setSelectedIndex(0);
		// Narrows discovery to web1. The connected datasource has to drop db1 without
		// reconnecting, and the reloaded one must find only web1 as well.
		editSql(w, "select distinct host as name, 'all' as platform from samples where host = 'web1'");
		waitFor(ds, "/system", "[web1]");

		dl.shutdown();
		// The datasource is found again by name after the reload.
		waitFor(load(modules).getDatasourceByName("edited"), "/system", "[web1]");
		App.getData().shutdown();
	}

	/**
	 * Column mappings saved from the module manager's mappings box map the names a connected
	 * datasource discovers at once, and after a restart too.
	 */
	@Test
	public void savedMappingsOfADiscoveryQueryReachTheConnectedDatasource() throws Exception {
		File modules = new File(ShippedModules.newAppHome(), "modules");
		SurveyorDataLayer dl = load(modules);
		Datasource ds = connectedDatasource(dl, "mapped");
		ManageMetricsWindow w = manager(dl.getModules().get("sql"), "/system");
		// The selection and the save both run inside the fake execution.
		inExecution(() -> {
			((Listbox) field(w, "queryLB")).setSelectedIndex(0);
			// the row the user adds in the box
			ColumnProcessorBox box = (ColumnProcessorBox) ((Component) field(w, "mappingsDiv")).getFirstChild();
			// Maps the name column: web(.*) becomes www$1, so web1 turns into www1 and db1 stays
			// as it is.
			box.setMappings(Map.of("name", new LinkedHashMap<>(Map.of(Pattern.compile("web(.*)"), Pattern.compile("www$1")))));
			// Marks the box as changed, as an edit in the box would mark it.
			box.setChanged(true);
			w.onClick$saveMappingsB(null);
		});
		waitFor(ds, "/system", "[db1, www1]");

		dl.shutdown();
		waitFor(load(modules).getDatasourceByName("mapped"), "/system", "[db1, www1]");
		App.getData().shutdown();
	}

	/** A metric asked of a datasource for no object is queried with the metric's query for platform 'all'. */
	@Test
	public void dataForNoObjectIsQueriedForPlatformAll() throws Exception {
		SurveyorDataLayer dl = load(new File(ShippedModules.newAppHome(), "modules"));
		Datasource ds = connectedDatasource(dl, "noobject");
		Module m = dl.getModules().get("sql");
		Metric cpu = m.getMetrics(m.getObjectHierarchy().getByPath("/system")).getByPath("CPU/Utilization");
		// No object is given, the interval runs from the epoch to now, and the parameters are
		// empty.
		Series s = (Series) ds.getData((AnObject) null, new Interval(new Date(0), new Date()), cpu, new HashMap<String, Object>());
		assertEquals("Utilization", s.getName());
		App.getData().shutdown();
	}

	/** A type made persistent that has no objects yet keeps no datasource of the module from following a changed query. */
	@Test
	public void aPersistentTypeWithoutObjectsHoldsUpNoDatasource() throws Exception {
		SurveyorDataLayer dl = load(new File(ShippedModules.newAppHome(), "modules"));
		Datasource first = connectedDatasource(dl, "first");
		Datasource second = connectedDatasource(dl, "second");
		Module m = dl.getModules().get("sql");
		// The new top-level type has no discovery query, so the refresh started by making it
		// persistent finds no objects in either datasource.
		m.createObjectType(m.getObjectHierarchy(), "host");
		ManageMetricsWindow w = manager(m, "/host");
		((Checkbox) field(w, "persistentCB")).setChecked(true);
		w.onCheck$persistentCB(null);
		for (Datasource ds : List.of(first, second)) {
			// the refresh this starts finds no hosts
			for (int i = 0; i < 300 && !ds.getMessages().toString().contains("Refresh complete."); i++) {
				// This wait does not fail if the message never comes; the waitFor calls below do
				// the checking.
				Thread.sleep(100);
			}
		}

		w = manager(m, "/system");
		((Listbox) field(w, "queryLB")).setSelectedIndex(0);
		// Both datasources must follow the edited /system query even though the refresh for /host
		// found nothing.
		editSql(w, "select distinct host as name, 'all' as platform from samples where host = 'db1'");
		waitFor(first, "/system", "[db1]");
		waitFor(second, "/system", "[db1]");
		dl.shutdown();
	}

	/** A new top-level type made persistent in the module manager gets the objects of its discovery query. */
	@Test
	public void aNewTypeMadePersistentGetsItsObjects() throws Exception {
		SurveyorDataLayer dl = load(new File(ShippedModules.newAppHome(), "modules"));
		Datasource ds = connectedDatasource(dl, "newtype");
		Module m = dl.getModules().get("sql");
		// as ManageMetricsWindow.onClick$newTypeB and onClick$addQueryB do it
		m.createObjectType(m.getObjectHierarchy(), "host");
		// The discovery query finds only the hosts whose names start with d, so db1 alone.
		m.getQueryFile().addDiscoveryQuery(null, "all", null, "select distinct host as name from samples where host like 'd%'", null, null,
				QueryType.DISCOVERIES, "/host");
		ManageMetricsWindow w = manager(m, "/host");
		((Checkbox) field(w, "persistentCB")).setChecked(true);
		w.onCheck$persistentCB(null);
		waitFor(ds, "/host", "[db1]");
		dl.shutdown();
	}

	/** A metric folder deleted from a persistent type that one datasource has no objects of leaves every datasource's metric support. */
	@Test
	public void aDeletedFolderOfAPersistentTypeWithoutObjectsReachesEveryDatasource() throws Exception {
		SurveyorDataLayer dl = load(new File(ShippedModules.newAppHome(), "modules"));
		connectedDatasource(dl, "folderA");
		connectedDatasource(dl, "folderB");
		// the datasource the data layer tells last has objects of the type, the one before it none
		List<Datasource> order = List.copyOf(dl.getDatasources().values());
		try (Connection db = DriverManager.getConnection("jdbc:derby:memory:" + order.get(1).getName())) {
			db.createStatement().executeUpdate("insert into samples values ('lone1', current_timestamp, 3)");
		}
		Module m = dl.getModules().get("sql");
		ObjectType lone = m.createObjectType(m.getObjectHierarchy(), "lone");
		// The Power folder sits at the top of the lone type, with Watts inside it.
		Metric power = m.createMetric(lone, m.getMetrics(lone), "Power");
		Metric watts = m.createMetric(lone, power, "Watts");
		Metric info = new Metric(watts);
		info.setDataType(TableData.class);
		m.updateMetric(lone, watts, info);
		// The metric query is given for platform "UNKNOWN".
		m.getQueryFile().addMetricQuery("/lone", watts, null, "UNKNOWN", "select ts as ts, cpu as v from samples", null, null);
		m.getQueryFile().addDiscoveryQuery(null, "all", null, "select host as name from samples where host = 'lone1'", null, null, QueryType.DISCOVERIES, "/lone");
		ManageMetricsWindow w = manager(m, "/lone");
		((Checkbox) field(w, "persistentCB")).setChecked(true);
		w.onCheck$persistentCB(null);
		waitFor(order.get(1), "/lone", "[lone1]");
		// Waits until the first datasource has finished its refresh. It finds no lone objects, so
		// it holds no support for the type.
		for (int i = 0; i < 300 && !order.get(0).getMessages().toString().contains("Refresh complete."); i++) {
			Thread.sleep(100);
		}
		assertTrue(order.get(1).getMetricSupport(lone).containsKey("/Power/Watts"));

		// as ManageMetricsWindow.onClick$deleteMetricB does it
		m.deleteMetric(lone, power);
		m.deleteMetricAndFilterSupport(lone, power);
		// Deleting the folder must leave only /Config/Properties in the support of the datasource
		// that has objects.
		Events.throwEvent(new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DELETE, w, power, lone));
		assertEquals(Set.of("/Config/Properties"), order.get(1).getMetricSupport(lone).keySet());
		dl.shutdown();
	}

	/**
	 * A top-level metric renamed as the module manager does it keeps its queries, the views naming it follow, and every
	 * datasource's metric support, though the one told first holds none for the type.
	 */
	@Test
	public void aRenamedMetricKeepsItsQueriesAndReachesTheViewsAndEveryDatasource() throws Exception {
		ViewStore vs = new ViewStore(InternalDBTestSupport.start());
		App.setViews(vs);
		// The intervals are set up only once per JVM; the scheduling service is started before
		// them.
		if (App.getIntervals() == null) {
			// function definitions read the intervals
			App.initSchedulingService();
			App.initIntervals();
		}
		SurveyorDataLayer dl = load(new File(ShippedModules.newAppHome(), "modules"));
		connectedDatasource(dl, "renameA");
		connectedDatasource(dl, "renameB");
		List<Datasource> order = List.copyOf(dl.getDatasources().values());
		try (Connection db = DriverManager.getConnection("jdbc:derby:memory:" + order.get(1).getName())) {
			db.createStatement().executeUpdate("insert into samples values ('lone1', current_timestamp, 3)");
		}
		Module m = dl.getModules().get("sql");
		ObjectType lone = m.createObjectType(m.getObjectHierarchy(), "lone");
		// a type of two modules, as /system is: the data layer merges their metric trees
		Module other = dl.getModules().get("VCMMetricsAPI");
		// The CREATE event tells the data layer about the second module's lone type.
		Events.throwEvent(new ObjectTypeEvent(ObjectTypeEvent.UpdateType.CREATE, null, other.createObjectType(other.getObjectHierarchy(), "lone")));
		Metric watts = m.createMetric(lone, m.getMetrics(lone), "Watts");
		Metric info = new Metric(watts);
		info.setDataType(TableData.class);
		m.updateMetric(lone, watts, info);
		m.getQueryFile().addMetricQuery("/lone", watts, null, "UNKNOWN", "select ts as ts, cpu as v from samples", null, null);
		m.getQueryFile().addDiscoveryQuery(null, "all", null, "select host as name from samples where host = 'lone1'", null, null, QueryType.DISCOVERIES, "/lone");
		ViewInfo view = new ViewInfo("Watts");
		view.setLastModified(new Date());
		// The view names the metric as /lone:/Watts, which the rename has to rewrite.
		view.getInputs().addAll(ViewStore.buildFunctions("<functions><get-data metric='/lone:/Watts'/></functions>", new ViewVisitorAdapter()));
		vs.create(view, vs.createCategory("Power"));
		ManageMetricsWindow w = manager(m, "/lone");
		((Checkbox) field(w, "persistentCB")).setChecked(true);
		w.onCheck$persistentCB(null);
		waitFor(order.get(1), "/lone", "[lone1]");
		for (int i = 0; i < 300 && !order.get(0).getMessages().toString().contains("Refresh complete."); i++) {
			Thread.sleep(100);
		}

		// as ManageMetricsWindow.onClick$renameMetricB does it
		Metric old = new Metric(watts);
		// Runs while watts still has its old name.
		App.getViews().renameMetricInViews(watts, "Joules");
		info = new Metric(watts);
		info.setName("Joules");
		m.updateMetric(lone, watts, info);
		Events.throwEvent(new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.RENAME, w, watts, old, lone));
		// The queries are found under the new name.
		assertEquals("select ts as ts, cpu as v from samples;", sqlOf(m.getQueryFile().getMetricQueries("/lone", "Joules")));
		assertEquals(Set.of("/Config/Properties", "/Joules"), order.get(1).getMetricSupport(lone).keySet());
		assertEquals(1, vs.countMatches("//*[@metric=\"/lone:/Joules\"]"));
		dl.shutdown();
	}

	/** The module manager's Import Metrics of the export: all its metrics chosen in the import dialog, Overwrite ticked or not. */
	private static void importMetrics(ManageMetricsWindow w, byte[] export, boolean overwrite) throws Exception {
		// The upload dialog returns the export as a zip at once. The import dialog created after
		// it carries the chosen metrics and the Overwrite choice.
		FileuploadDlg upload = new FileuploadDlg() {
			private static final long serialVersionUID = 1L;

			@Override
			public Media[] getResult() {
				return new Media[] { new AMedia("metrics.zip", "zip", "application/zip", export) };
			}

			@Override
			public void doModal() {
			}
		};
		Window dialog = answered();
		dialog.setAttribute("metrics", new MetricImport(export).getMetrics());
		dialog.setAttribute("overwrite", overwrite);
		Field self = GenericAutowireComposer.class.getDeclaredField("self");
		self.setAccessible(true);
		// Gives the handler's self a window, which a window built outside a page does not get.
		self.set(w, new Window());
		// The handler creates the upload dialog first and the import dialog second, in the order
		// given here.
		inExecution(() -> w.onClick$importMetricsB(null), upload, dialog);
	}

	/** Metrics imported in the module manager are at once in the metric support of every connected datasource of the module. */
	@Test
	public void importedMetricsReachEveryConnectedDatasource() throws Exception {
		SurveyorDataLayer dl = load(new File(ShippedModules.newAppHome(), "modules"));
		Module m = dl.getModules().get("sql");
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Metric power = m.createMetric(system, m.getMetrics(system), "Power");
		for (String name : List.of("Watts", "Volts")) {
			Metric metric = new Metric(name);
			metric.setDataType(Series.class);
			// Each new metric is a Series and gets a query for platform all.
			m.getQueryFile().addMetricQuery("/system", m.createMetric(system, power, metric), null, "all", "select ts as ts, cpu as v from samples where host = '$name'", null, null);
		}
		byte[] export = MetricImport.exportMetrics(m, system, power.getAllNodes());
		m.deleteMetric(system, power);
		m.deleteMetricAndFilterSupport(system, power);
		// The datasources connect after the folder was deleted, so their support starts without
		// Power.
		List<Datasource> datasources = List.of(connectedDatasource(dl, "importA"), connectedDatasource(dl, "importB"));

		importMetrics(manager(m, "/system"), export, false);
		for (Datasource ds : datasources) {
			// CPU/Utilization was already there; the two Power metrics come from the import.
			assertEquals(Set.of("/CPU/Utilization", "/Power/Volts", "/Power/Watts"), ds.getMetricSupport(system).keySet());
		}
		dl.shutdown();
	}

	/** An imported metric the module has takes the imported definition and queries with Overwrite ticked, and keeps its own without. */
	@Test
	public void anImportOverwritesAnExistingMetricOnlyWhenTicked() throws Exception {
		SurveyorDataLayer dl = load(new File(ShippedModules.newAppHome(), "modules"));
		Module m = dl.getModules().get("sql");
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Metric util = m.getMetrics(system).getByPath("CPU/Utilization");
		// Exports the shipped definition before the units and SQL are changed.
		byte[] export = MetricImport.exportMetrics(m, system, List.of(util));
		String shipped = sqlOf(m.getQueryFile().getMetricQueries("/system", "CPU/Utilization"));
		Metric info = new Metric(util);
		info.setUnits("cores");
		m.updateMetric(system, util, info);
		m.getQueryFile().updateSql(m.getQueryFile().getMetricQueries("/system", "CPU/Utilization").get(0), "select ts, 2 * cpu as v from samples");
		ManageMetricsWindow w = manager(m, "/system");

		importMetrics(w, export, false);
		assertEquals("select ts, 2 * cpu as v from samples;", sqlOf(m.getQueryFile().getMetricQueries("/system", "CPU/Utilization")));
		// The same Metric instance is checked, so an overwriting import changes it in place.
		assertEquals("cores", util.getUnits());
		importMetrics(w, export, true);
		assertEquals(shipped, sqlOf(m.getQueryFile().getMetricQueries("/system", "CPU/Utilization")));
		// "%" is the shipped units value, taken back from the export.
		assertEquals("%", util.getUnits());
		dl.shutdown();
	}

	/** In a predefined module a shipped metric deleted under a folder comes back, with its queries and support, when the folder is reverted. */
	@Test
	public void aDeletedShippedMetricComesBackWhenItsFolderIsReverted() throws Exception {
		File modules = new File(ShippedModules.newAppHome(), "modules");
		File props = new File(modules, "sql/module.properties");
		// Makes the module predefined, so reverting the folder can bring back what it shipped
		// with.
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("predefined=false", "predefined=true"));
		SurveyorDataLayer dl = load(modules);
		Datasource ds = connectedDatasource(dl, "reverted");
		Module m = dl.getModules().get("sql");
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Metric cpu = m.getMetrics(system).getByPath("CPU");
		String shipped = sqlOf(m.getQueryFile().getMetricQueries("/system", "CPU/Utilization"));
		// as ManageMetricsWindow.onClick$deleteMetricB and onClick$revertMetricB (Yes: with the queries) do it
		Metric util = cpu.get("Utilization");
		m.deleteMetric(system, util);
		m.deleteMetricAndFilterSupport(system, util);
		// Here the module is the event's source.
		Events.throwEvent(new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DELETE, m, util, system));
		assertNull(ds.getMetricSupport(system).get("/CPU/Utilization"));
		// The empty list is passed to revert the CPU folder together with its queries, as the
		// window's Yes answer does.
		m.revertMetricAndQueries(system, cpu, List.of());
		// SUPPORT_RELATED makes the datasource rebuild the support that the revert brought back.
		Events.throwEvent(new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.SUPPORT_RELATED, m, cpu, system));

		assertEquals("%", m.getMetrics(system).getByPath("CPU/Utilization").getUnits());
		assertEquals(shipped, sqlOf(m.getQueryFile().getMetricQueries("/system", "CPU/Utilization")));
		// The reverted metric's support again has two entries.
		assertEquals(2, ds.getMetricSupport(system).get("/CPU/Utilization").size());
		dl.shutdown();
	}
}
