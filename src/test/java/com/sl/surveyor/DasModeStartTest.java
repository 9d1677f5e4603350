package com.sl.surveyor;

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
 * Start-up in DAS mode on a fresh install, before its app database, ActiveMetrics database and
 * broker are set up: the missing parts are logged and start-up runs to its end. App.start sets
 * the application's global services, so it runs in a JVM of its own.
 */
public class DasModeStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsWithoutItsDatasourcesAndBroker() throws Exception {
		File web = tmp.newFolder("surveyor");
		File home = new File(web, "WEB-INF");
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), home);
		FileUtils.copyDirectory(new File("src/main/resources"), new File(home, "classes"));
		Files.write(new File(home, "user.properties").toPath(), "app.mode=das\n".getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		File out = new File(tmp.getRoot(), "out.txt");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), DasModeStartTest.class.getName(), web.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		if (!ended) {
			p.destroyForcibly();
		}
		String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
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
			assertTrue(App.isDas() && App.isStarted());
			System.out.println("STARTED");
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.exit(1);
		}
	}
}
