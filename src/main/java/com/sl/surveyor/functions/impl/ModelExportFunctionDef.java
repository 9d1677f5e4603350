/*
 * Declares the export function that turns any Data input into Html. It takes a system-type object,
 * a time interval, a workload set, an optional summary type and a text-only flag, and
 * createInstance hands these definitions to a new ModelExportFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ModelExportFunctionDef extends SimpleFunctionDef {

    public ModelExportFunctionDef() {
        this("ModelExportFunction");
    }

    public ModelExportFunctionDef(String name) {
        super(name);
        this.transformations.add(new FunctionTransformation(new Class[]{Data.class}, Html.class));
        // The object property is added here so that getProperty("object") on the next line can
        // find it and limit it to system objects.
        this.getProperties().add(new PropertyDef("object", PropertyDef.ANOBJECT, true, true));
        this.getProperty("object").setObjectType(ObjectType.SYSTEM);
        this.propDefs.add(new PropertyDef("interval", PropertyDef.TIME_INTERVAL, true, true));
        this.propDefs.add(new PropertyDef("workload-set", PropertyDef.SELECT, true, true));
        PropertyDef summPD = new PropertyDef("summary-type", PropertyDef.SUMMARY, true, false);
        // When a "__summary" enum is registered it becomes the preset value of summary-type;
        // otherwise the property is added with no value.
        PropEnum summEnum = PropertyDef.getEnum("__summary");
        if(summEnum != null) {
            summPD.setPropertyValue(summEnum);
        }
        this.propDefs.add(summPD);
        // text-only defaults to false when the caller gives no value.
        this.propDefs.add(new PropertyDef("text-only", PropertyDef.BOOLEAN, false, false, Boolean.valueOf(false)));
    }
    
    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        return new ModelExportFunction(inputs, props, this);
    }
}
