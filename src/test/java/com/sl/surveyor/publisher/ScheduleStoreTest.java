/*
 * Checks that ScheduleStore saves and reads back every schedule field, the schedule's targets and
 * its report events, using the shared app started once for the class. The first test fills a
 * weekly schedule and one CSV target, compares each stored field, then finds the schedule by
 * category and name. The second stores one run of two instances and follows a status update
 * through to the search for pending instances.
 */
package com.sl.surveyor.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScheduleStoreTest {

	@BeforeClass
	public static void startApp() throws Exception {
		PublisherTestApp.start();
	}

	@Test
	public void aScheduleIsStoredAndReadBackWithItsTargets() {
		ScheduleStore ss = App.getScheduleStore();
		ScheduleCategory cat = PublisherTestApp.category("Store");
		ReportSchedule s = new ReportSchedule();
		s.setCategory(cat);
		s.setName("Weekly load");
		s.setDescription("load per week");
		// The id is stored as given; no view is imported for it.
		s.setViewId(7);
		s.setEnabled(false);
		s.setRunFrequency(ReportSchedule.RunFrequency.weekly);
		s.setRunDay("2");
		// Run time 7:15 comes back split into hour 7 and minute 15.
		s.setRunTime("7:15");
		s.setMaxAge(3);
		s.setMaxAgeUnits(ReportSchedule.MaxAgeUnit.months);
		s.setDeleteOnDisk(true);
		s.setEmailSummary(true);
		// The recipients are split at the semicolon with the space dropped, giving two entries in
		// order.
		s.setEmailDestination("a@localhost; b@localhost");
		s.setTitleTemplate("$name $date");
		ss.add(s);
		ReportTarget t = new ReportTarget("weekly");
		t.setFormat(ReportTarget.Format.csv);
		t.setFileName("load");
		t.setInputs("interval=Yesterday");
		ss.addTargets(Collections.singletonList(t), s.getId());

		ReportSchedule back = ss.getSchedule(s.getId());
		assertEquals("Store", back.getCategory().getName());
		assertEquals("Weekly load", back.getName());
		assertEquals("load per week", back.getDescription());
		assertEquals(Integer.valueOf(7), back.getViewId());
		assertFalse(back.isEnabled());
		assertEquals(ReportSchedule.RunFrequency.weekly, back.getRunFrequency());
		assertEquals("2", back.getRunDay());
		assertEquals(7, back.getRunTimeHour());
		assertEquals(15, back.getRunTimeMin());
		assertEquals(3, back.getMaxAge());
		assertEquals(ReportSchedule.MaxAgeUnit.months, back.getMaxAgeUnits());
		assertTrue(back.deleteOnDisk());
		assertTrue(back.emailSummary());
		assertEquals(Arrays.asList("a@localhost", "b@localhost"), back.getEmailRecipients());
		assertEquals("$name $date", back.getTitleTemplate());

		// found by category and name, as the schedule window checks for duplicates
		ReportSchedule example = new ReportSchedule(false);
		example.setCategory(cat);
		example.setName("Weekly load");
		assertEquals(s.getId(), ss.find(example).getId());
		example.setName("Other");
		assertNull(ss.find(example));

		List<ReportTarget> targets = ss.getTargets(back);
		assertEquals(1, targets.size());
		assertEquals(ReportTarget.Format.csv, targets.get(0).getFormat());
		// No option was set on the target, so it reads back as file.
		assertEquals(ReportTarget.ReportOption.file, targets.get(0).getRepOption());
		assertEquals("weekly", targets.get(0).getFileDestination());
		assertEquals("load", targets.get(0).getFileName());
		assertEquals("interval=Yesterday", targets.get(0).getInputs());
	}

	@Test
	public void theInstancesOfARunAreStoredAsOneEventWithTheirMessages() {
		ScheduleStore ss = App.getScheduleStore();
		ReportSchedule s = new ReportSchedule();
		s.setCategory(PublisherTestApp.category("Store"));
		s.setName("Events");
		ss.add(s);

		// One ReportEvent collects the instances of a single run, and storing it gives both
		// instances the same event group id.
		ReportEvent run = new ReportEvent();
		for (ReportTarget.Format f : new ReportTarget.Format[] { ReportTarget.Format.html, ReportTarget.Format.csv }) {
			ReportEventInstance rei = new ReportEventInstance(Collections.<EventMessage>emptyList());
			rei.setFormat(f);
			// Both instances share a location and differ only in format and message. They read
			// back in the order they were added, so index 1 is the CSV one.
			rei.setLocation("reports/x/index.html");
			rei.addMessage(EventMessage.Type.WARN, "slow " + f);
			run.add(rei);
		}
		ss.addReportEvents(Collections.singletonList(run), s.getId());

		List<ReportEvent> events = ss.getReportEvents(s.getId());
		assertEquals(1, events.size());
		List<ReportEventInstance> instances = events.get(0).getInstances();
		assertEquals(2, instances.size());
		assertEquals(instances.get(0).getEventGroupId(), instances.get(1).getEventGroupId());
		// Newly stored instances start as pending.
		assertEquals(ReportEventInstanceStatus.pending, instances.get(0).getStatus());
		assertEquals(ReportTarget.Format.csv, instances.get(1).getFormat());
		assertEquals("slow csv", instances.get(1).getMessages().get(0).getMessage());
		assertEquals(EventMessage.Type.WARN, instances.get(1).getMessages().get(0).getType());

		// a status change is saved, and the pending search no longer finds the instance
		ReportEventInstance first = instances.get(0);
		first.setStatus(ReportEventInstanceStatus.completed);
		first.setExecutionStart(new Date(500L));
		first.setExecutionEnd(new Date(1000L));
		ss.update(first);
		assertEquals(ReportEventInstanceStatus.completed, ss.getEventInstance(first.getId()).getStatus());
		assertEquals(new Date(1000L), ss.getEventInstance(first.getId()).getExecutionEnd());
		// An example instance with only schedule and status set searches by those fields; with the
		// first instance completed, one pending instance remains.
		ReportEventInstance pending = new ReportEventInstance(false);
		pending.setScheduleId(s.getId());
		pending.setStatus(ReportEventInstanceStatus.pending);
		assertEquals(1, ss.findEventInstances(pending).size());
	}
}
