package com.sl.surveyor.data.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ShippedModules;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.log.EventMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The module manager's exports, imports and metric filters, as ManageMetricsWindow runs them. */
public class ModuleTransferTest {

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
		App.getData().importMetrics(m, mi.getMetrics(), mi, msgs, false);
		assertNotNull(m.getMetrics(system).getByPath("CPU/Utilization"));
		assertEquals(1, m.getQueryFile().getMetricQueries("/system", "CPU/Utilization").size());

		// the filter of a metric: a datasource and an object condition
		m.getQueryFile().addFilter("/CPU/Utilization", "dbType == 'Derby'", "name != 'web1'", "/system");

		// a new type exported and imported into a module that lost it
		ObjectType disk = m.createObjectType(system, "disk");
		m.createMetric(disk, m.getMetrics(disk), "Free");
		byte[] typesZip = TypeImportExport.export(m, List.of(disk));
		m.deleteObjectType(disk);
		App.getData().shutdown();

		m = load(modules);
		assertNull(m.getObjectHierarchy().getByPath("/system/disk"));
		SqlQuery filter = m.getQueryFile().getFilters("/system").get(0);
		assertEquals("dbType == 'Derby'", filter.getDatasourceCondition());
		assertEquals("name != 'web1'", filter.getObjectCondition());
		TypeImportExport ti = new TypeImportExport(typesZip);
		ArrayList<EventMessage> conflicts = new ArrayList<EventMessage>();
		TypeImportExport.importTypes(m, ti.getTypes(), ti, conflicts, false, false);
		assertTrue(conflicts.toString(), conflicts.isEmpty());
		ObjectType diskAgain = m.getObjectHierarchy().getByPath("/system/disk");
		assertNotNull(diskAgain);
		assertNotNull(m.getMetrics(diskAgain).getByPath("Free"));
		App.getData().shutdown();
	}
}
