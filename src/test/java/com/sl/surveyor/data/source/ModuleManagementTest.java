package com.sl.surveyor.data.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ShippedModules;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.TableData;

import java.io.File;

import org.junit.Test;

/** What the module manager changes in a module (metrics, macros) is written to its files. */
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
}
