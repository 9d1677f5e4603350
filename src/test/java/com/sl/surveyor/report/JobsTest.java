/*
 * Tests the job side of the application against shared static App state. start() brings up the
 * internal database, events, system status, the scheduling service and the intervals, in that
 * order. One test runs a view whose script sleeps, cancels it while it runs and then finds its
 * cancelled record in the job history. The other test stores a 40-day-old record and a 20-day-old
 * record, sets 30 days to keep, and starts the job store, whose purge must drop only the older
 * record. Each test restores what it replaces in App.
 */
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

/** The jobs of JobWindow: the running ones (listed, cancelled) and the job history (kept, purged). */
public class JobsTest {

	/**
	 * Each test calls this. The scheduling service is created only if App has none yet, so later
	 * calls reuse it.
	 */
	private static void start() throws Exception {
		InternalDBTestSupport.start();
		Events.initialize();
		App.initSystemStatus(App.getConfig());
		if (App.getSchedulingService() == null) {
			App.initSchedulingService();
		}
		App.initIntervals();
	}

	@Test
	public void aRunningViewIsListedCancelledAndRecorded() throws Exception {
		start();
		App.initJobStore();
		App.setGroovyEngine(new GroovyScriptEngineImpl());
		ViewStore views = new ViewStore(App.getSqlSessionFactory());
		ViewStore savedViews = App.getViews();
		App.setViews(views);
		// The script sleeps for 60 s, so the job is still running when it is listed and cancelled.
		// The test never waits that long.
		String code = "class Sleeper extends ScriptingFunctionAdapter { Data evaluate(Map ctx) { Thread.sleep(60000); return null } }";
		ViewExportImport importer = new ViewExportImport();
		importer.loadViewCategoriesFromReader(new StringReader("<?xml version='1.0' ?><views><category name='jobs'>"
				+ "<view name='slow' enabled='true'><scripting code=\"" + code + "\"/></view></category></views>"),
				new ImportViewVisitor(views, importer, true));
		ViewInfo view = views.getView("jobs", "slow");
		views.loadView(view);
		ViewExecutionManager vem = new ViewExecutionManager(1, 1);
		// The query window starts one second before submission, so the job's record falls inside
		// it.
		Date before = new Date(System.currentTimeMillis() - 1000);
		try {
			ViewExecution ve = vem.submitNormalJob(view, new HashMap<String, Object>(), "sa", null, null);
			// Polls for up to 50 × 100 ms = 5 s until the job has started, so that it is among the
			// current executions.
			for (int i = 0; i < 50 && ve.getStart() == null; i++) {
				Thread.sleep(100);
			}
			assertTrue(vem.getCurrentExecutions().contains(ve));
			// Every current execution is cancelled, not just this one, so nothing is left running
			// when the next wait checks for an empty list.
			for (ViewExecution running : vem.getCurrentExecutions()) {
				running.cancel();
			}
			// Polls for up to 5 s until cancellation has removed the job from the current
			// executions.
			for (int i = 0; i < 50 && !vem.getCurrentExecutions().isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(ve.isCancelled() && vem.getCurrentExecutions().isEmpty());
			ViewExecutionRecord rec = null;
			// If no record has this job's id, rec stays null and the outcome assertion fails.
			for (ViewExecutionRecord r : App.getJobStore().getJobDocumentByDate(before, new Date())) {
				if (r.getId() == ve.getId()) {
					rec = r;
				}
			}
			assertEquals(ViewExecutionEventType.cancelled, rec.getOutcome());
			assertEquals("slow", rec.getViewName());
		} finally {
			// Runs even when an assertion fails. It stops the executor, deletes the imported
			// 'jobs' category and puts the previous ViewStore back for other tests.
			vem.shutdown();
			views.deleteCategory(views.getCategory("jobs", false));
			App.setViews(savedViews);
		}
	}

	/** The daily purge started with the job store drops the history older than the days to keep. */
	@Test
	public void historyOlderThanTheDaysKeptIsPurged() throws Exception {
		start();
		JobStore store = new JobStore(App.getSqlSessionFactory());
		long now = System.currentTimeMillis();
		long oldId = store.getNextJobId();
		long newId = store.getNextJobId();
		// 86400000 is the number of milliseconds in a day. With 30 days kept, the record from 40
		// days ago is past the limit and the one from 20 days ago is not.
		for (long[] job : new long[][] { { oldId, now - 40L * 86400000L }, { newId, now - 20L * 86400000L } }) {
			ViewExecutionRecord r = new ViewExecutionRecord();
			r.setId(job[0]);
			r.setViewId(7);
			r.setViewName("kept or purged");
			r.setOutcome(ViewExecutionEventType.finished);
			r.setStart(new Date(job[1]));
			r.setEnd(new Date(job[1] + 1000));
			store.add(r);
		}
		App.getConfig().setJobPersist(30);
		// The job store is started after setJobPersist(30) so that its purge uses the 30 days.
		App.initJobStore();
		Date from = new Date(now - 50L * 86400000L);
		boolean oldGone = false;
		// The purge does not finish within this call, so the store is polled for up to 5 s until
		// oldId no longer appears in the last 50 days.
		for (int i = 0; i < 50 && !oldGone; i++) {
			Thread.sleep(100);
			oldGone = true;
			for (ViewExecutionRecord r : store.getJobDocumentByDate(from, new Date())) {
				oldGone &= r.getId() != oldId;
			}
		}
		assertTrue(oldGone);
		boolean newKept = false;
		for (ViewExecutionRecord r : store.getJobDocumentByDate(from, new Date())) {
			newKept |= r.getId() == newId;
		}
		assertTrue(newKept);
	}
}
