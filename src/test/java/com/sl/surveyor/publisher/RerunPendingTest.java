/*
 * Simulates a crash by storing the instances of a run without generating them. It then calls the
 * publisher start-up rerun with a zero delay and polls until the CSV is written and the instance
 * is marked completed. Generation runs off the test thread, so each check waits up to about ten
 * seconds in 100 ms steps.
 */
package com.sl.surveyor.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.repgen.SurveyorInstanceReportGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/** A run cut short by a crash leaves pending instances; the publisher start-up generates them again. */
public class RerunPendingTest {

	@Test
	public void pendingInstancesAreGeneratedAfterTheStartupDelay() throws Exception {
		PublisherTestApp.start();
		ScheduleStore ss = App.getScheduleStore();
		ReportSchedule s = PublisherTestApp.addCsvSchedule("Crashed", "Interrupted", "interrupted", 9);
		// the instances are stored, then the server stops before generating them
		ReportEvent crashed = new SurveyorInstanceReportGenerator().generateReportInstances(s, null);
		ss.addReportEvents(Collections.singletonList(crashed), s.getId());
		assertEquals(ReportEventInstanceStatus.pending, ss.getReportEvents(s.getId()).get(0).getFirst().getStatus());

		File home = Files.createTempDirectory("pubcfg").toFile();
		// A startup delay of zero minutes lets rerunPending begin at once; the config is read from
		// a temporary publisher home.
		Files.write(new File(home, "config.xml").toPath(), "<config><startup delay-mins='0'/></config>".getBytes("UTF-8"));
		App.setPublisherConfig(new PublisherConfig(home));
		Startup.rerunPending();

		File report = new File(new File(App.getPublisherReportsDir(), "interrupted"), "limit.csv");
		// The file is polled first because the status is stored only after the write, which the
		// second loop waits for.
		for (int i = 0; i < 100 && !report.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").contains("9"));
		// the status is stored once the file is written
		for (int i = 0; i < 100 && ss.getReportEvents(s.getId()).get(0).getFirst().getStatus() != ReportEventInstanceStatus.completed; i++) {
			Thread.sleep(100);
		}
		assertEquals(ReportEventInstanceStatus.completed, ss.getReportEvents(s.getId()).get(0).getFirst().getStatus());
	}
}
