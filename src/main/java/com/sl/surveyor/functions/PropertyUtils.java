/*
 * Converts property values between their stored string form and typed objects, keyed by the
 * integer type codes in PropertyDef. toObject parses a string by looking names and paths up in the
 * application-wide registries for intervals, object types, metrics, objects, groups, libraries and
 * datasources, and falls back to Unavailable placeholders when a reference is not found. The
 * handleException flag chooses between throwing InvalidPropertyException and returning a sentinel,
 * a placeholder or null. toString writes a typed value back to a string, mostly in the form the
 * matching toObject branch reads. The string "$iterator" maps to a special iterator value for
 * several types.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.data.UnavailableObjectType;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.UnavailableDatasource;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.UnavailableAnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.UnavailableInterval;
import com.sl.surveyor.libraries.UnavailableLibrary;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.DataUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of static utility methods to allow easy, consistent handling of properties in Surveyor.
 */
public class PropertyUtils {
    
    /**
     * Used for debug, trace and warn output of conversion problems that are swallowed when
     * handleException is true.
     */
    private static final Logger logger = LoggerFactory.getLogger(PropertyUtils.class);
    
    /**
     * Converts the string representation of a property value into an Object of the type given by the type code.
     * 
     * @param name
     *            The name of the property to be mapped
     * @param type
     *            The type code for the mapping, as found in PropertyDef
     * @param value
     *            The raw string representation of the object
     * @param handleException
     *            If true, conversion errors are handled instead of thrown
     * @return The Object (or null) of the right type, or else an exception on error
     * @throws InvalidPropertyException
     *             If the value is not mapped to an appropriate Object based on its type
     */
    public static Object toObject(String name, int type, String value, boolean handleException) {
        // Stays null for lookups that find nothing; the check after the switch turns a null result
        // into an exception only in strict mode.
        Object ret = null;
        
        switch (type) {
            case PropertyDef.INTEGER:
                try {
                    ret = Integer.valueOf(value);
                } catch (NumberFormatException nfe) {
                    if (handleException) {
                        // Lenient parsing yields Integer.MIN_VALUE as a sentinel, so callers tell
                        // a failed parse from a real value by comparing against it.
                        ret = Integer.MIN_VALUE;
                    } else {
                        throw new InvalidPropertyException(name, value, "The value " + value
                                + " is not a valid integer.", nfe);
                    }
                }
                break;
            case PropertyDef.DOUBLE:
                try {
                    ret = Double.valueOf(value);
                } catch (NumberFormatException nfe) {
                    if (handleException) {
                        // A failed lenient parse returns NaN; NaN never equals itself, so callers
                        // must test it with Double.isNaN.
                        ret = Double.NaN;
                    } else {
                        throw new InvalidPropertyException(name, value, "The value " + value + " is not a valid double.",
                                nfe);
                    }
                }
                break;
            case PropertyDef.TIME_INTERVAL:
                if (value.equalsIgnoreCase("$iterator")) {
                    // The iterator interval carries the current time as both start and end, and
                    // returns before any registry lookup.
                    IntervalDefinition ivl = new IntervalDefinition(null, "$iterator", new Date(), new Date(), true);
                    ret = ivl;
                    break;
                }
                // Lookup by name is tried first and lookup by key second, so a name match wins
                // when both exist.
                ret = App.getIntervals().getIntervalByName(value);
                ret = ret != null ? ret : App.getIntervals().getInterval(value);
                if (ret == null) {
                    // Possibly a raw date range in the calendar format: "<start> to <end>"
                    if (value.indexOf(" to ") > 0) {
                        // Example: "X to Y" splits into two parts, each parsed with the UI
                        // calendar format; a parse failure, or a value ending in " to " that
                        // yields only one part, throws inside the try and leaves ret null.
                        String[] ivlRange = value.split(" to ");
                        try {
                            DateFormat calFormat = UIUtils.getCalendarFormat();
                            Date sd = calFormat.parse(ivlRange[0]);
                            Date ed = calFormat.parse(ivlRange[1]);
                            // The end is moved 86399999 ms past the parsed end instant rather than
                            // ending exactly on it.
                            ret = new IntervalDefinition("user_interval", value, sd, new Date(ed.getTime() + 86399999l));
                        } catch (Exception pe) {
                            // Not a parsable date range
                        }
                    }
                    // Possibly unix-time range start-miliseconds,end-msec
                    else if (value.indexOf(",") > 0) {
                        // Example: "1000, 2000" gives two trimmed parts and becomes Date(1000) to
                        // Date(2000); a count of parts other than two, or a non-numeric part,
                        // leaves ret null.
                        String[] utcRange = value.split(",");
                        if (utcRange.length == 2) {
                            String startStr = utcRange[0].trim();
                            String endStr = utcRange[1].trim();
                            Date start = null;
                            Date end = null;
                            try {
                                start = new Date(Long.valueOf(startStr));
                                end = new Date(Long.valueOf(endStr));
                                ret = new IntervalDefinition("user_interval", value, start, end);
                            } catch (Exception e) {
                                logger.debug("Could not convert time-interval: " + value, e);
                            }
                        }
                    }
                }
                // In strict mode an unresolved interval becomes an UnavailableInterval rather than
                // an exception, so the final null check never fires for this type; in lenient mode
                // an unresolved value returns null.
                if (!handleException && (ret == null || ret instanceof Unavailable)) {
                    ret = new UnavailableInterval(value);
                }
                break;
            case PropertyDef.METRIC:
            case PropertyDef.INSTANCE_METRIC:
            case PropertyDef.OBJECT_METRIC:
                // Example: for "host:cpu" the separator is 4, so "host" is looked up as a type
                // path; if it is found, "cpu" is used as the metric path, otherwise the whole
                // string stays and the system type is kept. A value with no colon, or one starting
                // with a colon, resolves against the system type.
                int separator = value.indexOf(':');
                ObjectType ot = App.getData().getObjectTypes().get("system");
                if (separator > 0) {
                    ObjectType t2 = App.getData().getObjectTypes().getByPath(value.substring(0, separator));
                    if (t2 != null) {
                        ot = t2;
                        value = value.substring(separator + 1);
                    }
                } else {
                    logger.debug("No object-type separator in '{}' using /system", value);
                }

                // If the type corresponds to an unavailable object type, then the metric will be unavailable
                if (ot == null) {
                    if (separator != -1) {
                        ot = new UnavailableObjectType(value.substring(0, separator));
                    } else {
                        ot = new UnavailableObjectType(value);
                    }
                }
                try {
                    if (value.equalsIgnoreCase("$iterator")) {
                        ret = new Metric("$iterator", null);
                    } else if (!(ot instanceof UnavailableObjectType) && value.length() > 0) {
                        ret = App.getData().getMetrics(ot).getByPath(value);
                    }
                    if (ret == null) {
                        ret = new UnavailableMetric(value);
                    }
                } catch (Exception e) {
                    // In lenient mode an exception leaves ret as it was, possibly null, and that
                    // value is returned.
                    if (!handleException) {
                        throw new InvalidPropertyException(name, value, null, e);
                    }
                }
                break;
            case PropertyDef.SYSTEM:
            case PropertyDef.ANOBJECT:
                // We need to understand how the object is specified.
                if (value.equalsIgnoreCase("$iterator")) {
                    ret = new AnObject("$iterator");
                    break;
                }
                // Same prefix parsing as the metric branch, but with no unavailable-type fallback:
                // ot may be null here and is passed as is to getObject.
                separator = value.indexOf(':');
                ot = App.getData().getObjectTypes().get("system");
                if (separator > 0) {
                    ObjectType t2 = App.getData().getObjectTypes().getByPath(value.substring(0, separator));
                    if (t2 != null) {
                        ot = t2;
                        value = value.substring(separator + 1);
                    }
                } else {
                    logger.trace("No object-type separator in '{}' using /system", value);
                }
                // A null from getObject becomes InvalidPropertyException in strict mode through
                // the final check; lenient mode returns null.
                ret = App.getData().getObject(ot, value);
                break;
            case PropertyDef.BOOLEAN:
                // With handleException true any string is accepted, and Boolean.valueOf yields
                // true only for a case-insensitive "true", so "yes" becomes false.
                if (handleException || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                    ret = Boolean.valueOf(value);
                } else {
                    throw new InvalidPropertyException(name, value, "The value " + value + " is not a valid boolean.",
                            null);
                }
                break;
            case PropertyDef.CLASS:
                try {
                    // Class.forName loads and initializes the class by its fully qualified name,
                    // so its static initializers run here.
                    ret = Class.forName(value);
                } catch (Exception e) {
                    if (!handleException) {
                        throw new InvalidPropertyException(name, value, null, e);
                    }
                }
                break;
            case PropertyDef.DATETIME:
                try {
                    // Expects milliseconds since the epoch, so "0" gives the epoch instant; a
                    // failure in lenient mode also yields Date(0).
                    ret = new Date(Long.parseLong(value));
                } catch (Exception e) {
                    if (!handleException) {
                        throw new InvalidPropertyException(name, value, null, e);
                    }
                    ret = new Date(0l);
                }
                break;
            case PropertyDef.LIBRARY_SCRIPT:
            case PropertyDef.LIBRARY_TEMPLATE:
                try {
                    // A path that is not found gives an UnavailableLibrary; only an exception from
                    // the lookup itself reaches the catch.
                    ret = App.getSurveyorLibraries().getLibraries().getByPath(value);
                    if (ret == null) {
                        ret = new UnavailableLibrary(value);
                    }
                } catch (Exception e) {
                    if (!handleException) {
                        throw new InvalidPropertyException(name, value, null, e);
                    } else {
                        logger.warn(e.getMessage());
                        logger.debug("", e);
                    }
                }
                break;
            case PropertyDef.OBJECT_TYPE:
            case PropertyDef.TOP_LEVEL_TYPE:
                try {
                    // A blank or whitespace-only path skips the lookup and yields an
                    // UnavailableObjectType.
                    if (value.trim().length() > 0) {
                        ret = App.getData().getObjectTypes().getByPath(value);
                    }
                    if (ret == null) {
                        ret = new UnavailableObjectType(value);
                    } else if (type == 23 && ((ObjectType) ret).getDepth() > 1) {
                        throw new Exception("Not a top-level type");
                    }
                } catch (Exception e) {
                    if (!handleException) {
                        throw new InvalidPropertyException(name, value, null, e);
                    } else {
                        logger.warn(e.getMessage());
                        logger.debug("", e);
                    }
                }
                break;
            case PropertyDef.OBJECTS:
                try {
                    // A HashSet drops duplicates by AnObject equality and does not keep input
                    // order; an empty value gives an empty set, not null.
                    Collection<AnObject> objs = new HashSet<AnObject>();
                    if (value.length() != 0) {
                        if (value.equalsIgnoreCase("$iterator")) {
                            objs.add(AnObject.ITERATOR);
                        } else {
                            // Example: "host:web/a, host:web/b" splits into two entries, and each
                            // is cut at its first colon into a trimmed type path and object path;
                            // an entry with no colon makes substring throw, which the catch below
                            // handles.
                            String[] objects = value.split(",");
                            for (String obj : objects) {
                                String typePath = obj.substring(0, obj.indexOf(":")).trim();
                                String object = obj.substring(obj.indexOf(":") + 1).trim();
                                ObjectType ot2 = App.getData().getObjectTypes().getByPath(typePath);
                                AnObject newObj = null;
                                // The registry is consulted only for a found, available, top-level
                                // type; otherwise the object is built from its path.
                                if (ot2 != null && !(ot2 instanceof Unavailable) && ot2.isTopLevel()) {
                                    newObj = App.getData().getObject(ot2, object);
                                }
                                // If no object exists, build one from its path.
                                if (newObj == null || newObj instanceof Unavailable) {
                                    // The object path is split on "/" into segments, so "web/a"
                                    // gives ["web", "a"]; the segments are copied into an
                                    // ArrayList, which, unlike the fixed-size Arrays.asList view,
                                    // can be resized. setAllObjectTypes then applies ot2 and its
                                    // parents up the object's chain.
                                    newObj = DataUtils.buildObject(new ArrayList<String>(Arrays.asList(object.split("/"))));
                                }
                                // Ensure that the object type path is fully saturated.
                                setAllObjectTypes(newObj, ot2);
                                objs.add(newObj);
                            }
                        }
                    }
                    ret = objs;
                } catch (Exception e) {
                    if (!handleException) {
                        throw new InvalidPropertyException(name, value, null, e);
                    } else {
                        logger.warn(e.getMessage());
                        logger.debug("", e);
                    }
                }
                break;
            case PropertyDef.GROUP:
                if (value.equalsIgnoreCase("$iterator")) {
                    // The iterator group uses id -1 and returns before the registry lookup.
                    ret = new AnGroupImpl(Integer.valueOf(-1), "$iterator");
                    break;
                }
                ret = App.getGroups().getGroupByName(value);
                // Strict mode gets an UnavailableAnGroup for an unknown name; lenient mode returns
                // null.
                if (ret == null && !handleException) {
                    ret = new UnavailableAnGroup(value);
                }
                break;
            case PropertyDef.DATASOURCES:
                // split on comma
                HashSet<Datasource> datasources = new HashSet<Datasource>();
                Collection<Datasource> dss = App.getData().getDatasources().values();
                
                // Each comma-separated name is trimmed and matched case-insensitively against
                // every registered datasource, a linear scan per name, so " Main" matches a
                // datasource named "main". An unmatched name becomes an UnavailableDatasource
                // holding the untrimmed name, so this branch never returns null.
                for (String dsName : value.split(",")) {
                    // Use dsName to look up the appropriate datasource object.
                    Datasource ds = null;
                    
                    for (Datasource d : dss) {
                        if (d.getName().toLowerCase().equals(dsName.toLowerCase().trim())) {
                            ds = d;
                            break;
                        }
                    }
                    if (ds == null) {
                        ds = new UnavailableDatasource(dsName);
                    }
                    datasources.add(ds);
                }
                ret = datasources;
                break;
            default:
                // Unknown type codes pass the string through unchanged.
                ret = value;
        }
        if (ret == null && !handleException) {
            throw new InvalidPropertyException(name, value);
        } else {
            return ret;
        }
        
    }
    
    /**
     * Recursively updates all parent object types of the input object to match the specified type
     * 
     * @param obj
     *            The object to be updated
     * @param ot
     *            The corresponding object type
     */
    private static void setAllObjectTypes(AnObject obj, ObjectType ot) {
        // The walk stops at the first missing object or type, so an object chain and a type chain
        // of different lengths are matched only as far as both reach.
        if (obj == null || ot == null) {
            return;
        }
        obj.setType(ot);
        // Each call climbs one level on both chains in step: an object with parent p and a type
        // with parent T set the object's type, then p's type to T, and recursion stops at a
        // top-level or unavailable type.
        if (!(ot instanceof Unavailable) && !ot.isTopLevel()) {
            setAllObjectTypes(obj.getParent(), ot.getParent());
        }
    }
    
    /**
     * Strict conversion: errors throw InvalidPropertyException instead of yielding sentinels or
     * null.
     */
    public static Object toObject(PropertyDef def, String value) {
        return toObject(def.getName(), def.getType(), value, false);
    }
    
    /**
     * Converts an object into a string depending on the given PropertyDef type
     * 
     * @param name
     *            The name of the property to be mapped
     * @param type
     *            Type code for the mapping, as found in PropertyDef
     * @param value
     *            The object to be converted to a string
     * @return A String representation of the given Object
     */
    public static String toString(String name, int type, Object value) {
        String retStr = null;
        switch (type) {
            case PropertyDef.TIME_INTERVAL:
                // Intervals are written by name, which is the first lookup toObject tries when
                // reading them back.
                if (value instanceof IntervalDefinition) {
                    retStr = ((IntervalDefinition) value).getName();
                } else {
                    retStr = value.toString();
                }
                break;
            case PropertyDef.METRIC:
            case PropertyDef.INSTANCE_METRIC:
            case PropertyDef.OBJECT_METRIC:
                Metric metric = (Metric) value;
                ObjectType ot = metric.getObjectType();
                // A metric with no known object type is written as a bare path; otherwise it is
                // written as "typePath:metricPath", which toObject splits at the first colon.
                if (ot == null || ot == ObjectType.UNKNOWN) {
                    retStr = metric.getPath();
                } else {
                    retStr = ot.getPath() + ":" + metric.getPath();
                }
                break;
            case PropertyDef.SYSTEM:
            case PropertyDef.ANOBJECT:
                AnObject obj = (AnObject) value;
                // Iterator objects are written by name only; other objects as type, ":", then
                // name, where the type part comes from the ObjectType's own toString.
                if (obj.isIterator()) {
                    retStr = obj.getName();
                } else {
                    retStr = obj.getType() + ":" + obj.getName();
                }
                break;
            case PropertyDef.OBJECTS:
                @SuppressWarnings("unchecked")
                Collection<AnObject> objs = (Collection<AnObject>) value;
                // An empty collection gives "", which toObject reads back as an empty set.
                if (objs.isEmpty()) {
                    return "";
                }
                StringBuilder sb = null;
                // Entries are joined as "typePath:objectPath" with commas, in the collection's
                // iteration order, so two objects give "host:web/a,host:web/b", the form the
                // OBJECTS branch parses.
                for (AnObject o : objs) {
                    if (sb == null) {
                        sb = new StringBuilder(o.getType().getPath() + ":").append(o.getPath());
                    } else {
                        sb.append(",").append(o.getType().getPath()).append(":").append(o.getPath());
                    }
                }
                retStr = sb.toString();
                break;
            case PropertyDef.CLASS:
                retStr = ((Class<?>) value).getName();
                break;
            case PropertyDef.DATETIME:
                // Written as epoch milliseconds, the form the DATETIME parser expects.
                retStr = Long.toString(((Date) value).getTime());
                break;
            case PropertyDef.GROUP:
                // Groups are written by name, the key that getGroupByName looks up.
                retStr = ((AnObject) value).getName();
                break;
            case PropertyDef.DATASOURCES:
                retStr = "";
                // Names are joined with commas, and an empty set yields "".
                for (Datasource ds : (Set<Datasource>) value) {
                    if (retStr.length() < 1) {
                        retStr = ds.getName();
                    } else {
                        retStr += "," + ds.getName();
                    }
                }
                break;
            case PropertyDef.OBJECT_TYPE:
            case PropertyDef.LIBRARY_SCRIPT:
            case PropertyDef.LIBRARY_TEMPLATE:
                // These types are written as their tree path, which the getByPath lookups in
                // toObject resolve.
                retStr = ((TreeNode) value).getPath();
                break;
            default:
                // Types without a case of their own, such as INTEGER, DOUBLE and BOOLEAN, use the
                // value's own toString.
                retStr = value.toString();
                break;
        }
        return retStr;
    }
    
}
