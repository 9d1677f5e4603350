package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Evaluates its single input and stores the result in a per-context cache under the key property,
 * then returns the result unchanged.
 */
public class SaveFunction extends SimpleFunction {
    public static final String KEY = "key";

    public SaveFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    @SuppressWarnings("rawtypes")
	@Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        //evaluate our input
        Data ret = null;
        try {
            // Only the first input is evaluated. An EvaluationException here leaves ret null,
            // which the cache treats as "no value".
            ret = inputs.get(0).evaluate(evalContext, getViewLogger());
        } catch (EvaluationException e) {
            //this is OK and means that we need to cache null
        }
        // The cache lives in the evaluation context, so every save in the same context shares it.
        // The first save to run creates it.
        Cache cache = (Cache)evalContext.get("__cache");
        if (cache == null) {
            cache = new Cache();
            evalContext.put("__cache", cache);
        }

        //get the key we should save it under
        String key = getPropString(KEY, evalContext);

        //see if there's a group + object to apply to the template
        Properties p = new Properties();
        Object prop = evalContext.get("group");
        if (prop != null) {
            p.put("group", prop.toString());
        }
        AnObject obj = (AnObject)evalContext.get("object");
        if (obj != null) {
            p.put("object", obj.toString());
            // The object is also exposed under its type's name, so a template can refer to it by
            // type as well as by "object".
            p.put(obj.getType().getName(), obj.toString());
        }

        //apply the key as a template so we can include group/object if we want to...
        if (p.size() > 0) {
            key = StringUtils.applyTemplate(key, "data_name_template", p);
        }

        //now store it in our cache, or drop the entry for a null result
        if (ret == null) {
            // A failed or null input removes any earlier entry for this key, so no older value
            // stays behind.
            cache.remove(key);
        } else {
            cache.put(key, ret);
        }

        return ret;
    }

    @Override
    public String getName() {
        return "save";
    }
}
