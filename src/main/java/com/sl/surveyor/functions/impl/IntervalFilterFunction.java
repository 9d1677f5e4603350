/*
 * Keeps or drops a run of points at the start or end of a Series. processData reads location,
 * include and count, and processSeries copies the chosen index range into a new series that
 * carries the input's attributes.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYSeries;

public class IntervalFilterFunction extends SimpleFunction {
	
	public static final String LOCATION = "location";
	public static final String INCLUDE = "include";
	public static final String COUNT = "count";
	private static final String LOC_FIRST = "first";
	private static final String LOC_LAST = "last";
	public static final String[] LOC_ALL = {LOC_FIRST, LOC_LAST};
	
	public IntervalFilterFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
		return "interval-filter";
	}

	@Override
	protected Data processData(Map context, Data data) throws EvaluationException {
		if(data instanceof Series) {
			String loc = getPropString(LOCATION, context);
			boolean inc = getPropBoolean(INCLUDE, context);
			int cnt = getPropInteger(COUNT, context);
			return processSeries((Series) data, loc, inc, cnt);
		} else {
			throw new EvaluationException(this, "Unsupported input combination");
		}
	}

	/**
	 * Copies the half-open range from first to last, and any location other than "first" acts on
	 * the end. With 10 points, location last, include true and cnt 3, first is 7 and last is 10,
	 * so points 7 to 9 are kept.
	 */
	private Series processSeries(Series series, String loc, boolean inc, int cnt) {
		XYSeries xyseries = series.getValues();
		// The JFreeChart flags make the copy sorted by x, with duplicate x values not allowed.
		XYSeries newSeries = new XYSeries(xyseries.getKey(), true, false);
		
		int first = 0;
		int last = xyseries.getItemCount();
	
		if(loc.equalsIgnoreCase(LOC_FIRST)) {
			if(inc) {
				last = cnt;
			} else {
				first = cnt;
			}
		} else {
			if(inc) {
				first = xyseries.getItemCount()-cnt;
			} else {
				last = xyseries.getItemCount()-cnt;
			}
		}
		
		// With cnt 15 and location first, include sets last to 15, which is clamped to 10; exclude
		// sets first to 15, so the loop adds nothing.
		if(first<0) {
			first = 0;
		}
		if(last<0) {
			last = 0;
		}
		if(last > xyseries.getItemCount()) {
			last = xyseries.getItemCount();
		}
		
		for(int i=first; i<last; i++) {
			newSeries.add(xyseries.getDataItem(i));
		}
		
		Series result = new Series(newSeries);
        result.setAttributes(series);
        return result;
	}
	

}
