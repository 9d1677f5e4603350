/*
 * Checks that SystemStatus stores its mode and reason in the user settings, and that maintenance
 * mode makes ViewExecutionManager refuse a job. App's private static systemStatus is saved by
 * reflection and put back in finally, so the maintenance status set for this test does not remain
 * for others in the JVM.
 */
package com.sl.surveyor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sl.surveyor.report.ViewExecutionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The system mode as SystemModeWindow sets it: kept in the user settings, and maintenance stops view runs. */
public class SystemModeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void maintenanceModeIsKeptAndRefusesViewRuns() throws Exception {
		File app = tmp.newFile("application.properties");
		File user = tmp.newFile("user.properties");
		// Both files are empty, so the mode starts as ONLINE.
		SystemStatus status = new SystemStatus(new Config(app, user));
		assertEquals(SystemStatus.Mode.ONLINE, status.getMode());
		status.updateMode(SystemStatus.Mode.MAINTENANCE, "Upgrading");

		Config reread = new Config(app, user);
		assertEquals(SystemStatus.Mode.MAINTENANCE, new SystemStatus(reread).getMode());
		assertEquals("Upgrading", new SystemStatus(reread).getReason());

		Field field = App.class.getDeclaredField("systemStatus");
		field.setAccessible(true);
		Object saved = field.get(null);
		ViewExecutionManager vem = new ViewExecutionManager(1, 1);
		try {
			App.initSystemStatus(reread);
			// Only IllegalStateException is caught as the expected refusal; if the job is
			// accepted, fail is reached, and any other exception also fails the test.
			vem.submitNormalJob(null, new HashMap<String, Object>(), "sa", null, null);
			fail("a view ran in maintenance mode");
		} catch (IllegalStateException expected) {
		} finally {
			field.set(null, saved);
			vem.shutdown();
		}
		new SystemStatus(reread).updateMode(SystemStatus.Mode.NOSCHEDULING, "");
		assertEquals(SystemStatus.Mode.NOSCHEDULING, new SystemStatus(new Config(app, user)).getMode());
	}
}
