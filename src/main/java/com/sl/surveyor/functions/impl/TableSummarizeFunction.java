/*
 * Adds summary values to a table or category dataset: a per-row summary column and a per-column
 * summary row, each computed as a total, average, minimum or maximum. evaluateEx evaluates the
 * first input and passes the result to summarize, which reads the "rows", "columns" and "detail"
 * properties from the context. For tables, summarize scans the numeric cells row by row, writing
 * each row's result into an added last column and folding cell values into a per-column
 * accumulator array. For category datasets, the same scan works on a copy, adding a row-summary
 * column and a column-summary row to the dataset. getRuntimeRequirements supplies the allowed
 * summary types as options for both selector properties.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jfree.data.category.DefaultCategoryDataset;

public class TableSummarizeFunction extends SimpleFunction {

	// property keys
	public static final String COLUMNS = "columns";
	public static final String ROWS = "rows";
	public static final String DETAIL = "detail";
	// property values
	public static final String TYPE_AVERAGE = "average";
	public static final String TYPE_MINIMUM = "minimum";
	public static final String TYPE_MAXIMUM = "maximum";
	public static final String TYPE_TOTAL = "total";
	public static final String TYPE_NONE = "none";
	// master list
	public static final String[] TYPE_LIST = {TYPE_AVERAGE, TYPE_MINIMUM, TYPE_MAXIMUM, TYPE_NONE, TYPE_TOTAL};
	
	public TableSummarizeFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	public Data evaluateEx(Map context) throws EvaluationException
	{
		// Only the first input is evaluated; any further inputs are ignored here.
		return summarize(context, inputs.get(0).evaluate(context, getViewLogger()));	
	}

	public String getName()
	{
		return "table-summarize";
	}

	private Data summarize(Map context, Data data) throws EvaluationException {
		
		// A null or empty input gives no table to summarize, so it is reported as no matching data
		// rather than returning an empty result.
		if (data == null || !data.hasData())
			throw new NoMatchingDataException(this);

		boolean detail = getPropBoolean(DETAIL, context);
		String rows = getPropString(ROWS, context);
		String cols = getPropString(COLUMNS, context);

		// An array of tables is first collapsed by DataUtils, so that a single table can go
		// through the TableData branch below.
		if (data instanceof TableArray)
			data = DataUtils.collapse((TableArray)data);
				
		if (data instanceof TableData)
		{
			TableData t = (TableData)data;

			if (!rows.equals(TYPE_NONE))
				t.setRowSummary(true);
			if (!cols.equals(TYPE_NONE))
				t.setColumnSummary(true);
			
			// From here on, the code treats the last column as the row-summary column: the row
			// loop stops scanning before it and writes rowval into index num_cols.
			if (!rows.equals(TYPE_NONE))
				t.addColumn(StringUtils.properCase(rows), Double.class, -1, 0.0);
		
			/* Build list of column values for later */
			double[] colval = new double[t.getColumnCount()];
			double rowval = 0;
			double initval = 0.0;
			
			// Start values make the first real value win: maximum starts at -Double.MAX_VALUE,
			// minimum at Double.MAX_VALUE, and total and average at 0.
			if (cols.equals(TYPE_MAXIMUM))
				initval = -Double.MAX_VALUE;
			else if (cols.equals(TYPE_MINIMUM))
				initval = Double.MAX_VALUE;
			
			for (int i=0; i<colval.length; i++)
				colval[i] = initval;

			// loop for the number of rows in our table
			for (int rowcnt = 0; rowcnt < t.getRowCount(); rowcnt++)
			{
				rowval = 0;
				if (rows.equals(TYPE_TOTAL) || rows.equals(TYPE_AVERAGE))
					rowval = 0;
				else if (rows.equals(TYPE_MAXIMUM))
					rowval = -Double.MAX_VALUE;
				else if (rows.equals(TYPE_MINIMUM))
					rowval = Double.MAX_VALUE;
				
				int fields = 0;
				int num_cols = rows.equals(TYPE_NONE) ? t.getColumnCount() : t.getColumnCount() - 1;
				// loop for the number of columns in our table
				for (int colcnt = 0; colcnt < num_cols; colcnt++)
				{				
					// Only numeric columns are scanned. fields counts every numeric column, even
					// where the cell is null or NaN, so a row average divides by all numeric
					// columns: cells 4, null and 8 give a total of 12 and an average of 12 / 3 =
					// 4.
					if (Number.class.isAssignableFrom(t.getColumnClass(colcnt)))
					{
						fields++;
						Object cellObj = (Number)t.getCell(rowcnt, colcnt);						
						if (cellObj != null)
						{
							Number cellVal = (Number)cellObj;
							if (!Double.isNaN(cellVal.doubleValue())){
								double value = cellVal.doubleValue();
		
								if (!rows.equals(TYPE_NONE)){
									if (rows.equals(TYPE_TOTAL) || rows.equals(TYPE_AVERAGE))
										rowval += value;
									else if (rows.equals(TYPE_MAXIMUM) && value > rowval ||
											rows.equals(TYPE_MINIMUM) && value < rowval)
										rowval = value;
								}
								
								if (!cols.equals(TYPE_NONE))
									if (cols.equals(TYPE_TOTAL) || cols.equals(TYPE_AVERAGE))
										colval[colcnt] += value;
									else if (cols.equals(TYPE_MAXIMUM) && value > colval[colcnt] ||
											cols.equals(TYPE_MINIMUM) && value < colval[colcnt])
											colval[colcnt] = value;
							}
						}						
					}					
				}
			
				if (rows.equals(TYPE_AVERAGE))
					rowval /= fields;
				
				if (!rows.equals(TYPE_NONE))
				{
					// The row result goes into the summary column and is then folded into
					// colval[num_cols], so the summary row also summarizes the row results.
					t.setCell(rowcnt, num_cols, rowval);
					if (!cols.equals(TYPE_NONE))
						if (cols.equals(TYPE_TOTAL) || cols.equals(TYPE_AVERAGE))
							colval[num_cols] += rowval;
						else if (cols.equals(TYPE_MAXIMUM) && rowval > colval[num_cols] ||
								cols.equals(TYPE_MINIMUM) && rowval < colval[num_cols])
								colval[num_cols] = rowval;
				}
			
			}
			
			// Column averages divide each numeric column's total by the full row count, including
			// rows whose cells were skipped: values 2, 4 and null over 3 rows give 6 / 3 = 2.
			if (cols.equals(TYPE_AVERAGE))
				for (int i=0; i<t.getColumnCount(); i++)
				{
					if (t.getColumnClass(i) == Double.class ||
							t.getColumnClass(i) == Integer.class ||
							t.getColumnClass(i) == BigDecimal.class ||
							t.getColumnClass(i) == Long.class ||
							t.getColumnClass(i) == Float.class ||
							t.getColumnClass(i) == BigInteger.class)
						colval[i] /= t.getRowCount();
				}
				
			if (!cols.equals(TYPE_NONE))
			{
				List<Object> column = new ArrayList<Object>();
				int i = 0;				
				/* If the first column contains string names then add the summary label first */
				if (t.getColumnClass(0) == String.class)
				{
					column.add(StringUtils.properCase(cols));
					i = 1;
				}
				
				// Each total is converted to its column's class; the int and long casts truncate,
				// so 2.5 becomes 2, and classes not listed here, such as String or BigInteger, get
				// null.
				for (; i<t.getColumnCount(); i++)
					if (t.getColumnClass(i) == Double.class)
						column.add(colval[i]);
					else if (t.getColumnClass(i) == Integer.class)
						column.add((int)colval[i]);
					else if (t.getColumnClass(i) == BigDecimal.class)
						column.add(new BigDecimal(colval[i]));
					else if (t.getColumnClass(i) == Float.class)
						column.add((float)colval[i]);
					else if (t.getColumnClass(i) == Long.class)
						column.add((long)colval[i]);	
					else
						column.add(null);
				
				// With detail, the summary row is appended under the existing rows; without it,
				// the summary row is added to a new TableData built from t instead of to t itself.
				if (detail)
					t.addRow(column);
				else
				{
					t = new TableData(t, false);
					t.addRow(column);
				}
			}
			
			return t;
		}
		else if (data instanceof CategoryData)
		{
			CategoryData ccd = (CategoryData)data;
			// The summaries are written into a copy, so the input dataset is left unchanged.
			CategoryData cd = ccd.copy(false);
			
			if (!rows.equals(TYPE_NONE))
				cd.setRowSummary(true);
			if (!cols.equals(TYPE_NONE))
				cd.setColumnSummary(true);
	
			DefaultCategoryDataset dataSet = cd.getCategory();
	
			int num_cols = dataSet.getColumnCount();
			// The extra slot at index num_cols collects the summary of the row-summary values.
			double[] colval = new double[num_cols + 1];
			double rowval = 0;
			double initval = -1;
			
			if (cols.equals(TYPE_AVERAGE) || cols.equals(TYPE_TOTAL))
				initval = 0.0;
			else if (cols.equals(TYPE_MAXIMUM))
				initval = -Double.MAX_VALUE;
			else if (cols.equals(TYPE_MINIMUM))
				initval = Double.MAX_VALUE;
			
			for (int i=0; i<colval.length; i++)
				colval[i] = initval;
	
			for (int row = 0; row < dataSet.getRowCount(); row++)
			{
				rowval = 0;
				if (rows.equals(TYPE_TOTAL) || rows.equals(TYPE_AVERAGE))
					rowval = 0;
				else if (rows.equals(TYPE_MAXIMUM))
					rowval = -Double.MAX_VALUE;
				else if (rows.equals(TYPE_MINIMUM))
					rowval = Double.MAX_VALUE;
	
				for (int col = 0; col < num_cols; col++){
					
					Number val =  dataSet.getValue(row, col);
					if (val != null){ // skip missing values
						double value = val.doubleValue();
	
						if (!rows.equals(TYPE_NONE)){
							if (rows.equals(TYPE_TOTAL) || rows.equals(TYPE_AVERAGE))
								rowval += value;
							else if (rows.equals(TYPE_MAXIMUM) && value > rowval ||
									rows.equals(TYPE_MINIMUM) && value < rowval)
								rowval = value;
						}
						
						if (!cols.equals(TYPE_NONE))
							if (cols.equals(TYPE_TOTAL) || cols.equals(TYPE_AVERAGE))
								colval[col] += value;
							else if (cols.equals(TYPE_MAXIMUM) && value > colval[col] ||
									cols.equals(TYPE_MINIMUM) && value < colval[col])
									colval[col] = value;
					}
				}
			
				// The row average divides by all original columns, counting missing values: 3
				// columns holding 6, null and 9 give 15 / 3 = 5.
				if (rows.equals(TYPE_AVERAGE))
					rowval /= num_cols;
				
				if (!rows.equals(TYPE_NONE))
				{
					// The row's result goes into a new column keyed by the proper-cased row type,
					// for example "Total".
					dataSet.addValue(rowval, dataSet.getRowKey(row), StringUtils.properCase(rows));
					if (!cols.equals(TYPE_NONE))
						if (cols.equals(TYPE_TOTAL) || cols.equals(TYPE_AVERAGE))
							colval[num_cols] += rowval;
						else if (cols.equals(TYPE_MAXIMUM) && rowval > colval[num_cols] ||
								cols.equals(TYPE_MINIMUM) && rowval < colval[num_cols])
								colval[num_cols] = rowval;
				}
			
			}
			
			// The loop runs up to and including num_cols, so the row-summary slot is averaged over
			// the row count as well.
			if (cols.equals(TYPE_AVERAGE))
				for (int i=0; i<=num_cols; i++)
					colval[i] /= dataSet.getRowCount();
				
			if (!cols.equals(TYPE_NONE))
			{
				
				DefaultCategoryDataset result = new DefaultCategoryDataset(false);
				
				if (detail)
				{
					if (!rows.equals(TYPE_NONE))
						num_cols++;
					for (int col = 0; col < num_cols; col++)		
						dataSet.addValue(colval[col], StringUtils.properCase(cols), dataSet.getColumnKey(col));
				}
				else
				{
					// Without detail, the result holds only the summary row over the original
					// columns and replaces the data in cd.
					for (int col = 0; col < num_cols; col++)		
						result.addValue(colval[col], StringUtils.properCase(cols), dataSet.getColumnKey(col));
					cd.set(result);
				}
				
			}
			
			return cd;
			
		}
		// Input types other than tables, table arrays and category data are rejected.
		throw new EvaluationException(this, "Input type not supported.");
		
	}
	
	/**
	 * When either selector must be chosen at run time, its options are reset to the summary types
	 * as a sorted TreeSet.
	 */
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context)
	{
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);
		
		PropertyDef columnProp = props.get(COLUMNS);
		if (ret.contains(columnProp))
			columnProp.setOptions(new TreeSet<Object>(Arrays.asList(TYPE_LIST)));	

		PropertyDef rowProp = props.get(ROWS);
		if (ret.contains(rowProp))
			rowProp.setOptions(new TreeSet<Object>(Arrays.asList(TYPE_LIST)));	
			
		return ret;
	}
	

}
