/*
 * Computes the change between consecutive points of a Series, either as a plain difference or as a
 * per-second rate, and recurses through SeriesArray and MultiSeriesArray items. The constructor
 * reads the change property once into the change field. evaluateEx evaluates only the first input,
 * passes it to compute, and throws NoMatchingDataException when the result holds no data.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYSeries;

/**
 * This class computes the change between consecutive values of a time series.
 */
public class RateFunction extends SimpleFunction {
	public static final String CHANGE = "change";
	public static final String ALLOW_RESET = "allow-reset";
	public static final String CHANGE_DELTA = "delta";
	public static final String CHANGE_RATE = "rate";
	public static final String[] CHANGE_LIST = { CHANGE_DELTA, CHANGE_RATE };

	/**
	 * Stays null when the property is missing or is not in CHANGE_LIST, and compute then produces
	 * plain deltas.
	 */
	public String change;

	public RateFunction(List<Function> inputs,
			Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
		String chg = (String) getPropertyValue(CHANGE);

		if (chg != null &&
				Arrays.asList(CHANGE_LIST).contains(chg.toLowerCase())) {
			change = chg.toLowerCase();
		}
	}

	public Data evaluateEx(Map context)
		throws EvaluationException
	{
		List<Function> inputs = getInputs();
		Function f1 = inputs.get(0);
		Data result = compute(context, f1.evaluate(context, getViewLogger()));

		if (!result.hasData()) {
			throw new NoMatchingDataException(this);
		}

		return result;
	}

	public String getName() {
		return "rate";
	}

	private Data compute(Map context, Data data)
		throws EvaluationException
	{
		Data result;

		if (data instanceof Series) {
			Boolean reset = (Boolean) getPropertyValue(ALLOW_RESET);
			XYSeries series = ((Series) data).getValues();
			XYSeries computed = new XYSeries(
				((Series) data).getName(), true, false);

			// Starting at index 1 gives n - 1 outputs for n points, each placed at the later
			// point's x. A series with a single point yields nothing, which makes evaluateEx
			// throw.
			for (int i = 1; i < series.getItemCount(); i++) {
				Number start = series.getY(i - 1);
				Number end = series.getY(i);
				Double delta;

				// A drop in value counts as a restart from zero unless resets are allowed
				if (!reset && !(end.doubleValue() >= start.doubleValue())) {
					// With resets not allowed, a fall from 100 to 20 yields 20, as if counting
					// began again from zero. With resets allowed it yields -80.
					delta = end.doubleValue();
				} else {
					delta = end.doubleValue() - start.doubleValue();
				}

				// Dividing by the x gap: a delta of 50 between x = 1000 and x = 3000 gives 50 *
				// 1000 / 2000 = 25.
				if (CHANGE_RATE.equals(change)) {
					// per second, as the times are in milliseconds
					delta = delta * 1000 / (series.getX(i).doubleValue()
						- series.getX(i - 1).doubleValue());
				}

				computed.add(series.getX(i), delta);
			}

			result = new Series(computed);
		} else if (data instanceof Array) {
			// Any Array that is not a SeriesArray is rebuilt as a MultiSeriesArray, with each item
			// computed recursively in its original order.
			if (data instanceof SeriesArray) {
				result = new SeriesArray(data.getName());
			} else {
				result = new MultiSeriesArray(data.getName());
			}

			for (Data item : ((Array) data).getItems()) {
				((Array) result).addItem(compute(context, item));
			}
		} else {
			throw new EvaluationException(this,
				"Unsupported input combination");
		}

		// Attributes are copied from the input at every level, so both the arrays and the series
		// inside them keep theirs.
		result.setAttributes(data);
		return result;
	}
}
