/*
 * Runs a backup and full restore in a child JVM, launched and judged the same way as the DAS start
 * test but allowed 180 seconds. main starts an in-process ActiveMQ broker and points the user
 * settings at it, then starts App and waits for messaging before any backup. In round one, what
 * existed at backup time returns, and content, settings and the mode changed afterwards are
 * reverted. The users file is left as it was and the old database folder is kept. Round two checks
 * that an imported job and a queued mail with its file survive.
 */
package com.sl.surveyor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.security.Users;
import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.report.JobExportImport;
import com.sl.surveyor.report.ViewExecutionRecord;
import com.sl.surveyor.report.store.ViewStore;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Backup and full restore the way BackupWindow runs them, on a started application with its
 * persistent internal database. App.start and the restore replace the application's global
 * services, so the scenario runs in a JVM of its own.
 */
public class FullRestoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void restorePutsBackTheBackedUpContentAndKeepsTheUserStore() throws Exception {
		File web = tmp.newFolder("surveyor");
		File home = new File(web, "WEB-INF");
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), home);
		FileUtils.copyDirectory(new File("src/main/resources"), new File(home, "classes"));
		File out = new File(tmp.getRoot(), "out.txt");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), FullRestoreTest.class.getName(), web.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(180, TimeUnit.SECONDS);
		if (!ended) {
			p.destroyForcibly();
		}
		String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(log.substring(Math.max(0, log.length() - 4000)), ended && p.exitValue() == 0 && log.contains("RESTORE OK"));
	}

	private static void waitForDataService() throws InterruptedException {
		// The data service starts after App.start returns, so this polls up to 100 times at 100
		// ms, about 10 seconds, and fails if it never appears.
		for (int i = 0; i < 100 && App.getDataService() == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("messaging runs", App.getDataService());
	}

	/** The scenario, in the child JVM. */
	public static void main(String[] args) {
		try {
			File web = new File(args[0]);
			File home = new File(web, "WEB-INF");
			Properties props = new Properties();
			props.setProperty("app.dir", home.getPath());
			props.setProperty("app.webroot", web.getPath());
			props.setProperty("server.port", "18999");
			props.setProperty("server.secureport", "18998");
			BrokerService broker = new BrokerService();
			broker.setPersistent(false);
			broker.setUseJmx(false);
			// Port 0 lets the system pick a free port; the publishable connect string carries the
			// port actually bound, and it is written into the user settings before App.start reads
			// them.
			String url = broker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
			broker.start();
			Files.write(new File(home, "user.properties").toPath(), ("data.servicing=true\nmessaging.data-service=true\n"
					+ "messaging.broker.url=" + url + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			App.start(props, false);
			assertTrue(App.waitForStartup(60000));
			waitForDataService();
			File users = new File(home, Users.FILENAME);
			// getInstance is called so that the users file exists on disk before the backup, as
			// the next assertion checks.
			Users.getInstance();
			assertTrue(users.isFile());

			// The backup is taken in maintenance mode, and the mode is set back to online
			// afterwards, so finding maintenance after the restore proves the settings came from
			// the backup.
			App.getSystemStatus().updateMode(SystemStatus.Mode.MAINTENANCE, "Restoring");
			App.getViews().createCategory("Backed Up");
			// The "$server" token becomes the local host name in lower case, and the file name
			// continues with "-nightly_", as the assertion shows.
			App.getConfig().setBackupFilename("$server-nightly");
			File backup = new Backup().backup();
			assertTrue(backup.getName(), backup.getName()
					.startsWith(InetAddress.getLocalHost().getHostName().toLowerCase() + "-nightly_"));
			// Every change from here on comes after the backup, and the restore must undo each:
			// the deleted category, the new one and the renamed app.
			App.getViews().deleteCategory(App.getViews().getCategory("Backed Up", false));
			App.getViews().createCategory("Made After");
			App.getConfig().setAppName("Renamed After");
			App.getSystemStatus().updateMode(SystemStatus.Mode.ONLINE, "");
			// Adding a newline makes the users file differ from its backed-up copy, so finding the
			// same text after the restore proves it was not restored.
			String usersAfter = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8) + "\n";
			Files.write(users.toPath(), usersAfter.getBytes(StandardCharsets.UTF_8));

			new Backup().restore(backup, true, true);

			ViewStore views = App.getViews();
			assertNotNull(views.getCategory("Backed Up", false));
			assertNull(views.getCategory("Made After", false));
			assertTrue(App.isStarted());
			waitForDataService();
			assertTrue(!"Renamed After".equals(App.getConfig().getAppName()));
			// the system mode is the restored one, and set later it keeps the other settings
			assertEquals(SystemStatus.Mode.MAINTENANCE, App.getSystemStatus().getMode());
			App.getConfig().setAppName("Named After Restore");
			App.getSystemStatus().updateMode(SystemStatus.Mode.ONLINE, "");
			// A new Config over the files proves that setting the mode after the restore wrote the
			// mode without overwriting the app name set just before.
			assertEquals("Named After Restore", new Config(new File(home, "application.properties"),
					new File(home, "user.properties")).getAppName());
			// the database in use before is set aside; accounts and privileges are not restored
			assertTrue(new File(home, App.getConfig().getInternalDBName() + ".pre-restore").isDirectory());
			assertEquals(usersAfter, new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8));

			// a second round with a job (run from a dashboard: no base date) and a queued mail: both
			// come back, the mail with its file
			new JobExportImport().importJobs(new StringReader("7\tBacked Up\tCPU\tfinished\tsa\t\t\t1000\t2000\t\t0\t0\t0\n"),
					App.getJobStore(), new ArrayList<String>());
			File mail = new File(home, "emails/1.mail");
			Files.write(mail.toPath(), "Subject: Queued\r\n\r\nbody".getBytes(StandardCharsets.UTF_8));
			EmailRecord queued = new EmailRecord();
			queued.setStatus("failed");
			queued.setFileName(mail.getName());
			queued.setSubject("Queued");
			queued.setRecipients("a@example.com");
			App.getEmailStore().add(queued);
			backup = new Backup().backup();
			// The mail file is deleted after the second backup, so getMimeMessage can only read
			// the subject if the restore puts the file back.
			mail.delete();
			new Backup().restore(backup, true, true);
			List<ViewExecutionRecord> jobs = new ArrayList<ViewExecutionRecord>(App.getJobStore().getAllRecords());
			assertEquals(1, jobs.size());
			assertEquals(7, jobs.get(0).getId());
			assertEquals("sa", jobs.get(0).getUserName());
			assertEquals(1000, jobs.get(0).getStart().getTime());
			// The next job id is one above the highest restored id: 7 + 1 = 8.
			assertEquals(8, App.getJobStore().getNextJobId());
			EmailRecord restored = App.getEmailStore().getAllRecords().iterator().next();
			assertEquals("a@example.com", restored.getRecipients());
			assertEquals("Queued", restored.getMimeMessage().getSubject());
			System.out.println("RESTORE OK");
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.exit(1);
		}
	}
}
