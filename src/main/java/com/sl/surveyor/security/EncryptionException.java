package com.sl.surveyor.security;

/**
 * Thrown when a stored secret cannot be encrypted or decrypted.
 */
public class EncryptionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
