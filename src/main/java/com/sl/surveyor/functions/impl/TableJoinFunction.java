package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableColumn;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import groovy.lang.MissingPropertyException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableJoinFunction extends SimpleFunction {
	private static final Logger logger = LoggerFactory.getLogger(TableJoinFunction.class);

	/**
	 * Specifies the columns of the joined table
	 */
	public static final String COLUMNS = "columns";
	/**
	 * Constrains the type of the join, either inner, outer-left or full-outer
	 */
	public static final String JOIN_TYPE = "join-type";
	/**
	 * Specifies the join-condition between the two tables
	 */
	public static final String JOIN_CONDITION = "condition";
	/**
	 * Join the two tables using only rows that match from both (a and b) tables.
	 */
	public static final String JOIN_INNER = "inner";
	/**
	 * Join with all rows from table a, using only rows that match from table b
	 */
	public static final String JOIN_OUTER_LEFT = "outer-left";
	/**
	 * Join a and b with a full outer join, padding rows from one table where none exists in the other
	 */
	public static final String JOIN_FULL_OUTER = "full-outer";
	
	/**
	 * Ignore the padding whitespace in string columns
	 */
	public static final String IGNORE_PADDING = "ignore-padding";
	/**
	 * How to do comparisons on string columns.
	 */
	public static final String STRING_COMPARE = "string-compare";
	/**
	 * How to do comparisons on numeric columns.
	 */
	public static final String NUMERIC_COMPARE = "numeric-compare";
	/**
	 * how to do string comparisons, "unchanged" or "lower-case". The 
	 * default is unchanged, where the strings are compared exactly as they come in; "lower-case"
	 * changes all string values to lower-case before doing any conditional matches.
	 */
	public static final String STRING_CASE = "string-case";
	/**
	 * A value for the {@link #STRING_CASE} property that causes all strings to be converted to
	 * lower-case before condition matches are done.
	 */
	public static final String STRING_CASE_LOWER = "lower-case";
	/**
	 * A value for the {@link #STRING_CASE} property that the strings should be matched without
	 * any changes to case.
	 */
	public static final String STRING_CASE_UNCHANGED = "unchanged";
	/**
	 * Defines the granularity of dates. One of millisecond (exact date match), second
	 * (exact until seconds), minute (exact until minute), hour, day, month, or year.
	 */
	public static final String DATE_COMPARE = "date-compare";
	/**
	 * Compares dates to millisecond granularity (that is, exact match on datetime values)
	 */
	public static final String DATE_COMPARE_MILLI = "millisecond";
	/**
	 * Compares dates to second granularity, that is, ignoring millisecond values
	 */
	public static final String DATE_COMPARE_SECOND = "second";
	/**
	 * Compares dates to minute granularity, ignoring both milliseconds and seconds
	 */
	public static final String DATE_COMPARE_MINUTE = "minute";
	/**
	 * Compares dates to hour granularity, ignoring milliseconds, seconds and minutes
	 */
	public static final String DATE_COMPARE_HOUR = "hour";
	/**
	 * Compares date to day granularity, ignoring milliseconds, seconds, minutes and hours.
	 */
	public static final String DATE_COMPARE_DAY = "day";
	/**
	 * Compares date to month granularity, ignoring milliseconds, seconds, minutes, hours and days.
	 */
	public static final String DATE_COMPARE_MONTH = "month";
	/**
	 * Compares date to year granularity, ignoring milliseconds, seconds, minutes, hours, days and months.
	 */
	public static final String DATE_COMPARE_YEAR = "year";
	
	public TableJoinFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}
	
	/**
	 * Evaluate the function to produce a TableData
	 */
	@Override
	public Data evaluateEx(@SuppressWarnings("rawtypes") Map context)
	throws EvaluationException {
		// Exactly one or two inputs are accepted.
		if (inputs.size() > 2 || inputs.isEmpty()) {
			throw new EvaluationException(this, "There can be one or two inputs to this function");
		}
		
		// Only an interruption is rethrown. Any other failure while evaluating an input leaves it
		// null, so it is treated as a missing input rather than failing the join.
		Data d1 = null;
		try {
			d1 = inputs.get(0).evaluate(context, getViewLogger());
		}
		catch (Exception e) {
			if (e.getCause() instanceof InterruptedException) {
				throw (EvaluationException) e;
			}
		}
		Data d2 = null;
		if (inputs.size() > 1) {
			try {
				d2 = inputs.get(1).evaluate(context, getViewLogger());
			}
			catch (Exception e) {
				if (e.getCause() instanceof InterruptedException) {
					throw (EvaluationException) e;
				}
			}
		}
		
		TableData a, b = null;
		// With neither input available, the result is an empty table named "empty".
		if (d1 == null && d2 == null) {
			return new TableData("empty");
		}
		// With a single usable input, that input always becomes table a, whichever position it
		// came from.
		if (d1 == null) {
			a = toTable(d2);
		}
		else if (d2 == null) {
			a = toTable(d1);
		}
		else {
			a = toTable(d1);
			b = toTable(d2);
		}
		
		if (getViewLogger().isFunctionEnabled()) {
			doTableDump(a, b, getViewLogger());
		}
		
		if (b == null) {
			// no table for b, so generate one with one empty row
			b = new TableData("");
			b.addRow(new ArrayList());
		}
		
		// create the returned table and apply the attributes from the first table
		TableData ret = new TableData(a.getName());
		// The result takes its name and attributes from table a only.
		ret.setAttributes(a);
		
		// Any join-type other than "inner" is treated as an outer join. Only "full-outer" adds the
		// unmatched rows of b as well, so an unrecognised value behaves like "outer-left".
		boolean innerJoin = true;	// default is inner join
		if (getPropertyValue(JOIN_TYPE) != null)
			innerJoin = getPropertyValue(JOIN_TYPE).equals(JOIN_INNER);
		
		// keep track of the rows actually being added (used by outer joins)
		Set<Integer> rowsAddedFromA = new HashSet<Integer>();
		Set<Integer> rowsAddedFromB = new HashSet<Integer>();
		
		List<String> columnRenames = new ArrayList<String>();

		// now loop through the columns and define them
		String columns = (String) getPropertyValue(COLUMNS);
		// "*" is treated the same as giving no columns, so all columns of a and b are used.
		if (columns != null && columns.trim().equals("*"))
			columns = null;
		
		boolean loggedAcolumns = false;
		boolean loggedBcolumns = false;
		
		if (columns != null) {
			List<String> remappedAColumns = new ArrayList<String>();
			for (TableColumn tc : a.getColumnsDefs()) {
				// Column names are normalised by lower-casing and mapping spaces and hyphens to
				// underscores; "Start-Time" becomes "start_time".
				String col = tc.getName().toLowerCase().replace(' ', '_').replace('-', '_');
				remappedAColumns.add(col);
			}
			List<String> remappedBColumns = new ArrayList<String>();
			for (TableColumn tc : b.getColumnsDefs()) {
				String col = tc.getName().toLowerCase().replace(' ', '_').replace('-', '_');
				remappedBColumns.add(col);
			}
			
			// replace any single and double quotes in the string
			columns = columns.replaceAll("\"", "").replaceAll("'", "");
			
			// walk through the string, splitting by comma
			for (String colPart : columns.split(",")) {
				// create a column name
				String columnName = colPart.trim();
				String asName = null;
	
				Class<?> columnType = null;
				
				// if the columnName contains an " as ", we need to split it in order to set the rename
				int asIndex = columnName.toLowerCase().indexOf(" as ");
				if (asIndex != -1) {
					// get the bits before and after the " as "
					String colName = columnName.substring(0, asIndex).trim();
					if (colName.length() == 0 || asIndex + 3 > columnName.length()) {
						throw new EvaluationException(this, "Invalid column syntax: "+ columnName);
					}
					
					asName = columnName.substring(asIndex + 3).trim();
					columnName = colName;
				}
				
				// is it in a or b?
				int numA = remappedAColumns.indexOf(columnName.toLowerCase());
				int numB = remappedBColumns.indexOf(columnName.toLowerCase());
				
				// determine prefixes on the columnName
				String prefix = columnName.length() > 1 ? columnName.substring(0, 2).toLowerCase() : "";
				
				// expand the column in a out to all columns using "a.*", expand the columns in b out using "b.*"
				if (prefix.equals("a.")) {
					// "a.*" adds every column of a under its normalised name prefixed with "a.",
					// and renames it back to the original name at the end.
					if (columnName.substring(2).equals("*")) {
						// expand with all columns in a
						for (TableColumn tc : a.getColumnsDefs()) {
							String col = tc.getName().toLowerCase().replace(' ', '_').replace('-', '_');
							col = "a." + col;
							ret.addColumn(col, tc.getType());
							columnRenames.add(tc.getName());
						}
						continue;
					}
					else {
						numA = remappedAColumns.indexOf(columnName.toLowerCase().replace(' ', '_').replace('-', '_').substring(2));
						if (numA == -1) {
							getViewLogger().error("No such table-join column: " + columnName);
							if (!loggedAcolumns) {
								getViewLogger().error("Available columns for a are: " + a.getColumnNames());
								loggedAcolumns = true;
							}
							// An unknown column still gets a String column and a rename entry so
							// columns and renames stay parallel. Its values come out null.
							columnType = String.class;
							asName = columnName;
						}
						else {
							if (asName == null) asName = a.getColumnName(numA);
							columnType = a.getColumnClass(numA);
						}
					}
				}
				else if (prefix.equals("b.")) {
					if (columnName.substring(2).equals("*")) {
						// expand with all columns in b
						for (TableColumn tc : b.getColumnsDefs()) {
							String col = tc.getName().toLowerCase().replace(' ', '_').replace('-', '_');
							col = "b." + col;
							ret.addColumn(col, tc.getType());
							columnRenames.add(tc.getName());
						}
						continue;
					}
					else {
						numB = remappedBColumns.indexOf(columnName.toLowerCase().replace(' ', '_').replace('-', '_').substring(2));
						if (numB == -1) {
							getViewLogger().error("No such table-join column: " + columnName);
							if (!loggedBcolumns) {
								getViewLogger().error("Available columns for b are: " + b.getColumnNames());
								loggedBcolumns = true;
							}
							asName = columnName;
							columnType = String.class;	// keep a value here just to keep the columns list length consistent
						}
						else {
							if (asName == null) asName = b.getColumnName(numB);
							columnType = b.getColumnClass(numB);
						}
					}
				}
				else if (columnName.toLowerCase().startsWith("avg.") || 
						 columnName.toLowerCase().startsWith("min.") ||
						 columnName.toLowerCase().startsWith("max.")) {
					// An aggregate column found in both tables keeps its "min."/"max."/"avg." name
					// so addNewRow combines the two values. When it is found in only one table, it
					// is rewritten to a plain "a."/"b." column and copied.
					prefix = columnName.substring(0, 3).toLowerCase();
					columnName = columnName.toLowerCase();
					
					numA = remappedAColumns.indexOf(columnName.substring(4));
					numB = remappedBColumns.indexOf(columnName.substring(4));
					
					if (numA > -1 && numB > -1) {
						// column exists in both tables
						if (asName == null) {
							// set the column name to be the generic one (eg "min.houseprice" becomes "houseprice")
							asName = a.getColumnName(numA);
						}
						columnType = a.getColumnClass(numA);
					}
					else if (numA > -1 && numB == -1) {
						// column exists only in table a
						if (asName == null) {
							// set the column name to be the generic one (eg "min.houseprice" becomes "houseprice")
							asName = a.getColumnName(numA);
						}
						columnName = "a." + columnName.substring(4);
						columnType = a.getColumnClass(numA);
					}
					else if (numA == -1 && numB > -1) {
						// column exists only in table b
						if (asName == null) {
							// set the column name to be the generic one (eg "min.houseprice" becomes "houseprice")
							asName = b.getColumnName(numB);
						}
						columnName = "b." + columnName.substring(4);
						columnType = b.getColumnClass(numB);
					}
					else {
						// not found anywhere
						throw new EvaluationException(this, "Cannot match " + columnName + 
								" with any columns");
					}
				}
				else {
					// no prefix set, need to match it back from the original column names
					if (numA != -1) {
						columnName = "a." + columnName;
						columnType = a.getColumnClass(numA);
						if (asName == null) asName = a.getColumnName(numA);
					}
					else if (numB != -1) {
						columnName = "b." + columnName;
						columnType = b.getColumnClass(numB);
						if (asName == null) asName = b.getColumnName(numB);
					}
					else {
						// column name was not found in a or b value, log error
						getViewLogger().error("No such table-join column: " + columnName);
						if (!loggedAcolumns) {
							getViewLogger().error("Available columns for a are: " + a.getColumnNames());
							loggedAcolumns = true;
						}
						if (!loggedBcolumns) {
							getViewLogger().error("Available columns for b are: " + b.getColumnNames());
							loggedBcolumns = true;
						}
						columnType = String.class;	// keep a value here just to keep the columns length the same
						asName = columnName;
					}
				}
				ret.addColumn(columnName.toLowerCase(), columnType);
				columnRenames.add(asName);
			}
		}
		else {
			// no columns given, use the columns of both a and b
			columnRenames = setupDefaultColumns(a, b, ret);
		}
		
		// now go through and generate values: for each row in a, generate a match for each row in b
		String stringCase = (String) getPropertyValue(STRING_CASE);
		// IGNORE_PADDING must resolve to a Boolean; it is unboxed directly.
		boolean ignorePadding = (Boolean) getPropertyValue(IGNORE_PADDING);
		boolean lowerStrings = stringCase == null ? false : stringCase.equals(STRING_CASE_LOWER);
		
		String dateCompare = (String) getPropertyValue(DATE_COMPARE);
		
		ScriptEngine engine = App.getGroovyEngine();
		
		// get the join condition and transform the join condition to something that can be read by groovy
		String condition = rewriteCondition((String) getPropertyValue(JOIN_CONDITION));
		// create bindings
		Bindings bindings = engine.createBindings();
		
		// collect all of the row maps
		List<Map<String, Object>> rowMapsForA = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> rowMapsForB = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> conditionMapsForA = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> conditionMapsForB = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < a.getRowCount(); i++) {
			Map<String, Object> rowMapA = createRowMap(a, a.getRow(i));
			rowMapsForA.add(rowMapA);
			
			conditionMapsForA.add(createConditionMap(rowMapA, lowerStrings, ignorePadding, dateCompare));
		}
		for (int j = 0; j < b.getRowCount(); j++) {
			Map<String, Object> rowMapB = createRowMap(b, b.getRow(j));
			rowMapsForB.add(rowMapB);
			
			conditionMapsForB.add(createConditionMap(rowMapB, lowerStrings, ignorePadding, dateCompare));
		}

		
		// now loop a and b again, this time comparing rows and adding new values to the joined table
		for (int i = 0; i < a.getRowCount(); i++) {
			// Interruption is checked once per row of a. The flag is cleared before throwing, and
			// the InterruptedException is attached as the cause, which is the shape the
			// input-evaluation catches above look for when deciding to rethrow.
			if (Thread.currentThread().isInterrupted()) {
				// clear the interrupted flag
				Thread.interrupted();

				throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", new InterruptedException());
			}

			// get the 'a' map
			Map<String, Object> rowMapA = rowMapsForA.get(i);
			Map<String, Object> whereA = conditionMapsForA.get(i);

			for (int j = 0; j < b.getRowCount(); j++) {
				// get the 'b' row map
				Map<String, Object> whereB = conditionMapsForB.get(j);
				
				// add in the values
				bindings.clear();
				
				// put in the _context of the expressions
				@SuppressWarnings("unchecked")
				Map<String, Object> contextMap = (Map<String, Object>) context;
				bindings.put("_context", contextMap);
				
				// Plain names from b override a's when both tables share a name. The "a" and "b"
				// maps are put afterwards so qualified access like a.id still works, even if a
				// column is itself named "a" or "b".
				bindings.putAll(whereA);
				bindings.putAll(whereB);
				bindings.put("a", whereA);
				bindings.put("b", whereB);

				// execute as groovy, with bindings as the context
				try {
					// The condition must yield a Boolean. Null or any other type stops the join
					// with an error, and false simply adds no row.
					Object result = engine.eval(condition, bindings);
					if (result == null) {
						throw new EvaluationException(this, 
								"condition did not return a boolean result.");
					}
					else if (result instanceof Boolean && ((Boolean) result) == true) {
						// add in the results
						addNewRow(ret, rowMapA, rowMapsForB.get(j), a, b);
						
						// log the row has actually been added for outer joins
						rowsAddedFromA.add(i);
						rowsAddedFromB.add(j);
					}
					else {
						if (!(result instanceof Boolean)) {
							throw new EvaluationException(this, 
									"condition did not return a boolean result: " + 
									result.getClass().getSimpleName());
						}
					}
				}
				catch (ScriptException e) {
					// log error to the viewlogger
					getViewLogger().error(e.getMessage());
					logger.debug(e.getMessage(), e);

					// detect if the cause of the exception was a MissingPropertyException
					Throwable cause = e.getCause();
					// The scripting engine nests Groovy's MissingPropertyException two levels
					// down. Unwrapping it lets the message name the unknown column in the
					// condition.
					if (cause != null && cause.getCause() instanceof MissingPropertyException) {
						MissingPropertyException mpe = (MissingPropertyException) cause.getCause();
						throw new EvaluationException(this, getName() + ": The column '" + mpe.getProperty() + 
								"' in the " + JOIN_CONDITION + " could not be found.");
					}
					throw new EvaluationException(this, e.getMessage());
				}
			}
		}
		
		// if this is an outer join, we need to go back and add any rows that have not been matched
		// by the inner join
		if (!innerJoin) {
			// create the "empty row" that would be in place for rows that don't match
			List<Object> emptyBRow = new ArrayList<Object>();
			for (int i = 0; i < b.getColumnCount(); i++) {
				emptyBRow.add(null);
			}
			// An all-null row gives a map holding every normalised column name of b with a null
			// value.
			Map<String, Object> emptyMapB = createRowMap(b, emptyBRow);
			// now go through the table a map looking for rows that have not been added in the inner join
			for (int i = 0; i < a.getRowCount(); i++) {
				// Unmatched rows are appended after all matched rows. Output order is therefore
				// matches in a-then-b order, then unmatched a rows, then unmatched b rows.
				if (!rowsAddedFromA.contains(i)) {
					Map<String, Object> mapA = rowMapsForA.get(i);
					addNewRow(ret, mapA, emptyMapB, a, b);
				}
			}
			// full outer join? do the same for all the rows in b
			if (getPropertyValue(JOIN_TYPE).equals(JOIN_FULL_OUTER)) {
				List<Object> emptyARow = new ArrayList<Object>();
				for (int i = 0; i < a.getColumnCount(); i++) {
					emptyARow.add(null);
				}
				Map<String, Object> emptyMapA = createRowMap(a, emptyARow);
				for (int i = 0; i < b.getRowCount(); i++) {
					if (!rowsAddedFromB.contains(i)) {
						Map<String, Object> mapB = rowMapsForB.get(i);
						addNewRow(ret, emptyMapA, mapB, a, b);
					}
				}
			}
		}
		
		// Every output column must have exactly one rename entry, in the same order as the
		// columns.
		if (columnRenames.size() != ret.getColumnCount()) {
			throw new EvaluationException(this, "Logic Error: #columnRenames=" + 
					columnRenames.size() + ", columnCount=" + ret.getColumnCount());
		}
		// rename any columns as necessary
		for (int col = 0; col < ret.getColumnCount(); col++) {
			// Renaming happens only after all rows are added, because addNewRow looks up values by
			// the internal names such as "a.x" or "min.x".
			ret.renameColumn(col, columnRenames.get(col));
		}
		
		return ret;
	}
	
	private void doTableDump(TableData a, TableData b, ViewLogger vl) {
		vl.function(getName() + " has " + (b == null ? 1 : 2) + " inputs",
				this);
		
		dumpTable("a", a, vl);
		if (b != null)
			dumpTable("b", b, vl);
	}
	
	void dumpTable(String name, TableData td, ViewLogger vl) {
		vl.function("Table-"+name+" has " + td.getRowCount() + " rows\n", this);
		
		// dump the columns
		StringBuilder ret = new StringBuilder();
		for (TableColumn tc : td.getColumnsDefs()) {
			ret.append("| " + tc.getName()+"[" + tc.getType().getSimpleName() + "] ");
		}
		vl.function(ret.toString(), this);
		
		// dump the first few rows
		for (int rowIndex = 0; rowIndex < td.getRowCount(); rowIndex++) {
			// don't dump more than the first six rows
			if (rowIndex > 5) break;
			
			ret = new StringBuilder();
			for (int colIndex = 0; colIndex < td.getColumnCount(); colIndex++) {
				Object content = td.getCell(rowIndex, colIndex);
				if (content == null) {
					ret.append("| <null> ");
				}
				else {
					if (td.getColumnClass(colIndex) == Double.class) {
						ret.append("| " + content.toString());
					}
					else {
						ret.append("| " + content.toString() + " ");
					}
				}
			}
			vl.function(ret.toString(), this);
		}
	}
	
	/**
	 * Takes a SQL like condition and rewrites it to be more groovy-like
	 * @param orig sql condition
	 * @return groovy condition
	 */
	public String rewriteCondition(String orig) {
		String ret = orig;
		if (ret.contains("<>")) {
			ret = ret.replaceAll("<>", "!=");
		}
		// Rewrites are textual. " and " and " or " are matched case-insensitively and only with
		// surrounding spaces. A single "=" becomes "==" unless it is preceded by <, >, = or ! or
		// followed by =. For example, "a.id = b.id and x <> 1" becomes "a.id == b.id && x != 1".
		ret = ret.replaceAll(" [aA][nN][dD] ", " && ").
			replaceAll(" [oO][rR] ", " || ");
		// need to replace all X=Y conditions into X==Y
		ret = ret.replaceAll("([^<>=!])=([^=])", "$1==$2");
		return ret;
	}
	
	/**
	 * Called when no columns function property is passed in. Adds all columns of a and b, where
	 * columns common to a and b are added once, and non-common columns are prefixed with "a." or "b."
	 * @param a input table 'a'
	 * @param b input table 'b'
	 * @param table table to add the columns to
	 * @return list of column names that should be used to set the output column names
	 */
	List<String> setupDefaultColumns(TableData a, TableData b, TableData table) {
		// A column of a whose normalised name b also has stays unprefixed and is added once;
		// addNewRow then merges the values from both rows. All other columns get an "a." or "b."
		// prefix.
		List<String> ret = new ArrayList<String>();
		
		Set<String> existingLowerCaseNames = new HashSet<String>();
		Set<String> bNames = getColumnNames(b);
		
		for (TableColumn tc : a.getColumnsDefs()) {
			String col = tc.getName().toLowerCase().replace(' ', '_').replace('-', '_');
			if (!bNames.contains(col)) {
				col = "a." + col;
			}
			table.addColumn(col, tc.getType());
			ret.add(tc.getName());
			
			existingLowerCaseNames.add(tc.getName().toLowerCase().replace(' ', '_').replace('-', '_'));
		}
		for (TableColumn tc : b.getColumnsDefs()) {
			String col = tc.getName().toLowerCase().replace(' ', '_').replace('-', '_');
			if (existingLowerCaseNames.contains(col)) continue;
			int numA = a.getColumnNum(col);
			if (numA == -1) {
				col = "b." + col;
			}
			table.addColumn(col, tc.getType());
			ret.add(tc.getName());
			
			existingLowerCaseNames.add(tc.getName().toLowerCase().replace(' ', '_').replace('-', '_'));
		}
		
		return ret;
	}
	
	/**
	 * Returns a set of normalised lowercase column names in the table
	 * @param t table
	 * @return set of column names
	 */
	private Set<String> getColumnNames(TableData t) {
		Set<String> columnNames = new HashSet<String>();
		for (int columnIndex = 0; columnIndex < t.getColumnCount(); columnIndex++) {
			String columnName = t.getColumnName(columnIndex).toLowerCase().replace(' ', '_').replace('-', '_');
			columnNames.add(columnName);
		}
		return columnNames;
	}
	
	/**
	 * @param t the table to create a row map for
	 * @param rowValues the row to create the rowmap for
	 * @return a map of the row, where the keys are the normalised names of the columns
	 */
	private Map<String, Object> createRowMap(TableData t, List<Object> rowValues) {
		Map<String, Object> rowMap = new HashMap<String, Object>();
		for (int col = 0; col < t.getColumnCount(); col++) {
			Object val = rowValues.get(col);
			String colName = t.getColumnName(col).toLowerCase().replace(' ', '_').replace('-', '_');
			// a blank string or NaN does not replace a value already present under the same name
			if (rowMap.containsKey(colName) && val != null) {
				if ((val instanceof String && ((String)val).trim().length() == 0) ||
					(val instanceof Double && ((Double)val).isNaN())) {
					continue;
				}
			}
			rowMap.put(colName, val);
		}
		return rowMap;
	}
	
	/**
	 * Creates a condition map that can be used when matching across rows. Typically this would
	 * mean lower-case'ing any/all strings and normalising dates for comparison
	 * @param rowMap input map
	 * @param lowerStrings if strings should be lower-cased for comparisons
	 * @param ignorePadding if strings should be trimmed as well
	 * @param dateCompare what granularity should the comparison be done in
	 * @return copy of rowMap with strings as appropriate
	 */
	private Map<String, Object> createConditionMap(Map<String, Object> rowMap, boolean lowerStrings, boolean ignorePadding, String dateCompare) {
		// Dates are compared to the second when no granularity is set.
		if (dateCompare == null) dateCompare = DATE_COMPARE_SECOND;
		
		// The condition map is a copy, so trimming, lower-casing and date truncation affect
		// matching only and never the values written to the output.
		Map<String, Object> ret = new HashMap<String, Object>(rowMap);
		
		for (Map.Entry<String, Object> e : ret.entrySet()) {
			if (e.getValue() instanceof String) {
				String s = (String) e.getValue();
				// Trimming runs before lower-casing, and both can apply to the same value.
				if (ignorePadding) {
					s = s.trim();
					e.setValue(s);
				}
				if (lowerStrings) {
					s = s.toLowerCase();
					e.setValue(s);
				}
			}
			else if (e.getValue() instanceof Date && (!dateCompare.equals(DATE_COMPARE_MILLI))) {
				// need to normalise the date for comparison
				Calendar cal = Calendar.getInstance();
				cal.setTime((Date) e.getValue());
				// fill in the blanks
				cal.set(Calendar.MILLISECOND, 0);
				// Each coarser granularity also zeroes every finer field; for "hour", 14:37:22.500
				// becomes 14:00:00.000. A value matching none of the names falls through every
				// check and truncates to the year. Truncation uses the default time zone of
				// Calendar.getInstance().
				if (!dateCompare.equals(DATE_COMPARE_SECOND)) {
					cal.set(Calendar.SECOND, 0);
					if (!dateCompare.equals(DATE_COMPARE_MINUTE)) {
						cal.set(Calendar.MINUTE, 0);
						if (!dateCompare.equals(DATE_COMPARE_HOUR)) {
							cal.set(Calendar.HOUR_OF_DAY, 0);
							if (!dateCompare.equals(DATE_COMPARE_DAY)) {
								cal.set(Calendar.DAY_OF_MONTH, 1);
								if (!dateCompare.equals(DATE_COMPARE_MONTH)) {
									cal.set(Calendar.DAY_OF_YEAR, 1);
								}
							}
						}
					}
				}
				e.setValue(cal.getTime());
			}
		}
		
		return ret;
	}
	
	/**
	 * Adds a new row to the table, using mapA for the 'a' table and mapB for the 'b' table.
	 * @param t the table to add a row to
	 * @param mapA row values from 'a' using the normalised column name as the key
	 * @param mapB row values from 'b' using the normalised column name as the key
	 * @param a table a
	 * @param b table b
	 * @throws EvaluationException if the values of a min/max/avg column cannot be combined
	 */
	private void addNewRow(TableData t, Map<String, Object> mapA, Map<String, Object> mapB, TableData a, TableData b) throws EvaluationException {
		List<Object> row = new ArrayList<Object>(t.getColumnCount());
		for (int col = 0; col < t.getColumnCount(); col++) {
			String colName = t.getColumnName(col);
			if (colName.startsWith("a.")) {
				// get the value for this from mapA
				row.add(mapA.get(colName.substring(2)));
			}
			else if (colName.startsWith("b.")) {
				// get the value for this from mapB
				row.add(mapB.get(colName.substring(2)));
			}
			else if (colName.startsWith("min.") ||
					 colName.startsWith("max.") ||
					 colName.startsWith("avg.")) {
				// get the values from mapA and mapB
				Object valA = mapA.get(colName.substring(4));
				Object valB = mapB.get(colName.substring(4));
				if (valA == null && valB == null) {
					row.add(null);
				}
				else if (valA != null && valB == null) {
					row.add(valA);
				}
				else if (valA == null && valB != null) {
					row.add(valB);
				}
				else if ((valA instanceof Date) && (valB instanceof Date)) {
					long date1 = ((Date) valA).getTime();
					long date2 = ((Date) valB).getTime();
					if (colName.startsWith("min")) {
						row.add(new Date(Math.min(date1, date2)));
					}
					else if (colName.startsWith("max")) {
						row.add(new Date(Math.max(date1, date2)));
					}
					else {
						// The average of two dates is the midpoint in milliseconds; 1000 and 3000
						// give 2000.
						row.add(new Date((date1 + date2) / 2));
					}
				}
				else if (Number.class.isAssignableFrom(valA.getClass()) &&
						Number.class.isAssignableFrom(valB.getClass())) {
					// Numeric aggregates always produce a Double, whatever the input number types.
					double d1 = ((Number) valA).doubleValue();
					double d2 = ((Number) valB).doubleValue();
					if (colName.startsWith("min")) {
						row.add(Math.min(d1, d2));
					}
					else if (colName.startsWith("max")) {
						row.add(Math.max(d1, d2));
					}
					else {
						row.add((d1 + d2) / 2.0d);
					}
				}
				else if (valA instanceof String && valB instanceof String) {
					// assume the strings are directly comparable
					String s1 = (String) valA;
					String s2 = (String) valB;
					if (colName.startsWith("min")) {
						// compareTo < 1 means less than or equal, so on a tie a's string is kept.
						row.add(s1.compareTo(s2) < 1 ? s1 : s2);
					}
					else if (colName.startsWith("max")) {
						row.add(s1.compareTo(s2) > 0 ? s1 : s2);
					}
					else {
						// just grab the first one
						row.add(valA);
					}
				}
				else {
					// Mixed value types in an aggregate column, such as a Date and a String, stop
					// the join.
					throw new EvaluationException(this, "Could not add column: " +
							colName + ", a=" + valA + ", b=" + valB);
				}
			}
			else if (mapB.containsKey(colName) && mapA.containsKey(colName)) {
				// get the value from both maps, and combine them (assuming it's not already prefixed)
				Object valA = mapA.get(colName);
				Object valB = mapB.get(colName);
				
				if (valA == null) {
					row.add(valB);
				}
				else if (valB == null) {
					row.add(valA);
				}
				else {
					// only average out if the column type is numeric
					if (Number.class.isAssignableFrom(t.getColumnClass(col))) {
						double sum = 0;
						double count = 0;
						if (valA instanceof Number) {
							sum += ((Number) valA).doubleValue();
							count++;
						}
						if (valB instanceof Number) {
							sum += ((Number) valB).doubleValue();
							count++;
						}
						if (count == 0) {
							row.add(null);
						}
						else {
							row.add(sum/count);	// average the numbers
						}
					}
					else {
						row.add(valA);	// just use the a value
					}
				}
			}
			else {
				// column is not in the original result
				row.add(null);
			}
		}
		
		t.addRow(row);
	}
	
	@Override
	public String getName() {
		return "table-join";
	}

	public Collection<? extends Class<? extends Data>> getResultTypes() {
		return Collections.singleton(TableData.class);
	}

	private TableData toTable(Data data) throws EvaluationException {
		if (data == null) {
			return null;
		}
		
		TableData ret = null;
		try {
			if (data instanceof Series) {
				SeriesArray seriesArray = new SeriesArray(data.getName());
				seriesArray.addItem(data);
				ret = seriesArray.toTable(false, null);
				
				// add the object to the table
				AnObject obj = data.getObject();
				if (obj != null) {
					// The owning object's name is added as a String column at position 0, named
					// after its capitalised type.
					ret.addColumn(StringUtils.capitalize(obj.getType().getName()), String.class, 0, obj.getName());
				}
			}
			else if (data instanceof SeriesArray) {
				SeriesArray sa = (SeriesArray) data;
				if (sa.getCount() > 0 && sa.getSeries(0).getInstance() != null) {
					ret = sa.toTable(false, null);
					
					// add the object to the table
					AnObject obj = data.getObject();
					if (obj != null) {
						ret.addColumn(StringUtils.capitalize(obj.getType().getName()), String.class, 0, obj.getName());
					}
				}
				else {
					ret = sa.toTable(true, null);
				}
			}
			else if (data instanceof CategoryData) {
				ret = ((CategoryData)data).toTable(false, "key");
			}
			else if (data instanceof CategoryArray) {
				CategoryData cd = ((CategoryArray) data).collapseContents();
				ret = cd.toTable(false, "key");
			}
			else if (data instanceof TableData) {
				ret = (TableData) data;
				// A TableData input is returned as the same instance, so setAttributes below is
				// not applied to it.
				return ret;
			}
			else if (data instanceof TableArray) {
				// flatten the tables
				ret = (TableData) DataUtils.collapse((Array) data);
				ObjectType ot = DataUtils.getContainedObjectType((Array) data);
				if (ot != null) {
					// remove the object type column in the generated table
					ret.removeColumn(StringUtils.properCase(ot.getName()));
				}
			}
			else if (data instanceof MultiSeriesArray) {
				MultiSeriesArray msa = (MultiSeriesArray) data;
				// The table starts with Name at column 0 and Time at column 1, plus one Double
				// column per distinct series instance name.
				ret = new TableData(msa.getName(), null);
				ret.addColumn("Name", String.class);
				ret.addColumn("Time", Date.class);
				
				for (Data d : msa.getItems()) {
					SeriesArray sa = (SeriesArray) d;
					String sysname = sa.getTopLevel().toString();
					List<String> rowKeys = new ArrayList<String>();
					for (int s = 0; s < sa.getCount(); s++) {
						Series series = sa.getSeries(s);
						String colname = series.getInstance().toString();
						int col = ret.getColumnNum(colname);
						if (col == -1) {
							ret.addColumn(colname, Double.class);
							col = ret.getColumnNum(colname);
						}
						
						// go through the time-value pairs making rows
						Map<Date, Number> tvpairs = series.getValueMap();
						for (Date time : tvpairs.keySet()) {
							// A row is created the first time a top-level name and time text pair
							// is seen within the current SeriesArray.
							String rowKey = sysname + time.toString();
							int row = rowKeys.indexOf(rowKey);
							if (row == -1) {
								row = ret.addEmptyRow();
								rowKeys.add(rowKey);
							}
							
							// set the values
							ret.setCell(row, 0, sysname);
							ret.setCell(row, 1, time);
							ret.setCell(row, col, tvpairs.get(time));
						}
					}
				}
			}
			else if (data instanceof Array) {
				// check for an array of category arrays
				Array array = (Array) data;
				// Only arrays whose first item is a CategoryArray are supported, and every other
				// item is cast to CategoryArray as well.
				if (array.getItem(0) instanceof CategoryArray) {
					// assume the rest of the items are category arrays as well
					CategoryArray temp = new CategoryArray("collection");
					for (Data d : array.getItems()) {
						temp.addItem(((CategoryArray) d).collapseContents());
					}
					CategoryData t2 = temp.collapseContents();
					ret = t2.toTable(false);
				}
				else {
					throw new Exception("Unsupported input");
				}
			}
			else {
				throw new Exception("Unsupported input");
			}
			
			// The converted table takes its attributes from the input data.
			ret.setAttributes(data);
		}
		catch (Exception e) {
			// log error to the viewlogger
			getViewLogger().error(e.getMessage());
			logger.debug(e.getMessage(), e);
			throw new EvaluationException(this, e.getMessage());
		}
		
		return ret;
	}
}
