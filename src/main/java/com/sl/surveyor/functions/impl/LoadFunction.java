/*
 * Fetches a stored Data value from a cache held in the evaluation context under "__cache", looking
 * it up by the "key" property. Before the lookup, the key is filled in as a template from the
 * context's group and object. When "remove" is true, the entry is taken out of the cache and
 * returned directly; otherwise the copy() of the cached value is returned. With no cache present,
 * it logs a warning showing the context without "__variables" and returns null.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LoadFunction extends SimpleDataFunction {
    private static final Logger logger = Logger.getLogger(LoadFunction.class);

    /**
     * The given inputs are dropped and an empty list is passed up, matching the zero-input
     * transformations that LoadFunctionDef registers.
     */
    public LoadFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef) {
        super(new ArrayList<Function>(), props, functionDef);
    }

    public final static String KEY = "key";
    public final static String REMOVE = "remove";

    public Data evaluateEx(Map evalContext) throws EvaluationException {
        Data ret = null;
        Cache cache = (Cache) evalContext.get("__cache");
        String key = (String) getPropertyValue(KEY);

        // The object's string is stored both under "object" and under its type's name; for
        // example, an object of type "host" fills both {object}-style and {host}-style slots.
        Properties templateProps = new Properties();
        Object group = evalContext.get("group");
        if (group != null) {
            templateProps.put("group", group.toString());
        }
        AnObject object = (AnObject) evalContext.get("object");
        if (object != null) {
            templateProps.put("object", object.toString());
            templateProps.put(object.getType().getName(), object.toString());
        }
        // The template is applied only when the context supplied at least one value, so otherwise
        // the key keeps its literal text.
        if (templateProps.size() > 0) {
            key = StringUtils.applyTemplate(key, "data_name_template", templateProps);
        }

        if (cache == null) {
            HashMap<String, Object> evalContextCopy = null;
            // The cast needs the context to be a HashMap. Removing "__variables" from the shallow
            // clone keeps the logged text short without altering the caller's context.
            evalContextCopy = (HashMap) ((HashMap) evalContext).clone();
            evalContextCopy.remove("__variables");
            logger.warn("cache==null for <load key='" + key + "'>\n"
                    + "          evalContext : " + evalContextCopy);
        } else if (getPropBoolean(REMOVE, evalContext)) {
            ret = cache.remove(key);
        } else {
            ret = cache.get(key);
            if (ret != null) {
                // Returns ret.copy() rather than the stored object; a missing key leaves ret null.
                ret = ret.copy();
            }
        }
        return ret;
    }

    /**
     * The declared result is the general Data class, since a cache entry can hold any kind of
     * data.
     */
    public Collection<? extends Class<? extends Data>> getResultType() {
        return Arrays.asList(Data.class);
    }

    public String getName() {
        return "load";
    }
}
