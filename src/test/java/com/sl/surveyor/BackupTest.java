/*
 * Tests the scheduled backup against a throwaway application home. It covers the package written,
 * the files put back on restore, the disabled switch, and the refusal of packages without version
 * information or from a later version. The backup reads the application's global services, so
 * setUp saves them and swaps in a temporary home, config and data layer, and tearDown puts every
 * saved one back for the tests that follow.
 */
package com.sl.surveyor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;
	private File savedHome;
	private Config savedConfig;
	private Groups savedGroups;
	private ViewStore savedViews;
	private ScheduleStore savedSchedules;
	private DataLayer savedData;
	private SqlSessionFactory factory;

	@Before
	public void setUp() throws Exception {
		// Supplies the session factory of the internal test database, used to build a ViewStore
		// below.
		factory = InternalDBTestSupport.start();
		savedHome = App.getAppHome();
		savedConfig = App.getConfig();
		savedGroups = App.getGroups();
		savedViews = App.getViews();
		savedSchedules = App.getScheduleStore();
		// These are cleared here; the first test installs its own ViewStore, and tearDown restores
		// the saved ones.
		App.setGroups(null);
		App.setViews(null);
		App.setScheduleStore(null);
		home = tmp.newFolder("WEB-INF");
		// Backups go to WEB-INF/backups with files named from "nightly", and they stay enabled
		// unless a test turns them off.
		write("application.properties", "backup.dir=backups\nbackup.filename=nightly\nbackup.enabled=true\n");
		write("user.properties", "app.name=Mine\n");
		write("libraries.xml", "<libraries/>");
		write("modules/Sql/module.properties", "name=Sql\n");
		write("templates/report.html", "<html/>");
		App.setAppHome(home);
		// The Config reads the two property files just written, so backup.dir and the other
		// settings apply.
		App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
		// views left in the shared in-memory DB by other tests may read the modules
		savedData = App.getData();
		App.setDataLayer(new SurveyorDataLayer(new File(home, "modules"), App.getConfig()));
	}

	@After
	public void tearDown() {
		App.setConfig(savedConfig);
		App.setAppHome(savedHome);
		App.setGroups(savedGroups);
		App.setViews(savedViews);
		App.setScheduleStore(savedSchedules);
		App.setDataLayer(savedData);
	}

	private void write(String path, String content) throws Exception {
		File f = new File(home, path);
		// Missing directories are created so that nested paths such as modules/Sql can be written
		// directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void scheduledBackupIsWrittenAndItsFilesRestored() throws Exception {
		// the views of the internal database go in as all_views.xml
		ViewStore views = new ViewStore(factory);
		App.setViews(views);
		views.createCategory("Backed Up Views");
		try {
			new Backup().run();
		} finally {
			// The finally block removes the category even if run fails, leaving the shared
			// database as it was found.
			views.deleteCategory(views.getCategory("Backed Up Views", false));
		}
		File[] backups = new File(home, "backups").listFiles();
		assertEquals(1, backups.length);
		// Each run writes one file, named from backup.filename with a suffix and the .pkg
		// extension. It is a zip, read back into a map from path to bytes.
		assertTrue(backups[0].getName().matches("nightly_.*\\.pkg"));
		Map<String, byte[]> files = FileUtils.unzipToMap(new ZipInputStream(new FileInputStream(backups[0])));
		// checkValid accepts the package and returns the version id recorded in it, which must
		// equal the running version.
		assertEquals(CurrentVersion.getId(), new Backup().checkValid(files));
		assertArrayEquals("name=Sql\n".getBytes(StandardCharsets.UTF_8), files.get("modules/Sql/module.properties"));
		assertTrue(files.containsKey("user.properties") && files.containsKey("templates/report.html")
				&& files.containsKey("libraries.xml"));
		// The views of the internal database are exported into all_views.xml, so the new
		// category's name appears there.
		assertTrue(new String(files.get("all_views.xml"), StandardCharsets.UTF_8).contains("Backed Up Views"));

		// the content changes after the backup, then the backup's files are put back
		write("modules/Sql/module.properties", "name=Changed\n");
		write("modules/Other/module.properties", "name=Other\n");
		write("user.properties", "app.name=Other\n");
		// restoreFiles writes the saved files back over home: changed files regain their contents,
		// and a module absent from the package leaves modules.
		Backup.restoreFiles(files, home);
		assertEquals("name=Sql\n", read("modules/Sql/module.properties"));
		assertEquals("app.name=Mine\n", read("user.properties"));
		assertFalse(new File(home, "modules/Other").exists());
		// the modules in use before the restore are kept aside
		assertEquals("name=Other\n", read("modules.bak/Other/module.properties"));
	}

	@Test
	public void scheduledBackupDoesNothingWhenDisabled() throws Exception {
		App.getConfig().setBackupEnabled(false);
		new Backup().run();
		File dir = new File(home, "backups");
		// The backup directory may never have been created, so either no directory or an empty one
		// passes.
		assertTrue(!dir.exists() || dir.list().length == 0);
	}

	@Test
	public void refusesFilesThatAreNoBackupOrComeFromALaterVersion() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("groups.xml", "<groups/>".getBytes(StandardCharsets.UTF_8));
		try {
			// A map without version.properties is not a backup and must throw.
			new Backup().checkValid(files);
			fail("no version information");
		} catch (Exception expected) {
		}
		// A version far above the current one marks a package from a later release, which must
		// also throw.
		files.put("version.properties", "version=999.0.0\n".getBytes(StandardCharsets.UTF_8));
		try {
			new Backup().checkValid(files);
			fail("later version");
		} catch (Exception expected) {
		}
	}
}
