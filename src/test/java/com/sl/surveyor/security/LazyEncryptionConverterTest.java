/*
 * Tests the on-read conversion of stored passwords. A user.properties file holds one value in the
 * old encoding, one in the older AES form and one in plain text. Reading each value through
 * getAndConvert returns its clear text, rewrites the file with AES-256-GCM values and leaves a
 * backup. Reading the rewritten values adds no conversions. The second test shows that a value
 * encrypted with one key directory's keys fails to decrypt with another's.
 */
package com.sl.surveyor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sl.surveyor.utils.StringUtils;

public class LazyEncryptionConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void legacyPasswordsAreReadAndRewrittenAsAesGcm() throws Exception {
		File appDir = tmp.newFolder("app");
		// Encryption is initialised for appDir before the old-format values are produced with
		// encode and encryptUsingAes.
		StringUtils.initEncryption(appDir);
		EncryptionKeyManager keys = new EncryptionKeyManager(appDir);
		File propsFile = new File(appDir, "user.properties");
		Properties p = new Properties();
		p.setProperty("smtp.password", StringUtils.encode("mail-pw"));
		p.setProperty("broker.password", StringUtils.encryptUsingAes("broker-pw"));
		p.setProperty("plain.password", "plain-pw");
		try (OutputStream out = new FileOutputStream(propsFile)) {
			p.store(out, null);
		}

		LazyEncryptionConverter conv = new LazyEncryptionConverter(propsFile, appDir, keys);
		assertEquals("mail-pw", conv.getAndConvert("smtp.password", p.getProperty("smtp.password")));
		assertEquals("broker-pw", conv.getAndConvert("broker.password", p.getProperty("broker.password")));
		assertEquals("plain-pw", conv.getAndConvert("plain.password", "plain-pw"));
		assertTrue(conv.hasBackup());

		Properties after = new Properties();
		try (InputStream in = new FileInputStream(propsFile)) {
			after.load(in);
		}
		MultiFormatDecryptor dec = new MultiFormatDecryptor(appDir, keys);
		String[][] expected = { { "smtp.password", "mail-pw" }, { "broker.password", "broker-pw" },
				{ "plain.password", "plain-pw" } };
		// Each rewritten value is detected as GCM and still returns the same clear text.
		for (String[] e : expected) {
			String stored = after.getProperty(e[0]);
			assertEquals(EncryptionFormat.AES_256_GCM, dec.detectFormat(stored));
			assertEquals(e[1], conv.getAndConvert(e[0], stored));
		}
		// Six reads, but three conversions: reading the already-GCM values did not count again.
		assertEquals(3, conv.getMetrics().getSuccessfulConversions());
	}

	@Test
	public void otherInstallationsKeysCannotDecrypt() throws Exception {
		EncryptionService gcm = EncryptionServiceFactory.getInstance(EncryptionServiceFactory.Algorithm.AES_256_GCM);
		EncryptionKeyManager mine = new EncryptionKeyManager(tmp.newFolder("mine"));
		EncryptionKeyManager theirs = new EncryptionKeyManager(tmp.newFolder("theirs"));
		// The value is encrypted with the keys of one directory; the decryptor built with the
		// other directory's keys must throw EncryptionException.
		String enc = gcm.encrypt("top", mine.getPassword(), mine.getSalt());
		assertEquals("top", new MultiFormatDecryptor(tmp.getRoot(), mine).decrypt(enc));
		try {
			new MultiFormatDecryptor(tmp.getRoot(), theirs).decrypt(enc);
			fail("decrypted with another installation's keys");
		} catch (EncryptionException expected) {
		}
	}
}
