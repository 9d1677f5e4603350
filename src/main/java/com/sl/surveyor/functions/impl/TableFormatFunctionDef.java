/*
 * Declares the table-format function: the input types it turns into Html, the properties it reads
 * with their types and defaults, and a factory that binds each new TableFormatFunction to this
 * definition. The property names are the constants defined on TableFormatFunction, so the two
 * classes must stay in step.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.util.Utils;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * This provides an html table from the given data.
 *
 */
public class TableFormatFunctionDef extends SimpleFunctionDef
{
	//--------------------------------------------------------------------------
	public TableFormatFunctionDef()
	{
		this("TableFormat");
	}
	public TableFormatFunctionDef(String name)
	{
		super(name);
		this.name=name;

		// Every supported input type maps to Html; CategoryArray is included here and is collapsed
		// into a single category table at evaluation time.
		transformations.add(new FunctionTransformation(new Class[]{CategoryData.class}, Html.class));
		transformations.add(new FunctionTransformation(new Class[]{CategoryArray.class}, Html.class));
		transformations.add(new FunctionTransformation(new Class[]{Series.class}, Html.class));
		transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, Html.class));
		transformations.add(new FunctionTransformation(new Class[]{MultiSeriesArray.class}, Html.class));
		transformations.add(new FunctionTransformation(new Class[]{TableData.class}, Html.class));
		transformations.add(new FunctionTransformation(new Class[]{TableArray.class}, Html.class));

		// Colours and icons have no default, which makes the matching style scripts null unless
		// they are set.
		PropertyDef pd=new PropertyDef(TableFormatFunction.COLOURS, PropertyDef.STRING, false, false);
		propDefs.add(pd);
		pd = new PropertyDef(TableFormatFunction.ICONS, PropertyDef.STRING, false, false);
		propDefs.add(pd);
		propDefs.add(new PropertyDef(TableFormatFunction.NO_DATA, PropertyDef.STRING, false, false,"No Data Found"));
		// The number format only reaches the table script when the property's mode is PRESET.
		propDefs.add(new PropertyDef(TableFormatFunction.NUMBER_FORMAT, PropertyDef.STRING, false, false,"0.00"));
		propDefs.add(new PropertyDef(TableFormatFunction.DATE_FORMAT, PropertyDef.STRING, false, false));
		propDefs.add(new PropertyDef(TableFormatFunction.HEADING, PropertyDef.STRING, false, false));
		propDefs.add(new PropertyDef(TableFormatFunction.RAW, PropertyDef.BOOLEAN, false, false,Boolean.FALSE));
		propDefs.add(new PropertyDef(TableFormatFunction.TRANSPOSE, PropertyDef.BOOLEAN, false, false,Boolean.FALSE));
		propDefs.add(new PropertyDef(TableFormatFunction.DELIMITER, PropertyDef.STRING, false, false));
		propDefs.add(new PropertyDef(TableFormatFunction.SORT, PropertyDef.STRING, false, false));
		propDefs.add(new PropertyDef(TableFormatFunction.SUPPRESS_ZERO, PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
		// Blank cells default to being treated as zero, and column names are shown by default.
		propDefs.add(new PropertyDef(TableFormatFunction.BLANK_AS_ZERO, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
		propDefs.add(new PropertyDef(TableFormatFunction.DISPLAY_COLUMN_NAMES, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
		propDefs.add(new PropertyDef(TableFormatFunction.HIDE_COLUMNS, PropertyDef.STRING, false, false));

		// Both break counts default to Integer.MAX_VALUE.
		propDefs.add(new PropertyDef(TableFormatFunction.COLUMNS_BEFORE_BREAK, PropertyDef.INTEGER, false, false,Integer.MAX_VALUE));
		propDefs.add(new PropertyDef(TableFormatFunction.ROWS_BEFORE_BREAK, PropertyDef.INTEGER, false, false,Integer.MAX_VALUE));
		propDefs.add(new PropertyDef(TableFormatFunction.SIMPLE_LINKS, PropertyDef.STRING,false,false));
		PropertyDef breakPriorityDef=new PropertyDef(TableFormatFunction.BREAK_PRIORITY, PropertyDef.SELECT, false, false, TableData.TableSegment.ROWS.name());
		// The select options are the TableSegment constant names, which matches the upper-cased
		// valueOf lookup in buildOptionsFromContext.
		breakPriorityDef.setOptions(Utils.enumToNames(EnumSet.allOf(TableData.TableSegment.class)));
		propDefs.add(breakPriorityDef);
	}

	/**
	 * Creates an instance of a TableFormat function
	 */
	@Override
	public Function createInstance(List<Function> inputs, Map<String,PropertyDef>props)
	{
		// Every instance shares this definition and receives the caller's inputs and property map.
		return new TableFormatFunction(inputs, props, this);
	}
}
