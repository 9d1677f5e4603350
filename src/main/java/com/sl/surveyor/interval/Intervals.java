/*
 * Keeps the registry of interval definitions: ones stored in the config, a single all-data
 * interval, and fiscal-year and fiscal-quarter intervals generated from the current date. The
 * constructor loads the stored definitions, seeds the ID counter from their numeric keys,
 * generates the fiscal intervals and merges everything into allIntervals. It then schedules fiscal
 * regeneration for the next fiscal year start and yearly after that. Add and delete write to the
 * config and keep the maps in step, while update edits the shared instance. Static helpers parse
 * signed numbers, map Calendar fields to names and test business days, and a rename pass rewrites
 * an interval's name in views and enums.
 */
package com.sl.surveyor.interval;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.HolidayUtil;
import com.sl.surveyor.ui.UIUtils;
import com.sl.util.Pair;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class Intervals {
	private static final Logger logger = Logger.getLogger(Intervals.class.getName());
	/**
	 * Average year length in seconds, 365.25 days, which gives 31557600; used as the period of the
	 * scheduled fiscal regeneration.
	 */
	private static final long SECONDS_IN_A_YEAR = Math.round(365.25*24*60*60);
	
	// For parsing
	private static final Map<Integer, String> fieldToStringMap = new HashMap<Integer, String>();
	private static final Map<String, Integer> stringToFieldMap = new HashMap<String, Integer>();
	static {
		// Field names are poorly named in Java, Calendar uses ints while DateFormat uses other ints.
		final int[] calendarFields = new int[] {
				Calendar.YEAR,
				Calendar.MONTH,
				Calendar.WEEK_OF_MONTH,
				Calendar.DAY_OF_MONTH,
				Calendar.DAY_OF_WEEK,
				Calendar.HOUR_OF_DAY,
				Calendar.MINUTE,
				Calendar.SECOND,
				Calendar.MILLISECOND,
		};
		for (int calendarField : calendarFields) {
			DateFormat.Field dateFormatField = DateFormat.Field.ofCalendarField(calendarField);
			String rawString = dateFormatField.toString();
			// Field.toString gives the class name followed by the field name in parentheses, so
			// splitting on either parenthesis leaves the field name at index 1 (for YEAR, "year").
			String fieldName = rawString.split("\\(|\\)")[1];
			fieldToStringMap.put(calendarField, fieldName);
			stringToFieldMap.put(fieldName, calendarField);
		}
	}
	
	
	private Config config;
	/**
	 * Holds the map returned by config.getIntervalDefs, keyed by interval ID.
	 */
	private Map<String, IntervalDefinition> storedIntervals;
	private IntervalDefinition allDataInterval;
	private Map<String, IntervalDefinition> generatedIntervals;
	/**
	 * Union rebuilt by buildAllIntervals; every lookup and rename works against this map.
	 */
	private Map<String, IntervalDefinition> allIntervals;
	
	/**
	 * Last numeric ID handed out; it is incremented before use, so with no numeric keys (-1) the
	 * first generated ID is "0".
	 */
	private AtomicInteger currentID;
	
	public Intervals(Config config) {
		this.config = config;
		allDataInterval = new AllDataIntervalDefinition();

		storedIntervals = config.getIntervalDefs();
		// Must follow the load of storedIntervals, since discoverMaxID scans its keys.
		currentID = new AtomicInteger(discoverMaxID());
		
		generateFiscalIntervals();
		// generateFiscalIntervals must run first so that generatedIntervals is not null when the
		// maps are merged.
		buildAllIntervals();
		scheduleFiscalRecompute();
	}
	
	private int discoverMaxID() {
		int max = -1;
		// Keys that are not integers are skipped, so keys "3", "7" and "custom" give 7 and the
		// next generated ID is "8".
		for (String key : storedIntervals.keySet()) {
			try {
				int tempVal = Integer.parseInt(key);
				if (tempVal > max) max = tempVal;
			} catch (NumberFormatException nfe) {
				// just means that ID is not an integer.  Fine for manually-generated.
			}
		}
		// it could be that we don't have generated ID's but there are some that
		// come directly from the config file.  This will account for that situation
		// too.
		return max;
	}
	
	public Map<String,IntervalDefinition> getAllIntervals() {
		return Collections.unmodifiableMap(allIntervals);
	}
	
	public Map<String,IntervalDefinition> getStoredIntervals() {
		return Collections.unmodifiableMap(storedIntervals);
	}
	
	public IntervalDefinition addStoredInterval(IntervalDefinition intervalDef) {
		// Only a missing ID is generated; a definition that already has an ID replaces any entry
		// under that key in both maps.
		if (intervalDef.getId() == null) {
			intervalDef.setId(Integer.toString(currentID.incrementAndGet()));
		}
		config.addIntervalDef(intervalDef);
		storedIntervals.put(intervalDef.getId(), intervalDef);
		allIntervals.put(intervalDef.getId(), intervalDef);
		
		return intervalDef;
	}
	
	public IntervalDefinition updateStoredInterval(IntervalDefinition intervalDef, String name, boolean onlySkipNonBusiness, Map<String,String> startProperties, Map<String,String> endProperties) {
		// The instance in allIntervals is the one edited, so the argument only supplies the ID; an
		// unknown ID makes get return null and setName then throws NullPointerException. No map
		// needs a put because the same object is changed in place.
		intervalDef = allIntervals.get(intervalDef.getId());
		intervalDef.setName(name);
		intervalDef.setIntervalProperties(startProperties, endProperties);
		intervalDef.setOnlySkipWhenEndpointNonBusiness(onlySkipNonBusiness);
		config.updateIntervalDef(intervalDef);
		
		return intervalDef;
	}
	
	public IntervalDefinition deleteStoredInterval(IntervalDefinition intervalDef) {
		config.deleteIntervalDef(intervalDef);
		// Returns null when the ID was not among the stored intervals.
		IntervalDefinition deletedDef = storedIntervals.remove(intervalDef.getId());
		allIntervals.remove(intervalDef.getId());
		
		return deletedDef;
	}
	
	
	public IntervalDefinition getAllDataInterval() {
		return allDataInterval;
	}
	
	public Map<String,IntervalDefinition> getGeneratedIntervals() {
		return Collections.unmodifiableMap(generatedIntervals);
	}
	
	private void buildAllIntervals() {
		// A new map is built on every call, so a view returned earlier by getAllIntervals keeps
		// showing the old map. Entries are added in order stored, all-data, generated, so on a
		// shared key the later source wins.
		allIntervals = new HashMap<String,IntervalDefinition>(storedIntervals);
		allIntervals.put(allDataInterval.getId(), allDataInterval);
		allIntervals.putAll(generatedIntervals);
	}
	
	public IntervalDefinition getInterval(String id) {
		return allIntervals.get(id);
	}
	
	public IntervalDefinition getIntervalByName(String name) {
		// Exact, case-sensitive match; if several intervals share a name, which one is returned
		// depends on HashMap iteration order.
		for (Map.Entry<String,IntervalDefinition> entry : allIntervals.entrySet()) {
			if (entry.getValue().getName().equals(name)) {
				return entry.getValue();
			}
		}
		
		return null;
	}
	
	public IntervalDefinition findIntervalByName(String name) {
		// Same as getIntervalByName but ignores case.
		for (Map.Entry<String, IntervalDefinition> entry : allIntervals.entrySet()) {
			if (entry.getValue().getName().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	public final void generateFiscalIntervals() {
		// Starts empty each time, so when fiscal generation is disabled the previous generated
		// intervals are dropped.
		Map<String, IntervalDefinition> intervals = new LinkedHashMap<String, IntervalDefinition>();
		
		if (config.getGenerateFiscalIntervals()) {
			try {
				int fiscalStartMonth = config.getFiscalStartMonth();
				// Turns the 1-based config month into Calendar's 0-based month: 1 becomes 0
				// (January), while 13 becomes 12 and is rejected. The IllegalArgumentException is
				// not caught by the handler below, so it leaves this method and the constructor.
				if (--fiscalStartMonth < 0 || fiscalStartMonth > 11) {
					throw new IllegalArgumentException("Fiscal Start Month (" + (fiscalStartMonth + 1) + ") must be between 1 and 12");
				}
				boolean generateQuarters = config.getFiscalGenerateQuarters();
				List<Integer> fiscalYears = config.getFiscalGenerateYears();
				
				// Each configured offset adds a year and possibly its quarters; an offset whose
				// names repeat an earlier one overwrites those entries.
				for (Integer fYear : fiscalYears) {
					intervals.putAll(Intervals.getIntervals(new Date(), fYear, fiscalStartMonth, generateQuarters));

				}
				
			} catch (NumberFormatException nfe) {
				logger.warn("Problem occurred while calculating fiscal intervals.");
				logger.debug("", nfe);
			}
		}
		
		this.generatedIntervals = intervals;
		
		// Called from the constructor and from the scheduled task, so allIntervals is rebuilt each
		// time the fiscal set changes.
		buildAllIntervals();
	}
	
	private void scheduleFiscalRecompute() {
		Date nextTime = calcNextFiscalComputation();
		if (nextTime != null) {
			// Delay in whole seconds until the next fiscal year start; the task then repeats every
			// SECONDS_IN_A_YEAR.
			long initialDelay = (nextTime.getTime() - new Date().getTime()) / 1000;
			
			App.getSchedulingService().scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					Intervals.this.generateFiscalIntervals();
				}
			}, initialDelay, SECONDS_IN_A_YEAR, TimeUnit.SECONDS);
		}
	}
	
	Date calcNextFiscalComputation() {
		Integer fiscalStartMonthObj = config.getFiscalStartMonth();
		// Without a configured start month nothing is scheduled.
		if (fiscalStartMonthObj == null) {
			return null;
		}
		int fiscalStartMonth = fiscalStartMonthObj;
		fiscalStartMonth--;
		Calendar c = Calendar.getInstance();
		int thisMonth = c.get(Calendar.MONTH);
		
		// Month is 0-based here. With an April start (3), any day in April or later moves the
		// target to next year, while a day in February keeps this year.
		if (thisMonth >= fiscalStartMonth) {
			c.add(Calendar.YEAR, 1);
		}
		
		// Sets midnight on the 1st but leaves the current milliseconds in place.
		c.set(c.get(Calendar.YEAR), fiscalStartMonth, 1, 0, 0, 0);
		return c.getTime();
	}
	
	static Map<String, IntervalDefinition> getIntervals(Date fromNow, int fiscalYearOffset, int fiscalStartMonth, boolean generateQuartersAsWell) {
		Map<String, IntervalDefinition> ret = new LinkedHashMap<String, IntervalDefinition>();
		
		// calc the fiscal year start
		Calendar c = Calendar.getInstance();
		c.setTime(fromNow);
		int thisMonth = c.get(Calendar.MONTH);
		int fiscalStartYear = c.get(Calendar.YEAR);
		
		// if we haven't crossed the boundary yet, then still in last fiscal year
		if (thisMonth < fiscalStartMonth) {
			fiscalStartYear--;
		}
		fiscalStartYear += fiscalYearOffset;
		c.set(fiscalStartYear, fiscalStartMonth, 1, 0, 0, 0);
		
		// name the fiscal year
		String fyString = null;
		// Offsets 0 and -1 get fixed relative names, all others a short year label.
		if (fiscalYearOffset == 0) {
			fyString = "This FY";
		} else if (fiscalYearOffset == -1) {
			fyString = "Last FY";
		} else {
			fyString = formatFiscalYearName(fiscalStartYear, fiscalStartMonth);
		}
		
		// populate our map
		Date fyStart = c.getTime();
		c.add(Calendar.YEAR, 1);
		// Ends one minute before the next fiscal year, so the interval closes at 23:59 on the last
		// day.
		c.add(Calendar.MINUTE, -1);
		Date fyEnd = c.getTime();
		
		ret.put(fyString, new IntervalDefinition(fyString, fyString, fyStart, fyEnd));

		// if we're supposed to generate quarters
		if (generateQuartersAsWell) {
			Date qStart = fyStart;
			for (int i=1; i<=4; i++) {
				c.setTime(qStart);
				c.add(Calendar.MONTH, 3);
				c.add(Calendar.MINUTE, -1);
				Date qEnd = c.getTime();
				
				String quartString = fyString + " Q" + i;
				ret.put(quartString, new IntervalDefinition(quartString, quartString, qStart, qEnd));
				
				// The next quarter start is taken from qStart plus three months rather than from
				// qEnd, so the subtracted minute never builds up across quarters.
				c.setTime(qStart);
				c.add(Calendar.MONTH, 3);
				qStart = c.getTime();
			}
		}
		
		return ret;
	}
	
	/**
	 * Labels a fiscal year by the calendar year it ends in: a July start (6) in a year ending in
	 * 23 gives "FY 24", while a January start (0) gives "FY 23".
	 */
	static String formatFiscalYearName(int fiscalYear, int fiscalStartMonth) {
		if (fiscalStartMonth > 0) {
			fiscalYear++;
		}
		return "FY " + new DecimalFormat("00").format(fiscalYear % 100);
	}
	
	/**
	 * Returns the parsed value and whether a sign was written. "+5" gives (5, true), "-2" gives
	 * (-2, true) and "7" gives (7, false). Null, blank, a lone "+" or any other non-number all end
	 * in NumberFormatException, so callers handle one exception type.
	 */
	public final static Pair<Integer, Boolean> parsePureNumeric(String numberString) {
		if (numberString == null) {
			throw new NumberFormatException("Cannot parse null String.");
		}
		
		numberString = numberString.trim();
		if (numberString.equals("")) {
			throw new NumberFormatException("Cannot parse empty String.");
		}
		
		Boolean relativeIndicator = numberString.charAt(0) == '+' || numberString.charAt(0)=='-';
		if (numberString.charAt(0) == '+') {
			// Only the plus sign is removed; a minus stays so that Integer.valueOf yields a
			// negative value.
			numberString = numberString.substring(1);
		}
		return new Pair<Integer, Boolean>(Integer.valueOf(numberString), relativeIndicator);
	}
	
	public static void updateCalendarNumber(Calendar calendar, int value, boolean relative, int field, int absoluteAdjustment) {
		// A relative change goes through Calendar.add, which carries into larger fields. An
		// absolute value is shifted by absoluteAdjustment, so a caller can pass, for example, a
		// 1-based month with adjustment -1 to get Calendar's 0-based month.
		if (relative) {
			calendar.add(field, value);
		} else {
			calendar.set(field, value+absoluteAdjustment);
		}
	}
	
	
	public static String getCalendarFieldName(int field) {
		return fieldToStringMap.get(field);
	}
	
	public static Integer getCalendarField(String name) {
		return stringToFieldMap.get(name);
	}
	
	public static boolean isBusinessDay(Date testDate, boolean filterWeekends, boolean filterHolidays) {
		// Each filter applies only when its flag is true; with both flags false every date counts
		// as a business day.
		return (!filterWeekends || !isWeekend(testDate)) && (!filterHolidays || !HolidayUtil.isHoliday(testDate));
	}
	
	private static boolean isWeekend(Date testDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(testDate);
		// A weekend here is any day not in the configured business days of the week, which need
		// not be Saturday and Sunday.
		return !App.getConfig().getBusinessDaysOfWeek().contains(cal.get(Calendar.DAY_OF_WEEK));
	}
	
	
	public void renameIntervalReferences(IntervalDefinition interval, final String newName) {
		// traverse every view and find all of the ones that reference this interval somewhere and update the name, replacing the interval
		final String oldName = interval.getName();
		
		final Collection<ViewInfo> updatedViewInfos = new HashSet<ViewInfo>();
		UIUtils.PropertyHandler handler = new UIUtils.PropertyHandler() {
			@Override
			public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd) {
				// interval-typed property
				if (pd.getType() == PropertyDef.TIME_INTERVAL) {
					// For pick-list properties the enum is renamed in place; for a direct interval
					// value the view is only marked for re-saving when it refers to the old name.
					if (pd.getMode() == PropertyMode.PICK_LIST) {
						if (renameIntervalInEnum(oldName, newName, (PropEnum)pd.getPropertyValue())) {
							updatedViewInfos.add(v);
						}
					} else {
						IntervalDefinition propInterval = (IntervalDefinition) pd.getPropertyValue();
						if (propInterval != null && oldName.equals(propInterval.getName())) {
							updatedViewInfos.add(v);
						}
					}
				}
			}
		};
		
		List<ViewCategory> categories = App.getViews().findCatsAndViewsContaining("interval", "", oldName, true);
		UIUtils.processAllProperties(categories, handler);
		
		// now do the interval
		updateStoredInterval(interval, newName, interval.isOnlySkipWhenEndpointNonBusiness(), interval.getStartProperties(), interval.getEndProperties());
		
		// now the views that referenced it
		for (ViewInfo vi : updatedViewInfos) {
			App.getViews().updateView(vi);
		}
		
		// now enums
		for (PropEnum pe : PropertyDef.getEnums()) {
			if (renameIntervalInEnum(oldName, newName, pe)) {
				App.getConfig().updateEnum(pe);
			}
		}
	}
	
	
	/**
	 * Rebuilds the values in a LinkedHashMap so that the renamed key keeps its position. Only the
	 * first key equal to oldName is renamed, and setAll runs only when something changed. A null
	 * enum or one that is not interval-typed returns false. If newName already appears as a later
	 * key, that later entry's value overwrites the renamed one at its position.
	 */
	private static boolean renameIntervalInEnum(String oldName, String newName, PropEnum pe) {
		if (pe != null && pe.getType() == PropertyDef.TIME_INTERVAL) {
			// not sure if we can modify the keys of the values map directly so make a 
			// full copy of all entries and put them into a new object
			boolean renamed = false;
			Map<String, Object> enumValues = pe.getValues();
			Map<String, Object> newValues = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> entry : enumValues.entrySet()) {
				if (!renamed && entry.getKey().equals(oldName)) {
					// rename this one, but only rename once, in case an enum
					// has two values for the same interval
					renamed = true;
					newValues.put(newName, entry.getValue());
				} else {
					// some other configured value, just re-add it
					newValues.put(entry.getKey(), entry.getValue());
				}
			}
			
			if (renamed) {
				pe.setAll(newValues);
			}
			
			return renamed;
		}
		
		return false;
	}
}
