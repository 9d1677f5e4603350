package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataPoint;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jep.Interpreter;
import jep.SharedInterpreter;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

public class ProphetFunction extends BaseForecastFunction {

  // Prophet function inputs
  public static final String PROJECTION        = "projection";
  public static final String DAILY_SEASONALITY = "daily_seasonality";
  public static final String SCRIPT_TEXT       = "script_text";
  public static final String DISPLAY_DATA      = "display-data";
  public static final String PROJECTED_VALUE   = "projected-value";

  public static final int      PROJECTION_DEFAULT = 1;
  public static final String   AUTO               = "auto";
  public static final String   TRUE               = "True";
  public static final String   FALSE              = "False";

  private static final String RETURN_VAR_NAME = "ret";

  // Function Inputs
  private Long   projection;
  private String freq;
  private String daily_seasonality;

  // The evaluation context.
  private Map evalContext = null;

  /**
   * Constructor
   * @param inputs
   * @param props
   * @param def
   */
  public ProphetFunction(List<Function> inputs, Map<String,PropertyDef> props, FunctionDef def) {
    super(inputs, props, def);
  }

  @Override
  public Data evaluateEx(Map evalContext) throws EvaluationException {
    Data data = inputs.get(0).evaluate(evalContext, getViewLogger());
    this.evalContext = evalContext;
    return processData(data);
  }

  public Data processData(Data data) throws EvaluationException {
    Data result = null;
    if ( data instanceof Series ) {
      if ( data.hasData() )
        result = processSeries(null, (Series) data );
      else
        result = new SeriesArray(data.getName());
    }
    else if ( data instanceof SeriesArray ) {
      result = new SeriesArray(data.getName());
      for( Data nextSeries : ((SeriesArray) data).getItems() ) {
        processSeries( (SeriesArray) result, (Series) nextSeries );
      }
      result.setAttributes( data );
    } else {
      throw new EvaluationException(this, "Unsupported input type.");
    }

    result.setAttributes( data );
    return result;
  }

  @Override
  public String getName() { return "prophet"; }

  /**
   * This method attemt to deterim the point size
   * @return the new point size in milliseconds.
   * @throws EvaluationException
   */
  private long getPointSize() throws EvaluationException {
    ViewLogger vl = getViewLogger();

    // Retrieve the pointsize attribute
    String summary = getPropString("summary-type",evalContext);
    vl.debug("summary-type: "+summary);
    if ( null == summary )
      throw new EvaluationException( this,
           "Unable to determine point size required to generate time-based data series of forecasted values.");

    // Assume the summary propertyh is an integer representing the point size in sceonds.
    long pointSize = ONE_HOUR_POINT;
    try {
      pointSize = (long) Double.parseDouble(summary);
      pointSize = pointSize * 1000;
    }
    catch( Exception e ) {
      if( "false".equals(summary) )  // default to one hour
        pointSize = ONE_HOUR_POINT;
      else
        throw new EvaluationException( this, "Unable to determine point size. Invalid summary-type: "+summary );
    }

    vl.debug("Point Size: "+pointSize);
    return pointSize;
  }

  /**
   * This method retrieves and validate the daily seasonality
   * @return the daily seasonality to pass to Prophet.
   * @throws EvaluationException
   */
  private String getDailySeasonality() throws EvaluationException {
    // Validate daily seasonality
    String value = getPropString(DAILY_SEASONALITY,evalContext);
    if( null == value )
      throw new EvaluationException( this, "Missing Prophet function input: "+DAILY_SEASONALITY );
    else
      value = value.trim();

    getViewLogger().debug(DAILY_SEASONALITY+": "+value);
    boolean isValid = false;


    // Check for auto, true, false or some kind of integer
    if (AUTO.contentEquals(value) || TRUE.equals(value) || FALSE.equals(value) )
    {
      isValid = true;
    }
    else
    {
      try
      {
        int intValue = Integer.parseInt(value);
        isValid = intValue > 0;
      } catch (NumberFormatException e)
      {
        // Not a number, so it must be invalid
      }
    }

    if ( !isValid )
      throw new EvaluationException(this, "Prophet function input: "+DAILY_SEASONALITY +" must be True, False, auto or a positive integer representing the Fourier terms to generate.");
    else if (AUTO.contentEquals(value)) {
      value = "'" + value + "'"; // quote auto so it is passed as a Python string
    }

    return value;
  }

  /**
   * This method returns a custom user script passed in the script_text
   * property. If not set ie. null, then the default Python Script will
   * be executed.
   * @return user script text or null.
   * @throws EvaluationException
   */
  private String getUserScript() throws EvaluationException {
    String value = getPropString(SCRIPT_TEXT,evalContext);
    if ( null == value )
      throw new EvaluationException( this, "Missing Prophet function input: "+SCRIPT_TEXT );
    else
      value = value.trim();

    if( value.isEmpty() )
      value = null;

    return value;
  }

  /**
   * Initialize the inputs to the Prophet Algorithm
   * @throws EvaluationException
   */
  private void setFunctionInputs() throws EvaluationException {
    // Retrieve daily seasonality and set function input
    daily_seasonality = DAILY_SEASONALITY+"="+getDailySeasonality();
  }

  /**
   * This method returns the raw Prophet Python Script
   * @return the script.
   */
  private String getProphetScript() {
    return "import pandas as pd\n" +
          "import datetime\n" +
          "from prophet import Prophet\n" +
          "\n" +
          "# Create a data list from the input data series\n" +
          "dataList = []\n" +
          "for item in data:\n" +
          "  t  = item.getDate().getTime()  # milliseconds\n" +
          "  dt = datetime.datetime.fromtimestamp(float(t)/1000.)\n" +
          "  v  = item.getValue()\n" +
          "  #logger.debug(\"Row: \" + str(dt) + \" - \" + str(t) + \" : \" + str(v))\n" +
          "  dataList.append([dt, float(v)])\n" +
          "\n" +
          "# create a dataframe from the list\n" +
          "df = pd.DataFrame(dataList, columns=['ds','y'])\n" +
          "\n" +
          "logger.debug(\"Run model\")\n" +
          "\n" +
          "# Run the Prophet forecast\n" +
          "m = Prophet("+daily_seasonality+")\n" +
          "logger.debug(\"Run model.\")\n" +
          "m.fit(df)\n" +
          "logger.debug(\"Run model..\")\n" +
          "future = m.make_future_dataframe(periods="+projection+", freq=\""+freq+"\")\n" +
          "logger.debug(\"Run model...\")\n" +
          "forecast = m.predict(future)\n" +
          "logger.debug(\"Run model...Complete\")\n" +
          "\n" +
          "#logger.debug(forecast)\n" +
          "#logger.debug(forecast[['ds', 'yhat']].tail())\n" +
          "\n" +
          "# Convert input data to an AA table, removing time column and all rows, but keeping the value column\n" +
          "tbl = data.toTable()\n" +
          "tbl.removeColumn(0)\n" +
          "tbl.removeRows(0, -1)\n" +
          "\n" +
          "# Add in the forecasted points\n" +
          "for row in forecast.iterrows():\n" +
          "  tbl.addRow([row[1]['yhat']])\n" +
          "\n" +
          "logger.debug(\"Exiting python\")\n" +
          "\n" +
          "ret = tbl";
  }

  /**
   * This method is responsible for running the Prophet Forecast script
   * @param interp The Jep Python interpreter.
   * @param series The time series data.
   * @return The table of forecasted values.
   * @throws Exception
   */
  private TableData runScript(Interpreter interp, Series series) throws Exception {
    ViewLogger vl = getViewLogger();
    vl.debug("runScript()...");

    // Set the context
    interp.set("_context",evalContext);
    Map<String,Object> mapContext = new HashMap<>();
    FunctionUtils.putEvalContextIntoMap(evalContext, mapContext, true);
    for( Map.Entry<String,Object> entry : mapContext.entrySet() )
      interp.set(entry.getKey(),entry.getValue());

    interp.set("logger",vl);

    // Set Data Time Series
    interp.set("data",series);

    // Use the user script if given, otherwise the default Prophet script
    String script = getUserScript();
    if( null != script )
      vl.debug("Overridding default Python Script");
    else
      script = getProphetScript();

    vl.trace("SCRIPT: "+script);
    interp.exec(script);

    vl.debug("runScript()...Complete");
    return (TableData) interp.getValue(RETURN_VAR_NAME);
  }

  /**
   * The method responsible for invoking the Prophet Python script from
   * within a Jep Interpreter.
   * @param result
   * @param series
   * @return
   * @throws EvaluationException
   */
  private SeriesArray processSeries(SeriesArray result, Series series) throws EvaluationException {
    ViewLogger vl = getViewLogger();

    // check there is enough data
    int inputSeriesSize = series.size();
    if (inputSeriesSize < 2)
      throw new EvaluationException(this, "Not enough data points to generate forecast (min = 2)");

    if ( null == result )
      result = new SeriesArray(series.getName());

    // If display data is true, add the input series to the result collection
    boolean displayData    = getPropBoolean(DISPLAY_DATA,evalContext);
    boolean projectedValue = getPropBoolean(PROJECTED_VALUE,evalContext);
    if ( displayData && !projectedValue ) {
      result.setAttributes( series );
      result.add(series);
    }

    // Retrieve the pointsize
    long pointSize = getPointSize();
    String pointSizeProperty = getProjectionPointSizeProperty();
    POINT_SIZE_TYPE pointSizeType = getProjectedPointSizeType(pointSizeProperty, pointSize);
    freq = pointSizeType == POINT_SIZE_TYPE.MONTH ? "MS" : pointSizeType == POINT_SIZE_TYPE.YEAR ? "12MS"
        : (incrementTimeStamp(0, pointSize, pointSizeType) / 1000) + "s";

    // Workout the required time gaps
    int           totalGapSize = 0;
    List<Pair<Integer, Integer>> gaps = new ArrayList<>();

    XYSeries values = series.getValues();
    XYDataItem item = values.getDataItem(0);
    long firstDataPointTime = item.getX().longValue();
    long timeStamp = firstDataPointTime;

 for (int index = 1; index < values.getItemCount(); index++) {

   timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);

   item = values.getDataItem(index);

   // If the new timestamp is before time of timestamp in original data then
   // we have a missing set of values to add (gaps)
   if ( timeStamp < item.getX().longValue() ) {

     int gapSize = addDataGap(gaps, index, pointSize, pointSizeType, timeStamp, item.getX().longValue());

     // Keep a running total of the gap size
     totalGapSize += gapSize;

     // Increment the timestamp gapSize times in order to point at the start of the next data point.
     for (int gapIndex = 0; gapIndex < gapSize; gapIndex++) {
       timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
     }
   }
 }

    vl.debug("Input Points: "+values.getItemCount());
    vl.debug("Total Gap Size: "+totalGapSize);

    Series seriesWithNoGaps = series;
    if( gaps.size() > 0 ) {
      // create a new seriesWithNoGaps to pass to prophet script
      timeStamp = firstDataPointTime;
      seriesWithNoGaps = new Series(series.getName());
      int index=0;
      while (index < values.getItemCount()){
        Date date = new Date(timeStamp);
        item      = values.getDataItem(index);
        seriesWithNoGaps.addOrUpdate(date, item.getY().doubleValue());

        index++;
        timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
      }
    }

    // Retrieve and validate projection
    double days = getPropDouble(PROJECTION,evalContext);
    vl.debug("Projection Days: "+days);

    projection = getProjectionSizePoints(days, pointSize, pointSizeType);

    // set variables for daily seasonality
    setFunctionInputs();

    // set up the python interpreter using the jep SharedInterpreter
    Interpreter interp = null;

    try {
      TableData retTable=null;
      try {

        // Set the jep library path
        App.setJepLibraryPath();

        // Start Jep
        interp = new SharedInterpreter();

        // Execute actual script
        retTable = runScript(interp,seriesWithNoGaps);

      } catch (Exception e) {
        throw new EvaluationException(this, e.toString());
      }

      // Now add the gaps into the ret table.

      // Workout where the gaps start
      Pair<Integer,Integer> nextGap = null;
      ListIterator<Pair<Integer, Integer>> gapIterator = gaps.listIterator();
      if( gapIterator.hasNext())
        nextGap = gapIterator.next();

      // Create a new series for the forecast
      Series forecastSeries = new Series( series.getName()+"(forecast)");
      forecastSeries.setProperty("trend", "trend");

      // Now walk through the ret table and add the forecast points with gaps back in
      totalGapSize = 0;
      timeStamp = firstDataPointTime;
      int rowIndex = 0;
      while ( rowIndex < retTable.size() ) {

        if ( null != nextGap && rowIndex == nextGap.getFirst() )
        {
          int gapSize = nextGap.getSecond();

          vl.debug("Creating gap of "+gapSize+" Points starting at: "+new Date(timeStamp));

          totalGapSize += gapSize;

          // Increment the timestamp gapSize times in order to point at the start of the next data point.
          for (int gapIndex = 0; gapIndex < gapSize; gapIndex++) {
            timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
          }

          if ( !gapIterator.hasNext() ) {
            nextGap = null;
          } else {
            // get the next gap
            nextGap = gapIterator.next();
          }

        }

        Date date = new Date(timeStamp);
        double value = (double) retTable.getCell(rowIndex, 0); // there is only the 1 column so this will suffice
        forecastSeries.addOrUpdate(date, value);

        rowIndex++;
        timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);

      }

      // Add Forecast series to result
      if ( !projectedValue )
        result.add(forecastSeries);
      else {
        Series fs = new Series( forecastSeries.getName() );
        DataPoint lastPoint = forecastSeries.getLast();
        fs.addOrUpdate(lastPoint.getDate(), lastPoint.getValue());
        result.add(fs);
      }

    } finally {
      if( null != interp ) {
        try {
          interp.close();
        }
        catch( Exception jepException ) {
          vl.error(jepException.toString());
        }
      }
    }

    return result;
  }

}
