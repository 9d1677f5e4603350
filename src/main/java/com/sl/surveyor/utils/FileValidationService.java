package com.sl.surveyor.utils;

import com.sl.surveyor.App;

import io.keikai.api.Importers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.tika.Tika;
import org.apache.tika.mime.MediaType;
import org.zkoss.util.media.Media;

/**
 * Service for validating file uploads and content extracted from zip files.
 */
public class FileValidationService {
    private static final Logger logger = Logger.getLogger(FileValidationService.class);

    // Singleton instance
    private static FileValidationService instance;

    // Allowed file types
    private final Map<String, Set<String>> allowedFileTypes;

    // Allowed filename pattern
    private static final Pattern VALID_FILENAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_\\-\\.]+$");

    // MIME type detection
    private final Tika tika;

    // Constants for MIME types
    public static final String MIME_APPLICATION_ZIP = MediaType.APPLICATION_ZIP.toString();
    public static final String MIME_APPLICATION_ZIP_COMPRESSED = "application/x-zip-compressed";
    public static final String MIME_TEXT_XML = "text/xml";
    public static final String MIME_APPLICATION_XML = MediaType.APPLICATION_XML.toString();
    public static final String MIME_TEXT_HTML = MediaType.TEXT_HTML.toString();
    public static final String MIME_TEXT_PLAIN = MediaType.TEXT_PLAIN.toString();
    private static final String MIME_APPLICATION_EXCEL = "application/vnd.ms-excel";
    private static final String MIME_APPLICATION_EXCEL_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    private static final String MIME_APPLICATION_TIKA_OOXML = "application/x-tika-ooxml";

    /**
     * Private constructor to prevent direct instantiation
     */
    private FileValidationService() {
        allowedFileTypes = new HashMap<>();
        tika = new Tika();
        logger.info("FileValidationService initialized with security controls");
    }

    /**
     * Gets the singleton instance of FileValidationService
     * @return the singleton instance
     */
    public static synchronized FileValidationService getInstance() {
        if (instance == null) {
            // Lazy creation runs under the class lock, so concurrent first calls build only one
            // instance and share one Tika detector.
            instance = new FileValidationService();
        }
        return instance;
    }

    /**
     * Validates a file's content type using Apache Tika (defense in depth)
     * @param file The file to validate
     * @param expectedMimeType The expected MIME type
     * @return true if the file is valid, false otherwise
     * @throws IOException if there's an error reading the file
     */
    public boolean validateFileContentType(File file, String expectedMimeType) throws IOException {
        String detectedMimeType = tika.detect(file);
        logger.debug("Detected MIME type: " + detectedMimeType);
        // The match is exact and case-sensitive. A null expected type throws a
        // NullPointerException.
        return expectedMimeType.equals(detectedMimeType);
    }

    /**
     * Returns maximum allowed file size from configuration
     * @return maximum allowed file size in bytes
     */
    private long getMaxFileSize() {
        // The configured value is in megabytes. The 1024L factors make the product long, so 10
        // gives 10 * 1024 * 1024 = 10,485,760 bytes. Limits are read from App.getConfig() on every
        // call rather than cached.
        return App.getConfig().getFileValidatorMaxSizeMB() * 1024L * 1024L;
    }

    /**
     * Returns maximum number of entries allowed in a ZIP file from configuration
     * @return maximum number of ZIP entries
     */
    private int getMaxZipEntries() {
        return App.getConfig().getFileValidatorZipMaxEntries();
    }

    /**
     * Returns maximum nesting depth allowed for ZIP files from configuration
     * @return maximum ZIP nesting depth
     */
    private int getMaxZipDepth() {
        return App.getConfig().getFileValidatorZipMaxDepth();
    }

    /**
     * Validates a file specifically for Excel upload
     * @param media The media file to validate
     * @return true if valid, false otherwise
     * @throws SecurityException if the file fails security validation
     */
    public boolean validateFileUploadForExcel(Media media) throws SecurityException {
        logger.debug("Validating Excel file: " + media.getName());

        // Check if filename has a valid extension
        String filename = media.getName().toLowerCase();

        // Always require the extension to end with .xlsx or .xls
        if (!filename.endsWith(".xlsx") && !filename.endsWith(".xls")) {
            logger.error("File validation failed: Invalid file extension: " + filename);
            throw new SecurityException("Invalid file type");
        }

        // Use the standard validation with expected Excel MIME types
        return validateFileUpload(media,
                MIME_APPLICATION_EXCEL,       // application/vnd.ms-excel (.xls)
                MIME_APPLICATION_EXCEL_XLSX,  // application/vnd.openxmlformats-officedocument.spreadsheetml.sheet (.xlsx)
                MIME_APPLICATION_TIKA_OOXML); // application/x-tika-ooxml (.xlsx alternative)
    }

    /**
     * Validates a file specifically for ZIP upload
     * @param media The media file to validate
     * @return true if valid, false otherwise
     * @throws SecurityException if the file fails security validation
     */
    public boolean validateFileUploadForZip(Media media) throws SecurityException {
        logger.debug("Validating ZIP/PKG file: " + media.getName());
        return validateFileUpload(media,
                MIME_APPLICATION_ZIP,
                MIME_APPLICATION_ZIP_COMPRESSED);
    }

    /**
     * Validates a file specifically for XML upload
     * @param media The media file to validate
     * @return true if valid, false otherwise
     * @throws SecurityException if the file fails security validation
     */
    public boolean validateFileUploadForXml(Media media) throws SecurityException {
        logger.debug("Validating XML file: " + media.getName());
        return validateFileUpload(media,
                MIME_TEXT_XML,
                MIME_APPLICATION_XML);
    }

    /**
     * Validates a file specifically for HTML upload
     * @param media The media file to validate
     * @return true if valid, false otherwise
     * @throws SecurityException if the file fails security validation
     */
    public boolean validateFileUploadForHtml(Media media) throws SecurityException {
        logger.debug("Validating HTML file: " + media.getName());
        return validateFileUpload(media,
                MIME_TEXT_HTML);
    }

    /**
     * Validates a file upload
     * @param media The media file to validate
     * @param expectedTypes The expected MIME types
     * @return true if valid, false otherwise
     * @throws SecurityException if the file fails security validation
     */
    private boolean validateFileUpload(Media media, String... expectedTypes) throws SecurityException {
        if (media == null) {
            logger.error("File validation failed: No file provided");
            throw new SecurityException("No file provided");
        }

        String filename = media.getName();
        logger.debug("Validating file: " + filename);

        // Handle different types of media
        boolean isTextBased = !media.isBinary();
        boolean isInMemory = media.inMemory();

        logger.debug("Media characteristics - Binary: " + media.isBinary() +
                ", In Memory: " + isInMemory +
                ", Content Type: " + media.getContentType());

        // Verify file size without loading entire contents into memory
        long contentSize = 0;
        try {
            if (isTextBased && media.getStringData() != null) {
                // For text media the size is the string's character count, not its encoded byte
                // length. readFileContent encodes as UTF-8, and validateFileSize later re-checks
                // the actual bytes.
                contentSize = media.getStringData().length();
                logger.debug("Using string data for size: " + contentSize + " bytes");
            } else if (isInMemory && media.getByteData() != null) {
                contentSize = media.getByteData().length;
                logger.debug("Using byte data for size: " + contentSize + " bytes");
            } else {
                // For stream-based media, try to determine size without reading entire content
                try (InputStream is = media.getStreamData()) {
                    // The marked stream is read to the end in 8192-byte chunks and the byte counts
                    // are summed. The try block closes the stream afterwards, so detection below
                    // opens a fresh one through getStreamData.
                    if (is.markSupported()) {
                        // Mark current position
                        is.mark(Integer.MAX_VALUE);

                        // Read in chunks to avoid memory issues with large files
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = is.read(buffer)) != -1) {
                            contentSize += read;
                        }

                        // Reset to beginning for later processing
                        is.reset();
                    } else {
                        // Fallback for streams that don't support mark/reset
                        contentSize = is.available();
                    }
                    logger.debug("Using stream for size: " + contentSize + " bytes");
                }
            }
        } catch (Exception e) {
            // On failure, contentSize keeps whatever was counted so far, 0 if nothing was counted.
            // The limit check below compares that value.
            logger.warn("Could not determine exact file size for: " + filename + ", error: " + e.getMessage());
            // Continue processing - don't fail just because we couldn't calculate size
        }

        // The comparison is strict, so content exactly at the limit passes. A size of 0 is also
        // accepted here; only validateFileSize rejects empty content.
        if (contentSize > getMaxFileSize()) {
            logger.error("File validation failed: File exceeds maximum size limit of " +
                    App.getConfig().getFileValidatorMaxSizeMB() + "MB");
            throw new SecurityException("File size exceeds the maximum allowed limit");
        }

        // Use Tika for more reliable MIME type validation
        String detectedMimeType;
        try {
            // For text-based content
            if (isTextBased && media.getStringData() != null) {
                detectedMimeType = tika.detect(media.getStringData().getBytes(StandardCharsets.UTF_8));
                logger.debug("Detected MIME from string data: " + detectedMimeType);
            }
            // For binary content
            else if (isInMemory && media.getByteData() != null) {
                detectedMimeType = tika.detect(media.getByteData());
                logger.debug("Detected MIME from byte data: " + detectedMimeType);
            }
            // For stream-based content
            else {
                try (InputStream is = media.getStreamData()) {
                    // Use both the stream and filename for better detection
                    detectedMimeType = tika.detect(is, filename);
                    logger.debug("Detected MIME from stream: " + detectedMimeType);
                }
            }
        } catch (Exception e) {
            logger.warn("MIME detection error: " + e.getMessage(), e);
            // Fallback to the media content type or extension-based detection
            detectedMimeType = media.getContentType();
            if (detectedMimeType == null || detectedMimeType.isEmpty()) {
                detectedMimeType = tika.detect(filename);
            }
            logger.debug("Fallback MIME detection: " + detectedMimeType);
        }

        // Check if the detected MIME type matches any expected type
        boolean validMimeType = Arrays.stream(expectedTypes)
                .anyMatch(detectedMimeType::equals);

        if (!validMimeType) {
            logger.warn("File validation failed: Invalid MIME type: " + detectedMimeType +
                    " for file: " + filename + ", expected: " + String.join(", ", expectedTypes));
            throw new SecurityException("Invalid file type");
        }

        logger.info("File validation passed for: " + filename);
        return true;
    }

    /**
     * Safely extracts and validates files from a ZIP file
     * @param zipData The ZIP file data
     * @return A map of filename to file content (sanitized)
     * @throws IOException If there's an error reading the ZIP file
     * @throws SecurityException If the ZIP file contains security threats
     */
    public Map<String, byte[]> safelyExtractZipToMap(byte[] zipData) throws IOException, SecurityException {
        // Public entry point; extraction starts at depth 0.
        return safelyExtractZipToMap(zipData, 0, 0);
    }

    /**
     * Internal implementation for safely extracting ZIP contents with depth tracking
     * @param zipData The ZIP file data
     * @param depth Current nesting depth
     * @param extractedBefore Bytes already extracted from the enclosing archives
     * @return A map of filename to file content (sanitized)
     */
    private Map<String, byte[]> safelyExtractZipToMap(byte[] zipData, int depth, long extractedBefore)
            throws IOException, SecurityException {

        // Check depth to prevent ZIP bombs
        if (depth > getMaxZipDepth()) {
            logger.error("Security violation: ZIP nesting too deep (possible ZIP bomb)");
            throw new SecurityException("Security violation: ZIP nesting exceeds maximum allowed depth");
        }

        Map<String, byte[]> result = new HashMap<>();
        int entryCount = 0;
        // Counts the decompressed bytes of the whole upload, nested archives included
        long totalBytesRead = extractedBefore;

        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipData))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                entryCount++;

                // Check for too many entries (zip bomb protection)
                if (entryCount > getMaxZipEntries()) {
                    logger.error("Security violation: Too many entries in ZIP file");
                    throw new SecurityException("Security violation: ZIP file contains too many entries");
                }

                String entryName = entry.getName();
                logger.debug("Processing ZIP entry: " + entryName);

                // Prevent path traversal attacks
                if (entryName.contains("../") ||
                        entryName.contains("..\\") ||
                        entryName.startsWith("/") ||
                        entryName.startsWith("\\") ||
                        entryName.contains(":") ||
                        entryName.contains("|")) {
                    logger.error("Security violation: Potentially malicious path in ZIP: " + entryName);
                    throw new SecurityException("Security violation: Invalid path in ZIP file");
                }

                // Skip directories
                if (entry.isDirectory()) {
                    continue;
                }

                // Sanitize the filename using FilenameUtils
                String sanitizedName = sanitizeFilename(FilenameUtils.getName(entryName));

                // Read entry content
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int len;
                // read returns -1 at the end of the current entry, which ends this loop without
                // leaving the archive.
                while ((len = zis.read(buffer)) > 0) {
                    totalBytesRead += len;

                    // Prevent zip bombs by checking decompressed size
                    if (totalBytesRead > getMaxFileSize()) {
                        logger.error("Security violation: ZIP content too large at entry: " + entryName);
                        throw new SecurityException("Security violation: ZIP content exceeds maximum allowed size");
                    }
                    baos.write(buffer, 0, len);
                }

                byte[] entryData = baos.toByteArray();

                // Check if this entry is a nested ZIP file (.zip or .pkg)
                if (sanitizedName.toLowerCase().endsWith(".zip") ||
                        sanitizedName.toLowerCase().endsWith(".pkg")) {
                    try {
                        // Recursively extract nested ZIP files
                        Map<String, byte[]> nestedEntries = safelyExtractZipToMap(entryData, depth + 1, totalBytesRead);

                        // Add each nested file to the result map with modified path
                        for (Map.Entry<String, byte[]> nestedEntry : nestedEntries.entrySet()) {
                            totalBytesRead += nestedEntry.getValue().length;
                            // Nested keys are prefixed with the archive's base name at each level.
                            // For example, outer entry "inner.zip" holding "deep.zip" holding
                            // "a.txt" yields the key "inner_deep_a.txt".
                            String nestedKey = sanitizeFilename(FilenameUtils.getBaseName(sanitizedName)) +
                                    "_" + nestedEntry.getKey();
                            result.put(nestedKey, nestedEntry.getValue());
                        }
                    } catch (Exception e) {
                        logger.warn("Error processing nested ZIP: " + sanitizedName, e);
                        // Still add the original ZIP data
                        result.put(sanitizedName, entryData);
                    }
                } else {
                    result.put(sanitizedName, entryData);
                }
            }
        }

        logger.info("Successfully extracted " + result.size() + " files from ZIP");
        return result;
    }

    /**
     * Create a secure filename by removing path elements and sanitizing
     *
     * @param filename The original filename
     * @return A sanitized filename
     */
    public String sanitizeFilename(String filename) {
        if (filename == null || filename.isEmpty()) {
            // Null and empty names return "" instead of throwing.
            return "";
        }

        // Remove any path components (critical security step)
        String baseName = FilenameUtils.getName(filename);

        String originalName = baseName;

        // For more strict sanitization, allow only alphanumerics, hyphen, underscore, and period
        if (!VALID_FILENAME_PATTERN.matcher(baseName).matches()) {
            // Each disallowed character is replaced one-for-one with "_". For example, "my file
            // (1).xlsx" becomes "my_file__1_.xlsx". Dots are kept, but path separators are already
            // gone after getName.
            baseName = baseName.replaceAll("[^a-zA-Z0-9_\\-\\.]", "_");
        }

        // Ensure filename isn't too long
        if (baseName.length() > 255) {
            baseName = baseName.substring(0, 255);
        }

        if (!originalName.equals(baseName)) {
            logger.info("Filename sanitized from: " + originalName + " to: " + baseName);
        }

        return baseName;
    }

    /**
     * Saves a file to a secure location with proper ownership and permissions
     *
     * @param content The file content
     * @param baseDir The base directory where the file should be saved
     * @param filename The filename
     * @return The saved file
     * @throws IOException If there's an error saving the file
     */
    public File saveToSecureLocation(byte[] content, File baseDir, String filename) throws IOException {
        // Ensure directory exists
        if (!baseDir.exists()) {
            logger.info("Creating directory: " + baseDir.getAbsolutePath());
            // The return value of mkdirs is not checked. Only the leaf directory gets permissions
            // set; parent directories created here keep their defaults.
            baseDir.mkdirs();
            setSecurePermissions(baseDir);
        }

        // Sanitize filename to prevent path traversal
        String sanitizedName = sanitizeFilename(filename);

        // Create output file with authorized path
        File outputFile = new File(baseDir, sanitizedName);
        logger.info("Saving file securely: " + sanitizedName + " as " + outputFile.getAbsolutePath());

        // Write the file
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            // An existing file with the same sanitized name is overwritten.
            fos.write(content);
        }

        // Set secure permissions (least privilege principle)
        setSecurePermissions(outputFile);

        return outputFile;
    }

    /**
     * Sets secure file permissions based on configuration
     * Implements principle of least privilege
     *
     * @param file The file or directory to set permissions on
     * @throws IOException If there's an error setting permissions
     */
    public void setSecurePermissions(File file) throws IOException {
        if (file == null) {
            logger.warn("Cannot set permissions on null file");
            return;
        }

        if (!file.exists()) {
            logger.warn("Cannot set permissions on non-existent file: " + file.getAbsolutePath());
            return;
        }

        try {
            String permissionMode = App.getConfig().getFileValidatorPermissionMode();
            logger.debug("Using permission mode from configuration: " + permissionMode);

            // These values are captured before any change so they can be restored if the new mode
            // locks the directory.
            boolean isDirectory = file.isDirectory();
            boolean canRead = file.canRead();
            boolean canWrite = file.canWrite();
            boolean canExecute = file.canExecute();

            try {
                // For POSIX systems (Linux, macOS)
                Path path = file.toPath();

                if (isDirectory) {
                    try {
                        // Directories always get execute for owner, group and others so they stay
                        // traversable, whatever the mode string says.
                        Set<PosixFilePermission> dirPerms = parsePosixPermissions(permissionMode, true);
                        Files.setPosixFilePermissions(path, dirPerms);
                    } catch (Exception e) {
                        logger.warn("Failed to set POSIX permissions on directory: " + file.getAbsolutePath(), e);
                        // Try Windows fallback
                        applyWindowsPermissions(file, permissionMode);
                    }
                } else {
                    try {
                        Set<PosixFilePermission> filePerms = parsePosixPermissions(permissionMode, false);
                        Files.setPosixFilePermissions(path, filePerms);
                    } catch (Exception e) {
                        logger.warn("Failed to set POSIX permissions on file: " + file.getAbsolutePath(), e);
                        // Try Windows fallback
                        applyWindowsPermissions(file, permissionMode);
                    }
                }
            } catch (UnsupportedOperationException e) {
                // For non-POSIX systems (Windows)
                applyWindowsPermissions(file, permissionMode);
            }

            // Verify that file remains accessible after setting permissions
            if (isDirectory) {
                // listFiles returns null when the directory cannot be listed. The restore then
                // also forces read and execute for everyone, which can leave the directory more
                // open than the configured mode.
                if (file.listFiles() == null) {
                    // If directory is now not accessible, restore original permissions
                    logger.warn("Directory permissions too restrictive, restoring original permissions: " +
                            file.getAbsolutePath());
                    file.setReadable(canRead);
                    file.setWritable(canWrite);
                    file.setExecutable(canExecute);
                    file.setReadable(true, false); // Always ensure read for all
                    file.setExecutable(true, false); // Always ensure execute for all
                }
            } else {
                // For files only read access is restored, and it is granted to everyone.
                if (!file.canRead()) {
                    // If file is now not readable, restore original read permission
                    logger.warn("File permissions too restrictive, restoring read access: " +
                            file.getAbsolutePath());
                    file.setReadable(true, false); // Always ensure read for all
                }
            }

            logger.info("Set secure permissions on: " + file.getAbsolutePath() +
                    " using mode: " + permissionMode);
        } catch (Exception e) {
            String errorMessage = "Failed to set secure permissions: " + e.getMessage();
            logger.error(errorMessage, e);

            // Check if it's an access denied error
            if (e instanceof AccessDeniedException ||
                    (e.getCause() != null && e.getCause() instanceof AccessDeniedException)) {
                errorMessage = "Access denied when setting file permissions. " +
                        "Please check if you have sufficient privileges.";
            }

            // Every failure in this block surfaces as an IOException, including a failure to read
            // the configuration.
            throw new IOException(errorMessage, e);
        }
    }

    /**
     * Parse POSIX permissions from string representation
     *
     * @param permissionMode The permission mode string (e.g., "rwxr-xr--")
     * @param isDirectory Whether the target is a directory
     * @return Set of PosixFilePermission
     */
    private Set<PosixFilePermission> parsePosixPermissions(String permissionMode, boolean isDirectory) {
        // Each position is tested for one letter, and any other character leaves that bit off. For
        // example, "rw-r-----" gives OWNER_READ, OWNER_WRITE and GROUP_READ for a file; a
        // directory also gets all three execute bits. An octal mode such as "640" matches no
        // letter, so a file gets an empty set. A null mode throws a NullPointerException.
        Set<PosixFilePermission> perms = new HashSet<>();

        // Owner permissions (first 3 chars)
        if (permissionMode.length() > 0 && permissionMode.charAt(0) == 'r')
            perms.add(PosixFilePermission.OWNER_READ);
        if (permissionMode.length() > 1 && permissionMode.charAt(1) == 'w')
            perms.add(PosixFilePermission.OWNER_WRITE);
        if ((permissionMode.length() > 2 && permissionMode.charAt(2) == 'x') || isDirectory)
            perms.add(PosixFilePermission.OWNER_EXECUTE);

        // Group permissions (next 3 chars)
        if (permissionMode.length() > 3 && permissionMode.charAt(3) == 'r')
            perms.add(PosixFilePermission.GROUP_READ);
        if (permissionMode.length() > 4 && permissionMode.charAt(4) == 'w')
            perms.add(PosixFilePermission.GROUP_WRITE);
        if ((permissionMode.length() > 5 && permissionMode.charAt(5) == 'x') || isDirectory)
            perms.add(PosixFilePermission.GROUP_EXECUTE);

        // Others permissions (last 3 chars)
        if (permissionMode.length() > 6 && permissionMode.charAt(6) == 'r')
            perms.add(PosixFilePermission.OTHERS_READ);
        if (permissionMode.length() > 7 && permissionMode.charAt(7) == 'w')
            perms.add(PosixFilePermission.OTHERS_WRITE);
        if ((permissionMode.length() > 8 && permissionMode.charAt(8) == 'x') || isDirectory)
            perms.add(PosixFilePermission.OTHERS_EXECUTE);

        return perms;
    }

    /**
     * Apply Windows permissions based on POSIX permission string
     *
     * @param file The file to set permissions on
     * @param permissionMode The permission mode string
     */
    private void applyWindowsPermissions(File file, String permissionMode) {
        // Extract permission bits
        boolean ownerRead = permissionMode.length() > 0 && permissionMode.charAt(0) == 'r';
        // Windows cannot tell group from others, so the two are merged into one "everyone" flag
        // per right. Execute characters in the mode are ignored.
        boolean ownerWrite = permissionMode.length() > 1 && permissionMode.charAt(1) == 'w';

        // Check if group or others permissions are set, which would require "anyone" permissions on Windows
        boolean groupRead = permissionMode.length() > 3 && permissionMode.charAt(3) == 'r';
        boolean groupWrite = permissionMode.length() > 4 && permissionMode.charAt(4) == 'w';
        boolean othersRead = permissionMode.length() > 6 && permissionMode.charAt(6) == 'r';
        boolean othersWrite = permissionMode.length() > 7 && permissionMode.charAt(7) == 'w';

        boolean anyoneRead = groupRead || othersRead;
        boolean anyoneWrite = groupWrite || othersWrite;

        // Reset permissions
        file.setReadable(false);
        // Both rights are cleared for the owner first, so a right absent from the mode stays off.
        file.setWritable(false);

        // Apply permissions
        if (ownerRead) {
            // The second argument is ownerOnly. For example, with "rw-r-----" the file becomes
            // readable by everyone but writable only by the owner.
            file.setReadable(true, !anyoneRead); // true = owner only, false = everyone
        }

        if (ownerWrite) {
            file.setWritable(true, !anyoneWrite); // true = owner only, false = everyone
        }

        // Windows doesn't typically use the "executable" bit like Unix systems
        file.setExecutable(false);

        logger.info("Set Windows permissions on: " + file.getAbsolutePath() +
                " based on mode: " + permissionMode);
    }

    /**
     * Calculates SHA-256 hash of byte array for integrity verification
     *
     * @param data The data to hash
     * @return Hex string of SHA-256 hash
     */
    private String calculateSHA256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder hexString = new StringBuilder();

            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0–255, and single digits are
                // zero-padded. For example, -1 becomes "ff" and 10 becomes "0a", giving 64 hex
                // characters in total.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            logger.warn("SHA-256 algorithm not available", e);
            // Returns a placeholder instead of throwing, so a missing algorithm never blocks
            // processing.
            return "hash-unavailable";
        }
    }

    /**
     * Creates a secure temporary file
     * @param prefix File prefix
     * @param suffix File suffix
     * @return Secure temporary file
     * @throws IOException if there's an error creating the file
     */
    public File createSecureTempFile(String prefix, String suffix) throws IOException {
        // The file is created in the default temp directory with default permissions, and the
        // configured mode is applied right after.
        File tempFile = File.createTempFile(prefix, suffix);
        setSecurePermissions(tempFile);
        logger.debug("Created secure temp file: " + tempFile.getAbsolutePath());
        return tempFile;
    }

    /**
     * Validates and reads an Excel file with comprehensive security checks.
     * This method should be used for all Excel file uploads from users.
     *
     * @param media The uploaded Excel file
     * @return The validated file content as byte array
     * @throws IOException if there's an error reading the file
     * @throws SecurityException if the file fails security validation
     */
    public byte[] validateAndReadExcelFile(Media media) throws IOException, SecurityException {
        // First run Excel-specific validation
        validateFileUploadForExcel(media);

        // Then read the file content
        byte[] excelData = readFileContent(media);

        // Additional security validations
        validateFileSize(excelData, media.getName());
        // This runs a full import of the workbook, so the whole parse happens here. Any exception,
        // including a runtime one, becomes a SecurityException whose message does not carry the
        // cause.
        validateExcelStructure(excelData, media.getName());

        logger.info("Excel file processed successfully: " + media.getName());
        return excelData;
    }

    /**
     * Uses KeiKai's Importer to validate the internal structure of Excel files
     * @param excelData The Excel file content
     * @param filename The original filename
     * @throws SecurityException if the file is not a valid Excel file
     */
    private void validateExcelStructure(byte[] excelData, String filename) throws SecurityException {
        try {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(excelData)) {
                // Try to import the Excel file - this will throw an exception if it's not a valid Excel file
                Importers.getImporter().imports(bis, filename);
                // If we get here, the file is a valid Excel file
            }
        } catch (Exception e) {
            logger.error("Excel structure validation failed for file " + filename + ": " + e.getMessage());
            throw new SecurityException("File does not contain valid Excel content");
        }
    }

    /**
     * Validates and reads an XML file with comprehensive security checks.
     * This method should be used for all XML file uploads from users.
     *
     * @param media The uploaded XML file
     * @return The validated file content as byte array
     * @throws IOException if there's an error reading the file
     * @throws SecurityException if the file fails security validation
     */
    public byte[] validateAndReadXmlFile(Media media) throws IOException, SecurityException {
        // First run XML-specific validation
        validateFileUploadForXml(media);

        // Then read the file content
        byte[] xmlData = readFileContent(media);

        // Additional security validations
        validateFileSize(xmlData, media.getName());

        // Verify XML content structure (basic check)
        String xmlStart = new String(xmlData, 0, Math.min(100, xmlData.length)).trim();
        if (!xmlStart.startsWith("<?xml") && !xmlStart.startsWith("<")) {
            logger.warn("Invalid XML content detected in file: " + media.getName());
            throw new SecurityException("File does not contain valid XML content");
        }

        logger.info("XML file processed successfully: " + media.getName());
        return xmlData;
    }

    /**
     * Validates and reads a ZIP/PKG file with comprehensive security checks.
     * This method should be used for all ZIP/PKG file uploads from users.
     *
     * @param media The uploaded ZIP/PKG file
     * @return The validated file content as byte array
     * @throws IOException if there's an error reading the file
     * @throws SecurityException if the file fails security validation
     */
    public byte[] validateAndReadZipFile(Media media) throws IOException, SecurityException {
        // First run ZIP-specific validation (validateFileUploadForZip already handles .zip and .pkg)
        validateFileUploadForZip(media);

        // Then read the file content
        byte[] zipData = readFileContent(media);

        // Additional security validations
        validateFileSize(zipData, media.getName());

        logger.info("ZIP/PKG file processed successfully: " + media.getName());
        return zipData;
    }

    /**
     * Validates and reads an HTML file with comprehensive security checks.
     * This method should be used for all HTML file uploads from users.
     *
     * @param media The uploaded HTML file
     * @return The validated file content as byte array
     * @throws IOException if there's an error reading the file
     * @throws SecurityException if the file fails security validation
     */
    public byte[] validateAndReadHtmlFile(Media media) throws IOException, SecurityException {
        // First run HTML-specific validation
        validateFileUploadForHtml(media);

        // Then read the file content
        byte[] htmlData = readFileContent(media);

        // Additional security validations
        validateFileSize(htmlData, media.getName());

        logger.info("HTML file processed successfully: " + media.getName());
        return htmlData;
    }

    /**
     * Private helper method to read file content from any Media type.
     * Consolidates the common file reading logic used across all validation methods.
     *
     * @param media The media file to read
     * @return The file content as byte array
     * @throws IOException if there's an error reading the file
     */
    private byte[] readFileContent(Media media) throws IOException {
        byte[] fileData;
        boolean isTextBased = !media.isBinary();

        // Handle different content types from the Media object
        if (isTextBased && media.getStringData() != null) {
            String content = media.getStringData();
            // Text data is encoded as UTF-8, so the byte length can exceed the character count
            // used in validateFileUpload's size check.
            fileData = content.getBytes("UTF-8");
            logger.debug("Converted string data to bytes for: " + media.getName());
        } else if (media.inMemory()) {
            fileData = media.getByteData();
            logger.debug("Used byte data for: " + media.getName());
        } else {
            try (InputStream in = media.getStreamData()) {
                fileData = IOUtils.toByteArray(in);
                logger.debug("Read from stream for: " + media.getName());
            }
        }

        logger.info("Successfully read file: " + media.getName() + " (" + fileData.length + " bytes)");
        return fileData;
    }

    /**
     * Validates file size against configured limits.
     * Consolidates the common size validation logic.
     *
     * @param content The file content
     * @param filename The filename for error messages
     * @throws SecurityException if the file is too large or empty
     */
    public void validateFileSize(byte[] content, String filename) throws SecurityException {
        // Null and zero-length content are rejected here, unlike the size check in
        // validateFileUpload.
        if (content == null || content.length == 0) {
            logger.warn("Empty file detected: " + filename);
            throw new SecurityException("File is empty");
        }

        // The limit is strict, so content exactly at the maximum passes.
        if (content.length > getMaxFileSize()) {
            logger.error("File too large: " + filename + " (" + content.length + " bytes)");
            throw new SecurityException("File size exceeds maximum allowed limit");
        }
    }

    /**
     * Comprehensive upload handler for Excel files on the upload side.
     * This consolidates all Excel validation and reading into one method.
     *
     * @param media The uploaded Excel file
     * @return The validated file content as byte array
     * @throws IOException if there's an error reading the file
     * @throws SecurityException if the file fails security validation
     */
    public byte[] processExcelUpload(Media media) throws IOException, SecurityException {
        return validateAndReadExcelFile(media);
    }

    /**
     * Comprehensive upload handler for XML files on the upload side.
     *
     * @param media The uploaded XML file
     * @return The validated file content as byte array
     * @throws IOException if there's an error reading the file
     * @throws SecurityException if the file fails security validation
     */
    public byte[] processAndValidateXmlUpload(Media media) throws IOException, SecurityException {
        return validateAndReadXmlFile(media);
    }

    /**
     * Comprehensive upload handler for HTML files on the upload side.
     *
     * @param media The uploaded HTML file
     * @return The validated file content as byte array
     * @throws IOException if there's an error reading the file
     * @throws SecurityException if the file fails security validation
     */
    public byte[] processAndValidateHtmlUpload(Media media) throws IOException, SecurityException {
        return validateAndReadHtmlFile(media);
    }

    /**
     * Comprehensive upload handler for ZIP/PKG files on the upload side.
     *
     * @param media The uploaded ZIP/PKG file
     * @return Map of extracted file names to their content as byte arrays
     * @throws IOException if there's an error reading or extracting the file
     * @throws SecurityException if the file fails security validation
     */
    public Map<String, byte[]> processAndValidateZipUpload(Media media) throws IOException, SecurityException {
        // The archive is validated and size-checked as a whole before it is hashed. Only then is
        // it extracted.
        byte[] zipData = validateAndReadZipFile(media);

        // Calculate SHA-256 hash for integrity verification
        String fileHash = calculateSHA256(zipData);
        // The hash is used only for logging; a placeholder is logged if SHA-256 is missing.
        logger.info("ZIP/PKG file hash (SHA-256): " + fileHash);

        return safelyExtractZipToMap(zipData);
    }
}
