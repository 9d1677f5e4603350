/*
 * Forecasts time series by fitting an automatic ARIMA model in an embedded Python interpreter.
 * evaluateEx stores the context, and processData then sends each input Series through
 * processSeries. For each series, processSeries reads the point size and projection, turns the
 * properties into ready-made keyword fragments, and runs the generated script under Jep. It then
 * turns the returned one-column table into a forecast Series placed after the input. The per-call
 * state is held in instance fields (evalContext, series, projection and the fragments), so the
 * steps must run in that order.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.FunctionUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jep.Interpreter;
import jep.SharedInterpreter;

public class ArimaFunction extends SimpleFunction {

	// properties
	public static final String PROJECTION = "projection";
	/**
	 * Each property name is also used verbatim as the auto_arima keyword it fills, because
	 * setFunctionInputs writes name=value into the script.
	 */
	public static final String START_LOWERCASE_P = "start_p";
	public static final String MAX_LOWERCASE_P = "max_p";
	public static final String START_LOWERCASE_Q = "start_q";
	public static final String MAX_LOWERCASE_Q = "max_q";
	public static final String LOWERCASE_D = "d";
	public static final String MAX_LOWERCASE_D = "max_d";
	public static final String TEST = "test";
	public static final String LOWERCASE_M = "m";
	public static final String SEASONAL = "seasonal";
	public static final String UPPERCASE_D = "D";
	public static final String SEASONAL_TEST = "seasonal_test";
	public static final String MAX_UPPERCASE_D = "max_D";
	public static final String START_UPPERCASE_P = "start_P";
	public static final String MAX_UPPERCASE_P = "max_P";
	public static final String START_UPPERCASE_Q = "start_Q";
	public static final String MAX_UPPERCASE_Q = "max_Q";
	public static final String TRACE = "trace";

	// Some defaults
	public static final int PROJECTION_DEFAULT = 1;
	public static final int START_LOWERCASE_P_DEFAULT = 2;
	public static final int MAX_LOWERCASE_P_DEFAULT = 5;
	public static final int START_LOWERCASE_Q_DEFAULT = 2;
	public static final int MAX_LOWERCASE_Q_DEFAULT = 5;
	public static final int LOWERCASE_M_DEFAULT = 1;

	// Test values
	public static final String TEST_KPSS = "'kpss'";
	public static final String TEST_ADF = "'adf'";
	public static final String TEST_PP = "'pp'";
	public static final String SEASONAL_TEST_OCSB = "'ocsb'";
	public static final String SEASONAL_TEST_CH = "'ch'";
	/**
	 * These are Python's literal spellings, and the validators compare them case-sensitively, so
	 * "true" or "none" are rejected.
	 */
	public static final String NONE = "None";
	public static final String TRUE = "True";
	public static final String FALSE = "False";

	/**
	 * The script assigns its output table to this Python variable, and runScript reads the same
	 * name back.
	 */
	private static final String RETURN_VAR_NAME = "ret";	

	/**
	 * Number of forecast steps, written by setProjectionPoints and pasted into the script's
	 * predict call.
	 */
	private Integer projection;
	/**
	 * Each of these fields ends up either as a fragment "name=value, " or, for an optional
	 * property left empty, as "". Concatenating them therefore yields a valid keyword list, for
	 * example "start_p=2, max_p=5, ".
	 */
	private String startP;
	private String maxP;
	private String startQ;
	private String maxQ;
	private String d;
	private String test;
	private String maxD;
	private String m;
	private String seasonal;
	private String seasonalD;
	private String seasonalTest;
	private String maxSeasonalD;
	private String startSeasonalP;
	private String maxSeasonalP;
	private String startSeasonalQ;
	private String maxSeasonalQ;
	private String traceFlag;

	/**
	 * Set by evaluateEx and read by every property helper and by runScript, so processData depends
	 * on evaluateEx having run first.
	 */
	private Map evalContext;
	/**
	 * The series currently being forecast. It is overwritten for each item of a SeriesArray and
	 * handed to Python as data.
	 */
	private Series series;


	public ArimaFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
		evalContext = null;
		series = null;
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		Data data = inputs.get(0).evaluate(evalContext, getViewLogger());
		// The field must be set before processData, because the property readers inside
		// processSeries use it rather than a parameter.
		this.evalContext = evalContext;

		return processData(data);
	}

	public Data processData(Data data) throws EvaluationException {
		Data result = null;

		if (data instanceof Series) {
			// A Series with no data skips forecasting and yields an empty SeriesArray named after
			// the input.
			if (data.hasData()) {
				series = (Series)data;
				result = processSeries(null);
			} else {
				result = new SeriesArray(data.getName());
			}
		} else if (data instanceof SeriesArray) {
			// All items share one result, and each call appends its input followed by its
			// forecast. Items A and B give A, A(forecast), B, B(forecast).
			result = new SeriesArray(data.getName());
			for (Data nextSeries : ((SeriesArray)data).getItems()) {
				// The cast assumes every item of a SeriesArray is a Series.
				series = (Series)nextSeries;
				processSeries((SeriesArray)result);
			}
			result.setAttributes(data);
		} else {
			throw new EvaluationException(this, "Unsupported input type." );
		}

		result.setAttributes(data);

		return result;
	}

	@Override
	public String getName() {
		return "arima";
	}

	/**
	 * A missing property and a value of zero or less both throw. start_p=0, for example, fails
	 * after being logged.
	 */
	private Integer getIntegerPropery(String propertyName) throws EvaluationException {
		Integer value = getPropInteger(propertyName, evalContext);
		if (null == value) {
			throw new EvaluationException(this, "Missing ARIMA function input: " + propertyName);
		}
		getViewLogger().debug(propertyName + ": " + value);
		if (value <= 0) {
			throw new EvaluationException(this, "ARIMA function input " + propertyName
					+ " value must be greater than zero");
		}
		return value;
	}

	/**
	 * Reads a string property and trims it. An empty value is rejected unless canBeEmpty is set.
	 */
	private String getStringProperty(String propertyName, boolean canBeEmpty) throws EvaluationException {
		String value = getPropString(propertyName, evalContext);
		if (null == value) {
			throw new EvaluationException(this, "Missing ARIMA function input: " + propertyName);
		}

		value = value.trim();
		if (!canBeEmpty && value.isEmpty()) {
			throw new EvaluationException(this, "ARIMA function input: " + propertyName + " must not be an empty string");
		}

		getViewLogger().debug(propertyName + ": " + value);
		return value;
	} 

	/**
	 * A parse failure leaves value at 0, so "abc" and "-3" get the same error. The method returns
	 * true or throws, never false, so it only works as a guard inside if conditions.
	 */
	private boolean isPositiveInteger(String propertyName, String text) throws EvaluationException {
		int value = 0;

		try {
			value = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			// ignore this and check for invalid value
		}

		if (value <= 0) {
			throw new EvaluationException(this, "ARIMA function input " + propertyName
					+ " must be a positive integer value");
		}
		return true;
	}

	private boolean isBooleanValue(String propertyName, String text) throws EvaluationException {
		if (! TRUE.equals(text) && ! FALSE.equals(text)) {
			throw new EvaluationException(this, "ARIMA function input "
					+ propertyName + " must be a case-sensitive Boolean value " + TRUE + " or " + FALSE);
		}
		return true;
	}

	/**
	 * Accepts exactly "None" or an integer above zero. "0", "none" and "2.5" all throw.
	 */
	private boolean is_NoneOrPosInt_Property(String propertyName, String value) throws EvaluationException {
		boolean isValid = false;

		if (NONE.equals(value)) {
			isValid = true;
		} else {
			try {
				int intValue = Integer.parseInt(value);
				isValid = (intValue > 0);
			} catch (NumberFormatException e) {
				// ignore exception but isValid will remain as false
			}
		}

		if (! isValid) {
			throw new EvaluationException(this, "ARIMA function input: " + propertyName
					+ " must be " + NONE + " or a positive integer.");
		}

		return true;
	}

	/**
	 * Unlike getStringProperty, this does not trim. The value must equal one of the quoted
	 * literals exactly, so kpss without quotes is rejected.
	 */
	private String getTestProperty() throws EvaluationException {
		String value = getPropString(TEST, evalContext);
		if (null == value || value.isEmpty()) {
			throw new EvaluationException(this, "Missing ARIMA function input: " + TEST);
		}

		getViewLogger().debug(TEST + ": " + value);
		if (! TEST_KPSS.equals(value)
				&& ! TEST_ADF.equals(value)
				&& ! TEST_PP.equals(value)) {
			throw new EvaluationException(this, "Invalid ARIMA function test input: " + value);
		}

		return value;
	}

	private String getSeasonalTestProperty() throws EvaluationException {
		String value = getPropString(SEASONAL_TEST, evalContext);
		if (null == value || value.isEmpty()) {
			throw new EvaluationException(this, "Missing ARIMA function input: " + SEASONAL_TEST);
		}

		getViewLogger().debug(SEASONAL_TEST + ": " + value);
		if (! SEASONAL_TEST_OCSB.equals(value)
				&& ! SEASONAL_TEST_CH.equals(value)) {
			throw new EvaluationException(this, "Invalid ARIMA function " + SEASONAL_TEST + " input: " + value);
		}

		return value;
	}

	/**
	 * Accepts True, False or a positive integer such as "2", and returns the text unchanged for
	 * pasting into the script.
	 */
	private String getTraceProperty() throws EvaluationException {
		String value = getPropString(TRACE, evalContext);
		if (null == value) {
			throw new EvaluationException(this, "Missing ARIMA function input: " + TRACE);
		}
		getViewLogger().debug(TRACE + ": " + value);

		boolean isValid = false;
		if (TRUE.equals(value) || FALSE.equals(value)) {
			isValid = true;
		} else {
			try {
				int intValue = Integer.parseInt(value);
				isValid = (intValue > 0);
			} catch (NumberFormatException e) {
				// ignore exception but isValid will remain as false
			}
		}

		if (! isValid) {
			throw new EvaluationException(this, "ARIMA function input: " + TRACE
					+ " must be " + TRUE + ", " + FALSE + " or a positive integer." );
		}

		return value;
	}

	/**
	 * Builds the Python source from the current field values, so setProjectionPoints and
	 * setFunctionInputs must run first. The script turns each point's millisecond timestamp into a
	 * datetime, fits auto_arima on a DataFrame indexed by it, predicts projection steps, and
	 * appends each predicted value as a row of a one-column table taken from data. Its own hourly
	 * index is not used by Java, which assigns forecast times from the point size.
	 */
	private String getArimaScript() throws EvaluationException {
		return ""
		+ "import pandas as pd\n"
		+ "import datetime\n"
		+ "import pmdarima as pm\n"
		+ "\n"
		+ "# Create a data list from the input data series\n"
		+ "dataList = []\n"
		+ "for item in data:\n"
		+ "  t  = item.getDate().getTime()  # milliseconds\n"
		+ "  dt = datetime.datetime.fromtimestamp(float(t)/1000.)\n"
		+ "  v  = item.getValue()\n"
		+ "  #logger.debug(\"Row: \" + str(dt) + \" - \" + str(t) + \" : \" + str(v))\n"
		+ "  dataList.append([dt, float(v)])\n"
		+ "\n"
		+ "# create a dataframe from the list\n"
		+ "df = pd.DataFrame(dataList, columns=['ds','y'])\n"
		+ "df = df.set_index('ds')\n"
		+ "\n"
		+ "logger.debug(\"Fit model\")\n"
		+ "\n"
		+ "# Fit stepwise auto-ARIMA\n"
		+ "smodel = pm.auto_arima(df, " + startP + maxP + startQ + maxQ + d + test + maxD + m + seasonal + seasonalD 
		+ seasonalTest + maxSeasonalD + startSeasonalP + maxSeasonalP + startSeasonalQ + maxSeasonalQ + traceFlag + "stepwise=True, error_action='ignore', suppress_warnings=True)\n"
		+ "smodel.summary()\n"
		+ "\n"
		+ "logger.debug(\"Run model\")\n"
		+ "\n"
		+ "# Forecast\n"
		+ "n_periods = " + projection + "\n"
		+ "fitted, confint = smodel.predict(n_periods=" + projection + ", return_conf_int=True)\n"
		+ "index_of_fc = pd.date_range(df.index[-1], periods=n_periods, freq='h')\n"
		+ "\n"
		+ "logger.debug(\"Finished model\")\n"
		+ "\n"
		+ "# make series for plotting purpose\n"
		+ "fitted_series = pd.Series(fitted, index=index_of_fc)\n"
		+ "\n"
		+ "# Convert input data to an AA table, removing time column and all rows, but keeping the value column\n"
		+ "tbl = data.toTable()\n"
		+ "tbl.removeColumn(0)\n"
		+ "tbl.removeRows(0, -1)\n"
		+ "\n"
		+ "# Add in the forecasted points\n"
		+ "for value in fitted_series.items():\n"
		+ "  tbl.addRow([value[1]])\n"
		+ "\n"
		+ "logger.debug(\"Exiting python\")\n"
		+ "\n"
		+ RETURN_VAR_NAME + " = tbl";
	}

	/**
	 * Determine the point size used to construct the time-base data series. 
	 */
	private int getPointSize() throws EvaluationException {
		// A numeric summary-type counts seconds, for example "300" gives 300,000 ms. "false" keeps
		// the default hour point, and null or any other text throws.
		ViewLogger vl = getViewLogger();

		String summary = getPropString("summary-type", evalContext);
		vl.debug("summary-type: " + summary);
		if (null == summary) {
			throw new EvaluationException(this, "Unable to determine point size required to "
					+ "generate time-based data series of forecasted values.");
		}

		// convert the summary type to a value representing ms.
		int pointSize = BaseForecastFunction.ONE_HOUR_POINT;    // 1 hour in milliseconds
		try {
			double value = Double.parseDouble(summary);
			// The number is parsed as a double and truncated before being scaled, so "1.5" gives
			// 1,000 ms, not 1,500.
			pointSize = (int)value;
			pointSize *= 1000;
		} catch (Exception e) {
			// a summary-type of "false" keeps the default point size
			if (! "false".equals(summary)) {
				throw new EvaluationException(this, "Unable to determine point size. Invalid summary-type: " + summary);
			}
		}
		vl.debug("Point Size: " + pointSize);

		return pointSize;
	}

	/**
	 * determine the number of projection points needed.
	 */
	private void setProjectionPoints(int pointSize) throws EvaluationException {
		// The projection property counts days. With 1.0 days and an hour point (3,600,000 ms),
		// 86,400,000 / 3,600,000 gives 24 forecast points.
		ViewLogger vl = getViewLogger();

		double days = getPropDouble(ArimaFunction.PROJECTION, evalContext);
		vl.debug("Projection Days: " + days);

		// convert projection days to a number of points
		int pointSizeInADay = 86400000;    // 24 hours in milliseconds
		// The product is computed in double, so fractional days work. The following integer
		// division truncates, so 1 day of 7-hour points (25,200,000 ms) gives 3 points, not 3.43.
		long projectionSizeMs = (long)(pointSizeInADay * days);
		projection = (int)(projectionSizeMs/pointSize);
		vl.debug("Projection Points: " + projection);
	}

	/**
	 * Builds the fragments in the order the script concatenates them. Required properties throw
	 * when missing or invalid, while optional ones left empty stay "" and drop out of the call.
	 */
	private void setFunctionInputs() throws EvaluationException {
		startP = START_LOWERCASE_P + "=" + getIntegerPropery(START_LOWERCASE_P) + ", ";
		maxP = MAX_LOWERCASE_P + "=" + getIntegerPropery(MAX_LOWERCASE_P) + ", ";
		startQ = START_LOWERCASE_Q + "=" + getIntegerPropery(START_LOWERCASE_Q) + ", ";
		maxQ = MAX_LOWERCASE_Q + "=" + getIntegerPropery(MAX_LOWERCASE_Q) + ", ";

		// d is required and must be None or a positive integer.
		d = getStringProperty(LOWERCASE_D, false);
		// The check returns true or throws, so the if only decides when to format, for example
		// "d=None, ".
		if (is_NoneOrPosInt_Property(LOWERCASE_D, d)) {
			d = LOWERCASE_D + "=" + d + ", ";
		}

		test = TEST + "=" + getTestProperty() + ", ";

		// max_d is optional but if provided it must be a positive integer
		maxD = getStringProperty(MAX_LOWERCASE_D, true);
		// Short-circuiting skips validation for an empty value, so the field stays "" and max_d is
		// left out of the script.
		if (! maxD.isEmpty() && isPositiveInteger(MAX_LOWERCASE_D, maxD)) {
			maxD = MAX_LOWERCASE_D + "=" + maxD + ", ";
		}

		m = LOWERCASE_M + "=" + getIntegerPropery(LOWERCASE_M) + ", ";

		// seasonal is optional, but if provided it must be True or False.
		// since it is case sensitive, check for valid input.
		seasonal = getStringProperty(SEASONAL, true);
		if (! seasonal.isEmpty() && isBooleanValue(SEASONAL, seasonal)) {
			seasonal = SEASONAL + "=" + seasonal + ", ";
		}

		// D is optional, but if provided it must be None or a positive integer.
		seasonalD = getStringProperty(UPPERCASE_D, true);
		if (! seasonalD.isEmpty() && is_NoneOrPosInt_Property(UPPERCASE_D, seasonalD)) {
			seasonalD = UPPERCASE_D + "=" + seasonalD + ", ";
		}

		seasonalTest = SEASONAL_TEST + "=" + getSeasonalTestProperty() + ", ";

		// max_D is optional but if provided it must be a positive integer
		maxSeasonalD = getStringProperty(MAX_UPPERCASE_D, true);
		if (! maxSeasonalD.isEmpty() && isPositiveInteger(MAX_UPPERCASE_D, maxSeasonalD)) {
			maxSeasonalD = MAX_UPPERCASE_D + "=" + maxSeasonalD + ", ";
		}

		// start_P is optional but if provided it must be a positive integer
		startSeasonalP = getStringProperty(START_UPPERCASE_P, true);
		if (! startSeasonalP.isEmpty() && isPositiveInteger(START_UPPERCASE_P, startSeasonalP)) {
			startSeasonalP = START_UPPERCASE_P + "=" + startSeasonalP + ", ";
		}

		// max_P is optional but if provided it must be a positive integer
		maxSeasonalP = getStringProperty(MAX_UPPERCASE_P, true);
		if (! maxSeasonalP.isEmpty() && isPositiveInteger(MAX_UPPERCASE_P, maxSeasonalP)) {
			maxSeasonalP = MAX_UPPERCASE_P + "=" + maxSeasonalP + ", ";
		}

		// start_Q is optional but if provided it must be a positive integer
		startSeasonalQ = getStringProperty(START_UPPERCASE_Q, true);
		if (! startSeasonalQ.isEmpty() && isPositiveInteger(START_UPPERCASE_Q, startSeasonalQ)) {
			startSeasonalQ = START_UPPERCASE_Q + "=" + startSeasonalQ + ", ";
		}

		// max_Q is optional but if provided it must be a positive integer
		maxSeasonalQ = getStringProperty(MAX_UPPERCASE_Q, true);
		if (! maxSeasonalQ.isEmpty() && isPositiveInteger(MAX_UPPERCASE_Q, maxSeasonalQ)) {
			maxSeasonalQ = MAX_UPPERCASE_Q + "=" + maxSeasonalQ + ", ";
		}

		// trace is required and must be True, False or a positive integer.
		traceFlag = TRACE + "=" + getTraceProperty() + ", ";
	}

	/**
	 * Binds the whole context as _context, each context entry copied by FunctionUtils as its own
	 * Python variable, the logger, and the series as data. It then executes the script and returns
	 * whatever the script left in ret.
	 */
	private TableData runScript(Interpreter interp) throws Exception {
		ViewLogger vl = getViewLogger();
		vl.debug("runScript()...");

		interp.set("_context", evalContext);

		Map<String, Object> mapContext = new HashMap<String, Object>();
		FunctionUtils.putEvalContextIntoMap(evalContext, mapContext, true);
		for(Map.Entry<String, Object> entry : mapContext.entrySet()) {
			interp.set(entry.getKey(), entry.getValue());
		}

		interp.set("logger", vl);

		interp.set("data", series);

		String script = getArimaScript();
		vl.trace("SCRIPT: " + script);

		// Locking on the class makes script execution run one at a time across all ArimaFunction
		// instances in this JVM.
		synchronized (ArimaFunction.class) {
			interp.exec(script);
		}

		vl.debug("runScript()...Complete");

		// The cast requires the script to leave a TableData in ret.
		return (TableData)interp.getValue(RETURN_VAR_NAME);
	}

	/**
	 * Each call re-reads the point size, projection and all properties. It creates one interpreter
	 * and closes it in finally, and appends the input series to the result before its forecast.
	 */
	private SeriesArray processSeries(SeriesArray result) throws EvaluationException {
		ViewLogger vl = getViewLogger();

		int inputSeriesSize = series.size();
		// At least two points are required, so a one-point series throws before any interpreter is
		// created.
		if (inputSeriesSize < 2) {
			throw new EvaluationException(this, "Not enough data points to generate forecast (min = 2)");
		}

		if (null == result) {
			result = new SeriesArray(series.getName());
		}
		result.setAttributes(series);
		result.add(series);

		int pointSize = getPointSize();
		setProjectionPoints(pointSize);

		// Must run before runScript, because getArimaScript pastes these fragments into the
		// auto_arima call.
		setFunctionInputs();

		Interpreter interp = null;
		try {
			TableData retTable = null;
			try {
				// The library path is set before the interpreter is constructed.
				App.setJepLibraryPath();
				interp = new SharedInterpreter();
				retTable = runScript(interp);
			} catch (Exception e) {
				throw new EvaluationException(this, e.toString());
			}

			Series forecastSeries = new Series(series);
			forecastSeries.setName(series.getName() + "(forecast)");
			forecastSeries.setProperty("trend", "trend");

			vl.debug("Input Points: " + inputSeriesSize);

			long lastDataPointTime = series.getLast().getDate().getTime();
			// Forecast points start one point size after the last input point. With the last point
			// at T and hour points, rows 0, 1 and 2 land at T+1h, T+2h and T+3h.
			long timeStamp = lastDataPointTime + pointSize;

			// Add the forecast points, one point size apart, after the last input point.
			for (int rowIndex = 0; rowIndex < retTable.size(); rowIndex++) {
				Date date = new Date(timeStamp);
				// Only column 0 is read, matching the single value column the script keeps.
				double value = (Double)retTable.getCell(rowIndex, 0);
				forecastSeries.addOrUpdate(date, value);
				timeStamp += pointSize;
			}
			result.add(forecastSeries);
		} finally {
			// Close errors are logged instead of thrown, so they cannot replace the result or an
			// exception already propagating.
			if (null != interp) {
				try {
					interp.close();
				} catch (Exception jepException) {
					vl.error(jepException.toString());
				}
			}
		}

		return result;
	}

}
