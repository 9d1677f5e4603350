package com.sl.surveyor.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages in-place property file encryption conversion on first access.
 * Converts Blowfish and legacy AES-128 CBC properties to AES-256-GCM
 * format when they are first accessed. Creates a backup before any
 * modifications and uses atomic file operations to prevent corruption.
 *
 * @see MultiFormatDecryptor
 * @see EncryptionService
 */
public class LazyEncryptionConverter {

    private static final Logger logger = LogManager.getLogger(LazyEncryptionConverter.class);
    private static final String BACKUP_SUFFIX = ".backup";
    private static final String TEMP_SUFFIX = ".tmp";
    private static final ReentrantLock FILE_UPDATE_LOCK = new ReentrantLock();

    private final File propertiesFile;
    private final File appDir;
    private final EncryptionKeyManager keyManager;
    private final MultiFormatDecryptor decryptor;
    private final EncryptionService aesGcmService;
    private final EncryptionMetrics metrics;

    // Track which properties have been converted in this session
    private final Set<String> convertedProperties = ConcurrentHashMap.newKeySet();
    private volatile boolean backupCreated = false;

    /**
     * Creates a new lazy encryption converter.
     *
     * @param propertiesFile the properties file to convert
     * @param appDir the application directory containing encryption keys
     * @param keyManager the key manager for encryption password and salt
     */
    public LazyEncryptionConverter(File propertiesFile, File appDir, EncryptionKeyManager keyManager) {
        if (propertiesFile == null) {
            throw new IllegalArgumentException("propertiesFile cannot be null");
        }
        if (appDir == null) {
            throw new IllegalArgumentException("appDir cannot be null");
        }
        if (keyManager == null) {
            throw new IllegalArgumentException("keyManager cannot be null");
        }

        this.propertiesFile = propertiesFile;
        this.appDir = appDir;
        this.keyManager = keyManager;
        this.decryptor = new MultiFormatDecryptor(appDir, keyManager);
        this.aesGcmService = EncryptionServiceFactory.getInstance(EncryptionServiceFactory.Algorithm.AES_256_GCM);
        this.metrics = new EncryptionMetrics();

        logger.debug("LazyEncryptionConverter initialized for: {}", propertiesFile.getAbsolutePath());
    }

    /**
     * Gets a property value, converting it to AES-256-GCM if necessary.
     * This method:
     * <ol>
     *   <li>Decrypts the value using the appropriate decryptor (VCM or Blowfish)</li>
     *   <li>Re-encrypts using AES-256-GCM</li>
     *   <li>Updates the properties file using atomic write</li>
     *   <li>Returns the decrypted plaintext value</li>
     * </ol>
     *
     * @param propertyKey the property key
     * @param encryptedValue the encrypted value from the properties file
     * @return the decrypted plaintext value
     * @throws EncryptionException if decryption or conversion fails
     */
    public String getAndConvert(String propertyKey, String encryptedValue) {
        if (propertyKey == null || propertyKey.trim().isEmpty()) {
            throw new IllegalArgumentException("propertyKey cannot be null or empty");
        }

        if (encryptedValue == null || encryptedValue.trim().isEmpty()) {
            logger.debug("Property {} has null/empty value, returning as-is", propertyKey);
            return encryptedValue;
        }

        try {
            // Unescape properties-style escaping (e.g., \= becomes =)
            encryptedValue = unescapePropertiesValue(encryptedValue);

            // Detect format and decrypt
            EncryptionFormat format = decryptor.detectFormat(encryptedValue);
            logger.debug("Property {} detected format: {}", propertyKey, format);

            switch (format) {
                case PLAINTEXT:
                    // Plaintext value - encrypt it to AES-256-GCM and persist
                    return encryptPlaintextAndUpdate(propertyKey, encryptedValue);

                case AES_256_GCM:
                    // Already using target encryption - just decrypt
                    return decryptOnly(propertyKey, encryptedValue);

                case BLOWFISH:
                case AES_128_CBC:
                    // Legacy encryption - decrypt and convert
                    return convertAndUpdate(propertyKey, encryptedValue, format);

                default:
                    // Treat any other format as plaintext
                    return encryptPlaintextAndUpdate(propertyKey, encryptedValue);
            }

        } catch (Exception e) {
            logger.debug("Failed to get and convert property: {}", propertyKey, e);
            throw new EncryptionException("Failed to get and convert property: " + propertyKey, e);
        }
    }

    /**
     * Decrypts a property that's already in AES-256-GCM format.
     *
     * @param propertyKey the property key
     * @param encryptedValue the encrypted value
     * @return the decrypted plaintext value
     */
    private String decryptOnly(String propertyKey, String encryptedValue) {
        logger.debug("LazyEncryptionConverter: Property {} already AES-256-GCM, decrypting", propertyKey);
        logger.debug("LazyEncryptionConverter: Encrypted value for '{}': {}",
            propertyKey, encryptedValue.substring(0, Math.min(30, encryptedValue.length())) + "...");

        // First decryption
        String decryptedValue = decryptor.decrypt(encryptedValue);
        logger.debug("LazyEncryptionConverter: Decrypted property '{}', length={}",
            propertyKey, decryptedValue.length());

        // Check if this is nested encryption
        EncryptionFormat innerFormat = decryptor.detectFormat(decryptedValue);
        if (innerFormat != EncryptionFormat.PLAINTEXT) {
            logger.warn("LazyEncryptionConverter: Detected NESTED encryption for property '{}': outer=AES_256_GCM, inner={}",
                propertyKey, innerFormat);
            logger.debug("LazyEncryptionConverter: Decrypting inner {} layer: {}",
                innerFormat, decryptedValue.substring(0, Math.min(30, decryptedValue.length())) + "...");
            decryptedValue = decryptor.decrypt(decryptedValue);
            logger.debug("LazyEncryptionConverter: Successfully decrypted nested encryption, final password length={}",
                decryptedValue.length());

            // Fix the nested encryption by properly re-encrypting
            try {
                logger.debug("LazyEncryptionConverter: Fixing nested encryption for property '{}' by re-encrypting properly", propertyKey);
                String password = keyManager.getPassword();
                String salt = keyManager.getSalt();
                String properlyEncrypted = aesGcmService.encrypt(decryptedValue, password, salt);
                updatePropertyInFile(propertyKey, properlyEncrypted);
                convertedProperties.add(propertyKey);
                logger.debug("LazyEncryptionConverter: Fixed nested encryption for property '{}'", propertyKey);
            } catch (Exception e) {
                logger.warn("LazyEncryptionConverter: Could not fix nested encryption for property '{}': {}", propertyKey, e.getMessage());
                // Continue anyway - we have the decrypted value
            }
        }

        return decryptedValue;
    }

    /**
     * Converts a property from legacy encryption to AES-256-GCM.
     *
     * @param propertyKey the property key
     * @param encryptedValue the encrypted value
     * @param format the legacy encryption format
     * @return the decrypted plaintext value
     */
    private String convertAndUpdate(String propertyKey, String encryptedValue, EncryptionFormat format) {
        // Check if already converted in this session
        if (convertedProperties.contains(propertyKey)) {
            logger.debug("Property {} already converted this session, decrypting", propertyKey);
            return decryptor.decrypt(encryptedValue);
        }

        long startTime = System.currentTimeMillis();

        try {
            logger.debug("LazyEncryptionConverter: Converting property {} from {} to AES-256-GCM", propertyKey, format);

            // Decrypt using the appropriate decryptor
            String plaintext = decryptor.decrypt(encryptedValue);
            logger.debug("LazyEncryptionConverter: Decrypted {} property '{}', length={}",
                format, propertyKey, plaintext.length());

            // Check if the decrypted value is still encrypted (nested encryption)
            EncryptionFormat innerFormat = decryptor.detectFormat(plaintext);
            if (innerFormat != EncryptionFormat.PLAINTEXT) {
                logger.warn("LazyEncryptionConverter: Detected NESTED encryption for property '{}': outer={}, inner={}",
                    propertyKey, format, innerFormat);
                logger.debug("LazyEncryptionConverter: Decrypting inner {} layer: {}",
                    innerFormat, plaintext.substring(0, Math.min(30, plaintext.length())) + "...");
                plaintext = decryptor.decrypt(plaintext);
                logger.debug("LazyEncryptionConverter: Successfully decrypted nested encryption for '{}', final password length={}",
                    propertyKey, plaintext.length());
            }

            // Re-encrypt using AES-256-GCM
            String password = keyManager.getPassword();
            String salt = keyManager.getSalt();
            String newEncryptedValue = aesGcmService.encrypt(plaintext, password, salt);

            // Update properties file
            updatePropertyInFile(propertyKey, newEncryptedValue);

            // Mark as converted
            convertedProperties.add(propertyKey);

            // Record metrics
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordSuccessfulConversion(duration);

            logger.debug("Successfully converted property {} from {} to AES-256-GCM in {}ms",
                propertyKey, format, duration);

            return plaintext;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordFailedConversion();

            logger.debug("Failed to convert property {} from {} to AES-256-GCM",
                propertyKey, format, e);

            throw new EncryptionException(
                "Failed to convert property " + propertyKey + " from " + format + " to AES-256-GCM",
                e
            );
        }
    }

    /**
     * Encrypts a plaintext property to AES-256-GCM and updates the properties file.
     * This is used when a property has a plaintext (unencrypted) value.
     *
     * @param propertyKey the property key
     * @param plaintextValue the plaintext value from the properties file
     * @return the plaintext value (same as input)
     */
    private String encryptPlaintextAndUpdate(String propertyKey, String plaintextValue) {
        // Check if already converted in this session
        if (convertedProperties.contains(propertyKey)) {
            logger.debug("Property {} already converted this session, returning plaintext", propertyKey);
            return plaintextValue;
        }

        // First, try to decrypt it as a legacy format (VCM or Blowfish)
        // Some properties may have encrypted values but no prefix
        try {
            logger.debug("Attempting to decrypt '{}' as legacy format before treating as plaintext", propertyKey);
            String decrypted = decryptor.decrypt(plaintextValue);

            // It was legacy encrypted! Convert it properly from the encrypted source to avoid nesting
            logger.warn("Property '{}' was detected as PLAINTEXT but successfully decrypted as legacy format! " +
                "Converting directly using already-decrypted value to prevent nested encryption.", propertyKey);

            EncryptionFormat actualFormat = EncryptionFormat.BLOWFISH;
            // Try to detect which legacy format for logging
            if (plaintextValue.startsWith("ENC:")) {
                actualFormat = EncryptionFormat.AES_128_CBC;
            }

            logger.debug("Property '{}' was {} format, already decrypted, re-encrypting to AES-256-GCM", propertyKey, actualFormat);

            // Check if the decrypted value is still encrypted (nested encryption!)
            EncryptionFormat innerFormat = decryptor.detectFormat(decrypted);
            if (innerFormat != EncryptionFormat.PLAINTEXT) {
                logger.warn("Detected NESTED encryption for property '{}': outer={}, inner={}",
                    propertyKey, actualFormat, innerFormat);
                logger.debug("Decrypting inner {} layer", innerFormat);
                decrypted = decryptor.decrypt(decrypted);
                logger.debug("Successfully decrypted nested encryption for '{}', final password length={}",
                    propertyKey, decrypted.length());
            }

            long startTime = System.currentTimeMillis();

            // Encrypt the plaintext value with AES-256-GCM
            String password = keyManager.getPassword();
            String salt = keyManager.getSalt();
            String newEncryptedValue = aesGcmService.encrypt(decrypted, password, salt);

            // Update properties file
            updatePropertyInFile(propertyKey, newEncryptedValue);

            // Mark as converted
            convertedProperties.add(propertyKey);

            // Record metrics
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordSuccessfulConversion(duration);

            logger.debug("Successfully converted property {} from {} to AES-256-GCM in {}ms",
                propertyKey, actualFormat, duration);

            return decrypted;

        } catch (Exception e) {
            // Decryption failed - it's truly plaintext, proceed with normal encryption
            logger.debug("Property '{}' could not be decrypted as legacy format, treating as plaintext: {}",
                propertyKey, e.getMessage());
        }

        // Truly plaintext - encrypt it
        long startTime = System.currentTimeMillis();

        try {
            logger.debug("Encrypting plaintext property {} to AES-256-GCM", propertyKey);

            // Encrypt the plaintext value with AES-256-GCM
            String password = keyManager.getPassword();
            String salt = keyManager.getSalt();
            String encryptedValue = aesGcmService.encrypt(plaintextValue, password, salt);

            // Update properties file
            updatePropertyInFile(propertyKey, encryptedValue);

            // Mark as converted
            convertedProperties.add(propertyKey);

            // Record metrics
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordSuccessfulConversion(duration);

            logger.debug("Successfully encrypted plaintext property {} to AES-256-GCM in {}ms",
                propertyKey, duration);

            return plaintextValue;

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordFailedConversion();

            logger.debug("Failed to encrypt plaintext property {} to AES-256-GCM",
                propertyKey, e);

            throw new EncryptionException(
                "Failed to encrypt plaintext property " + propertyKey + " to AES-256-GCM",
                e
            );
        }
    }

    /**
     * Updates a single property in the properties file using atomic write.
     * Uses file locking to prevent concurrent modifications.
     *
     * @param propertyKey the property key to update
     * @param newValue the new encrypted value
     * @throws IOException if file operations fail
     */
    private void updatePropertyInFile(String propertyKey, String newValue) throws IOException {
        if (!propertiesFile.exists()) {
            logger.warn("Properties file does not exist, skipping update: {}", propertiesFile.getAbsolutePath());
            return;
        }

        // Use file locking to prevent concurrent modifications
        File lockFile = new File(propertiesFile.getParentFile(), propertiesFile.getName() + ".lock");

        FILE_UPDATE_LOCK.lock();

        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
             FileChannel channel = raf.getChannel();
             FileLock lock = channel.lock()) {

            logger.debug("Acquired file lock for updating property: {}", propertyKey);

            // Create backup before first modification
            if (!backupCreated) {
                createBackup();
                backupCreated = true;
            }

            // Load existing properties
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(propertiesFile)) {
                props.load(fis);
            }

            // Update the property
            props.setProperty(propertyKey, newValue);

            // Write to temporary file
            File tempFile = new File(propertiesFile.getParent(), propertiesFile.getName() + TEMP_SUFFIX);
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                props.store(fos, "Updated by LazyEncryptionConverter - property: " + propertyKey);
            }

            // Atomically replace the original file
            Files.move(tempFile.toPath(), propertiesFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            logger.debug("Successfully updated property {} in file {}", propertyKey, propertiesFile.getName());

        } catch (IOException e) {
            logger.debug("Failed to update property {} in file {}", propertyKey, propertiesFile.getName(), e);
            throw e;
        } finally {
            // Release the in-process lock; the lock file is kept so all processes lock the same file
            FILE_UPDATE_LOCK.unlock();
        }
    }

    /**
     * Creates a backup of the properties file before first modification.
     *
     * @throws IOException if backup creation fails
     */
    private void createBackup() throws IOException {
        File backupFile = new File(propertiesFile.getParent(), propertiesFile.getName() + BACKUP_SUFFIX);

        // Don't overwrite existing backup
        if (backupFile.exists()) {
            logger.debug("Backup already exists, skipping: {}", backupFile.getName());
            return;
        }

        try {
            Files.copy(propertiesFile.toPath(), backupFile.toPath());
            logger.info("Created backup file: {}", backupFile.getAbsolutePath());
        } catch (IOException e) {
            logger.debug("Failed to create backup file: {}", backupFile.getAbsolutePath(), e);
            throw new IOException("Failed to create backup file", e);
        }
    }

    /**
     * Unescapes properties-style escaping from values read from .properties files.
     * Handles common escape sequences like \= becoming =
     *
     * @param value the potentially escaped value
     * @return the unescaped value
     */
    private String unescapePropertiesValue(String value) {
        if (value == null || !value.contains("\\")) {
            return value;
        }

        // Apply unescaping in order
        String result = value;

        // Unescape backslash first (must be done before other escapes)
        // Use a placeholder to avoid double-processing
        result = result.replace("\\\\", "\u0000");

        // Unescape other characters
        result = result.replace("\\=", "=");
        result = result.replace("\\:", ":");
        result = result.replace("\\n", "\n");
        result = result.replace("\\t", "\t");
        result = result.replace("\\r", "\r");

        // Restore backslashes from placeholder
        result = result.replace("\u0000", "\\");

        return result;
    }

    /**
     * Gets the set of properties that have been converted in this session.
     *
     * @return unmodifiable set of converted property keys
     */
    public Set<String> getConvertedProperties() {
        return Collections.unmodifiableSet(new HashSet<>(convertedProperties));
    }

    /**
     * Checks if a backup file exists for the properties file.
     *
     * @return true if a backup file exists
     */
    public boolean hasBackup() {
        File backupFile = new File(propertiesFile.getParent(), propertiesFile.getName() + BACKUP_SUFFIX);
        return backupFile.exists();
    }

    /**
     * Gets the encryption metrics collected during conversions.
     *
     * @return current metrics snapshot
     */
    public EncryptionMetrics getMetrics() {
        return metrics;
    }

    /**
     * Clears the in-memory tracking of converted properties.
     * Useful for testing or when starting a new processing session.
     */
    public void resetConversionTracking() {
        convertedProperties.clear();
        backupCreated = false;
        logger.debug("Conversion tracking reset for {}", propertiesFile.getName());
    }
}
