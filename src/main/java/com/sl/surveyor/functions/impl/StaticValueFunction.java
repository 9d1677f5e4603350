/*
 * Produces constant-valued series spanning the "interval" property. With no input, it parses the
 * "value" property into one flat two-point series; with an input, it derives series from a table's
 * VALUE column or stretches existing series to the interval. evaluateEx picks the path,
 * getDynamicSeries chooses the handling by input kind, and getStaticSeries builds each flat series
 * with a placeholder metric and object. Every result is marked with the isStatic property, and
 * getRuntimeRequirements drops the user-supplied value when an input exists.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

public class StaticValueFunction extends SimpleFunction
{
	private static final Logger logger = Logger.getLogger(StaticValueFunction.class);

	public StaticValueFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}
	
	@Override
	public Data evaluateEx(@SuppressWarnings("rawtypes") Map context) throws EvaluationException
	{
		Interval ivl = getPropInterval("interval", "baseDate", context);
		// Both paths need the interval, so a missing one fails before any input is evaluated.
		if (ivl == null) {
			throw new EvaluationException(this, "'$interval' has not been defined for " + getName());
		}

		Data result;
		if (!getInputs().isEmpty())
		{
			Data input = getInputs().get(0).evaluate(context, this.getViewLogger());
			result = getDynamicSeries(ivl, input);
		}
		else
		{
			Double val = null; 
			String tempVal = getPropString("value",context);
			try{
				// Resolve template variables from the context before parsing the value.
				Map<String, Object> p = new HashMap<String, Object>();
				// The context entries are the template variables, so value may refer to them; the
				// expanded text must then parse as a Double.
				p.putAll(context);
				tempVal = StringUtils.applyTemplate(tempVal, "", p);
				val = Double.valueOf(tempVal);
			}catch(Exception ee){
				logger.warn(ee.getMessage());
				logger.debug("", ee);
				throw new EvaluationException(this, tempVal + " is invalid for value property for " + getName() + " function");
			}

			// No name is passed, so the series is named by display-name.
			result = getStaticSeries(val, ivl, null, (String)getPropertyValue("metric-name"));
		}
		result.setProperty("isStatic", Boolean.TRUE);
		return result;
	}

	private Data getDynamicSeries(Interval ivl, Data input) throws EvaluationException
	{
		if (input instanceof TableData)
		{
			TableData tableInput = (TableData)input;
			int valcol = tableInput.getColumnNum("VALUE");
			if (valcol == -1) {
				throw new EvaluationException(this, "Error - No Value column was found in the data input to the StaticValue Function");
			}
			// Row names come from the system column, falling back to the object column.
			int namecol = tableInput.getColumnNum("system");
			if (namecol == -1) {
				namecol = tableInput.getColumnNum("object");
			}
			int rows = tableInput.getRowCount();

			Data series;
			// More than one row gives a SeriesArray of per-row series; one row gives a single
			// Series; zero rows leave an empty Series named "Static Value".
			if (rows > 1) {
				series = new SeriesArray("Static Values");
				series.setProperty("interval", ivl);
			}
			else {
				series = new Series("Static Value");
			}
			String name = null;
			for (int row=0; row<tableInput.getRowCount(); row++)
			{
				try {
					name = (String)tableInput.getCell(row, namecol);
				}
				catch (Exception e) {
					// Any failure reading the name leaves it null, so getStaticSeries falls back
					// to display-name.
					name = null;
				}
		
				try {
					// TODO: shouldn't force this into a Double!
					Double val = (Double)tableInput.getCell(row, valcol);
					Series s = getStaticSeries(val, ivl, name, (String)getPropertyValue("metric-name"));
					if (rows > 1) {
						((SeriesArray)series).add(s);
					}
					else {
						series = s;
					}
				}
				catch (Exception e) {
					// A cell that is not a Double, or any failure while building the series, ends
					// evaluation with this message.
					throw new EvaluationException(this, "Error - Value column data type must be numeric.");
				}
			}
			
			series.setAttributes(tableInput);
			
			return series;
		}
		else if (input instanceof Series)
		{
			Series result = new Series(input.getName());
			XYSeries xy = ((Series)input).getValues();
			// Changes the input's own XYSeries in place before handing it to the result.
			if(xy.getItemCount() > 1) {
				// Extend the series to the end of the interval, and back to its start
				// when the first point lies more than one day after the start.
				try{
					xy.addOrUpdate((ivl.getEnd().getTime()), xy.getY(xy.getItemCount()-1));
				}catch(Exception e){
					// ignored
				}
				long start = ivl.getStart().getTime();
				// 86,400,000 ms is one day. With start 0 and a first point at 100,000,000, a point
				// (0, first y) is added; a first point within a day of the start is left alone.
				if((start + (1000*60*60*24)) < xy.getX(0).longValue()){
					Number first = xy.getY(0);
					xy.addOrUpdate(start, first);
				}
				result.setSeries(xy);
			}else if(xy.getItemCount() == 1) {
				// A single point becomes a flat line from interval start to interval end at its y
				// value.
				XYSeries newxy = new XYSeries(xy.getKey(), true, false);
				newxy.add(Long.valueOf(ivl.getStart().getTime()), xy.getY(0));
				newxy.add(Long.valueOf(ivl.getEnd().getTime()), xy.getY(0));
				result.setSeries(newxy);
			}
			else {
				// Do nothing.
			}
			result.setAttributes(input);
			return result;
		}
		else if (input instanceof SeriesArray)
		{
			SeriesArray result = new SeriesArray(input.getName());
			for(int i=0;i<((SeriesArray)input).getCount();i++){
				Series s = ((SeriesArray)input).getSeries(i);
				// Each member goes through the Series branch above.
				Series newSeries = (Series)getDynamicSeries(ivl, s);
				result.add(newSeries);
			}
			result.setAttributes(input);
			return result;
		}
		else {
			throw new EvaluationException(this, "Error - The input must be a Table or TimeSeries data element.");
		}
	}

	private Series getStaticSeries(Double val, Interval ivl,String optname,String metricName)
	{
		// optname takes precedence over display-name; the two points at start and end form a flat
		// line at val.
		String sname = ((optname != null)?optname:(String)getPropertyValue("display-name"));
		XYSeries s = new XYSeries(sname, true, false);
		s.add(Long.valueOf(ivl.getStart().getTime()), val);
		s.add(Long.valueOf(ivl.getEnd().getTime()), val);
		Series series = new Series(s);
		
		Metric m = new Metric(metricName);
		// Placeholder metric and object: the metric displays as "#", and the object is named
		// "static value" with instance type.
		m.setDisplayName("#");
		m.setDataType(Series.class);
		AnObject o = new AnObject("static value");
		o.setType(ObjectType.INSTANCE);
		series.setMetric(m);
		series.setObject(o);
		series.setInterval(ivl);
		series.setProperty("interval", ivl);
		return series;
	}

	
	@Override
	public String getName()
	{
		return "static-value";
	}
	
	@Override
	public String toString() 
	{
		return "StaticValue()";
	}
	
	/**
	 * Modify the property list required at runtime if necessary.
	 * 
	 * Overridden here - if inputs exist, a user-supplied "value" property
	 * is not required.
	 * 
	 * @param context current context
	 * @return the property list required at runtime
	 */
	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context){
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);
		
		PropertyDef pd = props.get("value");
		if(ret.contains(pd)){
			// value stays required unless it is a user-mode property and the function has inputs,
			// because the inputs then supply the values.
			if ((pd.getMode() == PropertyMode.USER) && !getInputs().isEmpty()){
				ret.remove(pd);
			}
		}
		return ret;
	}
	
}
