/*
 * Converts the single input's data into a table and renders it as an HTML fragment. evaluateEx
 * first evaluates input 0 and builds FormatOptions from the properties and the evaluation context.
 * It then picks a conversion based on the runtime type of the data and adds cell and table style
 * scripts built from the colour, icon and format properties. Finally it drops hidden columns and
 * hands the table to HtmlRenderer. Sorting is applied exactly once: to a Series before conversion,
 * or to the finished table otherwise.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.FormatOptions;
import com.sl.surveyor.report.HtmlRenderer;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This creates an html representation of a table.
 * Any suitable input is first converted to a table.
 */
public class TableFormatFunction extends SimpleFunction
{
	/**
	 * Shared by evaluateEx for failure reports and by getSuppressCols for column entries that
	 * cannot be parsed.
	 */
	private static final Logger logger = Logger.getLogger(TableFormatFunction.class.getName());
	private static final String ONE_INPUT_FUNCTION_MSG = "This function must contain one and only one input function.";

	public static final String HIDE_COLUMNS = "hide-columns";
	public static final String DISPLAY_COLUMN_NAMES = "display-column-names";
	public static final String COLOURS = "colours";
	public static final String ICONS = "icons";
	public static final String NO_DATA = "no-data-msg";
	public static final String NUMBER_FORMAT = "number-format";
	public static final String DATE_FORMAT = "date-format";

	public static final String HEADING = "heading";
	public static final String RAW = "raw";
	public static final String TRANSPOSE = "transpose";
	public static final String DELIMITER = "delimiter";
	public static final String SORT = "sort";
	public static final String SUPPRESS_ZERO = "suppress-zero";
	public static final String BLANK_AS_ZERO = "blank-as-zero";
	public static final String COLUMNS_BEFORE_BREAK = "columns-before-break";
	public static final String ROWS_BEFORE_BREAK = "rows-before-break";
	public static final String BREAK_PRIORITY = "break-priority";
	public static final String SIMPLE_LINKS = "simple-links";

	//--------------------------------------------------------------------------
	public TableFormatFunction(List<Function> inputs, Map<String,PropertyDef>props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	@SuppressWarnings("PMD.CloseResource,PMD.AvoidInstantiatingObjectsInLoops")
	public Data evaluateEx(Map context) throws EvaluationException
	{
		// Evaluation of the input and building the options happen before the try block, so
		// exceptions from them propagate without being wrapped below.
		Data data = inputs.get(0).evaluate(context, getViewLogger());
		FormatOptions opts=buildOptionsFromContext(context);
		try
		{
			String sort = getPropString(SORT, context);

			// Null or empty input yields a paragraph holding the no-data message, which defaults
			// to "No Data Found" in the definition.
			if( data==null || !data.hasData())
			{
				return new Html("", null, null, "", "<p class='rawdata'>" + opts.nodata + "</p>");
			}

			TableData table=null;
			String dateFormatStr=getPropString(DATE_FORMAT, context);
			DateFormat df=null;
			// The date format is passed to the Series conversions only when transposing; otherwise
			// it only reaches the table style script further down.
			if( opts.transpose && dateFormatStr!=null)
				df=new SimpleDateFormat(dateFormatStr);

			if(data instanceof CategoryData)
			{
				table=DataUtils.toTable((CategoryData)data, opts);
			}
			else
				if( data instanceof Series)
				{
					// A Series is sorted itself, and sort is cleared so the table-level sort
					// further down is skipped for it.
					if(sort!=null)
					{
						((Series)data).sort(sort);
						sort=null;
					}

					table=DataUtils.toTable((Series)data, opts, df);
				}
				else
					if( data instanceof SeriesArray)
					{
						table=DataUtils.toTable((SeriesArray)data, opts, df);
					}
					else
						if( data instanceof MultiSeriesArray)
						{
							// Nested arrays are flattened into a single SeriesArray by
							// getAllSeries before conversion.
							table=DataUtils.toTable(getAllSeries(data, new SeriesArray(data.getName())), opts, df);
						}
						else
							if( data instanceof TableData)
							{
								table=(TableData)data;
							}
							else
								if( data instanceof TableArray)
								{
									table=(TableData)DataUtils.collapse((TableArray)data);
								}
								else
									if( data instanceof CategoryArray)
									{
										CategoryData catdata = ((CategoryArray) data).collapseContents();
										table=DataUtils.toTable(catdata, opts);
									}
									else
									{
										// Any other input type returns a message instead of a
										// table, so table is non-null from here on.
										return new Html("", null, null, "", "Input type not supported.");
									}

			// Colour and icon specifications each become a script that sets bgColor or icon from
			// the cell's value; a null property yields a null script.
			table.addCellStyleScript(convertRangesIntoScriptCondition(getPropString(COLOURS, context), "value", "bgColor"));
			table.addCellStyleScript(convertRangesIntoScriptCondition(getPropString(ICONS, context), "value", "icon"));

			if( sort!=null)
				table.sort(sort);

			PropertyDef suppressZeroPD = getProperty(SUPPRESS_ZERO);
			// Only a PRESET mode emits the setting, so otherwise no suppressZero assignment is
			// added to the script.
			if( suppressZeroPD.getMode()==PropertyMode.PRESET)
				table.addTableStyleScript("suppressZero = " + (Boolean)suppressZeroPD.getPropertyValue());

			PropertyDef blankAsZeroPD = getProperty(BLANK_AS_ZERO);
			if( blankAsZeroPD.getMode()==PropertyMode.PRESET)
				table.addTableStyleScript("blankAsZero = " + (Boolean)blankAsZeroPD.getPropertyValue());

			if( dateFormatStr!=null)
				table.addTableStyleScript("dateFormat = '" + dateFormatStr + "'");

			PropertyDef numberFormatPD = getProperty(NUMBER_FORMAT);
			if( numberFormatPD.getMode()==PropertyMode.PRESET)
				table.addTableStyleScript("numberFormat = '" + numberFormatPD.getPropertyValue() + "'");

			// Hidden columns are removed last, after styles and sorting have been attached to the
			// full table.
			table=table.suppressData(getSuppressCols(opts), opts.transpose);

			Html ret=new Html("");
			ret.setBodySection(HtmlRenderer.render(table, opts, getViewLogger()));
			// The result is marked for export as a fragment rather than a full page.
			ret.setProperty("export", "fragment");
			return ret;
		}
		catch (Exception e)
		{
			// An evaluation interrupted by InterruptedException is rethrown unchanged so
			// cancellation reaches the caller; every other failure is logged and wrapped with its
			// message.
			if( e instanceof EvaluationException && e.getCause() instanceof InterruptedException)
				throw (EvaluationException)e;

			logger.debug("Error Processing Table:",e);

			if(logger.isInfoEnabled())
					logger.info("Error Processing Table:" + e.getMessage());

			throw new EvaluationException(this,"An Error Occurred Processing the Request - \"" + e.getMessage() + "\"");
		}
	}

	/**
	 * Builds the FormatOptions object from properties/model values
	 */
	private FormatOptions buildOptionsFromContext(Map evalContext) throws EvaluationException
	{
		// Collects every table-format property into one FormatOptions object, with the heading
		// expanded as a template over the context values.
		FormatOptions options=new FormatOptions();

		options.formatting=!getPropBoolean(RAW, evalContext);
		options.displayColumnNames=getPropBoolean(DISPLAY_COLUMN_NAMES, evalContext);
		options.transpose=getPropBoolean(TRANSPOSE, evalContext);
		options.simpleLinks = getPropString(SIMPLE_LINKS,evalContext);

		//Heading
		Map<String, Object>props=new HashMap<>();
		props.put("_context", evalContext);

		Object name;
		// Context keys are made template-friendly: for example "Survey-Name" is stored as both
		// "Survey_Name" and "survey_name". Null values are skipped, and the whole context stays
		// reachable as "_context".
		for (Object o : evalContext.keySet())
		{
			name = o;
			Object value = evalContext.get(name);
			if( value!=null)
			{
				String keyname = name.toString().replaceAll("[@\\- ]", "_");
				props.put(keyname, value);
				props.put(keyname.toLowerCase(), value);
			}
		}

		options.heading=StringUtils.applyTemplate(getPropString(HEADING, evalContext), "", props);
		options.delimiter = getPropString(DELIMITER, evalContext);
		// Without a delimiter property, a non-breaking space entity is used.
		if (options.delimiter == null)
			options.delimiter = "&nbsp;";

		options.nodata=getPropString(NO_DATA, evalContext);

		options.columnsBeforeBreak=getPropInteger(COLUMNS_BEFORE_BREAK, evalContext);
		options.rowsBeforeBreak=getPropInteger(ROWS_BEFORE_BREAK, evalContext);
		// The select value is upper-cased and mapped with valueOf, so it must name a TableSegment
		// constant; the definition defaults it to ROWS.
		options.breakPriority= TableData.TableSegment.valueOf(getPropString(BREAK_PRIORITY, evalContext).toUpperCase());

		options.hideColumns=getPropString(HIDE_COLUMNS, evalContext);
		return options;
	}

	@Override
	public String getName()
	{
		return "table-format";
	}

	/**
	 * Turns the comma-separated, one-based hide-columns list into column indices by subtracting
	 * one and adding the option's offset.
	 */
	private Collection<Integer> getSuppressCols(FormatOptions opts)
	{
		// Indices are kept unique and ordered highest first; for example "2,4,2" with offset 0
		// gives [3, 1].
		Collection<Integer> suppressCols = new TreeSet<>(Collections.reverseOrder());
		if( opts.hideColumns!=null)
		{
			for (String column : opts.hideColumns.split(","))
			{
				try
				{
					// Entries are not trimmed, so in "1, 2" the part " 2" fails to parse and is
					// logged and skipped rather than aborting the table.
					suppressCols.add(Integer.parseInt(column) - 1 + opts.hideColumnOffset);
				}
				catch (Exception e)
				{
					logger.warn("Invalid column - " + column);
				}
			}
		}
		return suppressCols;
	}

	/**
	 * Builds script text from a "/"-separated list of sections, each optionally prefixed by
	 * "cols:". Each key/value pair of a section becomes a test on the variable named by value that
	 * assigns the variable named by result.
	 */
	private String convertRangesIntoScriptCondition(String propString, String value, String result)
	{
		if(propString==null)
			return null;

		StringBuilder ret = new StringBuilder();
		String[] sections = propString.split("/");
		for (String section : sections)
		{
			String values = section;
			// Without a colon the whole section is values and column 0 is assumed, which produces
			// no column guard so the rules apply to every column.
			String cols = "0";//Default
			String[] cva = section.split(":");//v:1,2
			if (cva.length > 1)
			{
				cols = cva[0];
				values = cva[1];

				// A section whose values are "none" contributes nothing.
				if (values.equalsIgnoreCase("none"))
					continue;

				if (cols.trim().length() == 0)
					cols = "0";
			}
			String[] colNames = cols.split(",");
			String colCond = null;
			for (String colName1 : colNames)
			{
				String colName = colName1;
				int colnum;
				// "default" is treated like 0, so it adds no column test.
				if (colName.equalsIgnoreCase("default"))
				{
					colnum = 0;
				}
				else
				{
					colnum = Integer.parseInt(colName);
				}

				// For example, cols "2,5" gives the guard "col==2 || col==5", which wraps the
				// section's rules in an if-block.
				if (colnum != 0)
				{
					if (colCond == null)
						colCond = "col==" + colnum;
					else
						colCond += " || col==" + colnum;
				}
			}
			if (colCond != null)
				ret.append("if( " + colCond + " ) {\n");

			Map<String, String> map = StringUtils.parseToMap(values, false);

			for (Map.Entry<String, String> entry : map.entrySet())
			{
				// A key containing ".." is a numeric range: "10..20" tests both bounds, "10.."
				// only the lower one and "..20" only the upper one. A key with no ".." is compared
				// by equality.
				int dotdot = entry.getKey().indexOf("..");
				if (dotdot != -1)
				{
					String start = entry.getKey().substring(0, dotdot);
					String end = entry.getKey().substring(dotdot + 2);

					if (start.length() == 0) start = null;
					if (end.length() == 0) end = null;

					if (start != null && end != null)
						ret.append(" if( " + value + " instanceof Number && " + value + ">=" + start + " && value <=" + end + " ) " + result + "='" + entry.getValue() + "'\n");
					else
						if (start != null && end == null)
							ret.append(" if( " + value + " instanceof Number && " + value + ">=" + start + " ) " + result + "='" + entry.getValue() + "'\n");
						else
							if (start == null && end != null)
								ret.append(" if( " + value + " instanceof Number && " + value + "<=" + end + " ) " + result + "='" + entry.getValue() + "'\n");
				}
				else
					ret.append(" if( " + value + "==" + entry.getKey() + " ) " + result + "='" + entry.getValue() + "'\n");
			}
			if (colCond != null)
				ret.append("}\n");
		}
		return ret.toString();
	}

	/**
	 * Walks nested Arrays depth-first and appends every Series leaf to cumulative. Items that are
	 * neither Array nor Series are ignored.
	 */
	private SeriesArray getAllSeries(Data input, SeriesArray cumulative)
	{
		if( input instanceof Array)
		{
				for(Data dataItem : ((Array)input).getItems())
				{
					getAllSeries(dataItem, cumulative);
				}
		}
		else
			if(input instanceof Series)
				cumulative.addItem(input);

		// Attributes are copied from each non-null node visited; since the outer call finishes
		// last, the outermost input's attributes are applied last.
		if( input!=null)
			cumulative.setAttributes(input);

		return cumulative;
	}

	/**
	 * This ensures that there is exactly one input function to this function.
	 */
	@Override
	protected void validateInputs(Map<Function,Collection<ValidationMessage>>results, Deque<Function>ancestry)
	{
		super.validateInputs(results, ancestry);

		// A wrong input count is only a warning; evaluateEx still reads just the first input.
		if(inputs.size()!=1)
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN,ONE_INPUT_FUNCTION_MSG,this));
	}

}
