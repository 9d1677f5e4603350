/*
 * Gives two schedules completed runs of chosen ages, runs DeleteOldReportsJob once and counts the
 * runs each schedule keeps. With a maximum age of two days, the runs of today and two days ago
 * stay, and those of three and ten days go. A maximum age of -1 keeps every run.
 */
package com.sl.surveyor.publisher;

import static org.junit.Assert.assertEquals;

import com.sl.surveyor.App;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeleteOldReportsJobTest {
	private static final long DAY = 24L * 3600000L;

	@BeforeClass
	public static void startApp() throws Exception {
		PublisherTestApp.start();
	}

	private static ReportSchedule scheduleWithRuns(String name, int maxAge, int... daysAgo) {
		ScheduleStore ss = App.getScheduleStore();
		ReportSchedule s = new ReportSchedule();
		s.setCategory(PublisherTestApp.category("Ageing"));
		s.setName(name);
		s.setMaxAge(maxAge);
		s.setMaxAgeUnits(ReportSchedule.MaxAgeUnit.days);
		ss.add(s);
		for (int d : daysAgo) {
			ReportEventInstance rei = new ReportEventInstance();
			rei.setStatus(ReportEventInstanceStatus.completed);
			// Each start is one more hour back, so for example 3 becomes 3 days 1 hour ago. d *
			// DAY is long arithmetic because DAY is a long.
			rei.setExecutionStart(new Date(System.currentTimeMillis() - d * DAY - 3600000L));
			ReportEvent run = new ReportEvent();
			run.add(rei);
			ss.addReportEvents(Collections.singletonList(run), s.getId());
		}
		return s;
	}

	@Test
	public void reportsOlderThanTheMaximumAgeAreDeleted() throws Exception {
		ReportSchedule ageing = scheduleWithRuns("two days", 2, 0, 2, 3, 10);
		ReportSchedule forever = scheduleWithRuns("forever", -1, 0, 30);

		// The job is run directly with a null argument rather than through a scheduler.
		new DeleteOldReportsJob().execute(null);

		List<ReportEvent> kept = App.getScheduleStore().getReportEvents(ageing.getId());
		assertEquals(2, kept.size());
		assertEquals(2, App.getScheduleStore().getReportEvents(forever.getId()).size());
	}
}
