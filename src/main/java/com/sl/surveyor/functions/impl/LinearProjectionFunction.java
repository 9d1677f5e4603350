/*
 * Fits a straight line to time-series data and extends it forward. processData picks one of three
 * modes. With project-date, it solves the fitted line for the time at which it reaches the
 * "projection" value. With a schedule, it samples the fitted line at calendar steps for
 * "projection" days after the interval end. Otherwise project builds, for each series, some mix of
 * the raw data, a trend line and a "shadow" that replays the observed pattern shifted forward with
 * added growth. Series, SeriesArray and MultiSeriesArray inputs are handled, the last by recursing
 * into each inner array. growth-override replaces the fitted slope for the trend and the shadow.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.AxisItems;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.MathUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.stat.regression.SimpleRegression;
import org.apache.log4j.Logger;
import org.jfree.data.statistics.Statistics;
import org.jfree.data.xy.XYSeries;

public class LinearProjectionFunction extends SimpleFunction {

	private static final Logger logger = Logger.getLogger(LinearProjectionFunction.class);

	public static final String SHADOW = "shadow";
	public static final String PROJECTION = "projection";
	public static final String DISPLAY_DATA = "display-data";
	public static final String SHOW_TREND = "show-trend";
	public static final String PROJECTED_VALUE = "projected-value";
	public static final String STATIC = "static";
	public static final String SHADOW_NAME = "shadow-name";
	public static final String PROJECT_DATE = "project-date";
	public static final String GROWTH_OVERRIDE = "growth-override";
	public static final String SCHEDULE = "schedule";

	public static final String TREND = "trend";
	
	/**
	 * schedule() compares these case-insensitively. Any other value, including "daily", steps one
	 * day at a time.
	 */
	private static final String SCHEDULE_DAILY = "daily";
	private static final String SCHEDULE_WEEKLY = "weekly";
	private static final String SCHEDULE_MONTHLY = "monthly";
	private static final String SCHEDULE_QUARTERLY = "quarterly";
	private static final String SCHEDULE_YEARLY = "yearly";
	
	public static final String[] SCHEDULE_ALL = new String[] {SCHEDULE_DAILY, SCHEDULE_WEEKLY, SCHEDULE_MONTHLY, SCHEDULE_QUARTERLY, SCHEDULE_YEARLY};

	public LinearProjectionFunction( List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def){
		super( inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		Data data = inputs.get( 0).evaluate( evalContext, getViewLogger());

		return processData( evalContext, data);
	}

	@Override
	public Data processData(Map context, Data data) throws EvaluationException{
		// The interval comes from the whole input, so in the SeriesArray case every series is
		// scheduled from the same end date.
		Interval interval = data.getInterval();

		boolean predict = getPropBoolean( PROJECT_DATE, context);
		// "projection" means the target y value in project-date mode, and a number of days in
		// schedule and projection modes.
		double value = getPropDouble( PROJECTION, context);
		String schedule = getPropString( SCHEDULE, context);
		Data result;
		
		// project-date takes priority, so a schedule is ignored when both are set.
		if ( predict){
			if ( data instanceof Series){
				result = predict( (Series)data, value);
			} else if ( data instanceof SeriesArray){
				result = new SeriesArray( data.getName());
				for ( Data series : ((Array)data).getItems()){
					((SeriesArray)result).add( predict( (Series)series, value));
				}
				result.setAttributes( data);
			} else {
				throw new EvaluationException( this, "Unsupported input type.");
			}

		} else if ( schedule != null){
			if ( data instanceof Series){
				result = schedule( (Series)data, schedule, interval.getEnd(), value);
			} else if ( data instanceof SeriesArray){
				result = new SeriesArray( data.getName());
				for ( Data series : ((Array)data).getItems()){
					((SeriesArray)result).add( schedule( (Series)series, schedule, interval.getEnd(), value));
				}
				result.setAttributes( data);
			} else {
				throw new EvaluationException( this, "Unsupported input type.");
			}
		} else {
			result = project( context, data);
		}
		return result;
	}

	@Override
	public String getName(){
		return "linear-projection";
	}

	/**
	 * Samples the regression line, fitted on epoch-millisecond x values, from end up to but
	 * excluding end + days. For example, daily with days = 3 gives points at end, end+1d and
	 * end+2d. After the first sample, weekly snaps to Calendar day-of-week 1 before adding 7 days.
	 * Monthly, quarterly and yearly snap to the 1st of the month, so later samples fall on period
	 * starts while keeping end's time of day.
	 */
	private Series schedule( Series series, String sched, Date end, double days){
		Calendar date = Calendar.getInstance();
		date.setTime( end);
		
		// 86400000 ms per day
		Date last = new Date( end.getTime() + ( (long)days) * 86400000L);
		
		SimpleRegression s = new SimpleRegression();
		XYSeries xy = series.getValues();
		s.addData( MathUtils.getSeriesValues( xy));

		XYSeries newxy = new XYSeries( xy.getKey(), true, false);
		
		while ( date.getTime().before( last)){
			long dx = date.getTimeInMillis();
			newxy.add( Long.valueOf( dx), Double.valueOf( s.predict( dx)));
			
			if ( sched.equalsIgnoreCase(SCHEDULE_WEEKLY)){
				date.set( Calendar.DAY_OF_WEEK, 1);
				date.add( Calendar.DATE, 7);
			} else if ( sched.equalsIgnoreCase(SCHEDULE_MONTHLY)){
				date.set( Calendar.DAY_OF_MONTH, 1);
				date.add( Calendar.MONTH, 1);
			} else if ( sched.equalsIgnoreCase(SCHEDULE_QUARTERLY)){
				date.set( Calendar.DAY_OF_MONTH, 1);
				date.add( Calendar.MONTH, 3);
			} else if ( sched.equalsIgnoreCase(SCHEDULE_YEARLY)){
				date.set( Calendar.DAY_OF_MONTH, 1);
				date.add( Calendar.YEAR, 1);
			} else {
				date.add( Calendar.DATE, 1);
			}

		}
		
		Series result = new Series( newxy);
		result.setName( series.getName());
		result.setAttributes( series);
		
		return result;
	}

	/**
	 * Solves y = m·x + b for x at the given y. For example, intercept 10, slope 2 and value 30
	 * give x = 10. The result holds that single point.
	 */
	private Series predict( Series series, double value){
		SimpleRegression s = new SimpleRegression();
		XYSeries xy = series.getValues();
		s.addData( MathUtils.getSeriesValues( xy));
		
		double b = s.getIntercept();
		double m = s.getSlope();
		double x = (value - b)/m;
		
		XYSeries newxy = new XYSeries( xy.getKey(), true, false);
		newxy.add( x, value);
		
		Series result = new Series( newxy);
		result.setName( series.getName());
		result.setAttributes( series);
		
		return result;
	}

	private Data project(Map context, Data data) throws EvaluationException{

		Array result;

		// A Series with no data yields an empty SeriesArray instead of an error.
		if ( data instanceof Series) // one series turns into multiple series
		{
			if ( data.hasData()){
				result = processSeries( context, (Series)data, false);
			} else {
				result = new SeriesArray( data.getName());
			}
		} else if ( data instanceof SeriesArray){
			result = new MultiSeriesArray( data.getName());

			for ( Data series : ((Array)data).getItems()){
				if ( data.hasData()){
					try{
						// A series that processSeries rejects, such as one with fewer than two
						// points, is logged and left out, and the other series still produce
						// results.
						result.addItem( processSeries( context, (Series)series, true));
					} catch ( EvaluationException e){
						logger.warn( e.getMessage());
					}
				}
			}
		} else if ( data instanceof MultiSeriesArray){
			result = new Array( data.getName());

			for ( Data seriesarray : ((Array)data).getItems()){
				// Each inner array is renamed using the "$system:$instance" pattern before it is
				// projected recursively, and each projection becomes one item of the result.
				updateSeriesName(seriesarray, "$system:$instance",true,false);
				result.addItem( project(context, (SeriesArray)seriesarray));
			}
		}
		else {
			throw new EvaluationException( this, "Unsupported input type - requires Series or SeriesArray");
		}

		result.setAttributes( data);

		return result;
	}
	
	

	/**
	 * Returns the outputs for one series. The projection end is the series interval end moved
	 * forward by (int) of the "projection" days, or left unchanged when days ≤ 0.
	 */
	private SeriesArray processSeries(Map context, Series series, boolean isMS) throws EvaluationException{

		if ( series.size() < 2){
			throw new EvaluationException( this, "Not enough data points to generate projection (min = 2)");
		}
		SeriesArray tempMS = new SeriesArray(series.getName());
		tempMS.setAttributes( series);

		double days = getPropDouble(PROJECTION, context);

		Interval interval = series.getInterval();
		Date start = interval.getStart();
		Date end = interval.getEnd();
		if ( days > 0){
			Calendar c = Calendar.getInstance();
			c.setTime( interval.getEnd());
			c.add( Calendar.DATE, (int)days);
			end = c.getTime();
		}

		boolean staticProjection = getPropBoolean(STATIC, context);

		boolean displayData = getPropBoolean(DISPLAY_DATA, context);
		boolean useShadow = getPropBoolean(SHADOW, context);
		boolean showTrend = getPropBoolean( SHOW_TREND, context);
		boolean projectedValue = getPropBoolean(PROJECTED_VALUE, context);


		// When all four output flags are off, the trend is switched on so that a non-static
		// projection never comes back empty.
		if ( !(displayData | useShadow | showTrend | projectedValue)){
			showTrend = true;
		}

		XYSeries s = series.getValues();

		// A static projection carries the last y value flat to the projection end. It adds that
		// point to the input's own XYSeries, and only when no point already has exactly that x.
		if ( staticProjection){
			if ( s.indexOf( end.getTime()) < 0){
				s.add( Long.valueOf( end.getTime()), Double.valueOf( s.getY( s.getItemCount()-1).doubleValue()));
			}
			series.setSeries( s);
			tempMS.add( series);

		} else {
			// Raw data is shown only when display-data is on and projected-value is off.
			if(displayData&&!projectedValue) tempMS.add(series);

			AxisItems ai = new AxisItems(series.getValues());
			// getLinearFit returns the intercept at index 0 and the slope at index 1. The slope is
			// per x unit, which here is per millisecond.
			double[] linreg = Statistics.getLinearFit(ai.getXValues(), ai.getYValues());
			double slope = linreg[1];
			double intercept = linreg[0];
			
			Double override = getPropDouble(GROWTH_OVERRIDE, context);

			if ( showTrend){
				long firstivl = s.getX(0).longValue();
				long lastivl = s.getX(s.getItemCount()-1).longValue();

				// orratio is the projected span divided by the span of the data points. For
				// example, an interval starting at the first point, with data covering 10 days and
				// projection ending 20 days later, gives (30 days)/(10 days) = 3.
				double orratio = (double)(end.getTime() - start.getTime()) / (lastivl - firstivl);
				Series trend = addTrend(context, start, end, slope, override, orratio, intercept, series.getName() + "(trend)");
				trend.setAttributes( series);
				trend.setProperty(TREND, TREND);
				tempMS.add(trend);
			}

			if ( useShadow){
				// In a multi-series input the shadow is named after the series' object, so shadows
				// from different series can be told apart.
				Series shadow = addShadow(context, series.getValues(), slope, override, end, isMS ? series.getObject().getName() : null);
				shadow.setAttributes( series);
				tempMS.add(shadow);
			}

		}

		return tempMS;
	}

	/**
	 * Replays the data forward in cycles of delta, the span from the first to the last point,
	 * adding growth each cycle until a point would pass end. For example, points on days 0, 5 and
	 * 10 with values 1, 2 and 3, slope 0.2 per day and end on day 25 give delta = 10 days. Cycle 1
	 * adds (15, 4) and (20, 5). Cycle 2 adds (25, 6), then stops because day 30 is past the end.
	 */
	private Series addShadow(Map context, XYSeries series, double slope, Double override, Date end, String name) throws EvaluationException{

		String displayname = getPropString(SHADOW_NAME, context);
		if ( name != null){
			// The shadow name becomes "name(shadow-name)", or just the name when shadow-name is
			// blank.
			displayname = name + ((displayname.trim().length() > 0) ? "(" + displayname + ")" : "");
		}

		XYSeries shadow = new XYSeries( displayname, true, false);

		long last = series.getX( series.getItemCount()-1).longValue();
		long delta = last - series.getX( 0).longValue();
		// If all points share one x there is no span to repeat, so an empty shadow is returned.
		// This also keeps the loops from never advancing.
		if ( delta <= 0){
			return new Series( shadow);
		}
		int repeats = 0;

		while ( last < end.getTime()){
			repeats++;
			last += delta;
		}

		long timeoffset = delta;
		double curslope;

		// Double.equals, unlike ==, treats NaN as equal to NaN, so this check does exclude a NaN
		// override.
		if ( (override != null) && (!override.equals(Double.NaN))){
			curslope = override.doubleValue();
		} else {
			// The first cycle's growth is the fitted slope times one data span, the rise the line
			// makes over that span.
			curslope = slope * delta;
		}

		// shadowoffset is incremented before each pass, so with an override cycle k adds override
		// × k.
		int shadowoffset = 1;
		int count;
		do{
			shadowoffset++;
			// The loop starts at index 1 because point 0 shifted by delta lands exactly on the
			// last point of the previous cycle, and adding it would repeat that x.
			for ( count = 1; count < series.getItemCount(); count++ ){
				Long newtime = series.getX( count).longValue() + timeoffset;
				if ( newtime > end.getTime()){
					break;
				}
				Double newval = series.getY( count).doubleValue() + curslope;
				shadow.add( newtime, newval);
			}
			// Leaving the inner loop early means a point passed end, so no further cycle is
			// needed.
			if ( count < series.getItemCount()){
				break;
			}
			timeoffset += delta;
			if ( (override != null) && (!override.equals(Double.NaN))){
				curslope = override.doubleValue() * shadowoffset;
			} else {
				curslope = slope * timeoffset;
			}

		} while ( true);

		return new Series( shadow);
	}

	/**
	 * Without projected-value, the trend has three points at start, midpoint and end. These lie on
	 * the fitted line, or with an override they lie at firstvalue + override × orratio × ½ and ×
	 * 1. For example, firstvalue 100, override 10 and orratio 3 give 115 and 130. With
	 * projected-value, the trend is a single fitted point at end.
	 */
	private Series addTrend(Map context, Date start, Date end, double slope, Double override, double orratio, double intercept, String name) throws EvaluationException{

		if ( name == null){
			name = TREND;
		}
		XYSeries trend = new XYSeries(name, true, false);
		
		
		boolean projectedValue = getPropBoolean(PROJECTED_VALUE, context);
		
		
		if ( !projectedValue){
			Calendar c = Calendar.getInstance();
			c.setTime( start);
			long interval = c.getTimeInMillis();
			
			double firstvalue = slope * interval + intercept;
			
			trend.add( Long.valueOf( interval), Double.valueOf( firstvalue));
			
			double value;
			
			c.setTimeInMillis( start.getTime() + (end.getTime() - start.getTime()) / 2);
			
			interval = c.getTimeInMillis();
			
			if ( (override != null) && (!override.equals(Double.NaN))){
				value = firstvalue + override * orratio / 2;
			} else {
				value = slope * interval + intercept;
			}
			
			trend.add( Long.valueOf( interval), Double.valueOf( value));
			
			c.setTime( end);
			interval = c.getTimeInMillis();
			
			if ( (override != null) && (!override.equals(Double.NaN))){
				value = firstvalue + override * orratio;
			} else {
				value = slope * interval + intercept;
			}
			
			trend.add( Long.valueOf( interval), Double.valueOf( value));
			
		} else{
			Calendar et = Calendar.getInstance();
			et.setTime( end);
			long interval = et.getTimeInMillis();
			
			double value = slope * interval + intercept;
			trend.add( Long.valueOf( interval), Double.valueOf( value));
		}

		return new Series( trend);
	}

	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String,Object> context){
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);

		PropertyDef pd = props.get(PROJECTION);
		if ( ret.contains( pd)){

		}
		return ret;
	}
}
