package com.sl.surveyor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File home;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("WEB-INF");
		write("application.properties", "backup.dir=backups\nbackup.filename=nightly\nbackup.enabled=true\n");
		write("user.properties", "app.name=Mine\n");
		write("libraries.xml", "<libraries/>");
		write("modules/Sql/module.properties", "name=Sql\n");
		write("templates/report.html", "<html/>");
		App.setAppHome(home);
		App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
	}

	@After
	public void tearDown() {
		App.setConfig(null);
		App.setAppHome(null);
	}

	private void write(String path, String content) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void scheduledBackupIsWrittenAndItsFilesRestored() throws Exception {
		new Backup().run();
		File[] backups = new File(home, "backups").listFiles();
		assertEquals(1, backups.length);
		assertTrue(backups[0].getName().matches("nightly_.*\\.pkg"));
		Map<String, byte[]> files = FileUtils.unzipToMap(new ZipInputStream(new FileInputStream(backups[0])));
		assertEquals(CurrentVersion.getId(), new Backup().checkValid(files));
		assertArrayEquals("name=Sql\n".getBytes(StandardCharsets.UTF_8), files.get("modules/Sql/module.properties"));
		assertTrue(files.containsKey("user.properties") && files.containsKey("templates/report.html")
				&& files.containsKey("libraries.xml"));

		// the content changes after the backup, then the backup's files are put back
		write("modules/Sql/module.properties", "name=Changed\n");
		write("modules/Other/module.properties", "name=Other\n");
		write("user.properties", "app.name=Other\n");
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
		assertTrue(!dir.exists() || dir.list().length == 0);
	}

	@Test
	public void refusesFilesThatAreNoBackupOrComeFromALaterVersion() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("groups.xml", "<groups/>".getBytes(StandardCharsets.UTF_8));
		try {
			new Backup().checkValid(files);
			fail("no version information");
		} catch (Exception expected) {
		}
		files.put("version.properties", "version=999.0.0\n".getBytes(StandardCharsets.UTF_8));
		try {
			new Backup().checkValid(files);
			fail("later version");
		} catch (Exception expected) {
		}
	}
}
