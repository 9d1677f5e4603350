/*
 * setUp creates one app home with the shipped modules and one in-memory Derby database, "samples",
 * which all tests share. It holds three hourly rows for web1 (10, 20, 30) and one row for db1
 * (99). Each test builds its own SurveyorDataLayer over home/modules and installs it with
 * App.setDataLayer before starting it. tearDown shuts down whichever layer App holds last.
 * Datasources connect asynchronously, so tests poll with waitForConnection before reading.
 */
package com.sl.surveyor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.data.source.Module;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped "sql" module over a real (embedded Derby) database: a datasource is created from the
 * module's datasource type, connected, and a metric is read through the data layer.
 */
public class SurveyorDataLayerTest {
	private static final long HOUR = 3600000L;
	/**
	 * Base time in epoch milliseconds; the web1 rows sit at T0, T0 + HOUR and T0 + 2 * HOUR.
	 */
	private static final long T0 = 1700000000000L;
	private static File home;
	private static Connection db;

	@BeforeClass
	public static void setUp() throws Exception {
		home = ShippedModules.newAppHome();

		// An in-memory Derby database lives as long as the JVM, so the datasources reach it again
		// by the name "memory:samples".
		db = DriverManager.getConnection("jdbc:derby:memory:samples;create=true");
		try (Statement st = db.createStatement()) {
			st.executeUpdate("create table samples (host varchar(64), ts timestamp, cpu double)");
		}
		try (PreparedStatement ps = db.prepareStatement("insert into samples values (?, ?, ?)")) {
			for (int i = 0; i < 3; i++) {
				ps.setString(1, "web1");
				ps.setTimestamp(2, new Timestamp(T0 + i * HOUR));
				// 10.0 * (i + 1) gives 10, 20 and 30 for i = 0, 1, 2.
				ps.setDouble(3, 10.0 * (i + 1));
				ps.executeUpdate();
			}
			ps.setString(1, "db1");
			ps.setTimestamp(2, new Timestamp(T0));
			ps.setDouble(3, 99.0);
			ps.executeUpdate();
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		App.getData().shutdown();
		db.close();
	}

	/**
	 * Starts from the module type's property values or defaults and overrides only the name,
	 * database type and database.
	 */
	private static Datasource newDerbyDatasource(Module module, String name, String database) throws Exception {
		DatasourceType type = module.getDatasourceType();
		Map<String, Object> props = ShippedModules.defaultProperties(type);
		props.put("name", name);
		props.put("dbType", "Derby");
		props.put("database", database);
		return type.createDatasource(null, props);
	}

	private static void waitForConnection(Datasource ds) throws InterruptedException {
		// Polls up to 300 times at 100 ms, about 30 seconds; on failure the message includes the
		// datasource's own messages.
		for (int i = 0; i < 300 && !ds.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertTrue(ds.getName() + " connected: " + ds.getMessages(), ds.isConnected());
	}

	@Test
	public void metricOfTheShippedModuleIsReadFromTheDatabase() throws Exception {
		SurveyorDataLayer dl = new SurveyorDataLayer(new File(home, "modules"), App.getConfig());
		App.setDataLayer(dl);
		dl.start();
		Module module = dl.getModules().get("sql");
		assertNotNull("the shipped module is loaded", module);
		ObjectType system = dl.getObjectTypes().getByPath("/system");
		assertNotNull(system);

		Datasource ds = newDerbyDatasource(module, "samples", "memory:samples");
		dl.addDatasource(ds);
		ds.connect(false);
		waitForConnection(ds);

		// The table holds two hosts, web1 and db1, so two top-level systems are expected.
		assertEquals(2, dl.getTopLevelObjects(system).size());
		AnObject web1 = dl.getObject(system, "WEB1");
		assertNotNull("objects are found whatever the case of the name", web1);
		Metric cpu = dl.getMetrics(system).getByPath("CPU/Utilization");
		assertTrue(dl.getMetricSupport(system).get(cpu.getPath()).contains(web1));

		// The interval from T0 - HOUR to T0 + 3 * HOUR spans all three web1 rows, giving size 3,
		// first value 10 and last value 30 at T0 + 2 * HOUR; db1's row belongs to another object.
		Data data = dl.getData(web1, new Interval(new Date(T0 - HOUR), new Date(T0 + 3 * HOUR)), cpu,
				new HashMap<String, Object>());
		assertTrue(data instanceof Series);
		Series series = (Series) data;
		assertEquals(3, series.getSize());
		assertEquals(10.0, series.getFirst().getValue(), 0.0);
		assertEquals(30.0, series.getLast().getValue(), 0.0);
		assertEquals(new Date(T0 + 2 * HOUR), series.getLast().getDate());

		// One connected while its table is still empty is in error, and stored as connected all the same.
		Connection later = DriverManager.getConnection("jdbc:derby:memory:later;create=true");
		later.createStatement().executeUpdate("create table samples (host varchar(64), ts timestamp, cpu double)");
		Datasource inError = newDerbyDatasource(module, "later", "memory:later");
		dl.addDatasource(inError);
		inError.connect(true);
		File stored = new File(home, "modules/.datasources/" + inError.getId() + ".properties");
		// Because || short-circuits, the stored file is read only once the status is error; the
		// loop waits up to about 30 seconds for both the error status and "active=true" in that
		// file.
		for (int i = 0; i < 300 && (inError.getStatus() != Datasource.Status.error
				|| !new String(Files.readAllBytes(stored.toPath())).contains("active=true")); i++) {
			Thread.sleep(100);
		}
		assertEquals(Datasource.Status.error, inError.getStatus());
		// The row added now gives "later" data, so after the restart it comes up connected.
		later.createStatement().executeUpdate("insert into samples values ('app1', current_timestamp, 5)");

		// A stored datasource is created again, connected, when the data layer restarts.
		dl.shutdown();
		// A new layer over the same modules folder must recreate both stored datasources from
		// their property files with the same id and properties, which makes two online.
		SurveyorDataLayer restarted = new SurveyorDataLayer(new File(home, "modules"), App.getConfig());
		App.setDataLayer(restarted);
		restarted.start();
		Datasource again = restarted.getDatasourceByName("samples");
		assertNotNull(again);
		assertEquals(ds.getId(), again.getId());
		assertEquals("memory:samples", again.getProperties().get("database"));
		waitForConnection(again);
		waitForConnection(restarted.getDatasourceByName("later"));
		assertEquals(2, restarted.getOnlineDatasourceCount());
	}

	/** A system held by datasources of two modules names both (DAS mode tells warehouse systems by them). */
	@Test
	public void objectsCarryTheModulesOfTheDatasourcesHoldingThem() throws Exception {
		File warehouse = new File(home, "modules/warehouse");
		// A copy of the sql module named "warehouse" gives a second module whose datasource reads
		// the same database, so web1 is held by datasources of both modules.
		org.apache.commons.io.FileUtils.copyDirectory(new File(home, "modules/sql"), warehouse);
		SurveyorDataLayer dl = new SurveyorDataLayer(new File(home, "modules"), App.getConfig());
		App.setDataLayer(dl);
		dl.start();
		java.util.List<Datasource> both = new java.util.ArrayList<Datasource>();
		try {
			for (String module : new String[] { "sql", "warehouse" }) {
				DatasourceType type = dl.getModules().get(module).getDatasourceType();
				Map<String, Object> props = ShippedModules.defaultProperties(type);
				props.put("name", "in " + module);
				props.put("dbType", "Derby");
				props.put("database", "memory:samples");
				Datasource ds = type.createDatasource(null, props);
				both.add(ds);
				dl.addDatasource(ds);
				ds.connect(false);
				waitForConnection(ds);
			}
			ObjectType system = dl.getObjectTypes().getByPath("/system");
			// The modules property prints as a list holding the sql module first, then the
			// warehouse module.
			assertEquals("[sql, warehouse]", String.valueOf(dl.getObject(system, "web1").getProperty("modules")));
		} finally {
			for (Datasource ds : both) {
				dl.removeDatasource(ds);
			}
			org.apache.commons.io.FileUtils.deleteDirectory(warehouse);
		}
	}

	@Test
	public void modulesMoveBetweenActiveAndInactive() throws Exception {
		SurveyorDataLayer dl = new SurveyorDataLayer(new File(home, "modules"), App.getConfig());
		// After createNewModule the module is listed as inactive, and its full name equals the
		// given name.
		dl.createNewModule(true, "spare");
		assertTrue(dl.getInactiveModules().contains("spare"));
		assertEquals("spare", dl.getInactiveModuleProperties("spare").getProperty(Module.PROP_FULLNAME));

		Module spare = dl.activateModule("spare");
		assertEquals(spare, dl.getModules().get("spare"));
		// A new layer over the same folder lists "spare" as active, so activation is stored in the
		// modules folder, not only in memory.
		assertTrue(new SurveyorDataLayer(new File(home, "modules"), App.getConfig()).getModules().containsKey("spare"));

		dl.deactivateModule(spare);
		assertTrue(dl.getInactiveModules().contains("spare"));
		assertTrue(!dl.getModules().containsKey("spare"));
		try {
			dl.activateModule("no-such-module");
			fail("only an inactive module can be activated");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	/** A (historical) datasource whose samples all came today publishes an interval that ends after it starts. */
	@Test
	public void dataIntervalOfTodaysSamplesEndsAfterItStarts() throws Exception {
		// Today at 10:00:00.000 local time; the two rows are at 10:00 and 11:00.
		Calendar ten = Calendar.getInstance();
		ten.set(Calendar.HOUR_OF_DAY, 10);
		ten.set(Calendar.MINUTE, 0);
		ten.set(Calendar.SECOND, 0);
		ten.set(Calendar.MILLISECOND, 0);
		try (Connection today = DriverManager.getConnection("jdbc:derby:memory:today;create=true")) {
			today.createStatement().executeUpdate("create table samples (host varchar(64), ts timestamp, cpu double)");
			PreparedStatement ps = today.prepareStatement("insert into samples values ('web1', ?, 1)");
			ps.setTimestamp(1, new Timestamp(ten.getTimeInMillis()));
			ps.executeUpdate();
			ps.setTimestamp(1, new Timestamp(ten.getTimeInMillis() + HOUR));
			ps.executeUpdate();
		}
		SurveyorDataLayer dl = new SurveyorDataLayer(new File(home, "modules"), App.getConfig());
		App.setDataLayer(dl);
		dl.start();
		Datasource ds = newDerbyDatasource(dl.getModules().get("sql"), "today", "memory:today");
		dl.addDatasource(ds);
		ds.connect(false);
		waitForConnection(ds);
		// The start is the first sample, 10:00, but the end is 23:59:59 of the same day, with
		// milliseconds still 0, rather than the last sample at 11:00.
		assertEquals(ten.getTime(), ds.getInterval().getStart());
		ten.set(Calendar.HOUR_OF_DAY, 23);
		ten.set(Calendar.MINUTE, 59);
		ten.set(Calendar.SECOND, 59);
		assertEquals(ten.getTime(), ds.getInterval().getEnd());
		dl.removeDatasource(ds);
	}
}
