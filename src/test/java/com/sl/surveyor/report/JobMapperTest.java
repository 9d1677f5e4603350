/*
 * Checks JobStore against the internal database, started once for the class. Job ids come from a
 * sequence, two records for the same view are stored, a date-window query returns only the record
 * inside the window, and the view's stats count and average that one run.
 */
package com.sl.surveyor.report;

import static org.junit.Assert.assertEquals;

import com.sl.surveyor.InternalDBTestSupport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class JobMapperTest {
	private static SqlSessionFactory factory;

	@BeforeClass
	public static void startDB() throws Exception {
		factory = InternalDBTestSupport.start();
	}

	/**
	 * Every record belongs to view 42, which is the view id that getJobStats(42) looks up below.
	 */
	private static ViewExecutionRecord job(long id, ViewExecutionEventType outcome, long start, long end) {
		ViewExecutionRecord r = new ViewExecutionRecord();
		r.setId(id);
		r.setViewId(42);
		r.setOutcome(outcome);
		r.setViewName("CPU report");
		r.setStart(new Date(start));
		r.setEnd(new Date(end));
		return r;
	}

	@Test
	public void jobsAreStoredReadByDateAndCounted() {
		JobStore store = new JobStore(factory);
		long first = store.getNextJobId();
		// Each call takes a new id, so two calls in a row differ by exactly one.
		assertEquals(first + 1, store.getNextJobId());
		store.add(job(first, ViewExecutionEventType.finished, 10000L, 13000L));
		store.add(job(first + 1, ViewExecutionEventType.failed, 20000L, 21000L));

		// The window runs from 9000 to 15000 ms. It holds the first job (10000 to 13000) but not
		// the second, which starts at 20000, so only one record comes back.
		List<ViewExecutionRecord> jobs = new ArrayList<ViewExecutionRecord>(store.getJobDocumentByDate(new Date(9000L), new Date(15000L)));
		assertEquals(1, jobs.size());
		assertEquals("CPU report", jobs.get(0).getViewName());
		assertEquals(ViewExecutionEventType.finished, jobs.get(0).getOutcome());
		assertEquals(new Date(13000L), jobs.get(0).getEnd());

		// The assertions require that only the finished job counts: 1 run, averaging 13000 - 10000
		// = 3000 ms.
		JobStats stats = store.getJobStats(42);
		assertEquals(1, stats.getRunCount());
		assertEquals(3000L, stats.getAverage());
	}
}
