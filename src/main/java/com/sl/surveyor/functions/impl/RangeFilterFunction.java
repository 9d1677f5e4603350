/*
 * Filters a single Series by its y values, keeping the points inside a bound pair, or outside it
 * when include is false. processData accepts only a Series and hands it to processSeries.
 * processSeries reads the include, type and range properties and turns range into two raw bounds
 * with getMinMax. It then converts those bounds into value limits by type: used directly for
 * VALUES, taken as percentiles of the values for PERCENTILES, or used as multiples of stddev
 * around average for SIGMAS. The kept points go into a new Series that takes the input's
 * attributes.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.MathUtils;
import com.sl.util.Utils;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.stat.descriptive.rank.Percentile;
import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

public class RangeFilterFunction extends SimpleFunction {
	private static final Logger logger = 
		Logger.getLogger(RangeFilterFunction.class);
	
	public static final String RANGE = "range";
	public static final String TYPE = "type";
	public static final String INCLUDE = "include";
	
	/* Possible filter types */
	public static enum Type { 
		VALUES,
		SIGMAS,
		PERCENTILES
	}
	public static final String[] TYPE_ALL = { 
		"VALUES", 
		"SIGMAS", 
		"PERCENTILES"
	};
	
	public RangeFilterFunction(List<Function> inputs,
			Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}
	
	public String getName() {
		return "range-filter";
	}

	protected Data processData(Map context, Data data)
		throws EvaluationException
	{
		if (data instanceof Series) { // All returned data will be filtered single series
			return processSeries(context, (Series) data);
		}
		
		throw new UnsupportedInputException(this, data);
	}
	
	private Series processSeries(Map context, Series series)
		throws EvaluationException
	{
		boolean include = getPropBoolean(INCLUDE, context);
		// The type string is upper-cased before the enum lookup, so "sigmas" and "SIGMAS" both
		// match, while a name that is not a Type constant makes valueOf throw.
		Type type = Type.valueOf(getPropString(TYPE, context).toUpperCase());
		String range = getPropString(RANGE, context);
		double minval, maxval;
		double[] minMax = getMinMax(range, type);
		double min = minMax[0], max = minMax[1];
		
		switch (type) {
			case PERCENTILES:
				double[] values = DataUtils.getOrderedValues(
					series.getValues());
				Percentile p = new Percentile();
				
				// A single bound is read as a symmetric trim: range "5" gives min = max = 5, so
				// max becomes 95 and the values between the 5th and 95th percentiles are kept.
				if (max == min) {
					max = 100.0 - min;
				}
				minval = p.evaluate(values, min);
				maxval = p.evaluate(values, max);
				break;
			
			case SIGMAS:
				values = DataUtils.getOrderedValues(series.getValues());
				double stddev = MathUtils.compute(values, 512);
				double average = MathUtils.compute(values, 4);
				// min and max count stddev units below and above average; with average 10, stddev
				// 3 and range "1:2", the limits are 7 and 16.
				minval = average - (min * stddev);
				maxval = average + (max * stddev);
				break;
				
			default:
				minval = min;
				maxval = max;
		}
		
		// The new series sorts by x and rejects duplicate x values.
		XYSeries newSeries = new XYSeries(series.getName(), true, false);
		XYSeries xy = series.getValues();
		
		for (int i = 0; i < xy.getItemCount(); i++) {
			double value = xy.getY(i).doubleValue();
			
			// Inclusion keeps both limits themselves, while exclusion keeps only values strictly
			// outside them. With limits 7..16, the value 7 is kept when including and dropped when
			// excluding.
			if ((include && value >= minval && value <= maxval) ||
					!include && (value < minval || value > maxval)) {
				newSeries.add(xy.getDataItem(i));
			}
		}
		
		Series result = new Series(newSeries);
		result.setAttributes(series);
		return result;
	}
	
	/**
	 * Defaults are 0 and 100. If parsing fails partway, the error is only logged and any bound
	 * already parsed is kept, so "5:x" yields 5..100.
	 */
	private double[] getMinMax(String range, Type type) {
		double min = 0, max = 100;
		
		try {
			String[] minmax = Utils.splitRange(range);
			min = Double.parseDouble(minmax[0]);
			
			// A lone VALUES bound becomes a lower limit with a 1e9 ceiling. For the other types it
			// is copied to max, which processSeries then interprets for that type.
			if (minmax.length == 1) {
				if (type == Type.VALUES) {
					max = 1e9;
				} else {
					max = min;
				}
			} else if (minmax.length >= 2) {
				max = Double.parseDouble(minmax[1]);
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
		}
		
		return new double[] {min, max};
	}
	
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);
		PropertyDef pd = props.get(TYPE);
		
		// If the type property must be supplied at run time and has no value yet, its options are
		// filled from the Type constants.
		if (ret.contains(pd) && pd.getPropertyValue() == null) {
			pd.setOptions(Utils.enumToNames(EnumSet.allOf(Type.class)));
		}
		
		return ret;
	}
}
