package com.sl.surveyor.security;

/**
 * Encrypts and decrypts stored secrets with a key derived from a password and a salt.
 */
public interface EncryptionService {

	/**
	 * @return the ciphertext, starting with the format's prefix
	 * @throws EncryptionException when encryption fails
	 */
	String encrypt(String plaintext, String password, String salt);

	/**
	 * @param encryptedText the text made by encrypt, prefix included
	 * @throws EncryptionException when the text cannot be decrypted with this password and salt
	 */
	String decrypt(String encryptedText, String password, String salt);
}
