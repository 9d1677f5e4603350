package com.sl.surveyor.data.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ShippedModules;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.SqlQueryFile.QueryType;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** What the module manager changes in a module (metrics, macros, types, queries) is written to its files. */
public class ModuleManagementTest {

	private static SurveyorDataLayer load(File modules) throws Exception {
		SurveyorDataLayer dl = new SurveyorDataLayer(modules, App.getConfig());
		App.setDataLayer(dl);
		dl.start();
		return dl;
	}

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
		Metric info = new Metric(ready);
		info.setDataType(TableData.class);
		m.updateMetric(system, ready, info);

		try {
			m.testMacrosText("#macro(broken");
			fail("a macro that does not parse is refused");
		} catch (Exception e) {
			// expected
		}
		m.testMacrosText("#macro(hostFilter $h)host = '$h'#end");
		m.setMacros("#macro(hostFilter $h)host = '$h'#end");
		dl.shutdown();

		m = load(modules).getModules().get("sql");
		system = m.getObjectHierarchy().getByPath("/system");
		Metric readyAgain = m.getMetrics(system).getByPath("CPU/Ready");
		assertNotNull(readyAgain);
		assertEquals(TableData.class, readyAgain.getDataType());
		assertEquals("#macro(hostFilter $h)host = '$h'#end", m.getMacros().trim());

		// as ManageMetricsWindow.onClick$deleteMetricB does it
		m.deleteMetric(system, readyAgain);
		m.deleteMetricAndFilterSupport(system, readyAgain);
		App.getData().shutdown();
		m = load(modules).getModules().get("sql");
		assertNull(m.getMetrics(m.getObjectHierarchy().getByPath("/system")).getByPath("CPU/Ready"));
		assertNotNull(m.getMetrics(m.getObjectHierarchy().getByPath("/system")).getByPath("CPU/Utilization"));
		App.getData().shutdown();
	}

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
		Files.writeString(props.toPath(), Files.readString(props.toPath()).replace("predefined=false", "predefined=true"));
		Files.writeString(new File(modules, "sql/integrations.xml").toPath(),
				"<integrations><script type='/system' name='inventory'><![CDATA[print(name)]]></script></integrations>");
		Module m = load(modules).getModules().get("sql");
		SqlQueryFile qf = m.getQueryFile();
		ObjectType system = m.getObjectHierarchy().getByPath("/system");
		assertEquals(List.of("inventory"), m.getIntegrationFile().getScriptNames("/system"));
		assertEquals("print(name)", m.getIntegrationFile().getScript("/system", "inventory"));

		ObjectType guest = m.createObjectType(m.getObjectHierarchy(), "vm");
		m.deleteObjectType(m.createObjectType(system, "disk"));
		m.renameObjectType(guest, "guest");
		m.setPlatformDiscoveryMode(true);
		qf.addSchema("v2", "values 2");
		qf.addSchema("v1", "values 1");
		try {
			qf.addSchema("V1", "values 3");
			fail("a schema is added once");
		} catch (IllegalArgumentException e) {
			assertEquals("Cannot add schema - it already exists.", e.getMessage());
		}
		qf.addPlatformDiscoveryQuery("v2", qf.getPlatform("all"), "values 'all'", null, null);
		qf.addDiscoveryQuery("speed", "all", null, "select host as name, cpu as speed from samples", null, null, QueryType.DISCOVERIES, "/system");
		qf.addDiscoveryQuery("load", "all", null, "select host as name, cpu as load from samples", null, null, QueryType.DISCOVERIES, "/system");
		qf.moveGroupUp(QueryType.DISCOVERIES, qf.getQueries("/system", QueryType.DISCOVERIES).get(2), "/system");
		// added below the first query
		SqlQuery origin = qf.addDiscoveryQuery("origin", "all", null, "select host as name, 'db' as origin from samples", null, null, QueryType.DISCOVERIES, "/system");
		qf.insertAt(QueryType.DISCOVERIES, origin, "/system", 1);
		SqlQuery ivl = qf.getIntervalDiscoveryQueries().get(0);
		String shipped = ivl.getSql();
		qf.updateSql(ivl, "select max(ts) as ts from samples");
		qf.updateSqlDesc(ivl, "the last sample");
		Metric util = m.getMetrics(system).getByPath("CPU/Utilization");
		qf.updateSql(qf.getMetricQueries("/system", "CPU/Utilization").get(0), "select ts, 2 * cpu as v from samples");
		qf.addFilter("/CPU/Utilization", "", "/^web/.test(name)", "/system");
		App.getData().shutdown();

		m = load(modules).getModules().get("sql");
		qf = m.getQueryFile();
		system = m.getObjectHierarchy().getByPath("/system");
		util = m.getMetrics(system).getByPath("CPU/Utilization");
		assertTrue(m.isUserCreated(m.getObjectHierarchy().getByPath("/guest")));
		assertNull(m.getObjectHierarchy().getByPath("/system/disk"));
		assertTrue(m.isPlatformDiscoveryMode());
		assertEquals(List.of("v2", "v1"), qf.getSchemaNames());
		List<SqlQuery> discoveries = qf.getQueries("/system", QueryType.DISCOVERIES);
		assertEquals(List.of("origin", "load", "speed"), List.of(discoveries.get(1).getQueryName(), discoveries.get(2).getQueryName(), discoveries.get(3).getQueryName()));
		assertTrue(qf.isUserCreated(discoveries.get(1), QueryType.DISCOVERIES, "/system"));
		ivl = qf.getIntervalDiscoveryQueries().get(0);
		assertTrue(qf.isUserModified(ivl, QueryType.INTERVALS, null));
		assertEquals("the last sample", ivl.getDescription());
		assertTrue(qf.isUserModified(qf.getMetricQueries("/system", "CPU/Utilization").get(0), QueryType.METRICS, "/system"));
		assertTrue(qf.isUserModifiedFilter("/system", util));

		qf.revertQuery(null, ivl, QueryType.INTERVALS);
		m.revertMetricAndQueries(system, util, List.of());
		qf.revertAllPlatformQueries(qf.getPlatform("all"));
		qf.deleteSchema(qf.getQueries(QueryType.SCHEMAS).get(0));
		qf.removeQuery("/system", discoveries.get(1), QueryType.DISCOVERIES);
		App.getData().shutdown();
		qf = load(modules).getModules().get("sql").getQueryFile();
		assertEquals(shipped + ";", sqlOf(qf.getIntervalDiscoveryQueries()));
		assertNull(qf.getIntervalDiscoveryQueries().get(0).getDescription());
		assertEquals("select ts as ts, cpu as v from samples where host = '$name' order by ts;", sqlOf(qf.getMetricQueries("/system", "CPU/Utilization")));
		assertEquals("", sqlOf(qf.getQueries(QueryType.PLATFORMS)));
		assertEquals(List.of("v1"), qf.getSchemaNames());
		assertEquals(3, qf.getQueries("/system", QueryType.DISCOVERIES).size());
		App.getData().shutdown();
	}
}
