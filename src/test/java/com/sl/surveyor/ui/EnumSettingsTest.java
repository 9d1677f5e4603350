/*
 * Stores a two-value string enumeration through App's Config and renames one of its values with
 * UIUtils.replaceValueInGlobalEnums. A fresh Config on the same application.properties and
 * user.properties then reads the enums back.
 */
package com.sl.surveyor.ui;

import static org.junit.Assert.assertEquals;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.KeepAppSettings;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

/** Enumerations made in ManageEnumsWindow are kept in user.properties, and a renamed value is replaced in them. */
public class EnumSettingsTest {

	@Rule
	public final KeepAppSettings keep = new KeepAppSettings();


	@Test
	public void aStoredEnumReadsBackAndTakesReplacedValues() throws Exception {
		File dir = Files.createTempDirectory("enums").toFile();
		File app = new File(dir, "application.properties");
		File user = new File(dir, "user.properties");
		// Both property files live in a new temporary directory, so the enum read back can only
		// come from what this test wrote.
		App.setConfig(new Config(app, user));

		PropEnum pe = new PropEnum();
		pe.setName("Sites");
		pe.setType(PropertyDef.STRING);
		// The LinkedHashMap keeps North before South, and the string form asserted at the end
		// relies on that order.
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("North", "n1");
		values.put("South", "s1");
		pe.setAll(values);
		pe.setDefault("South");
		PropertyDef.registerEnum(pe.getName(), pe);
		App.getConfig().addEnum(pe);

		// a value renamed elsewhere (UIUtils.replacePropertyInViewsAndEnums) is replaced in the enum
		UIUtils.replaceValueInGlobalEnums("s1", "s2");
		PropertyDef.registerEnum(pe.getName(), null);

		PropEnum read = new Config(app, user).getEnums().iterator().next();
		assertEquals("Sites", read.getName());
		// The default names the label South, so renaming the value s1 leaves the default
		// unchanged.
		assertEquals("South", read.getDefault());
		assertEquals("{North=n1, South=s2}", read.getValues().toString());
	}
}
