/*
 * Runs a stored CSV schedule at once, moves it to another category, then deletes it together with
 * its report files, checking each step through the store. Report events are deleted one by one
 * with true before the schedule itself is deleted. The check that limit.csv is gone shows that
 * this flag removes the files on disk.
 */
package com.sl.surveyor.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;

import java.io.File;

import org.junit.Test;

/** What ManageSchedulesWindow does: run now, move to another category, delete with the reports on disk. */
public class ScheduleManagementTest {

	@Test
	public void aScheduleRunsMovesAndIsDeletedWithItsReports() throws Exception {
		PublisherTestApp.start();
		ScheduleStore ss = App.getScheduleStore();
		ReportSchedule s = PublisherTestApp.addCsvSchedule("Managed", "Managed limit", "managed", 7);

		// The file is checked straight after this call with no waiting, so the run has finished by
		// the time generateReport returns.
		s.generateReport(null);
		File report = new File(new File(App.getPublisherReportsDir(), "managed"), "limit.csv");
		assertTrue(report.exists());

		ScheduleCategory to = PublisherTestApp.category("Moved");
		s.setCategory(to);
		// The category change takes effect only through update, and the check reads it back from
		// the store, not from the object.
		ss.update(s);
		assertEquals("Moved", ss.getSchedule(s.getId()).getCategory().getName());

		for (ReportEvent re : ss.getReportEvents(s.getId())) {
			ss.delete(re, true);
		}
		ss.delete(s);
		assertFalse(report.exists());
		assertNull(ss.getSchedule(s.getId()));
		assertTrue(ss.getReportEvents(s.getId()).isEmpty());
	}
}
