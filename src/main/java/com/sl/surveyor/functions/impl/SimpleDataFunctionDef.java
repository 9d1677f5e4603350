package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.ui.UIUtils;

import java.util.Collections;

/**
 * Declares the property set shared by data-function definitions: time interval, a maxdays limit,
 * caching, object type, datatype inclusion and exclusion, module, summary type, metric handling,
 * day skipping, request variables, table merging and datasource selection. Subclasses supply only
 * the definition's name to this constructor.
 */
public abstract class SimpleDataFunctionDef extends SimpleFunctionDef {
    public SimpleDataFunctionDef(String name) {
        super(name);

        propDefs.add(new PropertyDef("interval", PropertyDef.TIME_INTERVAL, true, true));
        propDefs.add(new PropertyDef("maxdays", PropertyDef.INTEGER, false, false));

        propDefs.add(new BooleanPropertyDef("no-data-cache", false, false, false));

        propDefs.add(new PropertyDef("object-type", PropertyDef.TOP_LEVEL_TYPE, true, true));

        PropertyDef pd = new PropertyDef("include-datatypes", PropertyDef.MULTISELECT, true, false);
        //the options cover all datatypes
        pd.setOptions(SimpleDataFunction.DATATYPE_ALL);
        propDefs.add(pd);
        pd = new PropertyDef("exclude-datatypes", PropertyDef.MULTISELECT, false, false);
        pd.setOptions(SimpleDataFunction.DATATYPE_ALL);
        propDefs.add(pd);

        //module selection
        PropertyDef modulePD = new PropertyDef("module", PropertyDef.SELECT, false, false);
        // The module list starts with no options.
        modulePD.setOptions(Collections.emptySet());
        propDefs.add(modulePD);

        PropertyDef summPD = new PropertyDef("summary-type", PropertyDef.SUMMARY, true, true);

        // Uses the "__summary" enum as the value only when one is registered; otherwise
        // summary-type starts without a value.
        PropEnum summEnum = PropertyDef.getEnum("__summary");
        if (summEnum != null) {
            summPD.setPropertyValue(summEnum);
        }
        propDefs.add(summPD);

        //a basic level of metric support
        pd = new PropertyDef("metric-support", PropertyDef.SELECT, false, false, "on");
        // metric-support starts as "on" with METRIC_BASIC as its choices.
        pd.setOptions(UIUtils.METRIC_BASIC);
        propDefs.add(pd);

        propDefs.add(new PropertyDef("metric-name", PropertyDef.STRING, false, false));

        //skipping days - none is default...
        PropertyDef sd = new PropertyDef("skip-days", PropertyDef.SELECT, false, false);
        // skip-days gets "none" through setDefaultValue rather than through the constructor
        // argument used by metric-support and merge-table-data.
        sd.setDefaultValue("none");
        sd.setOptions(SimpleDataFunction.SKIP_DAY_OPTIONS);
        propDefs.add(sd);

        propDefs.add(new PropertyDef("request-variables", PropertyDef.STRING, false, false));

        propDefs.add(new PropertyDef("merge-table-data", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));

        PropertyDef dsso = new PropertyDef("datasource-selection-criteria", PropertyDef.SELECT, false, false);
        dsso.setOptions(SimpleDataFunction.DATASOURCE_SELECTION_CRITERIA_OPTIONS);
        propDefs.add(dsso);
    }
}
