/*
 * Runs App.start in DAS mode in a child JVM over a writable copy of the shipped web application,
 * where its global services cannot leak into other tests. The JUnit method builds that home and
 * launches this class's main with the same java binary and classpath. main starts the app and runs
 * checkDailyRun, then prints a marker and exits 0; on any Throwable it prints the stack trace and
 * exits 1. The parent judges only by exit code and marker, and shows the log's tail on failure.
 */
package com.sl.surveyor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.pdr.DataServiceRequestHandler;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.SurveyorAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Start-up in DAS mode on a fresh install, before its app database, ActiveMetrics database and
 * broker are set up: the missing parts are logged and start-up runs to its end, with the module
 * of the ActiveMetrics database, and the daily run's views and schedule installed from the
 * startup.once line of the README. App.start sets the application's global services, so it runs
 * in a JVM of its own.
 */
public class DasModeStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsWithoutItsDatasourcesAndBroker() throws Exception {
		File web = tmp.newFolder("surveyor");
		File home = new File(web, "WEB-INF");
		// The main resources go under WEB-INF/classes, so the copy is laid out like a deployed web
		// application.
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), home);
		FileUtils.copyDirectory(new File("src/main/resources"), new File(home, "classes"));
		// APPEND without CREATE requires the copied home to contain user.properties already;
		// otherwise Files.write throws.
		Files.write(new File(home, "user.properties").toPath(), "app.mode=das\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		Files.write(new File(home, "startup.once").toPath(), "install-package das\n".getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "out.txt");
		// Output and errors go to one file, so both the marker and any stack trace end up in the
		// log read below.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), DasModeStartTest.class.getName(), web.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		// A child still running after 120 seconds is killed; because && short-circuits, exitValue
		// is then never called, since it would throw on a process that has not ended.
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		if (!ended) {
			p.destroyForcibly();
		}
		String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// Only the last 4000 characters of the log become the failure message; Math.max keeps
		// substring valid when the log is shorter.
		assertTrue(log.substring(Math.max(0, log.length() - 4000)), ended && p.exitValue() == 0 && log.contains("STARTED"));
	}

	/** In the child JVM: App.start must return normally, in DAS mode and READY. */
	public static void main(String[] args) {
		try {
			File web = new File(args[0]);
			Properties props = new Properties();
			props.setProperty("app.dir", new File(web, "WEB-INF").getPath());
			props.setProperty("app.webroot", web.getPath());
			props.setProperty("server.port", "18999");
			App.start(props, false);
			// A failed assertion throws AssertionError, which the Throwable catch turns into exit
			// code 1 with its stack trace in the log.
			assertTrue(App.isDas() && App.isStarted());
			checkDailyRun();
			System.out.println("STARTED");
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.exit(1);
		}
	}

	/**
	 * Every view that the daily run's functions dispatch by name (or that the views dispatch) is
	 * there, asking for no input beyond what its dispatcher sends; DASUtils finds the schedule; the
	 * ActiveMetrics module offers what DASUtils and Offerings read; execute-script waits for a
	 * job's run-not-before, answers a view's failure, and refuses missing inputs with the code's
	 * message.
	 */
	private static void checkDailyRun() throws Exception {
		// Maps each daily-run view to the input names its dispatcher sends. A view passes when it
		// asks for at least one input and all of them are in this set, so adding a required input
		// to a view means listing it here too.
		Map<String, Set<String>> sent = new HashMap<String, Set<String>>();
		sent.put(DASUtils.START_DAILY_RUN_1_VIEW, set("run_type"));
		sent.put(DASUtils.WAIT_FOR_DATA_AVAILABILITY_2_VIEW, set("run_id"));
		sent.put(DASUtils.GENERATE_DAILY_JOBS_3_VIEW, set("run_id"));
		sent.put(DASUtils.GENERATE_AP_POLICIES_3A_VIEW, set("run_id"));
		sent.put(DASUtils.AC_CPU_PROJECTIONS_4A_VIEW, set("run_id", "service", "efficiency_threshold", "object", "growth", "hours", "work_id"));
		sent.put(DASUtils.STORE_UIDATA_CONTROLLER_10_VIEW, set("run_id", "work_id", "delay"));
		sent.put(DASUtils.STORE_AC_INTO_AMDB_SYSTEMS_10A_VIEW, set("run_id", "work_id"));
		sent.put(DASUtils.STORE_AP_INTO_AMDB_SYSTEMS_10B_VIEW, set("run_id", "work_id"));
		// The schedule is installed asynchronously, so this polls up to 300 times at 100 ms, about
		// 30 seconds, before asserting.
		for (int i = 0; i < 300 && DASUtils.getDailyRunSchedule(App.getScheduleStore()) == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("the daily run's schedule", DASUtils.getDailyRunSchedule(App.getScheduleStore()));
		for (Map.Entry<String, Set<String>> e : sent.entrySet()) {
			ViewInfo vi = App.getViews().getView(DASUtils.DAILY_RUN_CAT_NAME, e.getKey());
			assertNotNull(e.getKey(), vi);
			assertTrue(e.getKey() + " asks for " + vi.getRequiredProperties().keySet(),
					!vi.getRequiredProperties().isEmpty() && e.getValue().containsAll(vi.getRequiredProperties().keySet()));
		}
		SurveyorAPI api = new SurveyorAPI();
		for (String metric : Arrays.asList("/Schedule Start Time", "/UserOfferings", "/UserOfferingSystems")) {
			assertNotNull(metric, api.getMetric(metric, "/offering_catalog"));
		}

		DataServiceRequestHandler handler = new DataServiceRequestHandler(App.getData());
		// run-not-before is one second ahead; the time check after the call proves that
		// createJSONResponse held the job back until then.
		long notBefore = System.currentTimeMillis() + 1000;
		JSONObject failed = (JSONObject) new JSONParser().parse(handler.createJSONResponse("{\"request\":\"execute-script\",\"requestParams\":"
				+ "{\"category\":\"DAS Daily Run\",\"view\":\"" + DASUtils.STORE_AC_INTO_AMDB_SYSTEMS_10A_VIEW + "\",\"run-not-before\":" + notBefore
				+ ",\"inputs\":{\"run_id\":\"1\",\"work_id\":\"2\"}}}"));
		assertTrue("run no earlier than run-not-before", System.currentTimeMillis() >= notBefore);
		// Although the view fails, the response status is OK and the failure comes back as a
		// result whose data-type is html.
		assertEquals(failed.toString(), "OK", failed.get("status"));
		assertEquals("html", ((JSONObject) failed.get("result")).get("data-type"));
		// The request names a view that requires run_id but sends no inputs, so the response
		// carries the refusal message instead of a result.
		JSONObject refused = (JSONObject) new JSONParser().parse(handler.createJSONResponse("{\"request\":\"execute-script\",\"requestParams\":"
				+ "{\"category\":\"DAS Daily Run\",\"view\":\"" + DASUtils.WAIT_FOR_DATA_AVAILABILITY_2_VIEW + "\"}}"));
		assertEquals("Invalid inputs. The required inputs are [run_id]", refused.get("error_message"));
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}
}
