package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.ui.UIUtils;

import java.util.Collections;

/**
 * Abstract; every subclass gets this full property set from the constructor.
 */
public abstract class SimpleDataFunctionDef extends SimpleFunctionDef {
    public SimpleDataFunctionDef(String name) {
        super(name);

        propDefs.add(new PropertyDef("interval", 4, true, true));
        propDefs.add(new PropertyDef("maxdays", 1, false, false));

        propDefs.add(new BooleanPropertyDef("no-data-cache", false, false, false));

        propDefs.add(new PropertyDef("object-type", 23, true, true));

        // include-datatypes and exclude-datatypes share the same option list of all datatypes.
        PropertyDef pd = new PropertyDef("include-datatypes", 14, true, false);
        //the options cover all datatypes
        pd.setOptions(SimpleDataFunction.DATATYPE_ALL);
        propDefs.add(pd);
        pd = new PropertyDef("exclude-datatypes", 14, false, false);
        pd.setOptions(SimpleDataFunction.DATATYPE_ALL);
        propDefs.add(pd);

        //module selection
        PropertyDef modulePD = new PropertyDef("module", 13, false, false);
        // Module options start out empty here.
        modulePD.setOptions(Collections.emptySet());
        propDefs.add(modulePD);

        PropertyDef summPD = new PropertyDef("summary-type", 17, true, true);

        PropEnum summEnum = PropertyDef.getEnum("__summary");
        // summary-type gets a value only when the "__summary" enum is registered; otherwise it has
        // none.
        if (summEnum != null) {
            summPD.setPropertyValue(summEnum);
        }
        propDefs.add(summPD);

        //a basic level of metric support
        pd = new PropertyDef("metric-support", 13, false, false, "on");
        pd.setOptions(UIUtils.METRIC_BASIC);
        propDefs.add(pd);

        propDefs.add(new PropertyDef("metric-name", 0, false, false));

        //skipping days - none is default...
        PropertyDef sd = new PropertyDef("skip-days", 13, false, false);
        // skip-days defaults to "none" through setDefaultValue rather than a constructor argument.
        sd.setDefaultValue("none");
        sd.setOptions(SimpleDataFunction.SKIP_DAY_OPTIONS);
        propDefs.add(sd);

        propDefs.add(new PropertyDef("request-variables", 0, false, false));

        propDefs.add(new PropertyDef("merge-table-data", 8, false, false, Boolean.FALSE));

        PropertyDef dsso = new PropertyDef("datasource-selection-criteria", 13, false, false);
        dsso.setOptions(SimpleDataFunction.DATASOURCE_SELECTION_CRITERIA_OPTIONS);
        propDefs.add(dsso);
    }
}
