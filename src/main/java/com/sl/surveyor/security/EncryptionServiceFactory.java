package com.sl.surveyor.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Gives the encryption service of an algorithm.
 */
public final class EncryptionServiceFactory {

	public enum Algorithm {
		AES_256_GCM
	}

	private static final Map<Algorithm, EncryptionService> SERVICES = new EnumMap<Algorithm, EncryptionService>(
			Algorithm.class);

	static {
		SERVICES.put(Algorithm.AES_256_GCM, new AesGcmEncryptionService());
	}

	private EncryptionServiceFactory() {
	}

	public static EncryptionService getInstance(Algorithm algorithm) {
		EncryptionService s = SERVICES.get(algorithm);
		if (s == null)
			throw new IllegalArgumentException("No encryption service for " + algorithm);
		return s;
	}

	/**
	 * AES-256-GCM with a key derived by PBKDF2WithHmacSHA256 from the password and salt. The
	 * text is the prefix, then Base64 of a random 12-byte IV followed by the ciphertext and tag.
	 */
	static final class AesGcmEncryptionService implements EncryptionService {

		private static final int IV_LENGTH = 12;
		private static final int TAG_BITS = 128;
		private static final int ITERATIONS = 65536;
		private static final SecureRandom RANDOM = new SecureRandom();

		private static SecretKey deriveKey(String password, String salt) throws Exception {
			if (password == null || salt == null)
				throw new EncryptionException("No password or salt");
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] key = f.generateSecret(
					new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, 256))
					.getEncoded();
			return new SecretKeySpec(key, "AES");
		}

		@Override
		public String encrypt(String plaintext, String password, String salt) {
			if (plaintext == null)
				throw new EncryptionException("Nothing to encrypt");
			try {
				byte[] iv = new byte[IV_LENGTH];
				RANDOM.nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, iv));
				byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
				ByteBuffer buf = ByteBuffer.allocate(iv.length + ct.length);
				buf.put(iv).put(ct);
				return EncryptionFormat.AES_256_GCM.getPrefix() + Base64.encodeBase64String(buf.array());
			} catch (EncryptionException e) {
				throw e;
			} catch (Exception e) {
				throw new EncryptionException("AES-256-GCM encryption failed", e);
			}
		}

		@Override
		public String decrypt(String encryptedText, String password, String salt) {
			if (encryptedText == null)
				throw new EncryptionException("Nothing to decrypt");
			String text = encryptedText.trim();
			String prefix = EncryptionFormat.AES_256_GCM.getPrefix();
			if (!text.startsWith(prefix))
				throw new EncryptionException("Not AES-256-GCM text");
			try {
				byte[] all = Base64.decodeBase64(text.substring(prefix.length()));
				if (all.length <= IV_LENGTH)
					throw new EncryptionException("AES-256-GCM text too short");
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt),
						new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
				byte[] pt = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
				return new String(pt, StandardCharsets.UTF_8);
			} catch (EncryptionException e) {
				throw e;
			} catch (Exception e) {
				throw new EncryptionException("AES-256-GCM decryption failed", e);
			}
		}
	}
}
