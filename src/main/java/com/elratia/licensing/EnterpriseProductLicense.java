package com.elratia.licensing;

import com.elratia.common.core.encryption.AESUtils;
import com.elratia.common.core.encryption.EncryptUtil;
import com.elratia.common.core.encryption.MD5;
import com.elratia.common.core.license.AgentLicenseTier;
import com.elratia.common.core.license.InvalidLicenseVersionException;
import com.elratia.common.core.license.TierKey;
import com.elratia.common.core.util.ValidationHelper;
import com.sl.surveyor.App;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one decoded tier key and classifies it as none, invalid, permanent or temporary. Loading
 * never throws for bad key content: the key is left null and the type set to TYPE_INVALID.
 */
public class EnterpriseProductLicense {

    private static final Logger logger = LoggerFactory.getLogger(EnterpriseProductLicense.class);

    public static final long MAX_SYSTEM_SPECIFIC_TEMP_DAYS = 1095L;
    /**
     * 1095 days * 86,400,000 ms/day = 94,608,000,000 ms. This is the earliest start of a
     * hardware-bound temporary key, counted back from its expiration.
     */
    public static final long MAX_SYSTEM_SPECIFIC_TEMP_MILLIS = MAX_SYSTEM_SPECIFIC_TEMP_DAYS * 24L * 60L * 60L * 1000L;
    public static final long MAX_GENERIC_TEMP_DAYS = 395L;
    /**
     * 395 days * 86,400,000 ms/day = 34,128,000,000 ms. This is the window for temporary keys
     * carrying GENERIC_HARDWARE_HASH.
     */
    public static final long MAX_GENERIC_TEMP_MILLIS = MAX_GENERIC_TEMP_DAYS * 24L * 60L * 60L * 1000L;
    /**
     * getLicenseTypeString uses these values as array indexes (0..2). -1 is handled on its own, so
     * keep them in this order.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_INVALID = 0;
    public static final int TYPE_PERMANENT = 1;
    public static final int TYPE_TEMPORARY = 2;
    private static final String PRODUCT_CODE_VCM = "VCM";
    private static final String PRODUCT_CODE_INTERMAPPER = "VCI";

    private enum LicenseKeyType {
        TIERKEY,
        POINTKEY,
    };

    private static final Set<String> VALID_PRODUCT_CODES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            PRODUCT_CODE_VCM,
            PRODUCT_CODE_INTERMAPPER
        )));

    private static final String GENERIC_HARDWARE_HASH = "0000000000";

    /**
     * Bit masks tested against the key's flags byte. Each feature must use its own bit.
     */
    public enum FEATURE {
        DATA_COLLECTION_ENABLED((byte)0x01),
        VCM_ENTERPRISE_ENABLED((byte)0x02);

        private FEATURE(byte mask) {
            this.mask = mask;
        }
        private final byte mask;
    };

    private static EncryptUtil decoder = null;
    static {
        try {
            decoder = AESUtils.init("<LICENSE_AES_KEY>");
        }
        catch (Exception ex) {
            throw new RuntimeException("Error initilizing node license.", ex);
        }
    }

    private TierKey licenseKey = null;
    private String licenseCode = "";
    private int licenseType = -1;
    private int licenseKeyVersion = 0;

    public EnterpriseProductLicense() { }

    public EnterpriseProductLicense(String licenseCode) {
        setLicenseCode(licenseCode, LicenseKeyType.TIERKEY);
    }

    /**
     * The result is always true. The outcome is carried by licenseType and licenseKey. licenseCode
     * must not be null, because the length check below runs outside the try.
     */
    private boolean setLicenseCode(String licenseCode, LicenseKeyType licenseKeyType) {
        // Captured once so every start/end check below compares against the same instant.
        long validationTimeFromServer = System.currentTimeMillis();

        if (licenseCode.length() > 0) {
            logger.trace("Loading license as " + licenseKeyType);
        }

        try {
            String customErrorMsg = "";

            /** Save Copy of the Full license code. */
            ValidationHelper.checkForNull("License Code", licenseCode);
            this.licenseCode = licenseCode.trim();

            // A blank code means no license at all (TYPE_NONE), not an invalid one.
            if (this.licenseCode.length() == 0) {
                licenseType = TYPE_NONE;
                licenseKey = null;
                return true;
            }

            switch (licenseKeyType) {
            case TIERKEY:
                licenseKey = new TierKey();
                licenseKey.setEncryptedKey(this.licenseCode, decoder);
                setLicenseKeyVersion(licenseKey.getLicenseKeyVersion());
                break;

            case POINTKEY:
                // This point key is no longer supported by the product.
                throw new InvalidLicenseVersionException("Point keys are not supported");

            }
            logger.debug("Tier key details: " + licenseKey.toString());

            if (!VALID_PRODUCT_CODES.contains(licenseKey.getProductCode())) {
                customErrorMsg = "License Application is not correct: ";
                customErrorMsg += licenseKey.getProductCode();
                logger.debug(customErrorMsg);
                licenseType = TYPE_INVALID;
                licenseKey = null;

            } else {
                // Valid product code
                long expirationDate = adjustExpirationDate(licenseKey.getExpirationDate());

                if (expirationDate < 0) {
                    licenseType = TYPE_INVALID;

                } else if (licenseKey.getKeyType() == 1) {

                    licenseType = TYPE_PERMANENT;
                    if (expirationDate > 0) {
                        Date endDate = new Date(expirationDate);

                        logger.trace("Permanent license expires: " + endDate);

                        if (endDate.getTime() < validationTimeFromServer) {
                            licenseType =  TYPE_INVALID;
                            logger.trace("Permanent license is not valid after: " + endDate);
                        }
                    }

                } else {
                    // Switch to temporary license
                    if (expirationDate == 0) {
                        licenseType = TYPE_INVALID;
                        logger.trace("Temporary license must have an expiration date");
                    }

                    // Hardware-bound temporary keys get the longer 1095-day window. Generic ones
                    // get 395 days.
                    String licenseHash = getLicenseHash();
                    Date startDate = null;
                    if(licenseHash.equals(GENERIC_HARDWARE_HASH)){
                        // Generic hash
                        startDate = new Date(expirationDate - MAX_GENERIC_TEMP_MILLIS);
                    } else {
                        // System-specific hash
                        startDate = new Date(expirationDate - MAX_SYSTEM_SPECIFIC_TEMP_MILLIS);
                    }

                    Date endDate = new Date(expirationDate);
                    logger.trace("Temporary license range: " + startDate + " --> " + endDate);
                    // Valid only when start <= now <= end. For example, an end of noon on day D
                    // with a 395-day window gives a start of noon 395 days earlier.
                    if (endDate.getTime() < validationTimeFromServer) {
                        licenseType =  TYPE_INVALID;
                        customErrorMsg = "Temporary license is not valid after: ";
                        customErrorMsg += endDate;
                        logger.trace(customErrorMsg);
                    } else if (startDate.getTime() > validationTimeFromServer) {
                        licenseType =  TYPE_INVALID;
                        customErrorMsg = "Temporary license is not valid until: ";
                        customErrorMsg += startDate;
                        logger.warn(customErrorMsg);
                    } else {
                        licenseType =  TYPE_TEMPORARY;
                    }
                }
            }

            // Replaces the application-wide message with this load's result. It is empty when
            // nothing was reported. An exception skips this, so the previous message remains.
            if (App.getConfig().getLicenseErrorMsg() != null) {
                App.getConfig().setLicenseErrorMsg("");
            }
            App.getConfig().setLicenseErrorMsg(customErrorMsg);


        } catch (Exception e) {
            logger.error("Invalid license - " + e.getClass() + ": " + e.getMessage());
            licenseType = TYPE_INVALID;
            licenseKey = null;
        }

        return true;
    }

    public AtomicBoolean isInterMapperProductCode() {
        if (licenseKey.getProductCode().equals(PRODUCT_CODE_INTERMAPPER)) {
            return new AtomicBoolean(true);
        } else {
            return new AtomicBoolean(false);
        }
    }

    public String getLicenseCode() {
        return licenseCode;
    }

    public int getLicenseType() {
        return licenseType;
    }

    /**
     * Indexes by licenseType: 0 Invalid, 1 Permanent, 2 Temporary. TYPE_NONE is checked first
     * because -1 is not a valid index.
     */
    public String getLicenseTypeString() {
        if (licenseType == TYPE_NONE) {
            return "None";
        }
        String[] licenseTypeStrings = { "Invalid", "Permanent", "Temporary" };
        return(licenseTypeStrings[licenseType]);
    }

    /**
     * Returns the noon-adjusted date, unlike getExpirationEpochTime, which returns the raw key
     * value.
     */
    public Date getExpirationDate() {
        if (null == licenseKey) {
            return null;
        } else if (licenseKey.getExpirationDate() != 0) {
            return new Date(adjustExpirationDate(licenseKey.getExpirationDate()));
        }
        return null;
    }

    public long getExpirationEpochTime() {
        if (licenseKey == null) {
            return 0l;
        }

        return licenseKey.getExpirationDate();
    }

    public String getLicenseHash() {
        if (licenseKey == null) {
            return "";
        }

        return licenseKey.getHardwareCode();
    }

    public int getTierPoints(AgentLicenseTier tier) {
        if (licenseKey == null) {
            return 0;
        }

        return licenseKey.getPoints(tier);
    }

    public int getTierPoints(int tier) {
        if (licenseKey == null) {
            return 0;
        }

        return licenseKey.getPoints(tier);
    }

    public boolean isUnlimitedSystemCount() {
        if (licenseKey == null) {
            return false;
        }

        // 99999 points in the system-count tier is treated as unlimited.
        return licenseKey.getPoints(AgentLicenseTier.SYSTEM_COUNT_TIER) == 99999;
    }

    public int getAllowedSystemCount() {
        if (licenseKey == null) {
            return 0;
        }

        return licenseKey.getPoints(AgentLicenseTier.SYSTEM_COUNT_TIER);
    }

    public boolean isSystemSpecificTempCode() {
        if (licenseKey != null) {
            return licenseKey.getKeyType() == 2;
        }
        return false;
    }

    public int getLicenseKeyVersion() { return this.licenseKeyVersion; }

    public void setLicenseKeyVersion(int keyVersion) {
        this.licenseKeyVersion = keyVersion;
    }

    public boolean isDataCollectionEnabled() {
        if (licenseKey != null) {
            byte flags = licenseKey.getFlags();
            return ( (flags & FEATURE.DATA_COLLECTION_ENABLED.mask) == FEATURE.DATA_COLLECTION_ENABLED.mask);
        }
        return false;
    }

    public boolean isVCMEnterprise() {
        if (licenseKey != null) {
            byte flags = licenseKey.getFlags();
            return ( (flags & FEATURE.VCM_ENTERPRISE_ENABLED.mask) == FEATURE.VCM_ENTERPRISE_ENABLED.mask);
        }
        return false;
    }

    /**
     * Compares the raw, unadjusted expiration against the given time. Equal counts as expired.
     */
    public boolean isKeyExpired(long validationTimeGMT) {
        // When expiration date is now or before
        return (licenseKey.getExpirationDate() <= validationTimeGMT);
    }

    /**
     * The expiry is rechecked at call time for temporary keys, because licenseType was fixed when
     * the code was loaded.
     */
    public boolean isPerformanceMonitorValid() {
        if (null == licenseKey) {
            return false;
        } else if (!isDataCollectionEnabled()) {
            return false;
        } else if (licenseType == TYPE_TEMPORARY) {
            return !isKeyExpired(System.currentTimeMillis());
        } else {
            return (licenseType == TYPE_PERMANENT);
        }
    }

    /**
     * Checks whether this instance is both valid (see {@link #isValidOn(String)}) at the given hardware
     * key and is permanent.
     *
     * NOTE: A temporary code is considered permanent if it is system specific since it is not usable on any other
     * computer than the one for which it was generated.
     *
     * @param hardwareKey The hardware key to compare to the one in in this instance.
     * @return True if this instance is valid on the given hardware key and is perament; false otherwise
     */
    public boolean isValidPermanent(String hardwareKey) {
        return ((getLicenseType() == TYPE_PERMANENT || (getLicenseType() == TYPE_TEMPORARY && isSystemSpecificTempCode())) && isValidOn(hardwareKey));
    }

    /**
     * Checks whether this instance is both valid (see {@link #isValidOn(String)}) at the given hardware
     * key and is temporary.
     *
     * @param hardwareKey The hardware key to compare to the one in this instance.
     * @return True if this instance is valid on the given hardware key and is temporary; false otherwise
     */
    public boolean isValidTemporary(String hardwareKey) {
        return (getLicenseType() == TYPE_TEMPORARY && isValidOn(hardwareKey));
    }


    /**
     * Equivalent to: isValidOn(hardwareKey, false)
     * @see #isValidOn(String, boolean)
     */
    public boolean isValidOn(String hardwareKey) {
        // We want to know if the hardware key exists in the box, regardless
        // of the validity of a license attempting to be on that box.
        return isValidOn(hardwareKey, false);
    }

    /**
     * Equivalent to: isValidOn(hardwareKey, true)
     * @see #isValidOn(String, boolean)
     */
    public boolean isValidAndValidOn(String hardwareKey) {
        // We want to know if the hardware key has a valid license on this box
        return isValidOn(hardwareKey, true);
    }

    /**
     * Returns the one-way 10-character hash of the given hardwareKey.
    */
    public static String getMD5ShortHash(String hardwareKey) {
        // Stays null if MD5 is unavailable. Callers treat null as no match.
        String hardwareHash = null;
        try {
            // Upper-casing first makes the hash independent of the key's letter case.
            hardwareHash = MD5.shortHash(hardwareKey.toUpperCase());
        } catch (NoSuchAlgorithmException ex) {
            // If the MD5 algorithm can't be found you have big problems
            logger.error("The MD5 algorithm could not be found on this system.", ex);
        }
        return hardwareHash;
    }

    /**
     * Checks the validity of the given hardware key both by comparing the hashed versions of
     * the hardwareKey and the license hash; optionally this method also checks the validity
     * of the license's type; note that temporary codes with the generic hardware hash always
     * return true regardless of hardwareKey.
     *
     * @param checkLicenseType To enable checking the type of license (see {@link #isValidOn(String)} and {@link #isValidAndValidOn(String)})
     */
    private boolean isValidOn(String hardwareKey, boolean checkLicenseType) {

        if (checkLicenseType && getLicenseType() != TYPE_PERMANENT && getLicenseType() != TYPE_TEMPORARY) {
            return false;
        }

        // If no key is loaded, the license hash is empty and cannot match a computed hash.
        String licenseHash = getLicenseHash();
        String hardwareHash = getMD5ShortHash(hardwareKey);
        if (null == hardwareHash) {
            return false;
        }

        if (getLicenseType() == TYPE_TEMPORARY && licenseHash.equals(GENERIC_HARDWARE_HASH)) {
            return true;    //temp valid code can be used on any computer (as long as the time bomb allows)
        } else {
            // Case-insensitive, so the stored hash may be in either case.
            if (hardwareHash.equalsIgnoreCase(licenseHash)) {
                return true;
            } else {
                logger.debug("License is not valid: Incorrect hardware (" + hardwareHash + "/" + licenseHash + ")");
                return false;
            }
        }
    }

    /**
     * Moves a positive timestamp to 12:00:00.000 on the same calendar day in the default time
     * zone. For example, 23:30 becomes 12:00 that day, which is earlier. Values <= 0 are returned
     * unchanged.
     */
    private long adjustExpirationDate(long expirationDate) {
        if (expirationDate > 0) {

            // Adjust expiration time to be 12 noon local time.
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(expirationDate);

            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            return cal.getTimeInMillis();
        }
        return expirationDate;
    }

}
