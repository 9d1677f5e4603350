/*
 * Checks that Config layers a user settings file over a shipped defaults file, and that every
 * setter writes only the user file, leaving the shipped file byte-identical. Each test builds a
 * Config over the same two temporary files and then reads through a new Config over them, so only
 * what reached disk counts. setUp gives the shipped file an app name, a backup retention, the
 * business days and one interval definition. It gives the user file nothing but an app name
 * override.
 */
package com.sl.surveyor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.email.SmtpServer;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.interval.IntervalDefinition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File appFile;
	private File userFile;

	@Before
	public void setUp() throws Exception {
		appFile = tmp.newFile("application.properties");
		userFile = tmp.newFile("user.properties");
		// The spaces in the interval keys are escaped with backslashes as the Properties format
		// requires, so "day of month" loads as one key; the interval test reads it back unescaped.
		write(appFile, "app.name=Shipped\nbackup.keep.days=14\nbusiness.days=2,3,4,5,6\n"
				+ "interval.today.name=Today\ninterval.today.start.day\\ of\\ month=+0\n"
				+ "interval.today.end.day\\ of\\ month=+0\n");
		write(userFile, "app.name=Mine\n");
	}

	private static void write(File f, String s) throws Exception {
		// ISO-8859-1 maps every byte to one char and back, so write and read round-trip exactly
		// and comparing file contents before and after is byte-exact.
		Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void userSettingsOverrideDefaultsAndAreSavedToUserFile() throws Exception {
		// The shipped file's text is taken before any setter runs, so the comparison below proves
		// the setters never touch it.
		String shipped = read(appFile);
		Config c = new Config(appFile, userFile);
		assertEquals("Mine", c.getAppName());
		assertEquals(14, c.getBackupKeepDays());

		c.setBackupKeepDays(3);
		c.setBusinessDaysOfWeek(Arrays.asList(1, 7));
		// The combined properties show the new value at once, without a reload.
		assertEquals("3", c.getCombinedProps().getProperty("backup.keep.days"));
		assertEquals(shipped, read(appFile));

		Config reread = new Config(appFile, userFile);
		assertEquals(3, reread.getBackupKeepDays());
		assertEquals(Arrays.asList(1, 7), reread.getBusinessDaysOfWeek());
		assertEquals("Mine", reread.getAppName());

		// a removed user setting falls back to the shipped default, also after a reload
		reread.setPropValue("app.name", null);
		assertEquals("Shipped", reread.getAppName());
		assertEquals("Shipped", new Config(appFile, userFile).getAppName());
	}

	@Test
	public void shippedDefaultsRunThePlainModeWithMessagingOff() throws Exception {
		// This reads the real shipped defaults from the source tree, so it needs the project root
		// as working directory; the user file is still empty here, so every value comes from the
		// shipped file.
		Config c = new Config(new File("src/main/webapp/WEB-INF/application.properties"), userFile);
		assertTrue(c.isSurveyor());
		assertFalse(c.isDas() || c.isCapacityManagement() || c.isHeadless());
		Properties p = c.getCombinedProps();
		assertEquals("false", p.getProperty("messaging.data-service"));
		assertEquals("false", p.getProperty("data.servicing"));
		assertEquals("false", p.getProperty("data.storage"));
		// the preferences window requires a report server: the host token it offers first
		assertEquals("$server", p.getProperty("publisher.reportserver"));
		assertFalse(c.getSmtpServer().isEnabled());
		assertNotNull(c.getIntervalDefs().get("today"));

		// The mode is persisted to the user file: on reread "cm_headless" sets both the
		// capacity-management and headless flags and clears the surveyor flag.
		c.setAppMode("cm_headless");
		Config reread = new Config(new File("src/main/webapp/WEB-INF/application.properties"), userFile);
		assertTrue(reread.isCapacityManagement() && reread.isHeadless());
		assertFalse(reread.isSurveyor());
	}

	@Test
	public void intervalDefinitionsAreStoredAndRemoved() throws Exception {
		Config c = new Config(appFile, userFile);
		IntervalDefinition shipped = c.getIntervalDefs().get("today");
		assertEquals("Today", shipped.getName());
		assertEquals("+0", shipped.getStartProperties().get("day of month"));

		// LinkedHashMap keeps the insertion order; the checks after the reload use Map equality,
		// which compares entries only.
		Map<String, String> start = new LinkedHashMap<String, String>();
		start.put("month", "-1");
		Map<String, String> end = new LinkedHashMap<String, String>();
		end.put("day of month", "-1");
		end.put("skip", "weekends");
		IntervalDefinition def = new IntervalDefinition("7", "Since Last Month", start, end);
		def.setOnlySkipWhenEndpointNonBusiness(true);
		c.addIntervalDef(def);

		// The definition is read through a new Config, so the name, both property maps and the
		// skip flag must all have been written to the user file.
		IntervalDefinition read = new Config(appFile, userFile).getIntervalDefs().get("7");
		assertEquals("Since Last Month", read.getName());
		assertEquals(start, read.getStartProperties());
		assertEquals(end, read.getEndProperties());
		assertTrue(read.isOnlySkipWhenEndpointNonBusiness());

		c.deleteIntervalDef(def);
		assertNull(new Config(appFile, userFile).getIntervalDefs().get("7"));
	}

	@Test
	public void enumerationsAreStoredAndRemoved() throws Exception {
		Config c = new Config(appFile, userFile);
		PropEnum pe = new PropEnum();
		pe.setName("Colours");
		pe.setType(PropertyDef.STRING);
		pe.add("Red", "red");
		pe.add("Blue", "blue");
		pe.setDefault("Blue");
		c.addEnum(pe);

		// Neither file defines an enumeration before addEnum, so the first one after the reload is
		// the one just added.
		PropEnum read = new Config(appFile, userFile).getEnums().iterator().next();
		assertEquals("Colours", read.getName());
		assertEquals(pe.getValues(), read.getValues());
		assertEquals("Blue", read.getDefault());

		c.deleteEnum(pe);
		assertTrue(new Config(appFile, userFile).getEnums().isEmpty());
	}

	@Test
	public void smtpPasswordIsStoredEncoded() throws Exception {
		Config c = new Config(appFile, userFile);
		// With no SMTP settings in either file this is null, whereas the shipped defaults used in
		// the second test give a server that is present but disabled.
		assertNull(c.getSmtpServer());
		SmtpServer s = new SmtpServer("mailer", "s3cret-pw", "from@example.com", "Reports", "127.0.0.1", true, 2525);
		s.setEnabled(true);
		c.setSMTPServer(s);

		// The plain password must not appear in the user file, yet reading through Config must
		// return it unchanged, so Config encodes it on write and decodes it on read.
		assertFalse(read(userFile).contains("s3cret-pw"));
		SmtpServer read = new Config(appFile, userFile).getSmtpServer();
		assertEquals("s3cret-pw", read.getPassword());
		assertEquals(2525, read.getPort());
		assertTrue(read.isEnabled() && read.isRequiresAuthorization());
	}
}
