/*
 * Checks that a licence key which cannot be decoded is refused when entered and reports itself as
 * invalid everywhere. A blank key, by contrast, means no licence at all rather than an invalid
 * one.
 */
package com.elratia.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sl.surveyor.utils.InvalidKeyException;
import com.sl.surveyor.utils.License;

import java.io.File;

import org.junit.Test;

public class EnterpriseProductLicenseTest {

    private static final String KEY = "VCM1-ABCDE-FGHIJ-KLMNO-PQRST";

    /** Entering a licence key that cannot be decoded is refused. */
    @Test(expected = InvalidKeyException.class)
    public void enteredKeyIsRefused() throws Exception {
        // The key file path does not exist, so the refusal must come from the key itself and not
        // from reading a stored licence.
        License.createLicense(KEY, new File("no-such-key-file"), "surveyor");
    }

    @Test
    public void keyIsInvalidAndValidNowhere() {
        EnterpriseProductLicense epl = new EnterpriseProductLicense(KEY);
        assertEquals(EnterpriseProductLicense.TYPE_INVALID, epl.getLicenseType());
        assertEquals("Invalid", epl.getLicenseTypeString());
        // An invalid licence must not pass the combined validity and hardware check, whatever id
        // is given.
        assertFalse(epl.isValidAndValidOn("any-hardware-id"));
        assertFalse(epl.isPerformanceMonitorValid());
        assertNull(epl.getExpirationDate());
    }

    @Test
    public void blankKeyIsNoLicence() {
        // A whitespace-only key counts as absent, giving TYPE_NONE instead of TYPE_INVALID.
        assertEquals(EnterpriseProductLicense.TYPE_NONE, new EnterpriseProductLicense("  ").getLicenseType());
    }
}
