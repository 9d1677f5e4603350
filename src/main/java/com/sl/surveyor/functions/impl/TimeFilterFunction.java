/*
 * Keeps or drops series points by their time of day. processData parses the range property into a
 * start and an optional end, and decides whether those numbers are HHmm times or minutes.
 * processSeries then formats each point's x value in that unit and tests it against the range, and
 * include decides whether points inside or outside the range are kept. Only a single Series is
 * handled; any other input raises UnsupportedInputException.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

/**
 * Keeps or drops series items by their time of day, e.g. range=1205-1300 (HHmm)
 * or a two digit range such as 15..45 (minutes).
 */
public class TimeFilterFunction extends SimpleFunction {
	
	final private static Logger logger = Logger.getLogger(TimeFilterFunction.class) ;
	
	
	public static final String RANGE = "range";
	public static final String INCLUDE = "include";
	
	/**
	 * Both formatters use the default time zone, and each function instance has its own pair.
	 */
	private final SimpleDateFormat hours = new SimpleDateFormat("HHmm");
	private final SimpleDateFormat mins = new SimpleDateFormat("mm");
	
	public TimeFilterFunction(List<Function> inputs,
			Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
		return "time-filter";
	}

	@Override
	protected Data processData(Map context, Data data)
			throws EvaluationException {
		if (data instanceof Series) {	
			
			String range = getPropString(RANGE, context);
			// This local variable hides the hours formatter field. True means the range is read as
			// HHmm.
			boolean hours = true;
						
			if (range.trim().length() == 0) {
				throw new EvaluationException(this, "'range' input must not be blank.");
			}
			
			int start=0,end=-1;
			int dash = range.indexOf("-");
			// The ".." separator is tried first, then "-". A single number sets only start, and
			// end stays at -1, which means there is no upper bound.
			String[] ranges = range.split("\\.\\.");
			if (ranges.length <= 1) {
				ranges = range.split("-");
			}
			try {
				if (ranges.length > 1) {
					start = Integer.parseInt(ranges[0]);
					// Minute mode depends only on the first part being exactly two characters.
					// "05-30" is therefore minutes, while "5-30" is HHmm.
					if (ranges[0].length()==2) {
						hours = false;
					}
					end = Integer.parseInt(ranges[1]);
					// Minute values of 61 or more are rejected; 60 is accepted.
					if (!hours && (start >= 61 || end >= 61)) {
						throw new Exception("Minute range cannot be larger than 60");
					}
				} else {
					if (ranges[0].length()==2) {
						hours = false;
					}
					start = Integer.parseInt(ranges[0]);
					if (!hours && start >=61) {
						throw new Exception("Minute range cannot be larger than 60");
					}
				}
			} catch (Exception e) {
				throw new EvaluationException(this, "Unable to parse range - " + range + ", " + e.getMessage());
			}
			boolean include = getPropBoolean("include", context);
			Data result = processSeries((Series)data, include, start, end, hours);
			
			result.setAttributes(data);
			return result;
		} else  {
			throw new UnsupportedInputException(this, data);
		}
	}

	private Series processSeries(Series series, boolean include, int start, int end, boolean isHours) {
		XYSeries xyseries = series.getValues();
		XYSeries newSeries = new XYSeries(series.getName(), true, false);
		for (int i=0;i<xyseries.getItemCount(); i++) {
			String datefmt;
			int time;
			try {
				Date d = new Date(xyseries.getX(i).longValue());				
				if (isHours) {
					datefmt = hours.format(d);
				} else {
					datefmt = mins.format(d);
				}
				time = Integer.parseInt(datefmt);
			} catch (Exception e) {
				// An item whose time cannot be formatted or parsed is skipped, not failed.
				logger.warn("Warning - Exception caught formatting date");
				logger.debug("", e);
				continue;
			}
			boolean inRange;
			if (end != -1) {
				//range between 11PM and 7AM (23 and 7) is supplied as 23-7.. ie 2300.. -0700, 2330 - 0630
				if (start>end) {
					// The range wraps past midnight. For 2300-0700, 2330 and 0630 are in range and
					// 1200 is not; the end value itself is excluded.
					inRange = (time>=start || time <end);
				} else {
					inRange = (time>=start && time <end);
				}
			} else {
				// With no end, every time from start onward counts as in range.
				inRange = (time>=start);
			}
				
			if ((include && inRange) || (!include && (!inRange))) {
				newSeries.add(xyseries.getX(i), xyseries.getY(i));
			}
		}
		Series result = new Series(newSeries);
		result.setAttributes(series);
		return result;
	}

}
