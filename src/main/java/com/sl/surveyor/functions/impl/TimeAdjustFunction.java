/*
 * Shifts time series by a time-zone difference or by a number of hours. It can move the request
 * interval the input is evaluated for, the x values of the returned points, or both. setOffset
 * evaluates the single input and works out an offset from the type and value properties. When the
 * request is shifted, it re-evaluates the input under a moved "interval" in the context and then
 * restores it. When the data is shifted, it rewrites each point through processSeries.
 * getProperties turns value into a list of time-zone IDs for the timezone type and back into a
 * plain string otherwise.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.util.Utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

public class TimeAdjustFunction extends SimpleFunction {
	
	public static final String TYPE = "type";
	public static final String VALUE = "value";
	public static final String SHIFT = "shift";

	Logger logger = Logger.getLogger(getClass().getName());
	
	
	/**
	 * The JVM default zone, read once when the class loads, is the base that time-zone offsets are
	 * measured from.
	 */
	private static final TimeZone thisTz = TimeZone.getDefault();
	public static final String TYPE_TIMEZONE = "timezone";
	public static final String TYPE_HOUR_SHIFT = "hours";
	public static final String[] TYPE_ALL = { TYPE_TIMEZONE, TYPE_HOUR_SHIFT };
	public static final String SHIFT_DATA = "data";
	public static final String SHIFT_REQUEST = "request";
	public static final String SHIFT_BOTH = "both";
	public static final String[] SHIFT_ALL = {SHIFT_DATA, SHIFT_REQUEST, SHIFT_BOTH};

	public TimeAdjustFunction(List<Function> inputs,
			Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
		// A function built with type timezone turns its value property into a select.
		PropertyDef typePD = props.get(TYPE);
		if (typePD != null) {
			if (TYPE_TIMEZONE.equals(typePD.getPropertyValue())) {
				PropertyDef valuePD = props.get(VALUE);
				valuePD.setType(PropertyDef.SELECT);
				
			}
		}
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		return setOffset(evalContext);
	}

	@Override
	public String getName() {
		return "time-adjust";
	}

	
	

	private Data setOffset(Map context) throws EvaluationException {
		// The input is evaluated once up front. That result is returned when only the data is
		// shifted, and its interval is used when the context holds none.
		Data result = inputs.get(0).evaluate(context, getViewLogger());
		
		String shift = getPropString(SHIFT, context);
		String type = getPropString(TYPE, context); //timezone or hours
		Long offset = 0L;
		String value = getPropString(VALUE, context);

		Date base =(Date)context.get("baseDate");
		if (type.equalsIgnoreCase(TYPE_TIMEZONE)) {
			if (Arrays.asList(TimeZone.getAvailableIDs()).contains(value)) {
				TimeZone newTZ = TimeZone.getTimeZone(value);
				// Only raw offsets are compared, so daylight saving is ignored, and an unknown
				// zone ID leaves the offset at 0. Example: a local zone of UTC+1 and a target of
				// UTC give 3600000 − 0 = 3600000 ms.
				offset = (long) (thisTz.getRawOffset()-newTZ.getRawOffset());
				
			}
		} else if (type.equals(TYPE_HOUR_SHIFT)) {
			//type is hours
			try {
					// For the hours type the offset is a count of hours, not milliseconds.
					// Long.decode also accepts hex and octal forms.
					offset = Long.decode(value);
					
			} catch (Exception e) {
				logger.warn("Invalid value specified " + value + " using 0 for offset");
			}
		}
		
		if (shift.equals(SHIFT_REQUEST) || shift.equals(SHIFT_BOTH)) {
			IntervalDefinition interval = (IntervalDefinition) context.get("interval");
			if (interval == null) {
				Interval dataivl = result.getInterval();
				interval = new IntervalDefinition("", "", dataivl.getStart(), dataivl.getEnd());	
			}
			
			long  sd,ed;
			if (type.equalsIgnoreCase(TYPE_TIMEZONE)) {
				// For time zones the millisecond offset is added directly to both bounds. For
				// hours, Calendar adds the offset as hours.
				sd = interval.buildInterval(base).getStart().getTime()+offset;
				ed = interval.buildInterval(base).getEnd().getTime()+offset;
			} else {
				Calendar c = Calendar.getInstance();
				c.setTime(interval.buildInterval(base).getStart());
				c.add(Calendar.HOUR, offset.intValue());
				sd = c.getTimeInMillis();
				
				c.setTime(interval.buildInterval(base).getEnd());
				c.add(Calendar.HOUR, offset.intValue());
				ed = c.getTimeInMillis();
				
			}
			
			IntervalDefinition newInterval = new IntervalDefinition("", "", new Date(sd), new Date(ed));
			// The moved interval stays in the context only for the re-evaluation. Afterwards the
			// previous interval (or the one built from the data) is put back and set on the
			// result, so the output is labelled with the requested window.
			context.put("interval", newInterval);
			result = inputs.get(0).evaluate(context, getViewLogger());
			context.put("interval", interval);
			result.setInterval(interval.buildInterval(base));
		}
		
		if (shift.equals(SHIFT_BOTH) || shift.equals(SHIFT_DATA)) {
			// With both and hours, the request moves forward n hours and the points move back n
			// hours, which places them on the original window. For time zones no sign change is
			// needed, because the request adds the offset while processSeries subtracts it.
			if (shift.equals(SHIFT_BOTH) && type.equals(TYPE_HOUR_SHIFT)) {
				offset = -offset;
			}
			if (result instanceof Series) {
				return processSeries((Series)result, type, offset);
			} else if (result instanceof SeriesArray) {
				SeriesArray msVals = new SeriesArray(result.getName());
				List ms = ((SeriesArray) result).getItems();
				for (int i=0;i<ms.size(); i++) {
					msVals.add(processSeries((Series) ms.get(i),type, offset));
				}
				msVals.setAttributes(result);
				return msVals;
			} else {
				// Only a Series or a SeriesArray can have its data shifted.
				throw new EvaluationException(this, "Invalid Input type");
			}
		}
		return result;
	}
	
	private Series processSeries(Series series, String type, Long offset) {
		XYSeries newSeries = new XYSeries(series.getName(), true, false);
		XYSeries s = series.getValues();
		for (int i=0;i<s.getItemCount(); i++) {
			long  xval = s.getX(i).longValue();
			// For time zones the millisecond offset is subtracted from each x value. For hours
			// nothing is subtracted, and Calendar adds the hours instead.
			long tzOffSet = (type.equalsIgnoreCase(TYPE_TIMEZONE)) ? offset.longValue() :0; 
			Long newDate = xval-tzOffSet;
			if (type.equals(TYPE_HOUR_SHIFT)) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(newDate);
				c.add(Calendar.HOUR, offset.intValue());
				newDate = c.getTimeInMillis();
			}						
			newSeries.add(newDate, s.getY(i));
		}
		Series result = new Series(newSeries);
		result.setAttributes(series);
		return result;
	}
	
	
	
	@Override
	public Map<String, PropertyDef> getProperties() {
		// The map is copied, but the PropertyDef objects are shared, so changes to pd affect the
		// function's own property definitions.
		Map<String, PropertyDef> ret = new HashMap<String, PropertyDef>(super.getProperties());
		PropertyDef pd = ret.get(VALUE);		
		// getPropertyValue(TYPE) must not be null here, because toString is called on it.
		if(Utils.equals(getPropertyValue(TYPE).toString().toLowerCase(), "timezone")) {
			pd.setOptions(new TreeSet<String>(Arrays.asList(TimeZone.getAvailableIDs())));
			// The switch runs only while value is still a string, so repeated calls do not repeat
			// the mode move. The else branch likewise acts only on a select and resets it to the
			// preset "0".
			if (pd.getType() == PropertyDef.STRING) {
				pd.setType(PropertyDef.SELECT);
				pd.removeAttribute("old-value");
				pd.removeAttribute("old-enum");
				pd.moveToMode(PropertyMode.USER);
				pd.removeAttribute("old-enum");
			}
			
		} else {
			if (pd.getType() == PropertyDef.SELECT) {
				pd.setType(PropertyDef.STRING);
				pd.removeAttribute("old-enum");
				pd.removeAttribute("old-value");
				pd.setOptions((Set<String>) null);
				pd.moveToMode(PropertyMode.PRESET, "0");
				pd.removeAttribute("old-enum");
				pd.removeAttribute("old-value");
			}
		}
		return ret;
	}

}
