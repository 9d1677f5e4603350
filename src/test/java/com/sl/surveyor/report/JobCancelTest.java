package com.sl.surveyor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.store.ImportViewVisitor;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;

import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;

import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;
import org.junit.Test;

/** JobWindow's Active tab: a running view is listed, cancelled, and recorded as cancelled in the job history. */
public class JobCancelTest {

	@Test
	public void aRunningViewIsListedCancelledAndRecorded() throws Exception {
		InternalDBTestSupport.start();
		Events.initialize();
		App.initSystemStatus(App.getConfig());
		if (App.getSchedulingService() == null) {
			App.initSchedulingService();
		}
		App.initIntervals();
		App.initJobStore();
		App.setGroovyEngine(new GroovyScriptEngineImpl());
		ViewStore views = new ViewStore(App.getSqlSessionFactory());
		ViewStore savedViews = App.getViews();
		App.setViews(views);
		String code = "class Sleeper extends ScriptingFunctionAdapter { Data evaluate(Map ctx) { Thread.sleep(60000); return null } }";
		ViewExportImport importer = new ViewExportImport();
		importer.loadViewCategoriesFromReader(new StringReader("<?xml version='1.0' ?><views><category name='jobs'>"
				+ "<view name='slow' enabled='true'><scripting code=\"" + code + "\"/></view></category></views>"),
				new ImportViewVisitor(views, importer, true));
		ViewInfo view = views.getView("jobs", "slow");
		ViewExecutionManager vem = new ViewExecutionManager(1, 1);
		Date before = new Date(System.currentTimeMillis() - 1000);
		try {
			ViewExecution ve = vem.submitNormalJob(view, new HashMap<String, Object>(), "sa", null, null);
			for (int i = 0; i < 50 && ve.getStart() == null; i++) {
				Thread.sleep(100);
			}
			assertTrue(vem.getCurrentExecutions().contains(ve));
			for (ViewExecution running : vem.getCurrentExecutions()) {
				running.cancel();
			}
			for (int i = 0; i < 50 && !vem.getCurrentExecutions().isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(ve.isCancelled() && vem.getCurrentExecutions().isEmpty());
			ViewExecutionRecord rec = null;
			for (ViewExecutionRecord r : App.getJobStore().getJobDocumentByDate(before, new Date())) {
				if (r.getId() == ve.getId()) {
					rec = r;
				}
			}
			assertEquals(ViewExecutionEventType.cancelled, rec.getOutcome());
			assertEquals("slow", rec.getViewName());
		} finally {
			vem.shutdown();
			views.deleteCategory(views.getCategory("jobs", false));
			App.setViews(savedViews);
		}
	}
}
