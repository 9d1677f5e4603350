/*
 * Each mode is started in a child JVM on its own copy of the web application in a temporary
 * folder. The parent only waits for each child and checks that it exited with 0 after printing
 * STARTED. Every real assertion runs in the child, whose output goes to a log file named after the
 * mode.
 */
package com.sl.surveyor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fresh installs in the default mode and in capacity-management mode: the KPI schedules come only
 * with cm mode, and a cm secondary whose database passwords are written in plain text
 * sets up the datasources of the four shipped cm modules (its PostgreSQL is out of reach here, so
 * they stay unconnected). App.start sets the application's global services, so each start runs in
 * a JVM of its own.
 */
public class CmModeStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process child(String mode) throws Exception {
		// Copies the webapp's WEB-INF plus the main resources as WEB-INF/classes, giving the child
		// the layout of an installed application. Both source paths are relative to the working
		// directory.
		File web = tmp.newFolder(mode, "surveyor");
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), new File(web, "WEB-INF"));
		FileUtils.copyDirectory(new File("src/main/resources"), new File(web, "WEB-INF/classes"));
		// The child runs this class's main with the same Java and classpath, taking the web root
		// and the mode as arguments. Its stdout and stderr are merged into a file named after the
		// mode with a .txt extension.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), CmModeStartTest.class.getName(), web.getPath(), mode)
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), mode + ".txt")).start();
	}

	@Test
	public void kpiSchedulesAndCmDatasourcesComeWithCmMode() throws Exception {
		Process surveyor = child("surveyor");
		Process cm = child("cm");
		for (Process p : new Process[] { surveyor, cm }) {
			// Each child gets up to 120 seconds from the moment its wait starts. A child still
			// running is killed and then fails the check below.
			boolean ended = p.waitFor(120, TimeUnit.SECONDS);
			if (!ended) {
				p.destroyForcibly();
			}
			String log = new String(Files.readAllBytes(new File(tmp.getRoot(), (p == cm ? "cm" : "surveyor") + ".txt").toPath()),
					StandardCharsets.UTF_8);
			// On failure the message shows the last 4000 characters of the child's log.
			assertTrue(log.substring(Math.max(0, log.length() - 4000)), ended && p.exitValue() == 0 && log.contains("STARTED"));
		}
	}

	/** In the child JVM. */
	public static void main(String[] args) {
		try {
			File web = new File(args[0]);
			File home = new File(web, "WEB-INF");
			Properties props = new Properties();
			props.setProperty("app.dir", home.getPath());
			props.setProperty("app.webroot", web.getPath());
			props.setProperty("server.port", "18998");
			// In the default mode neither the KPI schedule category nor the KPI Health view may
			// exist.
			if ("surveyor".equals(args[1])) {
				App.start(props, false);
				assertNull(App.getScheduleStore().getCategory("KPI"));
				assertNull(App.getViews().getView("KPI", "KPI Health"));
				System.out.println("STARTED");
				// System.exit ends the child at once with the status the parent checks.
				System.exit(0);
			}
			String pg = "host=127.0.0.1\ncm.%1$s.datasource.port=1\ncm.%1$s.datasource.user=cm\ncm.%1$s.datasource.password=Pass#word1\n";
			Files.write(new File(home, "user.properties").toPath(), ("app.mode=cm\nmessaging.secondary=true\ncm.kpi.datasource."
					+ String.format(pg, "kpi") + "cm.service.datasource." + String.format(pg, "service")
					+ "cm.vcm.configuration.datasource." + String.format(pg, "vcm.configuration")).getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.APPEND);
			App.start(props, false);
			assertNotNull(App.getViews().getView("KPI", "KPI Health"));
			assertEquals("KPI Health Scheduler", App.getScheduleStore().findAll(App.getScheduleStore().getCategory("KPI")).get(0).getName());
			assertNotNull(App.getIntervals().getIntervalByName("Last 24 Hours"));
			// Polls up to 60 times at 500 ms, about 30 seconds, until the Service datasource
			// appears, since it may show up only after start returns.
			for (int i = 0; i < 60 && App.getData().getDatasourceByName("Service") == null; i++) {
				Thread.sleep(500);
			}
			for (String ds : new String[] { "VCM Metrics API", "VCM Configuration", "KPI", "Service" }) {
				assertNotNull(ds, App.getData().getDatasourceByName(ds));
			}
			// After start the mode reads cm_headless, not the cm written above.
			assertEquals("cm_headless", App.getConfig().getAppMode());
			// The password written in plain text must be gone from user.properties once start has
			// run.
			assertFalse(new String(Files.readAllBytes(new File(home, "user.properties").toPath()), StandardCharsets.UTF_8).contains("Pass#word1"));
			System.out.println("STARTED");
			System.exit(0);
		} catch (Throwable t) {
			// Any failure, assertion errors included, is printed to stdout, which is the log the
			// parent shows, and the child exits with 1.
			t.printStackTrace(System.out);
			System.exit(1);
		}
	}
}
