package com.sl.surveyor.security;

import com.sl.surveyor.utils.AesEncryptionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Detects and decrypts property values in multiple legacy encryption formats
 * without modifying the files. Supports:
 * <ul>
 *   <li>Plaintext (no encryption markers)</li>
 *   <li>Legacy Blowfish (Base64 without prefix, decode via StringUtils)</li>
 *   <li>Legacy AES-128 CBC (prefixed)</li>
 *   <li>AES-256-GCM (prefixed)</li>
 * </ul>
 *
 * @see EncryptionFormat
 * @see EncryptionKeyManager
 */
public class MultiFormatDecryptor {

    private static final Logger logger = LogManager.getLogger(MultiFormatDecryptor.class);
    /**
     * Accepts only the Base64 alphabet followed by any number of '=' characters. The length and
     * decode checks in isValidBase64 narrow this further.
     */
    private static final Pattern BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/]+=*$");

    private final File appDir;
    private final EncryptionKeyManager keyManager;
    private final EncryptionService aesGcmService;

    /**
     * Creates a new multi-format decryptor.
     *
     * @param appDir the application directory containing encryption keys
     * @param keyManager the key manager for encryption password and salt
     */
    public MultiFormatDecryptor(File appDir, EncryptionKeyManager keyManager) {
        if (appDir == null) {
            throw new IllegalArgumentException("appDir cannot be null");
        }
        if (keyManager == null) {
            throw new IllegalArgumentException("keyManager cannot be null");
        }

        this.appDir = appDir;
        this.keyManager = keyManager;
        // One AES-256-GCM service is fetched here and reused by every decryptAesGcm call.
        this.aesGcmService = EncryptionServiceFactory.getInstance(EncryptionServiceFactory.Algorithm.AES_256_GCM);

        logger.debug("MultiFormatDecryptor initialized for appDir: " + appDir.getAbsolutePath());
    }

    /**
     * Detects the encryption format of the input string.
     * Does not throw exceptions for invalid formats - returns PLAINTEXT instead.
     *
     * @param encryptedText the text to analyze
     * @return the detected encryption format
     */
    public EncryptionFormat detectFormat(String encryptedText) {
        // Blank or null input counts as PLAINTEXT, so whitespace is never mistaken for a legacy
        // format.
        if (encryptedText == null || encryptedText.trim().isEmpty()) {
            return EncryptionFormat.PLAINTEXT;
        }

        String trimmed = encryptedText.trim();

        // Check for AES-256-GCM prefix
        if (trimmed.startsWith(EncryptionFormat.AES_256_GCM.getPrefix())) {
            logger.debug("Detected format: AES-256-GCM");
            return EncryptionFormat.AES_256_GCM;
        }

        // Check for VCM AES-128-CBC prefix
        if (trimmed.startsWith(EncryptionFormat.AES_128_CBC.getPrefix())) {
            logger.debug("Detected format: VCM AES-128-CBC");
            return EncryptionFormat.AES_128_CBC;
        }

        // Check for Blowfish - Base64 pattern without special prefix
        if (isValidBase64(trimmed)) {
            logger.debug("Detected format: Blowfish (Base64, no prefix)");
            return EncryptionFormat.BLOWFISH;
        }

        // No encryption markers - treat as plaintext
        logger.debug("Detected format: Plaintext");
        return EncryptionFormat.PLAINTEXT;
    }

    /**
     * Decrypts the input string based on its detected format.
     * Returns plaintext input unchanged.
     *
     * @param encryptedText the text to decrypt
     * @return the decrypted plaintext value
     * @throws EncryptionException if decryption fails
     */
    public String decrypt(String encryptedText) {
        // Null, blank and PLAINTEXT values come back unchanged. This method therefore throws only
        // when a recognized format fails to decrypt.
        if (encryptedText == null || encryptedText.trim().isEmpty()) {
            logger.debug("Empty/null text, returning as-is");
            return encryptedText;
        }

        // Detect format
        EncryptionFormat format = detectFormat(encryptedText);

        // Decrypt based on format
        try {
            switch (format) {
                case AES_256_GCM:
                    logger.debug("Decrypting AES-256-GCM formatted text");
                    return decryptAesGcm(encryptedText);

                case BLOWFISH:
                    logger.debug("Decrypting Blowfish formatted text");
                    return decryptBlowfish(encryptedText);

                case AES_128_CBC:
                    logger.debug("Decrypting AES-128-CBC formatted text");
                    return decryptAes128Cbc(encryptedText);

                case PLAINTEXT:
                default:
                    logger.debug("Plaintext format, returning as-is");
                    return encryptedText;
            }
        } catch (Exception e) {
            logger.debug("Decryption failed for format: " + format, e);
            throw new EncryptionException("Failed to decrypt text with format: " + format, e);
        }
    }

    /**
     * Decrypts AES-256-GCM formatted text.
     *
     * @param encryptedText the encrypted text with the AES-256-GCM prefix
     * @return the decrypted plaintext
     */
    private String decryptAesGcm(String encryptedText) {
        try {
            String password = keyManager.getPassword();
            String salt = keyManager.getSalt();
            // The whole text, prefix included, is handed to the service.
            return aesGcmService.decrypt(encryptedText, password, salt);
        } catch (Exception e) {
            throw new EncryptionException("AES-256-GCM decryption failed", e);
        }
    }

    /**
     * Decrypts VCM AES-128 CBC formatted text.
     *
     * @param encryptedText the encrypted text with the AES-128-CBC prefix
     * @return the decrypted plaintext
     */
    private String decryptAes128Cbc(String encryptedText) {
        try {
            // Remove the format prefix and decrypt
            String ciphertext = encryptedText.substring(EncryptionFormat.AES_128_CBC.getPrefix().length());
            return AesEncryptionUtils.decrypt(ciphertext);
        } catch (Exception e) {
            throw new EncryptionException("AES-128-CBC decryption failed", e);
        }
    }

    /**
     * Decrypts legacy Blowfish formatted text (Base64 without prefix).
     * Uses the legacy StringUtils.decode() method, initialized with the
     * application directory.
     *
     * @param encryptedText the Base64 encoded Blowfish ciphertext
     * @return the decrypted plaintext
     */
    private String decryptBlowfish(String encryptedText) {
        try {
            logger.debug("Decrypting Blowfish using StringUtils.decode()");

            // Initialize legacy encryption for the application directory
            StringUtils.initEncryption(appDir);

            // Decode using legacy method
            return StringUtils.decode(encryptedText.trim());

        } catch (Exception e) {
            throw new EncryptionException("Blowfish decryption failed", e);
        }
    }

    /**
     * Validates if a string is valid Base64.
     * Blowfish-encrypted data must be at least 12 Base64 characters (representing
     * at least 8 bytes of ciphertext - minimum Blowfish block size).
     *
     * @param text the text to check
     * @return true if the text is valid Base64 AND representative of Blowfish ciphertext
     */
    private boolean isValidBase64(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }

        // Blowfish ciphertext is typically at least 8 bytes, which encodes to at least 12 Base64 chars
        // This prevents plaintext like "admin" (5 chars) or "password123" from being misdetected
        if (text.length() < 12) {
            logger.debug("Text too short ({} chars) to be Blowfish ciphertext - treating as plaintext", text.length());
            return false;
        }

        // Must match Base64 pattern
        if (!BASE64_PATTERN.matcher(text).matches()) {
            return false;
        }

        // Try to decode - Blowfish ciphertext should decode to multiple of 8 bytes (block size)
        try {
            byte[] decoded = Base64.decodeBase64(text);
            // Blowfish block size is 8 bytes - decoded length should be multiple of 8
            if (decoded.length % 8 == 0) {
                return true;
            } else {
                logger.debug("Text looks like Base64 but decoded length ({}) is not multiple of 8 - not Blowfish ciphertext",
                    decoded.length);
                return false;
            }
        } catch (Exception e) {
            logger.debug("Text matches Base64 pattern but decode failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Gets the application directory used by this decryptor.
     *
     * @return the application directory
     */
    public File getAppDir() {
        return appDir;
    }

    /**
     * Gets the key manager used by this decryptor.
     *
     * @return the key manager
     */
    public EncryptionKeyManager getKeyManager() {
        return keyManager;
    }
}
