/*
 * Boots one shared in-memory application per JVM and offers helpers that tests use to add views,
 * schedules, a mail server and the chart image exporter. start must run before any other helper,
 * because they all go through the static App stores it sets up. The started flag, guarded by the
 * class lock, makes later calls return at once, so every test class shares one database and one
 * schedule store. addCsvSchedule builds on addView and category, and installChartExporter works
 * inside the app home that start set.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.email.SmtpServer;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.store.ImportViewVisitor;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewStore;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import phantomjs.HighchartsConvertStandIn;

/**
 * Starts the application as far as the publisher needs it: an in-memory internal database
 * (app home under "test_files"), the schedule and view stores, the executors, the view execution
 * manager and the emailer. The web root (reports go to its "reports" folder) is the parent of the
 * app home.
 */
final class PublisherTestApp {
	/**
	 * Set only after every init step has succeeded, so a start that throws is run again in full by
	 * the next caller.
	 */
	private static boolean started;

	private PublisherTestApp() {
	}

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		// Each JVM gets a new temporary directory, so data stored by earlier test runs is never
		// seen.
		File webRoot = new File(Files.createTempDirectory("pub").toFile(), "test_files");
		File home = new File(webRoot, "WEB-INF");
		new File(home, "classes").mkdirs();
		// The internal database setup script is read from classes under the app home, so it is
		// copied there from the test class path before any data source exists. If the resource is
		// missing, in is null and the copy throws.
		try (InputStream in = PublisherTestApp.class.getResourceAsStream("/derbyInit.sql")) {
			Files.copy(in, new File(home, "classes/derbyInit.sql").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		App.setAppHome(home);
		App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
		// Order matters: the config must exist before the services that read it, and the SQL
		// session factory must exist before the job, schedule and view stores that take it.
		Events.initialize();
		App.initSchedulingService();
		App.initWorkerService();
		App.initViewExecutionManager();
		App.initSystemStatus(App.getConfig());
		App.initIntervals();
		App.initSqlSessionFactory(App.getInternalDataSource(false, false));
		App.initJobStore();
		App.setGroovyEngine(new org.codehaus.groovy.jsr223.GroovyScriptEngineImpl());
		App.setScheduleStore(new ScheduleStore(home, App.getSqlSessionFactory()));
		App.setViews(new ViewStore(App.getSqlSessionFactory()));
		App.initEmailer();
		started = true;
	}

	/** Imports a view (category c, name given) whose body is the function XML, and returns its id. */
	static int addView(String name, String functionsXml) {
		// The XML puts the view in category c, which is why the id is looked up under c. name is
		// placed between single quotes, so callers pass names that contain no quote.
		ViewExportImport importer = new ViewExportImport();
		importer.loadViewCategoriesFromReader(new StringReader("<?xml version='1.0' ?><views><category name='c'><view name='" + name
				+ "' enabled='true'>" + functionsXml + "</view></category></views>"),
				new ImportViewVisitor(App.getViews(), importer, true));
		return App.getViews().getView("c", name).getId();
	}

	/** Sends mail through the SMTP server on this machine at the given port. */
	static void useMailServer(int port) {
		// Sender and host are fixed and only the port varies, so each test can point mail at its
		// own server.
		SmtpServer smtp = new SmtpServer("", "", "reports@localhost", "Reports", "127.0.0.1", false, port);
		smtp.setEnabled(true);
		App.getConfig().setSMTPServer(smtp);
	}

	/**
	 * Stores a schedule in the given category over a new view (named like the directory) giving one
	 * static value, with one CSV target "limit" in that directory for 2024-01-01..02.
	 */
	static ReportSchedule addCsvSchedule(String category, String name, String dir, int value) {
		ScheduleStore ss = App.getScheduleStore();
		ReportSchedule s = new ReportSchedule();
		s.setCategory(category(category));
		s.setName(name);
		// The static value's metric is named limit, and that value is what tests later find in
		// dir/limit.csv.
		s.setViewId(addView(dir, "<static-value value='" + value + "' metric-name='limit'/>"));
		// The schedule is added before its targets because addTargets needs the id that add
		// assigns.
		ss.add(s);
		ReportTarget csv = new ReportTarget(dir);
		csv.setFormat(ReportTarget.Format.csv);
		csv.setFileName("limit");
		// The interval is two epoch-millisecond bounds joined by a URL-encoded comma (%2C).
		csv.setInputs("interval=1704067200000%2C1704153600000");
		ss.addTargets(Collections.singletonList(csv), s.getId());
		return s;
	}

	/**
	 * Lays out the chart image exporter as the build deploys it: stubs/phantomjs/phantomjs as
	 * WEB-INF/bin/highcharts-export/phantomjs, running its class from WEB-INF/classes with the jars
	 * of WEB-INF/lib (links to those of the tests).
	 */
	static synchronized void installChartExporter() throws Exception {
		File home = App.getAppHome();
		File exporter = new File(home, "bin/highcharts-export/phantomjs");
		// The executable is copied last, so once it exists every earlier step has run, and
		// repeated calls return here.
		if (exporter.exists()) {
			return;
		}
		// The code-source location of that class is the test classes directory, whose phantomjs
		// folder is linked in under the app home's classes.
		File classes = new File(HighchartsConvertStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.createSymbolicLink(new File(home, "classes/phantomjs").toPath(), new File(classes, "phantomjs").toPath());
		File lib = new File(home, "lib");
		lib.mkdirs();
		// The surefire class path property is used when it is set, and java.class.path otherwise.
		// Only .jar entries are linked, and names already in lib are skipped, so the first jar
		// with a given file name wins.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		for (String entry : cp.split(File.pathSeparator)) {
			File jar = new File(entry);
			if (jar.getName().endsWith(".jar") && !new File(lib, jar.getName()).exists()) {
				Files.createSymbolicLink(new File(lib, jar.getName()).toPath(), jar.getAbsoluteFile().toPath());
			}
		}
		exporter.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/phantomjs/phantomjs"), exporter.toPath());
		exporter.setExecutable(true);
	}

	/**
	 * Returns the stored category of that name and creates it on first use, so tests that use the
	 * same category name share one row.
	 */
	static ScheduleCategory category(String name) {
		ScheduleCategory cat = App.getScheduleStore().getCategory(name);
		return cat != null ? cat : App.getScheduleStore().add(new ScheduleCategory(name));
	}
}
