/*
 * Checks that no licence key is accepted and that the four data-retrieval function definitions
 * refuse to evaluate without a licence, each test starting from a cleared licence.
 */
package com.sl.surveyor.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.impl.GetDataFunctionDef;
import com.sl.surveyor.functions.impl.GetGroupDataFunctionDef;
import com.sl.surveyor.functions.impl.GetInstanceDataFunctionDef;
import com.sl.surveyor.functions.impl.GetObjectDataFunctionDef;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** Licence update (LicenseWindow → Licensing.applyLicense) and the unlicensed data functions. */
public class LicensingTest {

	@Before
	public void setUp() {
		// Licensing keeps its state in static members, so each test re-initialises it against a
		// key file the test never creates and then clears any licence left by an earlier test.
		Licensing.init(new File("no-such-key.inf"), "surveyor", new Date(0));
		Licensing.setLicense(null);
	}

	/**
	 * Every key entered is refused (a blank one too) as one LicenseWindow reports, and no licence
	 * is left in force.
	 */
	@Test
	public void enteredKeysAreRefused() throws Exception {
		// Covers empty, whitespace-only, well-formed-looking and free-text keys; the licence
		// checks run after every attempt, so a refused key must never leave a licence in force.
		for (String key : new String[] { "", "  ", "VCM1-ABCDE-FGHIJ-KLMNO-PQRST", "not a key" }) {
			try {
				Licensing.applyLicense(key);
				fail("accepted '" + key + "'");
			} catch (InvalidKeyException expected) {
			}
			assertNull(Licensing.getLicense());
			assertFalse(Licensing.isValid());
		}
		// An empty string is expected to clear the licence, not to store an empty one.
		Licensing.setLicense("");
		assertNull(Licensing.getLicense());
	}

	/** Without a licence the four data-retrieval functions refuse to run. */
	@Test
	public void dataFunctionsThrowUnlicensedException() throws Exception {
		for (FunctionDef def : new FunctionDef[] { new GetDataFunctionDef(), new GetGroupDataFunctionDef(),
				new GetInstanceDataFunctionDef(), new GetObjectDataFunctionDef() }) {
			// createInstance is given the definition's own declared properties, keyed by name.
			Map<String, PropertyDef> props = new HashMap<String, PropertyDef>();
			for (PropertyDef pd : def.getProperties()) {
				props.put(pd.getName(), pd);
			}
			try {
				// Null arguments and an empty variable map suffice only because the licence check
				// is expected to fail before they are used; anything else thrown fails the test.
				def.createInstance(null, props).evaluate(new HashMap<String, Object>(), null);
				fail(def.getName() + " ran unlicensed");
			} catch (UnlicensedException e) {
				assertTrue(e.getMessage().startsWith("Unable to evaluate function - "));
			}
		}
	}
}
