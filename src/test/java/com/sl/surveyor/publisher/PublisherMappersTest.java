/*
 * Exercises the MyBatis mappers directly against the internal test database. A schedule with its
 * category, a report target, an event instance with a message, and an email record are each
 * inserted and then read back field by field. Generated ids are read from the inserted objects, so
 * each insert must fill them in. The last check goes through a ScheduleStore built over the same
 * session factory.
 */
package com.sl.surveyor.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.log.EventMessage;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class PublisherMappersTest {
	private static SqlSessionFactory factory;

	@BeforeClass
	public static void startDB() throws Exception {
		factory = InternalDBTestSupport.start();
	}

	@Test
	public void scheduleWithCategoryTargetAndEventRoundTrip() throws Exception {
		// openSession(true) auto-commits, so each row is committed before the ScheduleStore built
		// over the same factory reads it.
		try (SqlSession session = factory.openSession(true)) {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			ScheduleCategory cat = new ScheduleCategory("Nightly");
			// The category is inserted first so that the schedule can carry its generated id.
			mapper.insertScheduleCategory(cat);
			ReportSchedule s = new ReportSchedule();
			s.setName("CPU nightly");
			s.setCategory(cat);
			s.setViewId(7);
			s.setRunFrequency(ReportSchedule.RunFrequency.weekly);
			s.setMaxAgeUnits(ReportSchedule.MaxAgeUnit.days);
			s.setEmailSummary(true);
			mapper.insertSchedule(s);

			ReportSchedule read = mapper.selectSchedule(s.getId());
			assertEquals("CPU nightly", read.getName());
			assertEquals("Nightly", read.getCategory().getName());
			assertEquals(Integer.valueOf(7), read.getViewId());
			assertEquals(ReportSchedule.RunFrequency.weekly, read.getRunFrequency());
			assertEquals(ReportSchedule.MaxAgeUnit.days, read.getMaxAgeUnits());
			// Enabled is never set yet reads back true, while emailSummary reads back what was
			// set.
			assertTrue(read.isEnabled());
			assertTrue(read.emailSummary());

			// An example schedule with only the name set; findSchedule must return the one just
			// inserted.
			ReportSchedule example = new ReportSchedule(false);
			example.setName("CPU nightly");
			assertEquals(s.getId(), mapper.findSchedule(example).getId());
			assertEquals(1, mapper.selectSchedulesIn(Arrays.asList(s.getId())).size());

			ReportTarget t = new ReportTarget("/tmp/reports");
			t.setScheduleId(s.getId());
			t.setTitle("CPU");
			mapper.insertTarget(t);
			List<ReportTarget> targets = mapper.selectTargets(s.getId());
			assertEquals(1, targets.size());
			assertEquals("CPU", targets.get(0).getTitle());
			// RepOption is never set, so this checks that its starting value survives the round
			// trip.
			assertEquals(t.getRepOption(), targets.get(0).getRepOption());

			ReportEventInstance ei = new ReportEventInstance(true);
			ei.setScheduleId(s.getId());
			// The event group id is taken from the mapper before the insert.
			ei.setEventGroupId(mapper.selectNextEventGroupId());
			mapper.insertEventInstance(ei);
			EventMessage msg = new EventMessage(EventMessage.Type.WARN, new Date(5000L), "slow");
			msg.setEventInstanceId(ei.getId());
			mapper.insertEventMessage(msg);
			ReportEventInstance readEi = mapper.selectEventInstance(ei.getId());
			// The instance built with true reads back as pending, the status the final
			// ScheduleStore count filters on.
			assertEquals(ReportEventInstanceStatus.pending, readEi.getStatus());
			assertEquals(1, readEi.getMessages().size());
			assertEquals("slow", readEi.getMessages().get(0).getMessage());
			assertEquals(EventMessage.Type.WARN, readEi.getMessages().get(0).getType());
			assertEquals(1, new ScheduleStore(App.getAppHome(), factory).getEventInstances(s.getId(),
					Arrays.asList(ReportEventInstanceStatus.pending)).size());
		}
	}

	@Test
	public void emailRecordRoundTrip() {
		try (SqlSession session = factory.openSession(true)) {
			EmailMapper mapper = session.getMapper(EmailMapper.class);
			// Counting before and after keeps the check valid whatever rows other tests left in
			// the shared database.
			int before = mapper.getRecordCount();
			EmailRecord r = new EmailRecord();
			r.setFileName("mail-1.eml");
			r.setSubject("Report");
			r.setRecipients("a@localhost;b@localhost");
			r.setFirstFailedAt(new Date(2000L));
			mapper.insertEmail(r);
			EmailRecord read = mapper.selectEmail(r.getId());
			assertEquals("Report", read.getSubject());
			assertEquals("a@localhost;b@localhost", read.getRecipients());
			// Status is never set on the record, yet it reads back as new.
			assertEquals("new", read.getStatus());
			assertEquals(new Date(2000L), read.getFirstFailedAt());
			assertEquals(before + 1, mapper.getRecordCount());
		}
	}
}
