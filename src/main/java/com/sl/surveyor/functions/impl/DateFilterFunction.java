/*
 * Filters a time-stamped series, keeping or dropping points by day of week, hour of day and
 * explicit date ranges, and keeps the properties that describe those filters in one of two forms:
 * raw expressions such as "2..7", or friendly names such as "Weekdays" and the names defined by
 * hours.* application properties. processData reads the properties, turns them into DataBuckets
 * through getDays, getHours and parseDates, and passes them to filter. filter either cuts one
 * continuous span with inDateRange or tests each x-value with inRange. The constructor, initProps,
 * getProperties and getRuntimeRequirements keep the types, options and preset values of days and
 * hours in step with the format property, converting values through the two maps filled by
 * initMappings.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.buckets.Bucket;
import com.sl.surveyor.data.buckets.DataBuckets;
import com.sl.surveyor.data.buckets.Range;
import com.sl.surveyor.data.buckets.TimeRangeBucket;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.UnsupportedInputException;
import com.sl.surveyor.utils.DateUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

/**
 * Filter dated series data
 */

public class DateFilterFunction extends SimpleFunction {
	private static final Logger logger = Logger.getLogger(DateFilterFunction.class);
	public static final String DAYS = "days";
	public static final String HOURS = "hours";
	public static final String DATES = "dates";
	public static final String INCLUDE = "include";
	public static final String INCLUSIVE = "inclusive";
	public static final String FORMAT = "format";
	public static final String FORMAT_RAW = "raw";
	public static final String FORMAT_SIMPLE = "simple";
	public static final String[] FORMAT_ALL = { FORMAT_RAW, FORMAT_SIMPLE };

	public static final String DAYS_ALL = "All";
	public static final String DAYS_WEEKDAYS = "Weekdays";
	public static final String DAYS_WEEKENDS = "Weekends";
	public static final String DAYS_MONDAYS = "Mondays";
	public static final String DAYS_TUESDAYS = "Tuesdays";
	public static final String DAYS_WEDNESDAYS = "Wednesdays";
	public static final String DAYS_THURSDAYS = "Thursdays";
	public static final String DAYS_FRIDAYS = "Fridays";
	public static final String DAYS_SATURDAYS = "Saturdays";
	public static final String DAYS_SUNDAYS = "Sundays";
	public static final String DAYS_YESTERDAYS = "Like Yesterday";
	public static final String DAYS_TODAY = "Like Today";
	public static final String[] DAYS_LIST = { DAYS_ALL, DAYS_WEEKDAYS, DAYS_WEEKENDS, DAYS_MONDAYS, DAYS_TUESDAYS,
			DAYS_WEDNESDAYS, DAYS_THURSDAYS, DAYS_FRIDAYS, DAYS_SATURDAYS, DAYS_SUNDAYS, DAYS_YESTERDAYS, DAYS_TODAY };
	/**
	 * The insertion order of DAYS_LIST is kept, so the first element, DAYS_ALL, serves as the
	 * select default at both places that set it.
	 */
	public static final Set<String> DAYS_SET = new LinkedHashSet<String>(Arrays.asList(DAYS_LIST)); // order matters
	public static final String ALLOW_EMPTY = "allow-empty";
	/**
	 * Raw days are Calendar.DAY_OF_WEEK numbers, 1 for Sunday to 7 for Saturday, with an exclusive
	 * end, as the "2..7" entry for Weekdays in initMappings shows; "1..8" therefore covers every
	 * day and "0..24" covers every hour.
	 */
	public static final String DAYS_RAW_DEFAULT = "1..8";
	public static final String HOURS_RAW_DEFAULT = "0..24";
	public static final String DAYS_SIMPLE_DEFAULT = "All";

	// mapping of user-friendly DAYS_LIST names to raw format
	private Map<String, String> daystoRawMap = new HashMap<String, String>();
	/**
	 * Reverse of daystoRawMap, keyed by the raw string rather than a lowercased name; later puts
	 * overwrite earlier ones with the same raw key.
	 */
	private Map<String, String> rawToDaysMap = new HashMap<String, String>();
	
	public DateFilterFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
		initMappings();
		// set ui-friendly names for days and hours
		if ((props.get(FORMAT)!=null) && Utils.equals(getPropertyValue(FORMAT).toString().toLowerCase(), FORMAT_SIMPLE)) {
			// remove days and hours options if receiving raw values
			String hours = null;
			String days = null;
			// Only preset values are inspected; this assumes the hours and days definitions exist
			// whenever format is present.
			if (props.get(HOURS).getMode() == PropertyMode.PRESET) {
				hours = (String) props.get(HOURS).getPropertyValue();
			}
			if (props.get(DAYS).getMode() == PropertyMode.PRESET) {
				days = (String) props.get(DAYS).getPropertyValue();
			}
			// A value that begins with a digit, such as "9..17", counts as raw, while "Weekdays"
			// does not.
			boolean hoursIsRaw = hours != null && hours.length() > 0 && Character.isDigit(hours.charAt(0));
			boolean daysIsRaw = days != null && days.length() > 0 && Character.isDigit(days.charAt(0));
			// switch to raw format if raw values are preset
			if (hoursIsRaw || daysIsRaw) {
				// Forcing the format to raw keeps a numeric preset valid, instead of replacing it
				// with select options it cannot match.
				props.get(FORMAT).moveToMode(PropertyMode.PRESET, FORMAT_RAW);
			} else {
				PropertyDef daysPd = props.get(DAYS);
				daysPd.setType(PropertyDef.SELECT);
				daysPd.setDefaultValue(DAYS_SET.iterator().next());
				daysPd.setOptions(DAYS_SET);
				updateHoursProperty(props);
			}
		}
	}

	/**
	 * Only an exact "simple" format value turns hours into a select over the hours.* names; with
	 * no definitions the options are empty and the default is left as it was.
	 */
	private void updateHoursProperty(Map<String, PropertyDef> props) {
		if ((props.get(FORMAT).getPropertyValue()).equals(FORMAT_SIMPLE)) {
			PropertyDef hoursPd = props.get(HOURS); // get hours property
			hoursPd.setOptions(getHourlyDefinitions().keySet());
			hoursPd.setType(PropertyDef.SELECT);
			if (!hoursPd.getOptions().isEmpty()) {
				// The first option comes from a TreeMap key set, so the default is the
				// alphabetically first name.
				hoursPd.setDefaultValue(hoursPd.getOptions().iterator().next());
			}
		}
	}

	public void initProps() {
		super.initProps();
		// Runs after the base setup so that days and hours match whatever format the properties
		// now hold.
		checkPropsInRawOrSimpleMode();
	}

	private void initMappings() {
		daystoRawMap.put(DAYS_ALL.toLowerCase(), DAYS_RAW_DEFAULT);
		rawToDaysMap.put(DAYS_RAW_DEFAULT, DAYS_ALL);
		daystoRawMap.put(DAYS_WEEKDAYS.toLowerCase(), "2..7");
		rawToDaysMap.put("2..7", DAYS_WEEKDAYS);
		daystoRawMap.put(DAYS_WEEKENDS.toLowerCase(), "1,7");
		rawToDaysMap.put("1,7", DAYS_WEEKENDS);
		daystoRawMap.put(DAYS_SUNDAYS.toLowerCase(), "1");
		rawToDaysMap.put("1", DAYS_SUNDAYS);
		daystoRawMap.put(DAYS_MONDAYS.toLowerCase(), "2");
		rawToDaysMap.put("2", DAYS_MONDAYS);
		daystoRawMap.put(DAYS_TUESDAYS.toLowerCase(), "3");
		rawToDaysMap.put("3", DAYS_TUESDAYS);
		daystoRawMap.put(DAYS_WEDNESDAYS.toLowerCase(), "4");
		rawToDaysMap.put("4", DAYS_WEDNESDAYS);
		daystoRawMap.put(DAYS_THURSDAYS.toLowerCase(), "5");
		rawToDaysMap.put("5", DAYS_THURSDAYS);
		daystoRawMap.put(DAYS_FRIDAYS.toLowerCase(), "6");
		rawToDaysMap.put("6", DAYS_FRIDAYS);
		daystoRawMap.put(DAYS_SATURDAYS.toLowerCase(), "7");
		rawToDaysMap.put("7", DAYS_SATURDAYS);

		// Today and yesterday are read from the clock once per instance and stay fixed afterwards.
		// For an instance built on a Wednesday, "Like Today" maps to "4" and "Like Yesterday" to
		// "3", and in rawToDaysMap those keys then point to the "Like" names instead of Wednesdays
		// and Tuesdays.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		String todayNumStr = ((Integer) c.get(Calendar.DAY_OF_WEEK)).toString();
		daystoRawMap.put(DAYS_TODAY.toLowerCase(), todayNumStr);
		rawToDaysMap.put(todayNumStr, DAYS_TODAY);
		// DAY_OF_WEEK wraps, so on a Sunday (1) this gives Saturday (7).
		c.add(Calendar.DAY_OF_MONTH, -1);
		String yesterdayNumStr = ((Integer) c.get(Calendar.DAY_OF_WEEK)).toString();
		daystoRawMap.put(DAYS_YESTERDAYS.toLowerCase(), yesterdayNumStr);
		rawToDaysMap.put(yesterdayNumStr, DAYS_YESTERDAYS);
	}

	public String getName() {
		return "date-filter";
	}

	protected Data processData(Map context, Data data) throws EvaluationException {
		if (data instanceof Series) {
			boolean inclusive = getPropBoolean(INCLUSIVE, context);
			boolean include = getPropBoolean(INCLUDE, context);
			String datestr = getPropString(DATES, context);

			// Parse date-stamp range
			DataBuckets days;
			DataBuckets dates;
			// A non-blank dates value takes precedence, and the days property is then ignored.
			if (datestr != null && datestr.trim().length() > 0) {
				days = null;
				dates = parseDates(datestr);
			} else {
				dates = null;
				String daystr = getPropString(DAYS, context);
				if (daystr == null || daystr.trim().length() == 0) {
					daystr = DAYS_RAW_DEFAULT;
				}
				// getDays turns a friendly name into its raw form; parseDates then builds
				// day-of-week buckets from it because it does not look like a date.
				days = parseDates(getDays(daystr)); // process raw format
			}

			// Parse hours
			String hrs = getPropString(HOURS, context);
			if (hrs == null || hrs.trim().length() == 0) {
				hrs = HOURS_RAW_DEFAULT;
			}
			DataBuckets hours = new DataBuckets(getHours(hrs));
			// Pre-created string buckets let inRange find an hour with hasBucket.
			hours.precreateBuckets(DataBuckets.STRING);

			// Filter data series
			return filter(context, (Series) data, dates, days, hours, inclusive, include);

		} else {
			throw new UnsupportedInputException(this, data);
		}
	}

	private Series filter(Map context, Series series, DataBuckets dates, DataBuckets days, DataBuckets hours,
			boolean inclusive, boolean include) throws EvaluationException {

		XYSeries xyseries = series.getValues();
		XYSeries newSeries;

		// With inclusive set and dates given, the points are cut as one continuous span; every
		// other case tests each point separately.
		if (inclusive && dates != null) {
			// Only filter inside date ranges
			newSeries = inDateRange(context, series, dates, hours);

		} else {
			// Filter days and hours using x-values
			newSeries = new XYSeries(series.getName(), true, false);
			for (int i = 0; i < xyseries.getItemCount(); i++) {
				boolean inrange = inRange(xyseries.getX(i), dates, days, hours, inclusive);
				// include keeps in-range points and its negation keeps the rest.
				if (include && inrange || !include && !inrange) {
					newSeries.add(xyseries.getDataItem(i));
				}
			}
		}

		Series result = new Series(newSeries);
		// The filtered series carries the input series' attributes.
		result.setAttributes(series);
		return result;
	}

	/*
	 * Filter inside date ranges in this implementation
	 */

	private XYSeries inDateRange(Map context, Series series, DataBuckets dates, DataBuckets hours)
			throws EvaluationException {

		// Uses only the first range of the first date bucket and of the first hour bucket, forming
		// a single span from the start date at the start hour to the end date at the end hour.
		XYSeries newSeries = new XYSeries(series.getName(), true, false);
		XYSeries xyseries = series.getValues();
		Calendar c = Calendar.getInstance();

		// get date range
		Bucket b = dates.getBucket(0);
		Range r = (Range) b.getRange().get(0);
		Calendar sd = Calendar.getInstance();
		Calendar ed = Calendar.getInstance();
		sd.setTimeInMillis((long) r.getStart());
		ed.setTimeInMillis((long) r.getEnd());

		// get hours in range
		b = hours.getBucket(0);
		r = (Range) b.getRange().get(0);
		sd.set(Calendar.HOUR_OF_DAY, (int) r.getStart());
		ed.set(Calendar.HOUR_OF_DAY, (int) r.getEnd());
		// Minutes, seconds and milliseconds on the end are cleared so that the span stops exactly
		// at the end hour, for example 17:00:00.000 on the last date.
		ed.set(Calendar.MINUTE, 0);
		ed.set(Calendar.SECOND, 0);
		ed.set(Calendar.MILLISECOND, 0);

		boolean include = getPropBoolean(INCLUDE, context);
		for (int i = 0; i < xyseries.getItemCount(); i++) {
			c.setTimeInMillis(xyseries.getX(i).longValue());
			// The span is half-open, [start, end); when excluding, a point exactly on the end is
			// kept.
			if (include && c.getTimeInMillis() >= sd.getTimeInMillis() && c.getTimeInMillis() < ed.getTimeInMillis()
					|| (!include && (c.getTimeInMillis() < sd.getTimeInMillis() || c
							.getTimeInMillis() >= ed.getTimeInMillis()))) {
				newSeries.add(xyseries.getDataItem(i));
			}
		}

		return newSeries;
	}

	/*
	 * Determine if time stamp xvalue is in range
	 */
	private boolean inRange(Number xvalue, DataBuckets dates, DataBuckets days, DataBuckets hours, boolean inclusive) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(xvalue.longValue()); // xvalue is time stamp in millis

		// Builds a window within the point's calendar week. With days "2..7" and hours "9..17", a
		// Wednesday 10:00 point gets a start of Monday 09:00, and an end that is set to Saturday,
		// moved back one day to Friday, then set to 17:00. The point falls inside, while a
		// Saturday point does not.
		if (inclusive) {
			// Need to do inclusive checks rather than x-value checks
			Bucket b = days.getBucket(0);
			Range r = (Range) b.getRange().get(0);
			Calendar sd = Calendar.getInstance(); // start date
			Calendar ed = Calendar.getInstance(); // end date

			sd.setTime(c.getTime()); // set to current date
			ed.setTime(c.getTime());
			sd = DateUtils.startOfDay(sd); // get start of day
			ed = DateUtils.endOfDay(ed); // get end of day
			sd.set(Calendar.DAY_OF_WEEK, (int) r.getStart());
			ed.set(Calendar.DAY_OF_WEEK, (int) r.getEnd());
			// reverse range, e.g. 7..2
			if (r.getStart() > r.getEnd()) {
				if (c.get(Calendar.DAY_OF_WEEK) <= r.getEnd()) {
					sd.add(Calendar.DAY_OF_MONTH, -7); // go back a week
				} else {
					ed.add(Calendar.DAY_OF_MONTH, 7); // go forward a week
				}
			}
			// The end day of the range is exclusive, so the window ends on the day before it.
			ed.add(Calendar.DAY_OF_WEEK, -1);

			b = hours.getBucket(0);
			r = (Range) b.getRange().get(0);
			sd.set(Calendar.HOUR_OF_DAY, (int) r.getStart());
			ed.set(Calendar.HOUR_OF_DAY, (int) r.getEnd());
			ed.set(Calendar.MINUTE, 0);
			ed.set(Calendar.SECOND, 0);
			ed.set(Calendar.MILLISECOND, 0);

			// For reverse hours such as "21..7", the end moves to the next morning so that the
			// window crosses midnight.
			if (r.getStart() > r.getEnd()) {
				ed.add(Calendar.DAY_OF_MONTH, 1); // add a day to the end day
													// (e.g. 21:00..7:00)
			}

			if (c.getTimeInMillis() >= sd.getTimeInMillis() && c.getTimeInMillis() < ed.getTimeInMillis()) {
				return true; // in range
			} else {
				return false; // not in range
			}

		} else {
			boolean dayok;
			if (dates != null) {
				// hasBucket returns a negative value when no bucket matches. Date buckets are
				// keyed by millisecond time stamps, and day buckets by DAY_OF_WEEK number.
				dayok = (dates.hasBucket(c.getTimeInMillis()) >= 0);
			} else {
				dayok = (days.hasBucket(c.get(Calendar.DAY_OF_WEEK)) >= 0);
			}
			boolean hourok = (hours.hasBucket(c.get(Calendar.HOUR_OF_DAY)) >= 0);
			if (hourok && dayok) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Text that begins with a yy/MM/dd date is split into a list. Each item becomes a time bucket:
	 * a range runs to the end of its end date, and a single date covers midnight to the next
	 * midnight. Any other text, such as "2..7" or "1,7", becomes a bucket expression, and null
	 * gives empty buckets.
	 */
	private DataBuckets parseDates(String datestr) {
		DataBuckets db;
		if (datestr != null && datestr.matches("\\d\\d/\\d\\d/\\d\\d.*")) {
			db = new DataBuckets();
			List<String> val = Arrays.asList(StringUtils.parseNamedList(datestr));
			DateFormat format = new SimpleDateFormat("yy/MM/dd");
			for (int i = 0; i < val.size(); i++) {
				Calendar c = Calendar.getInstance();
				String range = val.get(i);
				try {
					Date sd;
					Date ed;
					if (Utils.includesRange(range)) {
						String dates[] = Utils.splitRange(range);
						sd = format.parse(dates[0]);
						ed = format.parse(dates[1]);
						ed = (DateUtils.endOfDay(ed)); // inclusive
					} else {
						sd = format.parse(range);
						c.setTime(sd);
						c.add(Calendar.DAY_OF_MONTH, 1);
						ed = c.getTime();
					}
					Range r = new Range(sd.getTime(), ed.getTime());
					TimeRangeBucket trb = new TimeRangeBucket(r);
					// An item that fails to parse is skipped without any error, so bad entries
					// simply match nothing.
					db.addBucket(trb);
				} catch (Exception e) {

				}
			}
		} else {
			if (datestr != null) {
				db = new DataBuckets(datestr);
				db.precreateBuckets(DataBuckets.STRING);
			} else {
				db = new DataBuckets();
			}
		}
		return db;
	}

	/**
	 * Get the full hours expression based on the possible hours.* properties
	 * 
	 * @param hours
	 *            the incoming expression which may correspond to a property
	 * @return either the mapped expression or the incoming expression if there
	 *         was no matching hours.* property
	 */
	private String getHours(String hours) {
		Map<String, String> hourDefs = getHourlyDefinitions();

		// Keys are the friendly names taken from hours.* values, so an unknown name or an
		// expression passes through unchanged.
		if (hourDefs.containsKey(hours)) {
			hours = hourDefs.get(hours);
		}
		return hours;
	}

	/**
	 * Get the definitions for the hours.* properties. These properties map strings that
	 * can be used easier for the graph user instead of an expression of hours.
	 * 
	 * @return	a mapping from the hours.* property name to the definitional hours expression
	 */
	private Map<String, String> getHourlyDefinitions() {
		// A TreeMap keeps the names sorted; if two definitions share a name, the one read last
		// wins.
		Map<String, String> ret = new TreeMap<String, String>();
		Properties appProps = App.getProperties();
		// Find all hourly definitions
		for (Enumeration<?> e = appProps.propertyNames(); e.hasMoreElements();) {
			String propKey = (String) e.nextElement();

			if (propKey.startsWith("hours.")) {
				String definition = appProps.getProperty(propKey).trim();
				try {
					// Ensure that the value is well formed
					String[] parts = definition.split(",");
					ret.put(parts[0], parts[1]);
				} catch (Exception ee) {
					if (logger.isInfoEnabled()) {
						logger.info("Could not process hourly definition: " + definition + "\n" + ee.getMessage());
					}
				}
			}
		}
		return ret;
	}

	private String getDays(String days) {
		// The lookup ignores case, so "weekends" gives "1,7", and any unmatched text is returned
		// as a raw expression.
		String ret = daystoRawMap.get(days.toLowerCase());
		if (ret == null) {
			ret = days;
		}
		return ret;
	}
	
	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);
		// Conversion is only needed when days or hours will be asked for at run time.
		if (ret.contains(props.get(DAYS)) || ret.contains(props.get(HOURS))) {
			checkPropsInRawOrSimpleMode();
		}
		return ret;
	}

	
	@Override
	public Map<String, PropertyDef> getProperties() {
		// Conversion runs before the definitions are returned, so callers see types and options
		// that match the current format.
		checkPropsInRawOrSimpleMode();
		updateHoursProperty(props);
		return super.getProperties();
	}

	/**
	 * The days property's current type shows which form it holds, so a conversion runs only on an
	 * actual switch and repeated calls change nothing. Being synchronized, concurrent callers on
	 * one instance cannot interleave these edits.
	 */
	private synchronized void checkPropsInRawOrSimpleMode() {
		PropertyDef daysPd = props.get(DAYS);
		if (Utils.equals(getPropertyValue(FORMAT).toString().toLowerCase(), FORMAT_RAW)) {
			if (daysPd.getType() != PropertyDef.STRING) {
				// Switching from SIMPLE to RAW
				daysPd.setType(PropertyDef.STRING);
				daysPd.setDefaultValue(DAYS_RAW_DEFAULT);
				daysPd.unsetOptions();
				String currentSimpleValue = (String) daysPd.getPropertyValue();
				if (currentSimpleValue != null) {
					// A friendly name is replaced by its raw form, for example "Weekends" becomes
					// "1,7".
					daysPd.moveToMode(PropertyMode.PRESET, daystoRawMap.get(currentSimpleValue.toLowerCase()));
				}
				PropertyDef hoursPd = props.get(HOURS);
				hoursPd.setType(PropertyDef.STRING);
				hoursPd.unsetOptions();
				String currentSimpleValue1 = (String) hoursPd.getPropertyValue();
				if (currentSimpleValue1 != null) {
					// A friendly hours name becomes its expression, and an unknown name falls back
					// to every hour.
					String newValue = getHourlyDefinitions().get(currentSimpleValue1);
					if (newValue == null) {
						newValue = HOURS_RAW_DEFAULT;
					}
					hoursPd.moveToMode(PropertyMode.PRESET, newValue);
				}
			}
		} else {
			if (daysPd.getType() != PropertyDef.SELECT) {
				// Switching from RAW to SIMPLE
				daysPd.setType(PropertyDef.SELECT);
				daysPd.setDefaultValue(DAYS_SET.iterator().next());
				daysPd.setOptions(DAYS_SET);
				String currentDaysRawValue = (String) daysPd.getPropertyValue();
				if (currentDaysRawValue != null) {
					// A raw days value becomes its friendly name, falling back to All when no name
					// matches.
					String newRawValue = rawToDaysMap.get(currentDaysRawValue);
					if (newRawValue == null) {
						newRawValue = DAYS_ALL;
					}
					daysPd.moveToMode(PropertyMode.PRESET, newRawValue);
				}
				PropertyDef hoursPd = props.get(HOURS); // get hours property
				hoursPd.setOptions(getHourlyDefinitions().keySet());
				hoursPd.setType(PropertyDef.SELECT);
				Map<String, String> hourlyDefs = getHourlyDefinitions();
				String currentHoursRawValue = (String) hoursPd.getPropertyValue();
				if (currentHoursRawValue != null) {
					String newValue = null;
					// The hours name is found by searching for a definition whose expression
					// equals the raw value. Otherwise the first name is used, and with no
					// definitions the preset is null.
					for (Map.Entry<String, String> entry : hourlyDefs.entrySet()) {
						if (entry.getValue().equals(currentHoursRawValue)) {
							newValue = entry.getKey();
							break;
						}
					}
					if (newValue == null && hourlyDefs.size() > 0) {
						newValue = hourlyDefs.keySet().iterator().next();
					}
					hoursPd.moveToMode(PropertyMode.PRESET, newValue);
				}
			}
		}
	}

}
