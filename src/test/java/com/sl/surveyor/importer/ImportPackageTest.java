/*
 * pkg() writes a name-to-bytes map as a zip into the temp folder, and the tests feed it to
 * PackageImporter or FileValidationService. The first test boots the internal database and swaps
 * in a fresh ViewStore. It builds a package holding a version file, an interval and a view, then
 * runs load, version check and import in that order. It puts the App state back in finally. The
 * other tests only swap the config, if anything, and restore it too.
 */
package com.sl.surveyor.importer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.utils.FileValidationService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ImportPackageWindow's steps: load the .pkg, check its version, import the parts ticked. */
public class ImportPackageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each map entry becomes one zip entry named by its key. The file is always content.pkg, so a
	 * second call in the same test fails because TemporaryFolder refuses an existing name.
	 */
	private File pkg(Map<String, byte[]> files) throws Exception {
		File f = tmp.newFile("content.pkg");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		}
		return f;
	}

	@Test
	public void viewsAndIntervalsOfAPackageAreImported() throws Exception {
		InternalDBTestSupport.start();
		Events.initialize();
		// Scheduling is only started if absent, since other tests in the same JVM may have started
		// it already.
		if (App.getSchedulingService() == null) {
			App.initSchedulingService();
		}
		App.initIntervals();
		// The current view store is kept and a fresh one on the same session factory is installed,
		// so imported views can be checked and then removed.
		ViewStore savedViews = App.getViews();
		ViewStore views = new ViewStore(App.getSqlSessionFactory());
		App.setViews(views);

		// an interval, as user.properties holds it
		File user = tmp.newFile("user.properties");
		Map<String, String> start = new LinkedHashMap<String, String>();
		start.put("hour of day", "-6");
		// addIntervalDef writes the interval into the user file, whose bytes then go into the
		// package as user.properties.
		new Config(tmp.newFile("application.properties"), user)
				.addIntervalDef(new IntervalDefinition("70", "Last Six Hours", start, new LinkedHashMap<String, String>()));
		Map<String, byte[]> content = new HashMap<String, byte[]>();
		// The current version's own versioning data makes the version check below pass.
		content.put("version.properties", CurrentVersion.getVersioning());
		content.put("user.properties", Files.readAllBytes(user.toPath()));
		content.put("all_views.xml", ("<?xml version='1.0' ?><views><category name='Packaged'>"
				+ "<view name='Answer' enabled='true'><static-value value='42'/></view></category></views>")
				.getBytes(StandardCharsets.UTF_8));
		try {
			Map<String, byte[]> files = PackageImporter.loadPackage(pkg(content));
			PackageImporter.validateAgainstThisVersion(PackageImporter.getPackageInfo(files));
			PackageImporter.importPackage(files, false, false, true, false, false, true);
			assertNotNull(views.getView("Packaged", "Answer"));
			assertEquals(start, App.getIntervals().getIntervalByName("Last Six Hours").getStartProperties());
		} finally {
			// Cleanup deletes the imported interval and category even if an assertion failed, so
			// other tests do not see them.
			IntervalDefinition added = App.getIntervals().getIntervalByName("Last Six Hours");
			if (added != null) {
				App.getIntervals().deleteStoredInterval(added);
			}
			views.deleteCategory(views.getCategory("Packaged", false));
			App.setViews(savedViews);
		}
	}

	@Test
	public void aPackageDirectoryIsLoadedAsItsBytes() throws Exception {
		File dir = tmp.newFolder("package");
		// The bytes include 0xff, which is no valid UTF-8 byte, so only a byte-exact load gives
		// the same array back.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', (byte) 0xff, 0 };
		Files.write(new File(dir, "chart.png").toPath(), png);
		assertArrayEquals(png, PackageImporter.loadPackage(dir).get("chart.png"));
	}

	@Test
	public void aPackageWhoseFilesTogetherExceedTheSizeLimitIsRefused() throws Exception {
		File limits = tmp.newFile("application.properties");
		Files.write(limits.toPath(), "file.validator.max.size.mb=1\n".getBytes(StandardCharsets.UTF_8));
		Map<String, byte[]> content = new HashMap<String, byte[]>();
		// Each file is 716,800 bytes, under the 1 MB limit alone, but 1,433,600 bytes together,
		// which is over it.
		content.put("notes1.csv", new byte[700 * 1024]);
		content.put("notes2.csv", new byte[700 * 1024]);
		Config saved = App.getConfig();
		// The config reads only the limits file; no user properties file is given.
		App.setConfig(new Config(limits, null));
		try {
			// Only a SecurityException passes; any other exception fails the test.
			FileValidationService.getInstance().safelyExtractZipToMap(Files.readAllBytes(pkg(content).toPath()));
			fail("1.4 MB of files accepted under a 1 MB limit");
		} catch (SecurityException expected) {
		} finally {
			App.setConfig(saved);
		}
	}

	@Test
	public void aPackageOfALaterVersionIsRefused() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// Version 999.0.0 is later than this build. Any exception from the check counts as a
		// refusal.
		files.put("version.properties", "version=999.0.0\n".getBytes(StandardCharsets.UTF_8));
		try {
			PackageImporter.validateAgainstThisVersion(PackageImporter.getPackageInfo(files));
			fail("later version accepted");
		} catch (Exception expected) {
		}
	}
}
