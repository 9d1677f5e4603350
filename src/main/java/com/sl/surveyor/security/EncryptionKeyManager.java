package com.sl.surveyor.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds this installation's password and salt for stored secrets. They live in
 * {@value #KEY_FILE_NAME} in the application directory and are made at random the first time.
 */
public class EncryptionKeyManager {

	public static final String KEY_FILE_NAME = "encryption.keys";
	private static final String PASSWORD = "password";
	private static final String SALT = "salt";

	private final String password;
	private final String salt;

	/**
	 * @param appDir the application directory holding the key file
	 * @throws EncryptionException when the key file can be neither read nor written
	 */
	public EncryptionKeyManager(File appDir) {
		if (appDir == null)
			throw new IllegalArgumentException("appDir cannot be null");
		Properties p = load(new File(appDir, KEY_FILE_NAME));
		this.password = p.getProperty(PASSWORD);
		this.salt = p.getProperty(SALT);
	}

	private static synchronized Properties load(File keyFile) {
		Properties p = new Properties();
		try {
			if (keyFile.isFile()) {
				try (InputStream in = new FileInputStream(keyFile)) {
					p.load(in);
				}
			}
			if (p.getProperty(PASSWORD) == null || p.getProperty(SALT) == null) {
				SecureRandom r = new SecureRandom();
				byte[] pw = new byte[32];
				byte[] s = new byte[16];
				r.nextBytes(pw);
				r.nextBytes(s);
				p.setProperty(PASSWORD, Base64.encodeBase64String(pw));
				p.setProperty(SALT, Base64.encodeBase64String(s));
				File dir = keyFile.getAbsoluteFile().getParentFile();
				if (dir != null)
					dir.mkdirs();
				try (OutputStream out = new FileOutputStream(keyFile)) {
					p.store(out, "Keys for stored secrets - keep private");
				}
				keyFile.setReadable(false, false);
				keyFile.setReadable(true, true);
				keyFile.setWritable(false, false);
				keyFile.setWritable(true, true);
			}
		} catch (IOException e) {
			throw new EncryptionException("Unable to read or create " + keyFile.getAbsolutePath(), e);
		}
		return p;
	}

	public String getPassword() {
		return password;
	}

	public String getSalt() {
		return salt;
	}

	/**
	 * A key of the given length for one use (e.g. "blowfish"), derived from the password and salt
	 * with PBKDF2WithHmacSHA256.
	 */
	public byte[] deriveKey(String purpose, int lengthBytes) {
		try {
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] s = (salt + ":" + purpose).getBytes(StandardCharsets.UTF_8);
			return f.generateSecret(new PBEKeySpec(password.toCharArray(), s, 10000, lengthBytes * 8)).getEncoded();
		} catch (Exception e) {
			throw new EncryptionException("Unable to derive the " + purpose + " key", e);
		}
	}
}
