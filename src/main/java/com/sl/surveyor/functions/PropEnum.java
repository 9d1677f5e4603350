/*
 * Holds an ordered set of choices for a property, each mapping a display text to a typed value,
 * plus an optional default display text. createEnum parses a comma-separated spec into such a set
 * through PropertyUtils.toObject, toEnumString writes one back in a similar format, and
 * createNonEmptyPropEnum builds a one-entry placeholder for a type code. containsValue and
 * replaceValue look up choices by value, and replaceValue rewrites or removes the matching entry
 * in the map.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.ui.UIUtils;
import com.sl.util.Utils;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropEnum {
    /**
     * When set, toString reports the enum as a named static one instead of listing its display
     * texts.
     */
    private String name;


    private int type;
    /**
     * Maps display text to value in insertion order, which keeps the spec order. A repeated
     * display text replaces the earlier value but keeps its position.
     */
    private LinkedHashMap<String, Object> values;
    /**
     * Holds a display text, not a value, and is compared with the map keys.
     */
    private String defaultValue = null;
    private ObjectType objectType = null;

    public PropEnum () {
        this.values = new LinkedHashMap<>();
    }

    /**
     * The map itself is new, so adding or removing entries in one copy leaves the other alone, but
     * the value objects are shared. Name and objectType are not copied and start as null.
     */
    public PropEnum (PropEnum other) {
        this.values = new LinkedHashMap<>(other.values);
        this.type = other.type;
        this.defaultValue = other.defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setObjectType(ObjectType ot) {
        this.objectType = ot;
    }


    public void add (String displayValue, Object value) {
        values.put(displayValue, value);
    }

    /**
     * Replaces rather than merges: the existing entries are cleared first.
     */
    public void setAll (Map<String, Object> newValues) {
        clear();
        values.putAll(newValues);
    }

    public void clear() {
        values.clear();
    }

    /**
     * Returns the live map, so changes made by callers change this enum.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    public String getDefault() {
        return defaultValue;
    }

    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        if (getName() != null) {
            return "static:" + getName();
        }
        return values.keySet().toString();
    }

    /**
     * Writes each entry as the value text, then =display when the value object does not equal the
     * display string, then * for the default, all joined by commas. Because equals compares the
     * value object with a String, an Integer 5 shown as "5" still prints as 5=5.
     */
    public String toEnumString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : getValues().entrySet()) {
            Object value = entry.getValue();
            sb.append(PropertyUtils.toString("", type, value));
            String dispValue = entry.getKey();
            if (!value.equals(dispValue)) {
                sb.append('=').append(dispValue);
            }
            if (Utils.equals(getDefault(), dispValue)) {
                sb.append('*');
            }
            sb.append(',');
        }
        // Drops the trailing comma; this is skipped for an empty map, so an empty enum gives an
        // empty string.
        if (!getValues().isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Parses specs such as "1=One,2*": the text before = is the value, the text after it is the
     * display, and a trailing * marks the default. In that example the display "One" gets the
     * value parsed from 1, the display "2" gets the value parsed from 2, and "2" becomes the
     * default.
     */
    public static PropEnum createEnum(PropertyDef p, String enumStr) throws InvalidPropertyException {
        PropEnum pe = new PropEnum();
        pe.setType(p.getType());
        pe.setObjectType(p.getObjectType());
        Map<String, Object>  enumValues = new LinkedHashMap<>();
        String[] enumStrings = new String[0];
        String defaultValue= null;
        // A null or blank spec gives an empty enum with no default instead of failing.
        if (enumStr != null && enumStr.trim().length() > 0) {
            if (pe.getType() == PropertyDef.MULTISELECT) {
                // escape all escaped commas so we can split the commas properly!
                String enumStrEscaped = enumStr.replaceAll("[\\\\]," , "%2C");
                enumStrings = enumStrEscaped.split(",");
                for (int i = 0; i < enumStrings.length; i++) {
                    // Each escaped comma is restored as backslash-comma, so a\,b,c splits into
                    // a\,b and c, and the backslash is kept in the text given to toObject.
                    enumStrings[i] = enumStrings[i].replaceAll("%2C", "\\\\,");
                }
            } else {
                // Other types split on every comma, with no escape handling.
                enumStrings = enumStr.split(",");
            }
            for (int i = 0; i < enumStrings.length; i++) {
                String display = null;
                enumStrings[i] = enumStrings[i].trim();
                boolean foundDefault = false;
                // The * is stripped before the = split, so it belongs after the display text, as
                // in 1=One*.
                if (enumStrings[i].endsWith("*")) {
                    enumStrings[i] = enumStrings[i].substring(0, enumStrings[i].length() - 1).trim();
                    foundDefault = true;
                }

                // Only the first = splits the item, so the display text may itself contain =.
                if (enumStrings[i].indexOf("=") == -1) {
                    display = enumStrings[i];
                } else {
                    display = enumStrings[i].substring(enumStrings[i].indexOf("=") + 1).trim();
                    enumStrings[i] = enumStrings[i].substring(0, enumStrings[i].indexOf("=")).trim();
                }
                Object object = PropertyUtils.toObject(p.getName(), p.getType(), enumStrings[i], false);
                // An object value is given the property's object type whenever its own type
                // differs, so every entry carries the property's type.
                if (p.getObjectType() != null && object instanceof AnObject) {
                    AnObject obj = (AnObject) object;
                    if (!Utils.equals(obj.getType(), p.getObjectType())) {
                        ((AnObject)object).setType(p.getObjectType());
                    }
                }
                // A duplicate display text overwrites the earlier value, and if several items
                // carry *, the last one becomes the default.
                enumValues.put(display, object);
                if (foundDefault) {
                    defaultValue = display;
                }
            }

        }
        pe.setAll(enumValues);
        pe.setDefault(defaultValue);

        return pe;
    }

    /**
     * Builds a single entry displayed as _Undefined, whose value depends on the type code; codes
     * not listed here get the String "undefined".
     */
    public static PropEnum createNonEmptyPropEnum(int type) {
        PropEnum pe = new PropEnum();
        pe.setType(type);
        String displayValue = "_Undefined";
        if (type == 1) {
            pe.add(displayValue, 1);
        } else if (type == 2) {
            pe.add(displayValue, 1.0);
        } else if (type == 4) {
            pe.add(displayValue, App.getIntervals().getAllDataInterval());
        } else if (type == 18) {
            // Holds the time of the call, so placeholders built at different times differ.
            pe.add(displayValue, new Date());
        } else if (type == 12) {
            pe.add(displayValue, new AnGroupImpl(Integer.valueOf(-1), "undefined"));
        } else if (type == 7) {
            pe.add(displayValue, new AnObject("undefined"));
        } else if (type == 45) {
            pe.add(displayValue, new AnObject("undefined"));
        } else if (type == 6
                || type == 15
                || type == 26) {
            // These three codes share the same metric path, converted by PropertyUtils.toObject.
            pe.add(
                    displayValue,
                    PropertyUtils.toObject ("metric", type, "/Performance Monitor/CPU_Summary/Busy", false));
        } else if (type == 24) {
            pe.add(
                    displayValue,
                    PropertyUtils.toObject ("objects", type, "", false));
        } else if (type == 22) {
            pe.add(
                    displayValue,
                    PropertyUtils.toObject ("object-type", type, "/system", false));
        } else {
            pe.add(displayValue, "undefined");
        }

        return pe;
    }

    /**
     * Compares each value by identity or equals, in map order; a null argument never matches.
     */
    public boolean containsValue(Object value) {
        if (value == null) {
            return false;
        }
        for (Object v : this.values.values()) {
            if (value == v || value.equals(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on the first entry whose value matches origValue and then returns true; returns
     * false when origValue is null or no entry matches.
     */
    public boolean replaceValue(Object origValue, Object newValue) {
        if (origValue == null) {
            return false;
        }
        Iterator<Map.Entry<String, Object>> entryIter = this.values.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<String, Object> e = entryIter.next();
            if (e.getValue() == origValue || e.getValue().equals(origValue)) {
                if (newValue == null) {
                    // simply remove the old value
                    entryIter.remove();
                } else {
                    // if the display value equals the original value then use the new value's toString
                    if (e.getKey().equals(origValue.toString())) {
                        // Removing and re-putting moves the entry to the end of the order. For
                        // example, display "5" for value 5 replaced by 7 becomes display "7"
                        // placed last, or it overwrites an existing "7" entry in place.
                        entryIter.remove();
                        values.put(newValue.toString(), newValue);
                    } else if (newValue instanceof Metric) {
                        entryIter.remove();
                        values.put(UIUtils.getMetricDisplayName((Metric) newValue), newValue);
                    } else {
                        // Any other replacement keeps its own display text and position and swaps
                        // only the value.
                        e.setValue(newValue);
                    }
                }

                // Returning at once matters, because values.put may have changed the map, and the
                // iterator must not be used after that.
                return true;
            }
        }

        return false;
    }

    public ObjectType getObjectType() {
        return objectType;
    }
}
