/*
 * Computes, for one series or for each series of an array, the change over its x range predicted
 * by a least-squares fit, or that change as a percentage of the first y value when the "rate"
 * property is true. process turns arrays into CategoryData with one entry per collapsed series,
 * after renaming series by a pattern chosen from the input kind. processData wraps the number for
 * one series, and processSeries does the arithmetic.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.statistics.Statistics;
import org.jfree.data.xy.XYSeries;

/**
 * This function calculates the slope for Series and SeriesArray's.
 *
 */
public class SlopeFunction extends SimpleFunction
{
	private static final Logger logger = Logger.getLogger(SlopeFunction.class);
	/**
	 * Values of the result kind chosen locally in processSeries.
	 */
	public static final int CHANGE = 0;
	public static final int RATE = 1;
	/**
	 * Creates a new SlopeFunction, which returns the slope of one or
	 * more Series as an CategoryData object.
	 */
	public SlopeFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}
	/**
	 * This function returns the slope of an Series.
	 */
	public String getName()
	{
		return "slope";
	}

	protected Data process(@SuppressWarnings("rawtypes") Map context, Data data) throws EvaluationException
	{
		if (data instanceof Array)
		{
			Data collapsed;
			try {
				// Any collapse failure is rethrown as an EvaluationException that carries only its
				// message.
				collapsed = ((Array)data).collapse();
			}
			catch (Exception e) {
				throw new EvaluationException(this, e.getMessage());
			}
			Data result = new CategoryData(data.getName());
			for (Data series : ((Array)collapsed).getItems())
			{
				Series s = (Series) series;
				boolean isInstance = s.getObject().getType().isInstance();
				// SeriesArray inputs name series by $instance or $object, depending on whether the
				// series object is an instance type; other arrays use $object:$instance.
				if (data instanceof SeriesArray) {
					updateSeriesName(data, isInstance ? "$instance":"$object", true, false);
				}
				else {
					updateSeriesName(data, "$object:$instance", true, false);
				}
				
				((CategoryData)result).add(processData(context,series));
			}
			return result;
		}
		else {
			updateSeriesName(data, data.getMetric().getName(), false, false);
			return processData(context, data);
		}
	}


	protected CategoryData processData(@SuppressWarnings("rawtypes") Map context, Data data) throws EvaluationException
	{
		CategoryData cd = new CategoryData("slope");
		// One entry keyed by the series name and "slope", with the input's attributes copied onto
		// it.
		cd.add(processSeries(((Series)data).getValues()), data.getName(), "slope");
		cd.setAttributes(data);
		return cd;
	}
	

	double processSeries(XYSeries series)
	{
		int type = CHANGE;
		// Without a property map the rate flag is never read, and the plain change is returned.
		if (props != null){
			if((Boolean)getPropertyValue("rate")){
				type = RATE;
			}
		}
		
		AxisItems ai = new AxisItems(series);
		// An empty series yields 0.0 instead of a fit.
		if(ai.getItemCount() == 0) {
			logger.info("No items in series");
			return 0.0;
		}
		double slope = Statistics.getSlope(ai.getXValues(), ai.getYValues());
		long time = series.getX(series.getItemCount()-1).longValue()-series.getX(0).longValue();
		// Slope times the span between the last and first x. For example, points (0,10), (1000,20)
		// and (2000,30) give slope 0.01, span 2000 and change 20; x values are truncated to long
		// for the span.
		double change = slope*time;
		if (type == CHANGE) {
			return change;
		}
		double firstval = series.getY(0).doubleValue();
		// Rate mode expresses the change relative to the first y value: 20 / 10 * 100 gives 200
		// for the example above.
		return ((change)/firstval)*Double.valueOf("100");
	}
	
	/**
	 * Copies the x and y values into parallel lists, in item order, for Statistics.getSlope.
	 */
	private class AxisItems { 
		private List<Number> xaxis = new ArrayList<Number>();
		private List<Number> yaxis = new ArrayList<Number>();
		
		public AxisItems(XYSeries series){
			for(int i=0; i<series.getItemCount(); i++){
				xaxis.add(series.getX(i));
				yaxis.add(series.getY(i));
			}
		}
		
		public int getItemCount(){
			if(xaxis.size() == 0 || yaxis.size() == 0)
				return 0;
			else
				return xaxis.size();
		}
		
		public Number[] getXValues(){
			return xaxis.toArray(new Number[0]);
		}
		
		public Number[] getYValues(){
			return yaxis.toArray(new Number[0]);
		}
			
	}
	
}
