/*
 * Round-trips schedules through XML export and import. A monthly schedule with one target is
 * exported, its category is deleted, and it is imported back and compared, then imported again
 * with and without overwrite. A second test imports a schedule that names a view that does not
 * exist. The view id survives the round trip because the view stays in the view store, and every
 * import collects its warnings in a message list that the asserts inspect.
 */
package com.sl.surveyor.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScheduleExportImportTest {

	@BeforeClass
	public static void startApp() throws Exception {
		PublisherTestApp.start();
	}

	/**
	 * Finds a schedule by category and name through an example object. If the category is unknown
	 * it returns null without querying, which is how a deleted category shows up as a missing
	 * schedule.
	 */
	private static ReportSchedule find(String category, String name) {
		ReportSchedule example = new ReportSchedule(false);
		example.setCategory(App.getScheduleStore().getCategory(category));
		example.setName(name);
		return example.getCategory() == null ? null : App.getScheduleStore().find(example);
	}

	@Test
	public void exportedSchedulesImportBackWithTheirViewAndTargets() throws Exception {
		ScheduleStore ss = App.getScheduleStore();
		int viewId = PublisherTestApp.addView("exported", "<static-value value='1'/>");
		ReportSchedule s = new ReportSchedule();
		s.setCategory(PublisherTestApp.category("Exported"));
		s.setName("Monthly");
		s.setViewId(viewId);
		s.setRunFrequency(ReportSchedule.RunFrequency.monthly);
		s.setRunDay("last");
		ss.add(s);
		ReportTarget t = new ReportTarget("monthly/$year");
		t.setInputs("interval=Last Month");
		ss.addTargets(Collections.singletonList(t), s.getId());

		StringWriter xml = new StringWriter();
		new ScheduleExportImport().exportSelectedSchedules(ss, Collections.singletonList(s), xml);

		// gone from the store, then imported back
		ss.deleteCategory("Exported");
		assertNull(find("Exported", "Monthly"));
		Collection<EventMessage> msgs = new ArrayList<EventMessage>();
		new ScheduleExportImport().importSchedules("11.2.0", new StringReader(xml.toString()), ss, false, msgs);

		ReportSchedule back = find("Exported", "Monthly");
		// msgs is the failure text, so any import warning is shown when the view id does not
		// match.
		assertEquals(msgs.toString(), Integer.valueOf(viewId), back.getViewId());
		assertEquals(ReportSchedule.RunFrequency.monthly, back.getRunFrequency());
		assertEquals("last", back.getRunDay());
		List<ReportTarget> targets = ss.getTargets(back);
		assertEquals(1, targets.size());
		assertEquals("monthly/$year", targets.get(0).getFileDestination());
		assertEquals("interval=Last Month", targets.get(0).getInputs());

		// a second import leaves the schedule alone unless asked to overwrite
		msgs.clear();
		new ScheduleExportImport().importSchedules("11.2.0", new StringReader(xml.toString()), ss, true, msgs);
		// Without overwrite, the existing schedule is kept, the first message is a warning, and
		// the schedule stays enabled.
		assertEquals(EventMessage.Type.WARN, msgs.iterator().next().getType());
		assertTrue(find("Exported", "Monthly").isEnabled());

		ScheduleExportImport overwriting = new ScheduleExportImport();
		overwriting.setOverwrite(true);
		// With overwrite set, the stored schedule keeps its id but ends up disabled, and its
		// target is not duplicated, leaving exactly one.
		overwriting.importSchedules("11.2.0", new StringReader(xml.toString()), ss, true, msgs);
		ReportSchedule overwritten = find("Exported", "Monthly");
		assertEquals(back.getId(), overwritten.getId());
		assertEquals(false, overwritten.isEnabled());
		assertEquals(1, ss.getTargets(overwritten).size());
	}

	@Test
	public void aScheduleWhoseViewIsMissingComesInWithoutAView() throws Exception {
		// No view of that name exists in category c, so the import keeps the schedule but marks it
		// permanently disabled and warns.
		String xml = "<schedules><schedule category='Lost' name='Orphan' view-category='c' view='no such view' enabled='true'"
				+ " run-frequency='daily' run-day='' run-time='5:0' max-age='2' max-age-units='weeks' delete-on-disk='false'"
				+ " email-summary='false'/></schedules>";
		Collection<EventMessage> msgs = new ArrayList<EventMessage>();
		new ScheduleExportImport().importSchedules("11.2.0", new StringReader(xml), App.getScheduleStore(), false, msgs);
		ReportSchedule orphan = find("Lost", "Orphan");
		assertTrue(orphan.isPermanentlyDisabled());
		assertEquals(EventMessage.Type.WARN, msgs.iterator().next().getType());
	}
}
