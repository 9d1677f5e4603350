package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayerException;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.datastorage.DataStorer;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This function will store the incoming data.
 * It requires a single input. The input Data object can be a Series, SeriesArray,
 * TableData, or TableArray. 
 * 
 * This function will create a html object to present the user with information about what 
 * was saved.
 */
public class StoreDataFunction extends SimpleFunction 
{

	/** The name of the function */
	public static final String NAME = "das-store-data";

	/** The metric name to use when storing the data */
	public static String METRIC_PATH = "metric-path";
  
	/** The name of the Table to store data into */
	public static String TABLE_NAME = "table-name";
	
	/** The type of objects in the table */
	public static String OBJECT_TYPE = "object-type";

	/** The name of the column to use for object's name */
	public static String OBJECT_COLUMN = "object-column";
	
	/** The column to use for time values in the table */
	public static String TIME_COLUMN = "time-column";
  
	/** Which datasource to use to store the data */
	public static String DATASOURCE_NAME = "datasource";
  
	/**
	 * Creates a new instance of StoreDataFunction
	 * @param inputs
	 * @param props
	 * @param def
	 */
	public StoreDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) 
	{
		super(inputs, props, def);
	}

	/**
	 * Gets function name
	 */
	public String getName()
	{
		return NAME;
	}

	/**
	 * Stores the data of the single input and returns an Html report of the result.
	 * If there is not exactly one input, an EvaluationException is thrown.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{   
		// Storage failures are reported inside this Html rather than thrown, so callers always get
		// a report once validation passes.
		Html ret = new Html(StoreDataFunction.NAME);
		// Validate parameters. Require a single input to continue. 
		if (inputs.size() != 1) 
		{
			throw new EvaluationException(this, getName() + " requires one input");
		}
		Function f1 = inputs.get(0);
		// The input is evaluated before any property checks, so input errors surface first.
		Data ourData = f1.evaluate(evalContext, getViewLogger());

		String tableName = null;
		String objectTypeName = null;
		String objectColumnName = null;
		// -1 means no column; storeData receives it as such.
		int objectColumnIndex = -1;
		String timeColumnName = null;
		int timeColumnIndex = -1;
		String datasourceName = null;
		
		// ok now check to see what type of data we have.
		if (ourData instanceof Series || ourData instanceof SeriesArray)
		{
			// A non-empty metric-path replaces the metric of the incoming data before it is stored
			// and reported.
			String metricPath = this.getPropString(METRIC_PATH, evalContext);
			if(metricPath != null && !metricPath.isEmpty())
			{
				Metric metric = (Metric)PropertyUtils.toObject("", PropertyDef.METRIC, metricPath, false);
				ourData.setMetric(metric);
			}
			// Series data always goes to storeData with a null datasource name.
			datasourceName = this.getPropString(DATASOURCE_NAME, evalContext);
			if(datasourceName != null)
				throw new EvaluationException(this, "The " + DATASOURCE_NAME + " property cannot be used when storing Series or SeriesArray.");
		}
		else if (ourData instanceof TableData || ourData instanceof TableArray)
		{
			tableName = this.getPropString(TABLE_NAME, evalContext);
			if (tableName == null)
				throw new EvaluationException(this, "The " + TABLE_NAME + " property is required when storing TableData or TableArray.");
			// For a TableArray only the first table is used to check the column names and types.
			TableData table = null;
			if (ourData instanceof TableArray)
			{
				TableArray tArray = (TableArray)ourData;
				if (tArray.getSize() == 0)
					throw new EvaluationException(this, "There are no elements in the TableArray.");
				table = (TableData)tArray.getAt(0);
			}
			else
				table = (TableData)ourData;
			
			objectTypeName = this.getPropString(OBJECT_TYPE, evalContext);
			// object-column is read and checked only when object-type is set; otherwise its index
			// stays -1.
			if (objectTypeName != null)
			{
				objectColumnName = this.getPropString(OBJECT_COLUMN, evalContext);
				if (objectColumnName != null && !objectColumnName.isEmpty())
				{
					objectColumnIndex = table.getColumnNum(objectColumnName);
					if (objectColumnIndex < 0)
						throw new EvaluationException(this, "The " + OBJECT_COLUMN + " '" + objectColumnName + "' does not exist in the table.");
					Class<?> columnClass = table.getColumnClass(objectColumnIndex);
					if (columnClass != String.class)
						throw new EvaluationException(this, "The " + OBJECT_COLUMN + " '" + objectColumnName + "' must be a String.");
				}
			}
			datasourceName = this.getPropString(DATASOURCE_NAME, evalContext);
			// check for time column
			timeColumnName = this.getPropString(TIME_COLUMN, evalContext);
			if (timeColumnName != null && !timeColumnName.isEmpty())
			{
				timeColumnIndex = table.getColumnNum(timeColumnName);
				if (timeColumnIndex < 0)
					throw new EvaluationException(this, "The " + TIME_COLUMN + " '" + timeColumnName + "' does not exist in the table.");
				Class<?> columnClass = table.getColumnClass(timeColumnIndex);
				// A column whose class is null passes this check.
				if (columnClass != null && !Number.class.isAssignableFrom(columnClass))
					throw new EvaluationException(this, "The " + TIME_COLUMN + " '" + timeColumnName + "' must be a Number. It is a " + columnClass);
			}
		}
		else
		{
			throw new EvaluationException(this, "Can't store data of type : " + ourData.getClass());
		}

		
		// Now store the data
		DataStorer dataStorer = new DataStorer();
		int recordCount = 0;
		try
		{
			recordCount = dataStorer.storeData(ourData, tableName, objectTypeName, objectColumnIndex, timeColumnIndex, datasourceName);			
    
			if (ourData instanceof TableData || ourData instanceof TableArray)
			{
				ret.addText("<p>Success<br>Records : " + recordCount + "</p>");
			}
			else
			{
				// The report for series data calls getMetric() and getObject(), so both must be
				// non-null here.
				String metricName = ourData.getMetric().getPath();
				String startDate = "";
				String endDate = "";
				if(ourData.getDataInterval()!=null)
				{
					startDate = ourData.getDataInterval().getStart().toString();
					endDate = ourData.getDataInterval().getEnd().toString();
				}
				String type = ourData.getObject().getType().toString();
				String object =  ourData.getObject().toString();
				int instanceCount = 0;
				if (ourData instanceof Series)
					instanceCount = 0;
				else if (ourData instanceof SeriesArray)
					instanceCount = ((SeriesArray)ourData).getCount();


				ret.addText("<p>Success<br>Records : " + recordCount + "<br>Metric : " + metricName + "<br>Type   : "
						+ type + "<br>Object : " + object);
				// The instance line appears only for a SeriesArray with a count above 0.
				if (instanceCount > 0)
					ret.addText("<br>Instances : " + instanceCount);
				ret.addText("<br>Start Date : " + startDate + "<br>End Date : " + endDate + "</p>");
			}
		}
		catch (SQLException | DataLayerException sqle)
		{
			// Only SQLException and DataLayerException become an Error paragraph; other exceptions
			// propagate. When no datasource was given, the application datasource name is
			// reported.
			String dsName = datasourceName == null ? App.getAppDatabaseDatasource().getAppDatasourceName() : datasourceName;
			ret.addText("<p>Error");
			ret.addText("<br>&nbsp;&nbsp;Problem processing the " + StoreDataFunction.NAME + " function for datasource " + dsName);
			ret.addText("<br>&nbsp;&nbsp;" + sqle.getLocalizedMessage());
			ret.addText("</p>");
		}

		return ret;
	}
	
    /**
     * Problems are reported as warnings, not errors. Data.class is accepted so that inputs
     * declaring only the generic type pass.
     */
    @Override
    protected void validateInputs(Map<Function, java.util.Collection<ValidationMessage>> results, java.util.Deque<Function> ancestry)
    {
		if (inputs.size() != 1) {
		    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " requires one input.", this));
		}
		else 
		{
			Collection<Class<? extends Data>> acceptableInputTypes = new HashSet<Class<? extends Data>>(Arrays.asList(
					Data.class, 
					Series.class, 
					SeriesArray.class, 
					TableData.class, 
					TableArray.class));
			Function input = inputs.get(0);
			Collection<? extends Class<? extends Data>> resultTypeSet = new HashSet<Class<? extends Data>>(input.getResultType());
			// retainAll compares exact classes, so a subclass not listed here still triggers the
			// warning.
			resultTypeSet.retainAll(acceptableInputTypes);
			if(resultTypeSet.isEmpty())
			{
				resultTypeSet = new HashSet<Class<? extends Data>>(input.getResultType());
				StringBuilder sb = new StringBuilder("Inputs with this result data type are not supported: ");
				for(Class<? extends Data> dataClass : resultTypeSet)
				    sb.append(dataClass.getSimpleName()).append(',');
				sb.deleteCharAt(sb.length() - 1);
				getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, sb.toString(), this));
			}
		}
	}	
}
