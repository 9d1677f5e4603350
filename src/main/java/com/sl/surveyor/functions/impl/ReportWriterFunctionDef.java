/*
 * Declares the ReportWriter function, which accepts one to four inputs of any Data type and
 * produces Html. It lists the properties that ReportWriterFunction reads, with their types,
 * options and defaults, and creates instances bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.ChartImageQuality;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.SingleOptionPropertyDef;
import com.sl.surveyor.utils.PD4MLUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

 /**
  * The function definition for the report writer function.
  */
 public class ReportWriterFunctionDef extends SimpleFunctionDef
 {
    public ReportWriterFunctionDef()
    {
        this("ReportWriter");
    }

     public ReportWriterFunctionDef(String name)
     {
         super(name);

        // One transformation per input count, from one to four, each yielding Html.
        this.transformations.add(new FunctionTransformation(new Class[] { Data.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { Data.class, Data.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { Data.class, Data.class, Data.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { Data.class, Data.class, Data.class, Data.class }, Html.class));


        this.propDefs.add(new PropertyDef("library-template", PropertyDef.LIBRARY_TEMPLATE, false, false));
        // A new report's template defaults to the %auto_layout% text.
        this.propDefs.add(new PropertyDef(ReportWriterFunction.TEMPLATE, PropertyDef.HTML, false, true, "%auto_layout%"));
        this.propDefs.add(new PropertyDef(ReportWriterFunction.FILE, PropertyDef.STRING, false, false));

        this.propDefs.add(new PropertyDef(ReportWriterFunction.PAGE_HTML_WIDTH, PropertyDef.INTEGER, false, false));
        // The options are the names of ChartImageQuality.STANDARD and HIGH, kept in sorted order.
        TreeSet<String> imageQualOptions = new TreeSet<String>(Arrays.asList(ChartImageQuality.STANDARD.toString(), ChartImageQuality.HIGH.toString()));
        this.propDefs.add(new SingleOptionPropertyDef(ReportWriterFunction.CHART_IMAGE_QUALITY, true, false, null, imageQualOptions));

        this.propDefs.add(new PropertyDef(ReportWriterFunction.CHART_INTERACTIVE_FLOAT, PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
        PropertyDef exportProp = new PropertyDef(ReportWriterFunction.EXPORT, PropertyDef.SELECT, false, false);
        // ReportWriterFunction's constructor needs this property to exist, and it leaves none,
        // excel and csv as set while replacing other preset values.
        exportProp.setOptions(new TreeSet(Arrays.asList("none","page","fragment", "excel", "csv")));

        this.propDefs.add(exportProp);
        PropertyDef pageSize=new PropertyDef(ReportWriterFunction.PAGE_SIZE, PropertyDef.SELECT, false, false);
        pageSize.setOptions(PD4MLUtils.getPageSizeNames());
        this.propDefs.add(pageSize);

        PropertyDef pageOrientation=new PropertyDef(ReportWriterFunction.PAGE_ORIENTATION, PropertyDef.SELECT, false, false);
        pageOrientation.setOptions(new TreeSet(Arrays.asList("portrait","landscape")));
        this.propDefs.add(pageOrientation);


        // Defaults to true, matching evaluateEx treating a missing value as true.
        this.propDefs.add(new PropertyDef(ReportWriterFunction.BREAK_AFTER_OUTPUT, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));

        this.propDefs.add(new PropertyDef(ReportWriterFunction.PROP_DEF_AUTO_REFRESH_SECONDS, PropertyDef.INTEGER, false, false, Integer.valueOf(60)));

     }

     @Override
     public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
     {
         // The props map handed in is changed by the constructor, which rewrites the export and
         // template values.
         return new ReportWriterFunction(inputs, props, this);
     }

 }
