/*
 * Describes the chart function to the rest of the framework. The constructor fills the inherited
 * transformations list with every input signature that can be drawn and the inherited propDefs
 * list with every chart setting, including their kinds, flags, defaults and allowed options.
 * createInstance then binds a ChartFunction to the caller's inputs and chosen property values. The
 * definition itself is passed along, so each instance can reach this metadata at evaluation time.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.SingleOptionPropertyDef;
import com.sl.surveyor.report.AnChart;

import java.util.List;
import java.util.Map;

public class ChartFunctionDef extends SimpleFunctionDef {

    /**
     * The no-argument form registers the definition under the default name "ChartFunction".
     */
    public ChartFunctionDef() {
        this("ChartFunction");
    }

    public ChartFunctionDef(String name) {
        super(name);
        // Each transformation pairs an ordered array of input classes with the type it yields, and
        // every signature here yields Html. The accepted signatures are one or two
        // Series/SeriesArray inputs in any mix, one TableData, one TableArray, or one or two
        // CategoryData. Order inside an array is significant, which is why (Series, SeriesArray)
        // and (SeriesArray, Series) are listed separately.
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.Series.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.Series.class, com.sl.surveyor.data.Series.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.Series.class, com.sl.surveyor.data.SeriesArray.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.SeriesArray.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.SeriesArray.class, com.sl.surveyor.data.SeriesArray.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.SeriesArray.class, com.sl.surveyor.data.Series.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.TableData.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.TableArray.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.CategoryData.class }, Html.class));
        this.transformations.add(new FunctionTransformation(new Class[] { com.sl.surveyor.data.CategoryData.class, com.sl.surveyor.data.CategoryData.class }, Html.class));
  
        // "type" is the only property built here with the third constructor flag set to true; all
        // the others pass false, false.
        this.propDefs.add(new PropertyDef("type", PropertyDef.STRING, true, false));
        this.propDefs.add(new PropertyDef("title", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("size", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("bgcolor", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("shared-axis", PropertyDef.BOOLEAN, false, false));
        this.propDefs.add(new PropertyDef("scales", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("y-labels", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("x-label", PropertyDef.STRING, false, false));
        // SELECT properties take their default as the fifth argument, for example "bottom" for
        // legend, and get their allowed values from an AnChart constant through setOptions. The
        // local pd is reused for each select property, which is safe only because each one is
        // added to propDefs before pd is reassigned.
        PropertyDef pd = new PropertyDef("legend", PropertyDef.SELECT, false, false, "bottom");
        pd.setOptions(AnChart.LEGEND_ALL);
        this.propDefs.add(pd);
        this.propDefs.add(new PropertyDef("fontsize", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("display-data", PropertyDef.BOOLEAN, false, false));
        this.propDefs.add(new PropertyDef("legend-key", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("shapes", PropertyDef.BOOLEAN, false, false));
        this.propDefs.add(new PropertyDef("breaks", PropertyDef.BOOLEAN, false, false));
        // interval is built with SingleOptionPropertyDef, which takes its default "selection" and
        // its option set AnChart.INTERVAL_ALL in the constructor instead of through setOptions.
        this.propDefs.add(new SingleOptionPropertyDef("interval", false, false, "selection", AnChart.INTERVAL_ALL));
        this.propDefs.add(new PropertyDef("transparency", PropertyDef.STRING, false, false));
        pd = new PropertyDef("missing-data", PropertyDef.SELECT, false, false, "continue");
        pd.setOptions(AnChart.MISSING_ALL);
        this.propDefs.add(pd);
        this.propDefs.add(new PropertyDef("series-colors", PropertyDef.STRING, false, false));
        // match-trend, regression and bar-gaps are the booleans given an explicit default, TRUE
        // for the first and FALSE for the other two; the remaining booleans pass no default.
        this.propDefs.add(new PropertyDef("match-trend", PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
        pd = new PropertyDef("align-data", PropertyDef.SELECT, false, false, "left");
        pd.setOptions(AnChart.ALIGN_ALL);
        this.propDefs.add(pd);
        this.propDefs.add(new PropertyDef("regression", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
        this.propDefs.add(new PropertyDef("bar-gaps", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
        this.propDefs.add(new PropertyDef("fill-shapes", PropertyDef.BOOLEAN, false, false));
        this.propDefs.add(new PropertyDef("date-format", PropertyDef.STRING, false, false));
        // date-orientation and chart-orientation draw on the same AnChart.ORIENTATION_ALL option
        // set but default to "horizontal" and "vertical" respectively.
        pd = new PropertyDef("date-orientation", PropertyDef.SELECT, false, false, "horizontal");
        pd.setOptions(AnChart.ORIENTATION_ALL);
        this.propDefs.add(pd);
        this.propDefs.add(new PropertyDef("use-primary-axis", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("use-secondary-axis", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("tick-size", PropertyDef.STRING, false, false));
        pd = new PropertyDef("sort", PropertyDef.SELECT, false, false, "value");
        pd.setOptions(AnChart.SORT_ALL);
        this.propDefs.add(pd);
        this.propDefs.add(new PropertyDef("subtitle", PropertyDef.STRING, false, false));
        // data-style, chart-style and banding are the only properties of kind PLAIN_TEXT; every
        // other free-form setting is STRING.
        this.propDefs.add(new PropertyDef("data-style", PropertyDef.PLAIN_TEXT, false, false));
        this.propDefs.add(new PropertyDef("chart-style", PropertyDef.PLAIN_TEXT, false, false));
        pd = new PropertyDef("chart-orientation", PropertyDef.SELECT, false, false, "vertical");
        pd.setOptions(AnChart.ORIENTATION_ALL);
        this.propDefs.add(pd);
        this.propDefs.add(new PropertyDef("thumbnail-size", PropertyDef.STRING, false, false));
        this.propDefs.add(new PropertyDef("banding", PropertyDef.PLAIN_TEXT, false, false));
        pd = new PropertyDef("plot-order", PropertyDef.SELECT, false, false, "forward");
        pd.setOptions(AnChart.ORDER_ALL);
        this.propDefs.add(pd);
    }

    /**
     * The instance receives this definition as well as the inputs and chosen properties.
     */
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        return new ChartFunction(inputs, props, this);
    }
}
