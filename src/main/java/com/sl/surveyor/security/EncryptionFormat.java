package com.sl.surveyor.security;

/**
 * The forms a stored secret can take, told apart by their prefix (Blowfish values have none and
 * are recognised as Base64).
 */
public enum EncryptionFormat {
	/** Not encrypted. */
	PLAINTEXT(""),
	/** Legacy: Blowfish, Base64, no prefix (StringUtils.encode). */
	BLOWFISH(""),
	/** Legacy: AES-128-CBC after "ENC:" (StringUtils.encryptUsingAes). */
	AES_128_CBC("ENC:"),
	/** Current: AES-256-GCM after "AESGCM:" (EncryptionService). */
	AES_256_GCM("AESGCM:");

	private final String prefix;

	EncryptionFormat(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}
}
