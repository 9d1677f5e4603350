/*
 * Holds the product name, version ids and build number as fixed constants, plus a build date
 * parsed once when the class loads, and hands them out through static getters. getVersioning packs
 * the version id and build number into Properties-format bytes, and getVersion reads the version
 * id back out of such bytes. getVersionParts turns a dotted version string into integers, which
 * VersionStringComparator uses, so isEarlierThan can compare the running version with another.
 */
package com.sl.surveyor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CurrentVersion
{
    public static final String APP_VERSION = "version";

    private static final Logger logger = Logger.getLogger(CurrentVersion.class);

    private static final String productName = "Performance Surveyor";
    private static final String versionId = "11.3.47";
    private static final String displayVersionId = "11.3.47";
    private static final String buildTag = "11.3.47";
    private static final String buildNumber = "11.3.47.4";

    /**
     * One shared comparator serves isEarlierThan, while comparator() gives each caller a new
     * instance.
     */
    private static final Comparator<String> comp = new VersionStringComparator();

    // Parsed with the dd/MM/yyyy pattern below
    private static final String buildDateString = "26/05/2026";

    /**
     * Stays null if the build date string fails to parse, so getBuildDate can return null.
     */
    private static Date buildDate;

    static {
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        try {
            buildDate = df.parse(buildDateString);
        } catch (ParseException e) {
            logger.warn("Error parsing date string '" + buildDateString + "'");
        }
    }

    public static String getProductName()
    {
        return productName;
    }

    public static String getId()
    {
        return versionId;
    }

    public static String getDisplayId()
    {
        return displayVersionId;
    }

    public static Date getBuildDate()
    {
        return buildDate;
    }

    public static String getBuildTag()
    {
        return buildTag;
    }

    public static String getBuildNumber()
    {
        return buildNumber;
    }

    public static Comparator<String> comparator()
    {
        return new VersionStringComparator();
    }

    /**
     * Returns a byte array that contains version we are currently running
     *
     * @return byte array containing version readable by standard java Properties class
     */
    public static byte[] getVersioning()
    {
        Properties props = new Properties();

        // Only the "version" key is read back by getVersion; "build" is written for other readers
        // of these bytes.
        props.setProperty(APP_VERSION, getId());
        props.setProperty("build", getBuildNumber());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            props.store(out, "Version File");
        }
        catch (IOException e)
        {
            // If storing fails, the bytes written so far are still returned, possibly an empty
            // array.
            logger.warn("Error while writing out version file.", e);
        }

        return out.toByteArray();
    }

    public static String getVersion(byte[] versioningBytes)
    {
        // Stays null when the input is null, when loading fails, or when the "version" key is
        // absent.
        String ret = null;
        if (versioningBytes != null)
        {
            Properties p = new Properties();
            try
            {
                p.load(new ByteArrayInputStream(versioningBytes));
                ret = p.getProperty(APP_VERSION);
            }
            catch (IOException e)
            {
                logger.warn("Error while loading version file.", e);
            }
        }
        return ret;
    }

    public static List<Integer> getVersionParts(String versionString)
    {
        // split takes a regex, so the dot is escaped. "11.3.47" gives [11, 3, 47]; a part that is
        // not a number, as in "11.3.b", makes Integer.valueOf throw NumberFormatException.
        String[] parts = versionString.split("\\.");
        // A mutable list is returned because VersionStringComparator pads the shorter list in
        // place with addAll.
        List<Integer> ret = new ArrayList<Integer>(parts.length);
        for (String part : parts)
        {
            ret.add(Integer.valueOf(part));
        }
        return ret;
    }

    public static boolean isEarlierThan(String otherVersion)
    {
        return (comp.compare(getId(), otherVersion) < 0);
    }

}
