/*
 * Encrypts and decrypts strings with one key shared by the whole process, which init must set
 * first; until then getKey throws IllegalStateException. encrypt draws a new random IV for each
 * call, so equal plaintexts give different outputs, and decrypt splits that same
 * IV-then-ciphertext layout apart again.
 */
package com.sl.surveyor.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES-128-CBC for stored passwords: Base64 of a random 16-byte IV followed by the ciphertext.
 * The key is set by StringUtils.initEncryption from the application directory.
 */
public final class AesEncryptionUtils {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * volatile so a key set by init is seen by every thread that calls encrypt or decrypt.
	 */
	private static volatile byte[] key;

	private AesEncryptionUtils() {
	}

	static void init(byte[] aesKey) {
		// Cloned, so later changes to the caller's array do not alter the key.
		key = aesKey.clone();
	}

	private static SecretKeySpec getKey() {
		byte[] k = key;
		if (k == null)
			throw new IllegalStateException("AES encryption is not initialised");
		return new SecretKeySpec(k, "AES");
	}

	public static String encrypt(String plaintext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[IV_LENGTH + ct.length];
		System.arraycopy(iv, 0, all, 0, IV_LENGTH);
		System.arraycopy(ct, 0, all, IV_LENGTH, ct.length);
		return Base64.encodeBase64String(all);
	}

	public static String decrypt(String ciphertext) throws Exception {
		byte[] all = Base64.decodeBase64(ciphertext.trim());
		// A valid text holds the IV plus at least one padded 16-byte block: for "abc", 16 + 16 =
		// 32 bytes, 44 Base64 characters.
		if (all.length <= IV_LENGTH)
			throw new IllegalArgumentException("AES text too short");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(all, 0, IV_LENGTH));
		return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
