/*
 * Tests export and import metrics and object types of the sql module, then check that metric
 * filters and imported types survive a reload. load starts a data layer registered with App and
 * returns only the sql module, so the tests reach the data layer through App.getData(). One test
 * shows that a failing output stream fails module packaging. Another test connects an in-memory
 * Derby datasource and checks that imported types are discovered, whether they were imported while
 * it was connected or before it reconnected, and that a saved filter limits a metric's support.
 */
package com.sl.surveyor.data.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.data.ModuleImportExport;
import com.sl.surveyor.data.ModuleFilterUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ShippedModules;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.log.EventMessage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

import javax.script.ScriptEngineManager;

import org.junit.Test;

/** The module manager's exports, imports and metric filters, as ManageMetricsWindow runs them. */
public class ModuleTransferTest {

	/**
	 * The data layer is not returned, so callers reach it through App.getData() to shut it down.
	 */
	private static Module load(File modules) throws Exception {
		SurveyorDataLayer dl = new SurveyorDataLayer(modules, App.getConfig());
		App.setDataLayer(dl);
		dl.start();
		return dl.getModules().get("sql");
	}

	@Test
	public void metricsAndTypesAreExportedAndImportedAndFiltersKept() throws Exception {
		File modules = new File(ShippedModules.newAppHome(), "modules");
		Module m = load(modules);
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Metric cpu = m.getMetrics(system).getByPath("CPU");

		// export a metric folder with its query, delete it, import it back (ImportMetricsWindow hands over all nodes)
		byte[] metricsZip = MetricImport.exportMetrics(m, system, cpu.getAllNodes());
		m.deleteMetric(system, cpu);
		m.deleteMetricAndFilterSupport(system, cpu);
		MetricImport mi = new MetricImport(metricsZip);
		List<EventMessage> msgs = new ArrayList<EventMessage>();
		App.getData().importMetrics(m, mi.getMetrics(), mi, msgs, false, false);
		assertNotNull(m.getMetrics(system).getByPath("CPU/Utilization"));
		assertEquals(1, m.getQueryFile().getMetricQueries("/system", "CPU/Utilization").size());

		// the filter of a metric: a datasource and an object condition
		m.getQueryFile().addFilter("/CPU/Utilization", "dbType == 'Derby'", "name != 'web1'", "/system");

		// a new type exported and imported into a module that lost it
		ObjectType disk = m.createObjectType(system, "disk");
		m.createMetric(disk, m.getMetrics(disk), "Free");
		byte[] typesZip = TypeImportExport.export(m, List.of(disk));
		// Deleting the type before the reload leaves the module without it until the import.
		m.deleteObjectType(disk);
		App.getData().shutdown();

		m = load(modules);
		assertNull(m.getObjectHierarchy().getByPath("/system/disk"));
		SqlQuery filter = m.getQueryFile().getFilters("/system").get(0);
		assertEquals("dbType == 'Derby'", filter.getDatasourceCondition());
		assertEquals("name != 'web1'", filter.getObjectCondition());
		TypeImportExport ti = new TypeImportExport(typesZip);
		ArrayList<EventMessage> conflicts = new ArrayList<EventMessage>();
		// The import goes into the reloaded module and must report no conflicts.
		TypeImportExport.importTypes(m, ti.getTypes(), ti, conflicts, false, false);
		assertTrue(conflicts.toString(), conflicts.isEmpty());
		ObjectType diskAgain = m.getObjectHierarchy().getByPath("/system/disk");
		assertNotNull(diskAgain);
		assertNotNull(m.getMetrics(diskAgain).getByPath("Free"));
		App.getData().shutdown();
	}

	/** A module package whose writing fails, as on a full disk, fails the export instead of coming out incomplete. */
	@Test(expected = IOException.class)
	public void aFailedWriteFailsTheModuleExport() throws Exception {
		// The module is read straight from its directory, without starting a data layer.
		Module m = new Module(new File(new File(ShippedModules.newAppHome(), "modules"), "sql"));
		// Every write to this stream throws, including the block writes, which OutputStream sends
		// through write(int). zip must pass that IOException on.
		ModuleImportExport.zip(m, new ZipOutputStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("No space left on device");
			}
		}));
	}

	/**
	 * A sorted set, so assertions compare names without depending on order.
	 */
	private static Set<String> names(Collection<AnObject> objects) {
		Set<String> ret = new TreeSet<String>();
		for (AnObject o : objects) {
			ret.add(o.getName());
		}
		return ret;
	}

	/**
	 * The datasource is always named "hosts"; the caller passes the database with its "memory:"
	 * prefix. connect does not wait, so callers poll isConnected.
	 */
	private static Datasource connect(Module m, String database) throws Exception {
		Map<String, Object> props = ShippedModules.defaultProperties(m.getDatasourceType());
		props.put("name", "hosts");
		props.put("dbType", "Derby");
		props.put("database", database);
		Datasource ds = m.getDatasourceType().createDatasource(null, props);
		App.getData().addDatasource(ds);
		ds.connect(false);
		return ds;
	}

	/**
	 * A connected datasource finds the objects of an imported type at once, one that connects
	 * later those of a type imported meanwhile, and a metric's filter saved in the condition editor
	 * limits the metric's support.
	 */
	@Test
	public void importedTypesAreDiscoveredAndMetricFiltersApplied() throws Exception {
		File modules = new File(ShippedModules.newAppHome(), "modules");
		// The filter's object condition below is a JavaScript expression, so a script engine is
		// set up first.
		App.setScriptEngineManager(new ScriptEngineManager());
		App.setJSEngine(App.getNewJSEngine());
		try (Connection db = DriverManager.getConnection("jdbc:derby:memory:vmhosts;create=true")) {
			db.createStatement().executeUpdate("create table samples (host varchar(64), ts timestamp, cpu double)");
			// The single database holds web1, db1 and vm1; each type's discovery query picks its
			// own hosts by prefix.
			db.createStatement().executeUpdate("insert into samples values ('web1', current_timestamp, 1), ('db1', current_timestamp, 2),"
					+ " ('vm1', current_timestamp, 3)");
		}
		Module m = load(modules);
		// types exports holding /vm and /db, from another module
		TypeImportExport[] exports = new TypeImportExport[2];
		// Index 0 builds the vm type and index 1 the db type. Each one is exported with its
		// discovery query and then deleted, so the module has neither type when the datasource
		// connects.
		for (int i = 0; i < 2; i++) {
			ObjectType t = m.createObjectType(m.getObjectHierarchy(), i == 0 ? "vm" : "db");
			m.updateObjectType(t, t.getName() + " hosts", true, true, null);
			m.getQueryFile().addDiscoveryQuery("", "all", null, "select distinct host as name, 'all' as platform from samples where host like '"
					+ t.getName() + "%'", null, null, SqlQueryFile.QueryType.DISCOVERIES, t.getPath());
			exports[i] = new TypeImportExport(TypeImportExport.export(m, List.of(t)));
			m.deleteObjectType(t);
		}
		Datasource ds = connect(m, "memory:vmhosts");
		for (int i = 0; i < 300 && !ds.isConnected(); i++) {
			Thread.sleep(100);
		}

		// vm is imported while the datasource is connected, and its objects must appear without a
		// reconnect.
		TypeImportExport.importTypes(m, exports[0].getTypes(), exports[0], new ArrayList<EventMessage>(), false, false);
		ObjectType vmAgain = App.getData().getObjectTypes().getByPath("/vm");
		for (int i = 0; i < 300 && App.getData().getTopLevelObjects(vmAgain).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Set.of("vm1"), names(App.getData().getTopLevelObjects(vmAgain)));

		// as ManageMetricsWindow.onClick$saveFilterB does it
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		Metric util = m.getMetrics(system).getByPath("CPU/Utilization");
		// The pattern keeps names starting with web or vm, so web1 and vm1 pass and db1 is left
		// out.
		m.getQueryFile().addFilter(util.getPath(), "dbType == 'Derby'", "/^(web|vm)/.test(name)", "/system");
		// The ADDED event makes the data layer apply the new filter to the metric's support.
		Events.throwEvent(new ModuleFilterUpdate(ModuleFilterUpdate.UpdateType.ADDED, null, system, util, m));
		assertEquals(Set.of("vm1", "web1"), names(App.getData().getMetricSupport(system).get(util.getPath())));
		App.getData().shutdown();
		// db is imported while no data layer is running, so only the module's files carry it to
		// the next load.
		TypeImportExport.importTypes(m, exports[1].getTypes(), exports[1], new ArrayList<EventMessage>(), false, false);

		load(modules);
		// The datasource comes back by name from the saved configuration and has to reconnect
		// before its objects can be checked.
		Datasource again = App.getData().getDatasourceByName("hosts");
		for (int i = 0; i < 300 && !again.isConnected(); i++) {
			Thread.sleep(100);
		}
		ObjectType sys = App.getData().getObjectTypes().getByPath("/system");
		ObjectType dbType = App.getData().getObjectTypes().getByPath("/db");
		for (int i = 0; i < 300 && App.getData().getTopLevelObjects(dbType).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(Set.of("db1"), names(App.getData().getTopLevelObjects(dbType)));
		assertEquals(Set.of("vm1"), names(App.getData().getTopLevelObjects(App.getData().getObjectTypes().getByPath("/vm"))));
		// The filter saved before the shutdown still limits the support after the reload.
		assertEquals(Set.of("vm1", "web1"), names(App.getData().getMetricSupport(sys).get("/CPU/Utilization")));
		App.getData().shutdown();
	}
}
