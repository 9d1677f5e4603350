/*
 * Sets Calendar DAY_OF_WEEK from a property given as an English weekday name in any case, as a
 * number, or as "first" or "last" relative to the calendar's first day of the week. Names and
 * numbers become a NumericFieldUpdater at construction, while first and last are resolved in
 * update against the calendar passed in.
 */
package com.sl.surveyor.interval;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeekdayUpdater implements CalendarUpdater {
	public static final Map<String, Integer> dayStringToNumber;
	static {
		Map<String, Integer> tempDayStringToNumber = new LinkedHashMap<String, Integer>();
		tempDayStringToNumber.put("sunday", Calendar.SUNDAY);
		tempDayStringToNumber.put("monday", Calendar.MONDAY);
		tempDayStringToNumber.put("tuesday", Calendar.TUESDAY);
		tempDayStringToNumber.put("wednesday", Calendar.WEDNESDAY);
		tempDayStringToNumber.put("thursday", Calendar.THURSDAY);
		tempDayStringToNumber.put("friday", Calendar.FRIDAY);
		tempDayStringToNumber.put("saturday", Calendar.SATURDAY);
		dayStringToNumber = Collections.unmodifiableMap(tempDayStringToNumber);
	}
	
	String weekdayStr;
	
	final NumericFieldUpdater numericUpdater;
	
	public WeekdayUpdater(Map<String, String> properties) {
		this(properties, Intervals.getCalendarFieldName(Calendar.DAY_OF_WEEK));
	}
	
	public WeekdayUpdater(Map<String, String> properties, String propertyName) {
		// The property is required; a missing key makes toLowerCase throw NullPointerException.
		weekdayStr = properties.get(propertyName).toLowerCase();
		Integer day = dayStringToNumber.get(weekdayStr);
		if (day != null) {
			numericUpdater = new NumericFieldUpdater(Calendar.DAY_OF_WEEK, day);
		} else if (weekdayStr.equals("first") || weekdayStr.equals("last")) {
			// will handle in update
			numericUpdater = null;
		} else {
			try {
				// A number is used directly as the DAY_OF_WEEK value (Sunday 1 to Saturday 7). A
				// matching day name replaces weekdayStr so that toString shows, for example,
				// "monday" for "2"; numbers outside 1 to 7 keep their digits.
				day = Integer.valueOf(weekdayStr);
				numericUpdater = new NumericFieldUpdater(Calendar.DAY_OF_WEEK, day);
				for (Map.Entry<String, Integer> entry : dayStringToNumber.entrySet()) {
					if (entry.getValue().equals(day)) {
						weekdayStr = entry.getKey();
						break;
					}
				}
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException("Value \"" + weekdayStr + "\" is not a valid weekday.");
			}
		}
		
	}
	
	@Override
	public boolean isUsingDefault() {
		// Always false, since the weekday is always read from the properties and no default is
		// applied.
		return false;
	}	

	@Override
	public void update(Calendar calendar) {
		if (numericUpdater != null) {
			numericUpdater.update(calendar);
		} else {
			int firstWeekday = calendar.getFirstDayOfWeek();
			if (weekdayStr.equals("first")) {
				calendar.set(Calendar.DAY_OF_WEEK, firstWeekday);
			} else if (weekdayStr.equals("last")) {
				// day before the first weekday, kept within 1..7
				int lastWeekday = ((firstWeekday + 5) % 7) + 1;
				calendar.set(Calendar.DAY_OF_WEEK, lastWeekday);
			}
		}
	}
	
	@Override
	public String toString() {
		return Intervals.getCalendarFieldName(Calendar.DAY_OF_WEEK) + "=" + weekdayStr;
	}
}
