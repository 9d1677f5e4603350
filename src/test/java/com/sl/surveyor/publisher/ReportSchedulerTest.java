/*
 * Tests two things: that ReportScheduler schedules only enabled schedules that have a view and
 * follows update and delete events, and that the cron expression built from frequency, run day and
 * run time fires when expected. Both tests rely on the shared app being started once for the
 * class. The scheduler is shut down in a finally block so that its threads do not outlive the
 * test.
 */
package com.sl.surveyor.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sl.surveyor.App;

import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronExpression;

public class ReportSchedulerTest {

	@BeforeClass
	public static void startApp() throws Exception {
		PublisherTestApp.start();
	}

	/**
	 * Saves a schedule in the Scheduler category and returns what add returns, so its id is set
	 * before any scheduler is built.
	 */
	private static ReportSchedule schedule(String name, boolean enabled, Integer viewId) {
		ReportSchedule s = new ReportSchedule();
		s.setCategory(PublisherTestApp.category("Scheduler"));
		s.setName(name);
		s.setEnabled(enabled);
		s.setViewId(viewId);
		return App.getScheduleStore().add(s);
	}

	@Test
	public void onlyEnabledSchedulesWithAViewAreScheduledAndEventsKeepThemInStep() throws Exception {
		ScheduleStore ss = App.getScheduleStore();
		ReportSchedule enabled = schedule("enabled", true, 1);
		ReportSchedule disabled = schedule("disabled", false, 1);
		ReportSchedule noView = schedule("no view", true, null);

		// Built after the three schedules exist, so its initial load sees all of them.
		ReportScheduler scheduler = new ReportScheduler(ss);
		try {
			assertEquals(enabled.getNextScheduledTime(), scheduler.getNextFireTime(enabled.getId()));
			assertNull(scheduler.getNextFireTime(disabled.getId()));
			assertNull(scheduler.getNextFireTime(noView.getId()));

			disabled.setEnabled(true);
			disabled.setRunFrequency(ReportSchedule.RunFrequency.weekly);
			disabled.setRunDay("3");
			ss.update(disabled);
			// The event makes the scheduler pick up the edited schedule. Weekly with run day 3
			// must fire on a Tuesday, so weekly run days count from Sunday as 1.
			scheduler.update(null, new ScheduleViewUpdateEvent(disabled));
			Date next = scheduler.getNextFireTime(disabled.getId());
			assertNotNull(next);
			Calendar c = Calendar.getInstance();
			c.setTime(next);
			assertEquals(Calendar.TUESDAY, c.get(Calendar.DAY_OF_WEEK));

			scheduler.update(null, new ScheduleViewDeleteEvent(enabled));
			assertNull(scheduler.getNextFireTime(enabled.getId()));
		} finally {
			scheduler.shutdown();
		}
	}

	/**
	 * Months are one-based here and shifted for Calendar. clear zeroes the seconds and
	 * milliseconds, so the results compare exactly with cron times.
	 */
	private static Date date(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min);
		return c.getTime();
	}

	private static Date next(ReportSchedule.RunFrequency f, String runDay, String runTime, Date after) throws Exception {
		ReportSchedule s = new ReportSchedule();
		s.setRunFrequency(f);
		s.setRunDay(runDay);
		s.setRunTime(runTime);
		// Only the schedule's cron text is used, so neither the store nor a scheduler is involved.
		return new CronExpression(s.getCronExpression()).getNextValidTimeAfter(after);
	}

	@Test
	public void theRunDayIsReadAccordingToTheFrequency() throws Exception {
		// For hourly, run day 6 is the step in hours and 1:10 is the start, so runs fall at 1:10,
		// 7:10 and 13:10; after 10:30 the next run is 13:10 the same day.
		Date friday = date(2024, 3, 15, 10, 30);
		// hourly every 6 hours from 1:10
		assertEquals(date(2024, 3, 15, 13, 10), next(ReportSchedule.RunFrequency.hourly, "6", "1:10", friday));
		// daily on Monday (2) and Wednesday (4)
		assertEquals(date(2024, 3, 18, 5, 0), next(ReportSchedule.RunFrequency.daily, "2,4", "5:0", friday));
		// daily with no days given: every day
		assertEquals(date(2024, 3, 16, 5, 0), next(ReportSchedule.RunFrequency.daily, "", "5", friday));
		// monthly on the last day
		assertEquals(date(2024, 3, 31, 6, 30), next(ReportSchedule.RunFrequency.monthly, "last", "6:30", friday));
		// quarterly on the 15th of the second month of each quarter (Feb, May, Aug, Nov)
		assertEquals(date(2024, 5, 15, 8, 0), next(ReportSchedule.RunFrequency.quarterly, "15,2", "8:0", friday));
	}
}
