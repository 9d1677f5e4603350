package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.ui.LicenseEvent;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Simple license utility class which provides get/set access to an application wide
 * License object.
 * <p/>
 * Also provides various convenience accessors to various license components.
 */
public class Licensing {
    private static Logger logger = Logger.getLogger(Licensing.class.getName());

    private static File keyFile;

    private static License productLicense;

    private static String thisProductName;

    private static Date thisProductBuildDate;

    private static boolean registered = false;

    /**
     * volatile so counts written by setSystemCount are seen by other threads.
     */
    private static volatile int systemCount = 0;

    private static volatile int duplicateCount = 0;

    private static Set<String> duplicateSystems = Collections.emptySet();

    /**
     * Call to init Licensing settings
     *
     * @param keyFile
     * @param thisProduct
     * @param buildDate
     */
    public static void init(File keyFile, String thisProduct, Date buildDate) {
        // This must run before setLicense, applyLicense or isValid, which all pass these values
        // on.
        Licensing.keyFile = keyFile;
        Licensing.thisProductName = thisProduct;
        Licensing.thisProductBuildDate = buildDate;
        registered = true;
    }

    /**
     * Does the current license permit Probe VCM?
     *
     * @return <code>true</code> if probe vcm is permitted
     */
    public static boolean isVCMEnterprise() {
        return productLicense != null && productLicense.isVCMEnterprise();
    }

    /**
     * @return The current License stored in Licensing.
     */
    public static License getLicense() {
        return productLicense;
    }

    /**
     * Unconditionally updates the license stored by Licensing to the one provided, using best efforts to parse the license.
     * <p/>
     * Will throw no checked exceptions: an invalid key results in a null license in Licensing
     *
     * @param key
     */
    public static synchronized void setLicense(String key) {
        boolean status = false;
        try {
            // This only parses the key and does not validate it; a license that would fail
            // validate is still stored.
            productLicense = License.createLicense(key, keyFile, thisProductName);
            status = true;
            LicenseEvent le = new LicenseEvent();
            le.setLicensed(true);
            Events.throwEventAsynch(le);
        } catch (InvalidKeyException ike) {
            logger.warn("Invalid Key: " + ike.getMessage());
            productLicense = null;
        } catch (Exception e) {
            logger.warn("Problem creating license: " + e.getMessage());
            logger.debug("", e);
        } finally {
            // The result and time are recorded for isValid's cache whether or not parsing
            // succeeded.
            validLicense = status;
            lastLicenseCheck = new Date();
        }
    }

    /**
     * Tries to parse the given license key, throwing exceptions if there is an error in validating.
     * If validation is successful, the license is applied and returned.
     *
     * @param key
     * @return the applied license
     * @throws ExpiredDateException
     * @throws InvalidKeyException
     * @throws UnlicensedHostException
     * @throws UnsupportedProductException
     */
    public static synchronized License applyLicense(String key) throws ExpiredDateException, InvalidKeyException, UnlicensedHostException, UnsupportedProductException {
        boolean status = false;
        License license = null;
        try {
            // Unlike setLicense, this also validates. Any exception propagates and leaves
            // productLicense unchanged, while the finally block clears validLicense.
            license = License.createLicense(key, keyFile, thisProductName);
            license.validate(thisProductName, thisProductBuildDate);
            status = true;
            LicenseEvent le = new LicenseEvent();
            le.setLicensed(true);
            // The event is fired before productLicense is assigned below.
            Events.throwEventAsynch(le);
        } finally {
            validLicense = status;
            lastLicenseCheck = new Date();
        }
        productLicense = license;
        return productLicense;
    }

    private static boolean validLicense = false;

    private static Date lastLicenseCheck;

    /**
     * 300000 ms = 5 × 60 × 1000.
     */
    private static final long LICENSE_CHECK_INTERVAL = 300000; // Five Minutes

    /**
     * Verifies that the current license is non-null and still validates.
     * A successful validation is cached for a short interval.
     *
     * @return true if the license is valid
     */
    public static boolean isValid() {
        if (null == productLicense) {
            return false;
        } else {
            // In InterMapper mode every active module except the configured InterMapper module is
            // deactivated on each call. Deactivation runs on the worker service, so this method
            // does not wait for it.
            if (App.isInterMapper.get()) {
                Map<String, Module> modules = App.getData().getModules();
                Collection<String> inactiveModules = App.getData().getInactiveModules();
                for (Map.Entry<String, Module> entry : modules.entrySet()) {
                    final Module module = entry.getValue();
                    final String moduleName = module.getName();
                    final boolean isInterMapper = moduleName.equals(App.getConfig().getInterMapperModuleName());
                    final boolean isActive = !inactiveModules.contains(moduleName);
                    if (!isInterMapper && isActive) {
                        logger.debug("Deactivating module: {}" + moduleName);
                        App.getWorkerService().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    App.getData().deactivateModule(module);
                                } catch (Exception e) {
                                    logger.error("Unable to deactivate module: {}" + moduleName);
                                    logger.error(e.getMessage());
                                    logger.debug("Stack trace:", e);
                                }
                            }
                        });
                    }
                }
            }

            // Should be able to speed up 'rapid' fire validations with this basic check
            Date current = new Date();
            // Only a success is cached, for up to five minutes; an invalid license is parsed and
            // validated again on every call.
            if (validLicense && ((current.getTime()-lastLicenseCheck.getTime()) < LICENSE_CHECK_INTERVAL)) {
                return true;
            }

            boolean status = false;
            try {
                // The stored key is parsed again, so expiry and host checks use the current time
                // and machine.
                License license = License.createLicense(productLicense.getKey(), keyFile, thisProductName);
                license.validate(thisProductName, thisProductBuildDate);
                status = true;
            } catch (Exception ee) {
                // any validation failure leaves the license invalid
            }
            validLicense = status;
            lastLicenseCheck = current;

            return status;
        }
    }

    /**
     * Gets a string to describe what the current expired reason is.
     * Intended to be used in conjunction with {@link #isValid()}
     *
     * @return the reason text
     */
    public static String getExpiredReason() {
        String reason = "";
        if (null == productLicense) {
            reason = "No License Found.";
        } else if (thisProductBuildDate.after(new Date())) {
            reason = "License has expired.";
        } else if (productLicense.getType() == License.TYPE_EVAL || productLicense.getType() == License.TYPE_TERM) {
            if (productLicense.isExpired()) {
                reason = "Your Evaluation License has Expired.";
            } else {
                reason = "Error - License should be valid, please contact support.";
            }
        } else if (productLicense.getType() == License.TYPE_FULL) {
            Date expirationDate = productLicense.getExpires();
            if (null != expirationDate && expirationDate.before(thisProductBuildDate)) {
                reason = "Your license agreement does not permit you to run this version of Surveyor.";
            } else {
                reason = "Error - License should be valid, please contact support.";
            }
        } else {
            reason = "Error - License should be valid, please contact support.";
        }

        return reason;
    }

    public static int getCountBasedLimit() {
        // -1 means no license or no system limit.
        int limit = -1;
        License license = Licensing.getLicense();
        if (null != license) {
            limit = license.getCount();
        }
        return limit;
    }

    public static int getSystemCount() {
        return systemCount;
    }

    public static int getDuplicateCount() {
        return duplicateCount;
    }

    public static Set<String> getDuplicateSystems() {
        return duplicateSystems;
    }

    public static void setSystemCount(int newSystemCount, int newDuplicateCount, Set<String> newDuplicateSystems) {
        systemCount = newSystemCount;
        duplicateCount = newDuplicateCount;
        duplicateSystems = newDuplicateSystems;
    }

    /**
     * Performs a quick check of if the license is valid, and if the license is expired.
     *
     * @return true if the license is invalid or expired
     */
    public static boolean isExpired() {
        boolean status = false;
        if (!isValid()) {
            status = true;
        } else {
            License l = Licensing.getLicense();
            // Only FULL licenses are checked here; an expired EVAL or TERM license already fails
            // isValid.
            if (l.getType().equals(License.TYPE_FULL)) {
                Date expirationDate = l.getExpires();
                if (null != expirationDate && expirationDate.before(new Date())) {
                    status = true;
                }
            }
        }
        return status;
    }

    /**
     * Gets a localized string describing the license status,
     * e.g. "licensed until <date>" or a no-license text.
     *
     * @return the display text
     */
    public static String getLicenseForDisplay() {
        if (isValid()) {
            License l = Licensing.getLicense();
            Date expirationDate = l.getExpires();
            if (l.getType().equals(License.TYPE_FULL)) {
                if (null == expirationDate) {
                    return getResourceBundleText("license.support_no_expiration");
                } else {
                    if (expirationDate.before(new Date())) {
                        return getResourceBundleText("license.support_expired");
                    } else {
                        // will be displayed just like TYPE_TERM below
                        return getResourceBundleText("license.until", formatDate(expirationDate));
                    }
                }
            } else {
                // Licensed until <expiration date>
                return getResourceBundleText("license.until", formatDate(expirationDate));
            }
        } else {
            return getResourceBundleText("license.none_string");
        }
    }


    private static final String getResourceBundleText(String key, String... args) {
        // Arguments fill {0}-style placeholders. The "messages" bundle is looked up for the
        // default locale on every call.
        return MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), (Object[]) args);
    }

    private static String formatDate(Date d) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
    }

}
