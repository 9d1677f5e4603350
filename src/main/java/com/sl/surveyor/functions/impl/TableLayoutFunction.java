package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.ReportIntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a TableData from two Groovy scripts. The heading-script's return value gives the column
 * headings, and the content-script fills the bound "rows" list with one inner list per table row.
 */
public class TableLayoutFunction extends SimpleFunction
{
	private static final Logger logger = LoggerFactory.getLogger(TableLayoutFunction.class);
	private final static String REQD_VARS = "table-layout heading-script and content-script must both be set";
	private final static String MUST_MATCH = "The number of items in each row must match the number of columns.";
	private final static String EMPTY_HEADINGS = "The heading-script returned no headings.";
	private final static String EMPTY_ROWS = "The content-script (rows) contained no data.";

	public final static String HEADING_SCRIPT = "heading-script";
	public final static String CONTENT_SCRIPT = "content-script";
	public final static String EXPECTED_INPUT = "expected-input";
	public final static String SERIES = "series";
	public final static String MULTI_SERIES = "multi-series";
	public final static String MULTI_SERIES_ARRAY = "multi-series-array";

	public TableLayoutFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public String getName()
	{
		return "table-layout";
	}

	@Override
	public Data evaluateEx(Map context) throws EvaluationException
	{
		// find my input data
		List<Data> inputData = new ArrayList<Data>();
		for (Function f : getInputs())
		{
			Data data = new Series("empty"); // if there is no data return an
												// empty series (avoids NPEs in
												// the script)
			try
			{
				data = f.evaluate(context, getViewLogger()); // only evaluate
																// preceeding
																// function once
																// if we have
																// multiple
																// inputs
																// (saves
																// calculating
																// each time it
																// is
																// referenced).
				if (getPropertyValue(EXPECTED_INPUT) != null)
				{
					// Every input is checked against the expected type, not just the first.
					String expectedInput = (String) getPropertyValue(EXPECTED_INPUT);
					if (data instanceof Series && !expectedInput.equals(SERIES))
						throw new EvaluationException(this, getName() + ". The input-type " + SERIES + " does not match the expected type: " + expectedInput);

					if (data instanceof SeriesArray && !expectedInput.equals(MULTI_SERIES))
						throw new EvaluationException(this, getName() + ". The input-type " + MULTI_SERIES + " does not match the expected type: " + expectedInput);

					if (data instanceof MultiSeriesArray && !expectedInput.equals(MULTI_SERIES_ARRAY))
						throw new EvaluationException(this, getName() + ". The input-type " + MULTI_SERIES_ARRAY + " does not match the expected type: " + expectedInput);
				}
			} catch (NoMatchingDataException e)
			{
				// A missing or non-matching input becomes an empty Series, so the table is still
				// built. Any other evaluation error, including an expected-input mismatch,
				// propagates.
				data = new Series("empty");
			} catch (NoDataException e)
			{
				data = new Series("empty");
			}

			inputData.add(data);
		}

		// With no inputs, 'a' and 'data' are both null, and the result's interval and object then
		// come from the context.
		if (inputData.isEmpty())
			inputData.add(null); // put in dummy entry so we have something to refer to.

		Data data = inputData.get(0); // 'data' refers to the first input

		Bindings bindings = new SimpleBindings();

		// bind the inputs to the script as a, b, c, ...
		int charCode = 'a';
		for (Data d : inputData)
		{
			bindings.put(Character.toString((char) charCode), d);
			charCode++;
		}

		String colScript = (String) getPropertyValue(HEADING_SCRIPT);
		String rowScript = (String) getPropertyValue(CONTENT_SCRIPT);

		if (StringUtils.isEmpty(colScript) || StringUtils.isEmpty(rowScript))
			throw new EvaluationException(this, REQD_VARS);

		// rows, data, logger and _context are put after this call, so they replace any same-named
		// entries it places in the bindings.
		DataUtils.putPropsIntoContext(context, bindings);

		bindings.put("rows", new ArrayList<List<Object>>());
		bindings.put("data", data);
		bindings.put("logger", ViewLogger.get());
		bindings.put("_context", context);

		// A SeriesArray gets 'dates' only when the content-script text contains "dates". A
		// heading-script that uses dates sees it only if the content-script mentions it too. Other
		// data types get no 'dates' binding.
		if (data instanceof SeriesArray)
		{
			// only add the dates for a SeriesArray when the row script uses them
			if (rowScript.contains("dates"))
				bindings.put("dates", data.getDates());
		} else if (data instanceof Series)
		{
			// add the dates object to the script
			bindings.put("dates", data.getDates());
		}

		// build the table
		@SuppressWarnings("unchecked")
		List<Object> cols = (List<Object>) evaluateLayout(bindings, colScript, data == null ? null : data.getClass());
		// This runs after the heading-script with the same bindings. Its return value is ignored,
		// and its output is whatever it added to "rows".
		evaluateLayout(bindings, rowScript, data == null ? null : data.getClass());
		TableData result = makeTable(cols, (List<List<Object>>) bindings.get("rows"), context);
		// We can't fill it until we know the column types.
		fillTable(result, (List<List<Object>>) bindings.get("rows"));

		// set the attributes
		if (data != null && data.hasData())
			result.setAttributes(data);
		else
		{
			// if we didn't have any data then set the interval and object.
			Object interval = context.get("interval");
			// A ReportIntervalDefinition is used as it is, while a plain IntervalDefinition is
			// built against the context's baseDate.
			if (interval instanceof ReportIntervalDefinition)
				result.setInterval((ReportIntervalDefinition) interval);
			else if (interval instanceof IntervalDefinition)
				result.setInterval((((IntervalDefinition) interval).buildInterval((Date) context.get("baseDate"))));
			else if (interval instanceof Interval)
				result.setInterval((Interval) interval);

			AnObject object = (AnObject) context.get("object");
			if (object != null)
				result.setObject(object);
		}

		return result;
	}

	/*
	 * builds the layout by evaluating the groovy script
	 */
	private Object evaluateLayout(Bindings bindings, String pattern, Class<? extends Data> dataType) throws EvaluationException
	{
		// Returns the script's result value. A ScriptException is logged with the script text and
		// rethrown with an HTML message that has the input data class appended.
		Object obj = null;
		try
		{
			ScriptEngine engine = App.getGroovyEngine();
			obj = engine.eval(pattern, bindings);
		} catch (ScriptException e)
		{
			String error = e.getMessage();
			String msg = error;
			getViewLogger().error("Error in script: " + pattern, this);

			getViewLogger().error(msg, this);

			msg += "<br/><br/>Debugging Info:<br/><br/>" + "Input Data Type = " + dataType + "<br/>";
			throw new EvaluationException(this, msg);
		}

		return obj;
	}

	/*
	 * makes the table definition from the content produced by the scripts
	 */
	@SuppressWarnings("unchecked")
	private TableData makeTable(List<Object> list, List<List<Object>> rowlist, Map<String, Object> context) throws EvaluationException
	{
		// if we don't allow empty data then throw an exception if we
		// find any.
		Boolean allowEmpty = (Boolean) context.get("allow-empty");
		// With allow-empty set, empty headings or rows pass through. Without it, either one being
		// null or empty fails.
		if (allowEmpty != null && allowEmpty)
		{
			// we are allowed empty data, so missing headings count as none
			if (list == null)
				list = new ArrayList<Object>();
		} else
		{
			if (list == null || list.size() == 0)
				throw new EvaluationException(this, EMPTY_HEADINGS);

			if (rowlist == null || rowlist.size() == 0)
				throw new EvaluationException(this, EMPTY_ROWS);

		}

		// work out the type of each column based on the first row of data
		// however, if all leading values in the first row are null
		// then look ahead up the table to find a data type
		List<Object> firstrow = getDataTypes(rowlist);

		// if the rows do not contain any data then use the headings for the data types
		if (firstrow.isEmpty())
			firstrow.addAll(list);

		// Only the first row's width, or the width of the type row derived from it, is checked
		// against the headings. Later rows are filled as they stand.
		if (list.size() != firstrow.size())
			throw new EvaluationException(this, MUST_MATCH + " headings-cols:" + list.size() + " != row-cols:" + firstrow.size());

		TableData table = new TableData("Table Layout", null);

		// add the columns based on the first row of data
		int col = 0;
		for (Object o : list)
		{
			Object colValue = firstrow.get(col);

			// A null or AnObject sample gives a String column, matching fillTable, which writes an
			// AnObject's name. For example, headings ['A','B'] with rows [[null, 5], ['x', 6]]
			// give String and Integer columns.
			table.addColumn(o.toString(), colValue == null || (colValue instanceof AnObject) ? String.class : colValue.getClass());

			col++;
		}

		return table;
	}

	/*
	 * returns a list of data types based on the first row of the table or look ahead up the table
	 * until we find a data type that is not a null
	 */
	private List<Object> getDataTypes(List<List<Object>> listarray)
	{
		// Holds one sample value per column of the first row. This is the first row's own value,
		// or for a null the first non-null value further down that column, or null if the column
		// is null throughout.
		List<Object> ret = new ArrayList<Object>();
		// An empty row list gives an empty list, which makeTable replaces with the headings
		// themselves.
		if (listarray.isEmpty())
			return ret;

		List<Object> firstRow = listarray.get(0);
		for (int i = 0; i < firstRow.size(); i++)
		{
			if (firstRow.get(i) == null)
			{
				// find the next row from where we have a non-null value
				boolean found = false;
				for (int j = 1; j < listarray.size(); j++)
				{
					List<Object> row = listarray.get(j);
					if (row.get(i) != null)
					{
						ret.add(row.get(i));
						found = true;
						break;
					}
				}

				if (!found)
					ret.add(null);
			} else
				ret.add(firstRow.get(i));
		}

		return ret;
	}

	private void fillTable(TableData table, List<List<Object>> rowlist)
	{
		// Rows are added in script order, so this index is also the table row index used by
		// setCell.
		for (int row = 0; row < rowlist.size(); row++)
		{
			table.addEmptyRow();
			List<Object> rowObj = rowlist.get(row);
			for (int col = 0; col < rowObj.size(); col++)
			{
				Object colValue = rowObj.get(col);
				if (colValue instanceof AnObject)
					colValue = ((AnObject) colValue).getName();

				// Null cells are not set and keep whatever addEmptyRow leaves in them.
				if (colValue != null)
					table.setCell(row, col, colValue);
			}
		}
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		return Arrays.asList(TableData.class);
	}

	/**
	 * Checks properties.
	 */
	@Override
	protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
	{
		super.validateProperties(results, ancestry);

		// This is the same requirement evaluateEx enforces at run time, reported here as a
		// validation error against each property.
		if (StringUtils.isEmpty((String) getPropertyValue(HEADING_SCRIPT)))
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, HEADING_SCRIPT + " must be set.", this, props.get(HEADING_SCRIPT)));

		if (StringUtils.isEmpty((String) getPropertyValue(CONTENT_SCRIPT)))
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, CONTENT_SCRIPT + " must be set.", this, props.get(CONTENT_SCRIPT)));
	}
}
