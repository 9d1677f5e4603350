/*
 * Declares a chart function that turns series, series arrays, tables, table arrays or category
 * data into Html, and lists the chart options it accepts, from chart type and labels to colors,
 * fonts and padding. Select options take their allowed values from constants on HighChart and
 * AnChart, so changing those arrays changes what can be chosen here. createInstance hands the
 * inputs, the resolved properties and this definition to a new IChartFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.SingleOptionPropertyDef;
import com.sl.surveyor.report.AnChart;
import com.sl.surveyor.report.HighChart;

import java.util.List;
import java.util.Map;

public class IChartFunctionDef extends SimpleFunctionDef
{
	public IChartFunctionDef()
	{
		this("IChartFunction");
	}

	public IChartFunctionDef(String name) {
		super(name);
		// Each transformation pairs an ordered list of input types with the output type. Series
		// and series arrays may be combined as one or two inputs in any order, tables and table
		// arrays are accepted only alone, and category data alone or as a pair.
		transformations.add(new FunctionTransformation(new Class[] {Series.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {Series.class,Series.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {Series.class,SeriesArray.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class,SeriesArray.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class,Series.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {TableData.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {TableArray.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {CategoryData.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {CategoryData.class,CategoryData.class},Html.class));

		// chart-type is the only property here built with its first flag set, and its choices come
		// from HighChart.TYPE_ALL.
		PropertyDef pd = new PropertyDef("chart-type",PropertyDef.SELECT,true,false);
		pd.setOptions(HighChart.TYPE_ALL);
		propDefs.add(pd);
		// interval is a single-option property whose values come from AnChart.INTERVAL_ALL, unlike
		// the HighChart-backed selects around it.
		propDefs.add(new SingleOptionPropertyDef("interval",false,false,"selection",AnChart.INTERVAL_ALL));
		propDefs.add(new PropertyDef("size",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("title",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("subtitle",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("x-label",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("y-label",PropertyDef.STRING,false,false));
		// The variable pd is reused for each select property, so each one must be added to
		// propDefs before pd is reassigned.
		pd = new PropertyDef("legend",PropertyDef.SELECT,false,false);
		pd.setOptions(HighChart.LEGEND_ALL);
		propDefs.add(pd);
		propDefs.add(new PropertyDef("legend-key",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("y-scale",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("display-values",PropertyDef.BOOLEAN,false,false));
		propDefs.add(new PropertyDef("display-data",PropertyDef.BOOLEAN,false,false));
		propDefs.add(new PropertyDef("shapes",PropertyDef.BOOLEAN,false,false));
		pd = new PropertyDef("line-width",PropertyDef.SELECT,false,false);
		pd.setOptions(HighChart.LINE_WIDTH_ALL);
		propDefs.add(pd);
		propDefs.add(new PropertyDef("background-color",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("series-colors",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("multiple-types",PropertyDef.STRING,false,false));
		pd = new PropertyDef("multiple-axes",PropertyDef.SELECT,false,false);
		pd.setOptions(HighChart.MULTIPLE_AXES_ALL);
		propDefs.add(pd);
		propDefs.add(new PropertyDef("banding",PropertyDef.PLAIN_TEXT,false,false));
		propDefs.add(new PropertyDef("breaks",PropertyDef.BOOLEAN,false,false));
		// sort is the only select here with a default, none, and it draws its options from AnChart
		// rather than HighChart.
		pd = new PropertyDef("sort",PropertyDef.SELECT,false,false,"none");
		pd.setOptions(AnChart.SORT_ALL);
		propDefs.add(pd);
		propDefs.add(new PropertyDef("rotation",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("heat-grid",PropertyDef.BOOLEAN,false,false));
		propDefs.add(new PropertyDef("heat-colors",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("border",PropertyDef.BOOLEAN,false,false));
		propDefs.add(new PropertyDef("title-font", PropertyDef.STRING, false, false));
		propDefs.add(new PropertyDef("font",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("point-padding",PropertyDef.STRING,false,false));
		propDefs.add(new PropertyDef("group-padding",PropertyDef.STRING,false,false));

		// regression is the only boolean option given an explicit default, Boolean.FALSE.
		propDefs.add(new PropertyDef("regression", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));

		pd = new PropertyDef("title-align",PropertyDef.SELECT,false,false);
		pd.setOptions(HighChart.TITLE_ALIGN_ALL);
		propDefs.add(pd);


	}

	public Function createInstance(List<Function> inputs,Map<String,PropertyDef> props)
	{
		return new IChartFunction(inputs,props,this);
	}
}
