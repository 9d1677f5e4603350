/*
 * Reads the first sheet of a spreadsheet workbook and returns it as a Series, a SeriesArray or a
 * TableData, chosen by the sheet-type property and an optional preset result-type. Header row 0
 * labels the columns: a TS column holds timestamps, optional "object=" (or type-name "=") and
 * "metric=" columns name the object and metric, and the other header cells name value columns.
 * Workbooks are loaded through the Keikai importer and held in a file-to-book map obtained from
 * the function definition, so later evaluations reuse a loaded book until the file on disk
 * changes. evaluateEx loads the book and dispatches to a reader, while getRuntimeRequirements
 * scans the same header row to offer a pick list of instances, metrics or objects.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.ObjectPropertyDef;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import io.keikai.api.Importers;
import io.keikai.api.Range;
import io.keikai.api.Ranges;
import io.keikai.api.model.Book;
import io.keikai.api.model.CellData;
import io.keikai.api.model.CellData.CellType;
import io.keikai.api.model.CellStyle;
import io.keikai.api.model.Sheet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSpreadsheetDataFunction extends SimpleFunction
{
	private static Logger logger = LoggerFactory.getLogger(GetSpreadsheetDataFunction.class);
	public static final String BOOK = "book";
	public static final String FILENAME = "filename";
	public static final String SHEET = "spreadsheet";
	public static final String SHEET_TYPE = "sheet-type";
	public static final String RESULT = "result-type";
	/**
	 * Sheet types the readers below branch on; "series" and "table" are read directly, and the
	 * three multi-* layouts are read by either series reader.
	 */
	public static final java.util.List<String> allSheetTypes = Arrays.asList("series", "multi-series", "multi-metric", "multi-object", "table");
	public static final java.util.List<String> allResultTypes = Arrays.asList("series", "table");
	/**
	 * Obtained from the definition, so every function built from the same definition shares it.
	 * The key is the resolved file, and the pair holds the loaded Book and a millisecond timestamp
	 * that is compared against File.lastModified to detect stale entries.
	 */
	private final ConcurrentMap<File, com.sl.util.Pair<Book, AtomicLong>> fileToBook;

	/**
	 * Gives the result type when result-type is not preset; all three multi-* layouts yield
	 * "multi-series", e.g. "multi-metric" maps to "multi-series" and so to readMultiSeries.
	 */
	private static final Map<String, String> sheetToResultType = new HashMap<>();
	static
	{
		sheetToResultType.put("series", "series");
		sheetToResultType.put("multi-series", "multi-series");
		sheetToResultType.put("multi-metric", "multi-series");
		sheetToResultType.put("multi-object", "multi-series");
		sheetToResultType.put("table", "table");
	}
	
	public GetSpreadsheetDataFunction(java.util.List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
		// The cast requires def to be a GetSpreadsheetDataFunctionDef; any other definition fails
		// here with ClassCastException.
		this.fileToBook = ((GetSpreadsheetDataFunctionDef)def).getFileToBook();
	}

	@Override
	public String getName() { return "get-spreadsheet-data"; }
	
	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context)
	{
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);
		
		// Falls back to SYSTEM when object-type is unset; evaluateEx applies the same default, so
		// both see the same type.
		ObjectType ot = ObjectType.SYSTEM;
		if (getPropertyValue("object-type") != null)
			ot = (ObjectType)getPropertyValue("object-type");
		String sheetType = (String)getPropertyValue(SHEET_TYPE);
		
		PropertyDef resultPD = props.get(RESULT);
		if ((resultPD.getMode() == PropertyMode.PRESET) && (resultPD.getPropertyValue().equals("series")))
		{
			if (sheetType.equals("multi-object"))
			{
				ObjectPropertyDef pd = new ObjectPropertyDef("object");
				pd.setFunction(this);
				pd.setObjectType(ot);
				Map<String, Object> vals = new HashMap<>();
				// Each header name is resolved as "path:name"; when that yields Unavailable, a
				// bare AnObject of the type is created so the name still appears in the pick list.
				for (String s : getInstances(ot))
				{
					AnObject obj = (AnObject)PropertyUtils.toObject("", PropertyDef.ANOBJECT, ot.getPath() + ":" + s, true);
					if (obj instanceof Unavailable)
						obj = new AnObject(s, ot);
					vals.put(s, obj);
				}
				PropEnum pe = new PropEnum();
				pe.setObjectType(ot);
				pe.setAll(vals);
				pd.moveToMode(PropertyMode.PICK_LIST, pe);
				ret.add(pd);
			}
			else if (sheetType.equals("multi-metric"))
			{
				PropertyDef pd = new PropertyDef("metric", PropertyDef.SELECT, true, true);
				pd.setFunction(this);
				pd.setOptions(getInstances(ot));
				ret.add(pd);
			}
			else if (sheetType.equals("multi-series"))
			{
				PropertyDef pd = new PropertyDef("instance", PropertyDef.SELECT, true, true);
				pd.setFunction(this);
				pd.setOptions(getInstances(ot));
				ret.add(pd);
			}
		}
		
		return ret;
	}
	
	/**
	 * Collects the trimmed text headers of the first sheet, skipping the TS, metric and object
	 * columns, and returns them as a set, so duplicates collapse. getBook(null) means there is no
	 * evaluation context, so only a preset or prompt sheet value is used. Any failure, including a
	 * missing file, ends in an empty set.
	 */
	private Set<String> getInstances(ObjectType ot)
	{
		Set<String> ret = new HashSet<>();
		try
		{
			Book ss = getBook(null);
			if (ss != null)
			{
				Sheet sheet = ss.getSheetAt(0);
				int timeCol = findCol(sheet, "TS");
				int metricCol = findCol(sheet, "metric=.*");
				int objectCol = findCol(sheet, "object=.*");
				// findCol returns -1 when nothing matches, and column indexes are never -1, so a
				// missing column simply skips nothing.
				if (objectCol == -1)
					objectCol = findCol(sheet, ot.getName() + "=.*");
				for (int i = sheet.getFirstColumn(0); i <= sheet.getLastColumn(0); i++)
				{
					if ((i == timeCol) || (i == metricCol) || (i == objectCol))
						continue;
					Range range = Ranges.range(sheet, 0, i);
					CellData cellData = range.getCellData();
					Object value = cellData.getValue();
					// Only cells whose result type is STRING count, so numeric headers never
					// become options.
					if ((value != null) && (cellData.getResultType() == CellType.STRING))
					{
						String s = cellData.getStringValue().trim();
						ret.add(s);
					}
				}
			}
		}
		catch (Exception e)
		{
		
		}
		return ret;
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		ObjectType ot = ObjectType.SYSTEM;
		if (getPropertyValue("object-type") != null)
			ot = (ObjectType)getPropertyValue("object-type");
		try
		{
			Book book = getBook(evalContext);
			Sheet sheet = book.getSheetAt(0);
			String sheetType = (String)getPropertyValue(SHEET_TYPE);
			String resultType = getResultType(sheetType);
			if (resultType == null)
				throw new NoDataException(this, "No spreadsheet " + RESULT +" could be determined: " + book.getBookName(), null, null, (AnObject)null);
			
			Data ret = null;
			if (!resultType.equals("table"))
			{
				// findCol matches case-insensitively, so "ts" finds the same "TS" header the
				// readers look up.
				int i = findCol(sheet, "ts");
				if (i == -1)
					throw new NoDataException(this, "No TS column found in spreadsheet: " + book.getBookName(), null, null, (AnObject)null);
			}
			if (resultType.equals("series"))
				ret = readSeries(sheet, sheetType, evalContext, ot);
			else if (resultType.equals("multi-series"))
				ret = readMultiSeries(sheet, sheetType, evalContext, ot);
			else if (resultType.equals("table"))
				ret = readTable(sheet, evalContext, ot);

			return ret;
		}
		catch (IOException e)
		{
			throw new EvaluationException(this, "IOException: cannot read the spreadsheet");
		}
	}
	/**
	 * Finds the sheet value in this order: a preset value; with no context, a prompt value;
	 * otherwise the context entry under the property id; and finally the property's "spreadsheet"
	 * attribute. A String is treated as a templated path and loaded through the cache, a Book is
	 * returned as it is, and anything else, including null, raises NoDataException.
	 */
	private Book getBook(Map<String, ?> evalContext) throws EvaluationException, NoDataException, IOException
	{
		PropertyDef sheetPD = props.get(SHEET);
		Object sObj = null;
		if (sheetPD.getMode() == PropertyMode.PRESET)
			sObj = sheetPD.getPropertyValue();
		else if (evalContext == null)
		{
			if (sheetPD.getMode() == PropertyMode.PROMPT)
				sObj = sheetPD.getPropertyValue();
		}
		else
			sObj = evalContext.get(sheetPD.getId());
		if (sObj == null)
			sObj = sheetPD.getAttribute(SHEET);
		Book ret = null;
		if (sObj instanceof String)
		{
			String path = (String)sObj;
			File f = evaluatePath(path, evalContext);
			// Cached books are dropped once the file on disk is newer than the cache timestamp
			com.sl.util.Pair<Book, AtomicLong> cachedBookPair = this.fileToBook.get(f);
			if ((cachedBookPair != null) && (f.lastModified() > cachedBookPair.getSecond().get()))
			{
				if (logger.isDebugEnabled())
					logger.debug("Evicting stale Book from cache, file has been updated: " + f.getName());
				this.fileToBook.remove(f);
				cachedBookPair = null;
			}
			if (cachedBookPair == null)
			{
				new Importers();
				Book newBook = Importers.getImporter().imports(f, f.getName());
				// The timestamp starts at load time, so a file saved after loading has a later
				// lastModified and is reloaded on the next call.
				com.sl.util.Pair<Book, AtomicLong> newBookPair = new com.sl.util.Pair<Book, AtomicLong>(newBook, new AtomicLong(System.currentTimeMillis()));
				// putIfAbsent settles two threads importing the same file at once: the thread that
				// loses the race drops its freshly imported book and uses the one already cached,
				// so callers share one Book per file.
				cachedBookPair = this.fileToBook.putIfAbsent(f, newBookPair);
				if (cachedBookPair == null)
				{
					cachedBookPair = newBookPair;
					if (logger.isDebugEnabled())
						logger.debug("Added new Book to cache: " + f.getName());
				}
			}
			else
			{
				if (logger.isDebugEnabled())
					logger.debug("Returning Book from cache: " + f.getName());
				// A cache hit records the current time, so the next eviction check compares the
				// file's modification time with the most recent access.
				cachedBookPair.getSecond().set(System.currentTimeMillis());
			}
			ret = cachedBookPair.getFirst();
		}
		else if (sObj instanceof Book)
			ret = (Book)sObj;
		else
			throw new NoDataException(this, "No " + SHEET +" property: " + sObj, null, null, (AnObject)null);
		return ret;
	}

	/**
	 * Expands the path as a template against the evaluation context, which is null when called
	 * from getInstances. The result is mapped to a File through SpreadsheetUtils, and
	 * NoDataException with the absolute path is raised unless it is an existing regular file.
	 */
	private File evaluatePath(String velocityPath, Map<String, ?> evalContext) throws NoDataException
	{
		String path = StringUtils.applyTemplate(velocityPath, "get-spreadsheet-data", evalContext);
		File ret = SpreadsheetUtils.getFile(path);
		if (!ret.isFile())
			throw new NoDataException(this, "The spreadsheet '"+ ret.getAbsolutePath() + "' cannot be found", null, null, (AnObject)null);
		return ret;
	}
	/**
	 * A preset result-type wins over the sheet type. For example, a preset "series" on a
	 * "multi-metric" sheet routes to readSeries, which keeps one chosen metric column. An unknown
	 * or null sheet type gives null.
	 */
	private String getResultType(String sheetType)
	{
		PropertyDef resultPD = props.get(RESULT);
		if (resultPD.getMode() == PropertyMode.PRESET)
		{
			return (String)resultPD.getPropertyValue();
		}

		return sheetToResultType.get(sheetType);
	}
	
	/**
	 * Builds one Series from the TS column and a single value column chosen by the sheet type,
	 * skipping rows outside the requested interval. At the end the series interval is replaced by
	 * the span of the data actually read.
	 */
	private Data readSeries(Sheet sheet, String sheetType, Map<String, Object> evalContext, ObjectType ot) throws EvaluationException
	{
		Series ret = new Series("no-name");
		Metric metric = new Metric("no-metric");
		AnObject obj = new AnObject("no-system");
		Interval interval = getPropInterval("interval", "baseDate", evalContext);
		ret.setInterval(interval);
		// When the interval is the all-data interval, the filter is cleared so that addPointAt
		// keeps every row.
		if (interval.getName() == App.getIntervals().getAllDataInterval().getName())
			interval = null;
		
		int timeCol = findCol(sheet, "TS");
		// The prefix length strips the header label: "object=web1" gives "web1", and with the
		// type-name fallback the prefix is the type name plus "=".
		int prefixLength = "object=".length();
		int objectCol = findCol(sheet, "object=.*");
		if (objectCol == -1)
		{
			objectCol = findCol(sheet, ot.getName() + "=.*");
			prefixLength = (ot.getName() + "=").length();
		}
		int valueCol = -1;
		int metricCol = findCol(sheet, "metric=.*");
		if (sheetType.equals("series"))
		{
			// For a plain series, the value column is the first non-blank header other than TS,
			// scanning left to right, and its header also serves as the metric name.
			for (int i = sheet.getFirstColumn(0); i <= sheet.getLastColumn(0); i++)
			{
				if (i == timeCol)
					continue;
				Range range = Ranges.range(sheet, 0, i);
				CellData cellData = range.getCellData();
				if (cellData != null)
				{
					String s = cellData.getStringValue();
					if ((s != null) && (s.trim().length() > 0))
					{
						valueCol = i;
						break;
					}
				}
			}
			metricCol = valueCol;
			if (objectCol != -1)
			{
				Range range = Ranges.range(sheet, 0, objectCol);
				CellData cellData = range.getCellData();
				String objStr = cellData.getStringValue().substring(prefixLength);
				// A name without a colon is qualified with the type path, e.g. "web1" under path P
				// becomes "P:web1"; a name that already contains a colon is used as a full path.
				if (!objStr.contains(":"))
					objStr = ot.getPath() + ":" + objStr;
				obj = (AnObject)PropertyUtils.toObject("", PropertyDef.ANOBJECT, objStr, true);
			}
		}
		else if (sheetType.equals("multi-series"))
		{
			String inst = getPropString("instance", evalContext);
			// findCol compiles the instance name as a case-insensitive regex, so names containing
			// pattern characters are matched as patterns rather than as literal text.
			valueCol = findCol(sheet, inst);
		}
		else if (sheetType.equals("multi-object"))
		{
			obj = getPropAnObject("object", evalContext);
			if (obj == null)
				throw new EvaluationException(this, "'object' could not be found in the context");
			valueCol = findCol(sheet, obj.getName());
		}
		else if (sheetType.equals("multi-metric"))
		{
			metric = new Metric(getPropString("metric", evalContext));
			valueCol = findCol(sheet, metric.getName());
			if (objectCol != -1)
			{
				Range range = Ranges.range(sheet, 0, objectCol);
				CellData cellData = range.getCellData();
				String objStr = cellData.getStringValue().substring(prefixLength);
				if (!objStr.contains(":"))
					objStr = ot.getPath() + ":" + objStr;
				obj = (AnObject)PropertyUtils.toObject("", PropertyDef.ANOBJECT, objStr, true);
			}
			// The chosen metric column's header is then parsed below, so its units and name come
			// from the sheet rather than from the context value.
			metricCol = valueCol;
		}
		
		// -1 here covers both a selector matching no header and a sheet type that none of the
		// branches handles.
		if (valueCol == -1)
			throw new NoDataException(this, "No value column found in spreadsheet: ", null, null, (AnObject)null);
		
		if (metricCol != -1)
		{
			Range range = Ranges.range(sheet, 0, metricCol);
			CellData cellData = range.getCellData();
			String metricName = cellData.getStringValue();
			metric = SpreadsheetUtils.parseMetric(metricName);
			ret.setName(metric.getName());
			if (metric.getUnits() != null)
				ret.setUnits(metric.getUnits());
		}

		// Row 0 is the header, so data runs from row 1 through getLastRow inclusive.
		for (int i = 1; i <= sheet.getLastRow(); i++)
		{
			Range timeRange = Ranges.range(sheet, i, timeCol);
			Range valueRange = Ranges.range(sheet, i, valueCol);
			if ((timeRange != null) && (valueRange != null))
				addPointAt(timeRange, valueRange, interval, ret);
		}
		ret.setInterval(ret.getDataInterval());
		ret.setObject(obj);
		ret.setMetric(metric);
		return ret;
	}
	
	/**
	 * Adds one point only when the timestamp cell reads as a Date inside the interval and the
	 * value cell reads as a Double; blank, missing or unparsable cells drop the row without
	 * raising an error.
	 */
	private static void addPointAt(Range timeRange, Range valueRange, Interval ivl, Series series)
	{
		CellData tsCell = timeRange.getCellData();
		CellData numCell = valueRange.getCellData();
		if ((numCell == null) || (tsCell == null))
			return;
		Date ts = (Date)readCell(tsCell, Date.class);
		if (ts == null)
			return;
		// before and after are strict, so timestamps equal to the interval's start or end are
		// kept.
		if ((ivl != null) && (ts.before(ivl.getStart()) || (ts.after(ivl.getEnd()))))
			return;
		// Text values are trimmed and parsed, e.g. " 42 " becomes 42.0; unparsable text gives null
		// because the fallback to a string is off here.
		Double v = (Double)readCell(numCell, Double.class);
		if (v != null)
			series.addOrUpdate(ts, v);
	}

	/**
	 * Builds a SeriesArray with one series per value column, all sharing the TS column. The object
	 * and metric header columns supply defaults, and each sheet type assigns the object and metric
	 * of each series differently. Afterwards every series gets the array's data-derived interval,
	 * so they align.
	 */
	private SeriesArray readMultiSeries(Sheet sheet, String sheetType, Map<String, ?> evalContext, ObjectType ot) throws EvaluationException
	{
		SeriesArray ret = new SeriesArray("no-name");
		Metric metric = new Metric("no-metric");
		AnObject obj = new AnObject("no-system");
		
		Interval interval = getPropInterval("interval", "baseDate", evalContext);
		ret.setInterval(interval);
		if (interval.getName() == App.getIntervals().getAllDataInterval().getName())
			interval = null;

		int timeCol = findCol(sheet, "TS");
		int prefixLength = "object=".length();
		int objectCol = findCol(sheet, "object=.*");
		int metricCol = findCol(sheet, "metric=.*");
		if (objectCol == -1)
		{
			objectCol = findCol(sheet, ot.getName() + "=.*");
			prefixLength = (ot.getName() + "=").length();
		}
		if (objectCol != -1)
		{
			Range range = Ranges.range(sheet, 0, objectCol);
			CellData cellData = range.getCellData();
			// Here the object is looked up by type and bare name through App.getData, whereas
			// readSeries qualifies the name with the type path.
			obj = App.getData().getObject(ot, cellData.getStringValue().substring(prefixLength));
		}
		if (metricCol != -1)
		{
			Range range = Ranges.range(sheet, 0, metricCol);
			CellData cellData = range.getCellData();
			String metricString = cellData.getStringValue();
			metric = SpreadsheetUtils.parseMetric(metricString);
		}

		// Maps header text to column index. As a HashMap, its iteration order, and so the order
		// series are created, is unspecified, and a repeated header keeps only its last column.
		Map<String, Integer> instanceCols = new HashMap<>();
		if (sheetType.equals("multi-series") || sheetType.equals("multi-metric") || sheetType.equals("multi-object"))
		{
			for (int i = sheet.getFirstColumn(0); i <= sheet.getLastColumn(0); i++)
			{
				if ((i == timeCol) || (i == objectCol) || (i == metricCol))
					continue;
				Range range = Ranges.range(sheet, 0, i);
				CellData cellData = range.getCellData();
				Object value = cellData.getValue();
				if (value != null)
				{
					String s = cellData.getStringValue();
					if ((s != null) && (s.trim().length() > 0))
						instanceCols.put(s, i);
				}
			}
		}

		if (instanceCols.isEmpty())
			throw new NoDataException(this, "No value columns found in spreadsheet: ", null, null, (AnObject)null);
		
		for (int i = 1; i <= sheet.getLastRow(); i++)
		{
			for (Map.Entry<String, Integer> entry : instanceCols.entrySet())
			{
				Range timeRange = Ranges.range(sheet, i, timeCol);
				Range valueRange = Ranges.range(sheet, i, entry.getValue());
				if ((timeRange != null) && (valueRange != null))
				{
					String key = entry.getKey();
					// For multi-metric the key is the parsed metric name, so two headers that
					// parse to the same name feed one series.
					if (sheetType.equals("multi-metric"))
						key = SpreadsheetUtils.parseMetric(key).getName();
					Series series = ret.getSeries(key);
					if (series == null)
					{
						series = new Series(key);
						if (sheetType.equals("multi-series"))
						{
							// Each column becomes an INSTANCE object named by its header text and
							// built with the sheet-level object, all sharing the sheet metric.
							series.setObject(new AnObject(entry.getKey(), ObjectType.INSTANCE, obj));
							series.setMetric(metric);
						}
						else if (sheetType.equals("multi-metric"))
						{
							series.setObject(obj);
							Metric m = SpreadsheetUtils.parseMetric(entry.getKey());
							series.setMetric(m);
						}
						else if (sheetType.equals("multi-object"))
						{
							series.setObject(App.getData().getObject(ot, entry.getKey()));
							series.setMetric(metric);
						}
						if ((series.getMetric() != null) && (series.getMetric().getUnits() != null))
							series.setUnits(series.getMetric().getUnits());
						ret.add(series);
					}
					addPointAt(timeRange, valueRange, interval, series);
				}
			}
		}
		// The array takes the span of the data read, and each series is given that same interval.
		ret.setInterval(ret.getDataInterval());
		for (int i = 0; i < ret.getSize(); i++)
			ret.getSeries(i).setInterval(ret.getInterval());
		ret.setObject(obj);
		ret.setMetric(metric);
		return ret;
	}
	
	/**
	 * Builds a TableData from every text header except the object and metric columns. Column types
	 * are inferred from row 1 alone, and each data row is then read with those types, keeping text
	 * where a number was expected.
	 */
	private TableData readTable(Sheet sheet, Map<String, Object> evalContext, ObjectType ot) throws EvaluationException
	{
		TableData ret = new TableData("no-name", null);
		Metric metric = new Metric("no-metric");
		AnObject obj = new AnObject("no-system");
		Interval interval = getPropInterval("interval", "baseDate", evalContext);
		
		int prefixLength = "object=".length();
		int objectCol = findCol(sheet, "object=.*");
		if (objectCol == -1)
		{
			objectCol = findCol(sheet, ot.getName() + "=.*");
			prefixLength = (ot.getName() + "=").length();
		}
		int metricCol = findCol(sheet, "metric=.*");
		// Unlike the series readers, the table keeps the requested interval rather than one
		// derived from its data.
		ret.setInterval(interval);
		if (interval.getName() == App.getIntervals().getAllDataInterval().getName())
			interval = null;
		
		if (objectCol != -1)
		{
			Range range = Ranges.range(sheet, 0, objectCol);
			CellData cellData = range.getCellData();
			String objStr = cellData.getStringValue().substring(prefixLength);
			if (!objStr.contains(":"))
				objStr = ot.getPath() + ":" + objStr;
			obj = (AnObject)PropertyUtils.toObject("", PropertyDef.ANOBJECT, objStr, true);
		}
		if (metricCol != -1)
		{
			Range range = Ranges.range(sheet, 0, metricCol);
			CellData cellData = range.getCellData();
			// substring(7) drops the seven-character "metric=" prefix, e.g. "metric=cpu" becomes
			// "cpu".
			String metricStr = cellData.getStringValue().substring(7);
			metric = SpreadsheetUtils.parseMetric(metricStr);
			ret.setName(metric.getName());
		}
		
		// A LinkedHashMap keeps the columns in left-to-right order, so table columns and row
		// values line up. Only cells typed STRING qualify, so a formula header is skipped even
		// when it yields text.
		Map<Integer, String> headers = new LinkedHashMap<>();
		for (int i = sheet.getFirstColumn(0); i <= sheet.getLastColumn(0); i++)
		{
			if ((i == objectCol) || (i == metricCol))
				continue;
			Range range = Ranges.range(sheet, 0, i);
			CellData cellData = range.getCellData();
			if (cellData.getType() == CellType.STRING)
			{
				String col = cellData.getStringValue().trim();
				headers.put(i, col);
			}
		}
		
		// Numeric cells are only treated as dates when they fall within a plausible range
		Date year1980 = null, year2100 = null;
		{
			// Only the year is changed, so both bounds keep today's month, day and time.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, 1980);
			year1980 = c.getTime();
			c.set(Calendar.YEAR, 2100);
			year2100 = c.getTime();
		}
		
		// Type rules: a missing, blank or text cell gives String; a numeric cell gives Double
		// unless its format starts with neither "0" nor "#" and it reads as a date between the
		// bounds, which gives Date. For example, "0.00" stays Double, while a date-formatted value
		// in 2015 becomes Date. A formula with any other result type gets no entry.
		Map<Integer, Class<?>> types = new LinkedHashMap<>();
		for (Map.Entry<Integer, String> entry : headers.entrySet())
		{
			Range range = Ranges.range(sheet, 1, entry.getKey());
			CellData cellData = range.getCellData();
			if (cellData == null)
				types.put(entry.getKey(), String.class);
			else if (cellData.getType() == CellType.STRING)
				types.put(entry.getKey(), String.class);
			else if (cellData.getType() == CellType.NUMERIC)
			{
				types.put(entry.getKey(), Double.class);
				CellStyle style = range.getCellStyle();
				if (style != null)
				{
					String dfs = style.getDataFormat();
					if ((dfs != null) && (!dfs.startsWith("0")) && (!dfs.startsWith("#")))
					{
						try 
						{
							// If date conversion throws, the column stays Double.
							Date d = cellData.getDateValue();
							if ((d != null) && (d.after(year1980)) && (d.before(year2100)))
								types.put(entry.getKey(), Date.class);
						}
						catch(Exception e)
						{
							
						}
					}
				}
			}
			else if (cellData.getType() == CellType.BLANK)
				types.put(entry.getKey(), String.class);
			else if (cellData.getType() == CellType.FORMULA)
			{
				if (cellData.getResultType() == CellType.NUMERIC)
				{
					types.put(entry.getKey(), Double.class);
					CellStyle style = range.getCellStyle();
					if (style != null)
					{
						String dfs = style.getDataFormat();
						if ((!dfs.startsWith("0")) && (!dfs.startsWith("#")))
						{
							try 
							{
								Date d = cellData.getDateValue();
								if ((d != null) && (d.after(year1980)) && (d.before(year2100)))
									types.put(entry.getKey(), Date.class);
							}
							catch(Exception e)
							{
								
							}
						}
					}
				}
				else if (cellData.getResultType() == CellType.STRING)
					types.put(entry.getKey(), String.class);
			}
		}
		for (Map.Entry<Integer, String> entry : headers.entrySet())
			ret.addColumn(entry.getValue(), types.get(entry.getKey()));
		for (int rowIndex = 1; rowIndex <= sheet.getLastRow(); rowIndex++)
		{
			List<Object> rowData = new ArrayList<>(headers.size());
			for (Map.Entry<Integer, String> entry : headers.entrySet())
			{
				Range range = Ranges.range(sheet, rowIndex, entry.getKey() );
				CellData cellData = range.getCellData();
				// With fallbackToString, a Double column holding text keeps the text. A null type
				// matches no branch in readCell, so such cells become null.
				Object o = readCell(cellData, types.get(entry.getKey()), true);
				rowData.add(o);
			}
			ret.addRow(rowData);
		}
		ret.setObject(obj);
		ret.setMetric(metric);
		return ret;
	}

	/**
	 * The strict form: a failed number parse gives null instead of the raw text.
	 */
	private static Object readCell(CellData tsCell, Class<?> c)
	{
		return readCell(tsCell, c, false);
	}
	/**
	 * Converts a cell to the requested class. String comes from text, formula text or a number
	 * rendered with its value's toString. Double comes from numeric cells or trimmed text. Date
	 * comes only from numeric cells. Any other class or cell kind gives null.
	 */
	private static Object readCell(CellData cell, Class<?> c, boolean fallbackToString)
	{
		if (cell == null)
			return null;
		Object ret = null;
		if (c == String.class)
		{
			if (cell.getType() == CellType.STRING)
				ret = cell.getStringValue();
			else if (cell.getType() == CellType.FORMULA && cell.getResultType() == CellType.STRING)
				ret = cell.getStringValue();
			else if (cell.getType() == CellType.NUMERIC || (cell.getType() == CellType.FORMULA && cell.getResultType() == CellType.NUMERIC))
				ret = cell.getValue() + "";
		}
		else if (c == Double.class)
		{
			if (cell.getType() == CellType.NUMERIC || (cell.getType() == CellType.FORMULA && cell.getResultType() == CellType.NUMERIC))
				ret = cell.getDoubleValue();
			else
			{
				try
				{
					String s = cell.getStringValue();
					if (s != null)
						ret = Double.parseDouble(s.trim());
				}
				catch (Exception ee)
				{
					if (fallbackToString)
						ret = cell.getStringValue();
				}
			}
		}
		else if (c == Date.class)
		{
			if (cell.getType() == CellType.NUMERIC || (cell.getType() == CellType.FORMULA && cell.getResultType() == CellType.NUMERIC))
			{
				try
				{
					ret = cell.getDateValue();
				}
				catch (Exception ee)
				{
					// A failed date conversion is logged at debug level and gives null, so the
					// caller skips the cell.
					logger.debug("", ee);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns the index of the first header cell in row 0 whose whole text matches the regex,
	 * ignoring case, or -1. Callers pass fixed patterns such as "metric=.*" as well as raw names,
	 * which are also read as patterns.
	 */
	private int findCol(Sheet sheet, String regex)
	{
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		int ret = -1;
		for (int i = sheet.getFirstColumn(0); i <= sheet.getLastColumn(0); i++)
		{
			Range range = Ranges.range(sheet, 0, i);
			CellData cellData = range.getCellData();
			String s = cellData.getStringValue();
			if ((s != null) && (p.matcher(s).matches()))
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		Collection<Class<? extends Data>> ret = new HashSet<>();
		String type = getResultType((String)getPropertyValue(SHEET_TYPE));
		if (type == null)
			return ret;
		if (type.equals("series"))
			ret.add(Series.class);
		else if (type.equals("multi-series"))
			ret.add(SeriesArray.class);
		else if (type.equals("table"))
			ret.add(TableData.class);
		return ret;
	}
}
