/*
 * Splits a time series into consecutive sub-series, one per calendar period (day, week of month,
 * week of year or month), and returns them as a SeriesArray in which each sub-series carries its
 * period key in a "date" property. When the input is a SeriesArray or MultiSeriesArray, process
 * calls itself on each item and collects the results into a MultiSeriesArray. Each single Series
 * goes through processData, which reads the "type" and "prevent-gaps" properties and calls
 * processSeries. With prevent-gaps set and an interval present, empty sub-series are added for
 * periods of the interval that hold no points.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jfree.data.xy.XYSeries;

public class DateSplitFunction extends SimpleFunction {

	public static final String TYPE = "type";
	public static final String PREVENT_GAPS = "prevent-gaps";
	public static final String TYPE_DAYS = "Days";
	public static final String TYPE_WEEK_OF_MONTH = "Week of Month";
	public static final String TYPE_WEEK_OF_YEAR = "Week of Year";
	public static final String TYPE_MONTHS = "Months";
	
	
	/**
	 * These are the options offered for the type property; any other string reaches the final else
	 * branches in processSeries and splits by day.
	 */
	public static final String[] ALL_TYPES = new String[] { TYPE_DAYS,TYPE_WEEK_OF_MONTH, TYPE_WEEK_OF_YEAR, TYPE_MONTHS };
	
	/**
	 * Each pattern produces the period key, so two points share a sub-series only when they format
	 * to the same string; for example, yyyy_MM gives one key for every timestamp in the same
	 * calendar month.
	 */
	private SimpleDateFormat months = new SimpleDateFormat("yyyy_MM");
	private SimpleDateFormat week_of_month = new SimpleDateFormat("yyyy_MM_WW");
	/**
	 * The week-of-year key includes the day of the week's first day plus the week number in
	 * parentheses, so it stays unique across year boundaries.
	 */
	private SimpleDateFormat week_of_year = new SimpleDateFormat("yyyy_MM_dd(ww)");
	private SimpleDateFormat days = new SimpleDateFormat("yyyy_MM_dd");
	
	
	public DateSplitFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs,props,def);
	}

	@Override
	public String getName() {
		return "date-split";
	}

	@Override
	protected Data process(Map context, Data data) throws EvaluationException {
		
		//this looks at the input data, if it is an array it loops through it, processing individually
		//otherwise it simply processes the data
		if (data instanceof Array) {
			
			Array result;
			
			// Both array kinds produce a MultiSeriesArray, because every item becomes a
			// SeriesArray; any other Array type is rejected.
			if (data instanceof SeriesArray) {
				result = new MultiSeriesArray(data.getName());
			}else if (data instanceof MultiSeriesArray) {
				result = new MultiSeriesArray(data.getName());
			}else {
				throw new UnsupportedInputException(this, data);
			}
			
			Iterator<Data> it = ((Array)data).getItems().iterator();
			while(it.hasNext()) {
				Data current = it.next();
				result.addItem(process(context,current));
			}
			result.setAttributes(data);
			// The input-type is recorded as SeriesArray even when the input was a
			// MultiSeriesArray.
			result.setProperty("input-type", SeriesArray.class);
			return result;
		}else {
			return processData(context, data);
		}
	}
		
	@Override
	protected Data processData(Map context, Data data) throws EvaluationException {
		
		if (data instanceof Series) {
			String type = getPropString(TYPE, context);
			boolean gaps = getPropBoolean(PREVENT_GAPS, context);
			
			// The split result then takes on the source's properties, objects, metric and
			// interval; the "input-type" set afterwards overrides any copied value.
			Data result = processSeries((Series)data, type, gaps);
			result.setProperties(data.getProperties());
			result.setProperty("input-type", Series.class);
			result.setObjects(data);
			result.setMetric(data.getMetric());
			result.setInterval(data.getInterval());
			return result;
		}else {
			throw new UnsupportedInputException(this, data);
		}

	}
	/**
	 * Splits the series into multiple smaller series, each with the same name but having their own date property.
	 * With preventGaps, empty series are added for periods of the series interval that have no values.
	 */
	@SuppressWarnings("unchecked")
	private SeriesArray processSeries(Series series, String type, boolean preventGaps) {
		
		SeriesArray newMS = new SeriesArray(series.getName());
		
		XYSeries xyseries = series.getValues();
		Calendar c = Calendar.getInstance();
		String lastym = "", ym = "";
		XYSeries s = null;
		
		Set<String> dates = new TreeSet<String>();
		
		// The loop relies on points arriving in x order: a new sub-series starts whenever a key
		// differs from the previous point's, so alternating periods would produce several
		// sub-series with the same date.
		for(int i=0;i<xyseries.getItemCount();i++) {
			long date = xyseries.getX(i).longValue();
			c.setTimeInMillis(date);
			
			if (type.equalsIgnoreCase(TYPE_MONTHS)) {
				ym = months.format(c.getTime());
				
			}else if (type.equalsIgnoreCase(TYPE_WEEK_OF_MONTH)) {
				ym = week_of_month.format(c.getTime());
			}else if (type.equalsIgnoreCase(TYPE_WEEK_OF_YEAR)) {
				Calendar sow = Calendar.getInstance();
				sow.setTime(c.getTime());
				// Setting DAY_OF_WEEK to 1 (Calendar.SUNDAY) moves every day of a week onto one
				// date, so all seven days format to the same key.
				sow.set(Calendar.DAY_OF_WEEK, 1);
				ym = week_of_year.format(sow.getTime());
			}else {
				ym = days.format(c.getTime());
			}
			
			// On the first point, lastym is empty and s is null, so the code only opens the first
			// sub-series.
			if (!lastym.equals(ym)) {
				if (s!=null) {
					Series newSeries = new Series(s);
					newSeries.setAttributes(series);
					newSeries.setProperty("date", lastym);
					dates.add(lastym);
					newMS.add(newSeries);
				}
				// Under JFreeChart's constructor, the new series auto-sorts by x and rejects
				// duplicate x values.
				s = new XYSeries(series.getName(),true,false);
				lastym = ym;
			}

			s.add(Long.valueOf(date), Double.valueOf(xyseries.getY(i).doubleValue()));
		}
		
		// This adds the last open sub-series, which the loop never reaches; at this point ym
		// equals lastym. With no points, s stays null and nothing is added.
		if (s!=null) {
			Series newSeries = new Series(s);
			newSeries.setAttributes(series);
			newSeries.setProperty("date", ym);
			dates.add(ym);
			newMS.add(newSeries);
		}
		
		Interval interval = series.getInterval();
		// Gap filling needs the series interval; without one, the flag has no effect.
		if (preventGaps && interval!=null) {
			Date fd = interval.getStart();
			Date ld = interval.getEnd();
			Calendar itdate = Calendar.getInstance();
			itdate.setTime(fd);
			
			// The walk starts at the exact interval start and steps one period at a time while it
			// is at or before the end, computing each key the same way the data loop does.
			while(itdate.getTimeInMillis()<=ld.getTime()) {
				if (type.equalsIgnoreCase(TYPE_MONTHS)) {
					ym = months.format(itdate.getTime());
					itdate.add(Calendar.MONTH, 1);
				}else if (type.equalsIgnoreCase(TYPE_WEEK_OF_MONTH)) {
					ym = week_of_month.format(itdate.getTime());
					itdate.add(Calendar.WEEK_OF_MONTH, 1);
				}else if (type.equalsIgnoreCase(TYPE_WEEK_OF_YEAR)) {
					Calendar sow = Calendar.getInstance();
					sow.setTime(itdate.getTime());
					sow.set(Calendar.DAY_OF_WEEK, 1);
					ym = week_of_year.format(sow.getTime());
					itdate.add(Calendar.WEEK_OF_YEAR, 1);
				}else {
					ym = days.format(itdate.getTime());
					itdate.add(Calendar.DAY_OF_MONTH, 1);
				}
				
				// Only keys that no data point produced get an empty sub-series, and these are
				// appended after the data sub-series, so the array is not in chronological order.
				if (!dates.contains(ym)) {
					Series newSeries = new Series(new XYSeries(series.getName(),true,false));
					newSeries.setAttributes(series);
					newSeries.setProperty("date", ym);
					newMS.add(newSeries);
				}
			}
			
		}
		
		return newMS;
	}


}
