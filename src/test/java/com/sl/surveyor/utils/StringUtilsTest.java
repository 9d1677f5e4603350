/*
 * Round-trip tests for StringUtils: path encoding for change-log lines, one-line textbox encoding,
 * installation-keyed password encryption, and the licence-key decoder, which must refuse every
 * key.
 */
package com.sl.surveyor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringUtilsTest {

	/**
	 * Each test gets fresh folders that are deleted afterwards, so the folders handed to
	 * initEncryption never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pathIsOneChangeLogTokenAndDecodesBack() {
		// Spaces, a tab, quotes, brackets and a literal % all have to survive the encoding.
		String path = "/filters[@type=\"vm\"]/query[ not(@metric) ]\tDisk 100%/Used";
		String encoded = StringUtils.encodePath(path);
		assertFalse(encoded.contains(" ") || encoded.contains("\t"));
		// a change-log line is split at spaces: the encoded path must come back whole
		String line = encoded + " set name=x";
		// Splits as a change-log reader would, at the first space, and decodes only the first
		// token.
		assertEquals(path, StringUtils.decodePath(line.substring(0, line.indexOf(' '))));
		// text that was never encoded reads back unchanged
		assertEquals("/", StringUtils.decodePath("/"));
		// A % with no escape after it must come back as it is.
		assertEquals("50% done", StringUtils.decodePath("50% done"));
	}

	@Test
	public void textboxFitsOnOneLineAndDecodesBack() {
		// Mixes CRLF and LF line ends with a backslash and a literal backslash-n, so the encoding
		// must tell a real newline from text that already looks escaped.
		String text = "select *\r\nfrom t -- a\\b\nwhere x = '\\n'";
		String encoded = StringUtils.encodeTextboxString(text);
		assertFalse(encoded.contains("\n") || encoded.contains("\r"));
		assertEquals(text, StringUtils.decodeTextboxString(encoded));
		assertEquals("plain = text", StringUtils.decodeTextboxString("plain = text"));
	}

	@Test
	public void storedPasswordRoundTripNeedsThisInstallationsKey() throws Exception {
		File home = tmp.newFolder("home");
		StringUtils.initEncryption(home);
		// encode uses the key set by the preceding initEncryption call.
		String encoded = StringUtils.encode("s3cr3t pässword");
		assertNotEquals("s3cr3t pässword", encoded);
		assertEquals("s3cr3t pässword", StringUtils.decode(encoded));
		// the AES form used for datasource passwords
		String aes = StringUtils.encryptUsingAes("db-pass");
		assertEquals("db-pass", StringUtils.decryptUsingAes(aes));

		// another installation (another key file) cannot read it
		StringUtils.initEncryption(tmp.newFolder("other"));
		// Under another key, decode either throws or returns different text; both count as
		// unreadable.
		try {
			String other = StringUtils.decode(encoded);
			assertNotEquals("s3cr3t pässword", other);
		} catch (IllegalArgumentException expected) {
			// bad padding: refused
		}
		// Re-initialising with the first folder must give back the key that encoded the text.
		StringUtils.initEncryption(home);
		assertEquals("s3cr3t pässword", StringUtils.decode(encoded));
	}

	@Test
	public void licenceKeyDecoderRefusesEveryKey() throws Exception {
		File keyFile = tmp.newFile("key.inf");
		// Covers an empty key, a short made-up key and a string produced by encode; none may
		// decode against the key file.
		for (String key : new String[] { "", "TQ-ABCDEF0123456789", StringUtils.encode("01/01/2099;FULL;x;*") }) {
			try {
				StringUtils.decode(key, keyFile);
				fail("a licence key was accepted: " + key);
			} catch (InvalidKeyException expected) {
			}
			// and so the licence built from it is refused
			if (key.isEmpty())
				continue;
			try {
				License.createLicense(key, keyFile, "surveyor");
				fail("a licence was made from: " + key);
			} catch (InvalidKeyException expected) {
			}
		}
	}
}
