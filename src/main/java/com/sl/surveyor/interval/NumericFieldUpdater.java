/*
 * Changes one Calendar field, either moving it by a signed offset or setting it to a fixed value,
 * taken from a property map or passed in directly. Property text goes through
 * Intervals.parsePureNumeric, so a leading sign makes the change relative; a missing property
 * falls back to the default value. update hands the stored settings to
 * Intervals.updateCalendarNumber.
 */
package com.sl.surveyor.interval;

import com.sl.util.Pair;

import java.util.Calendar;
import java.util.Map;

public class NumericFieldUpdater implements CalendarUpdater {
	final int field;
	final int absoluteAdjustment;
	
	final int value;
	final boolean relative;
	/**
	 * True when no property value was found and the default was used, and also for the
	 * constructors that take the value directly.
	 */
	final boolean usingDefault;
	
	public NumericFieldUpdater(Map<String, String> properties, int field, int absoluteAdjustment, Integer defaultValue) {
		// The property key is the field's name from the Intervals field table.
		this(properties, Intervals.getCalendarFieldName(field), field, absoluteAdjustment, defaultValue);
	}
	
	public NumericFieldUpdater(Map<String, String> properties, String propertyName, int field, int absoluteAdjustment, Integer defaultValue) {
		this.field = field;
		this.absoluteAdjustment = absoluteAdjustment;
		
		String propertyValue = properties.get(propertyName);
		if (propertyValue != null) {
			usingDefault = false;
			try {
				Pair<Integer, Boolean> numberPair = Intervals.parsePureNumeric(propertyValue);
				this.value = numberPair.getFirst();
				this.relative = numberPair.getSecond();
			} catch (NumberFormatException nfe) {
				// Names both the property and its text so a bad config entry can be traced.
				throw new IllegalArgumentException("Cannot parse \"" + propertyValue + "\" for property \"" + propertyName + "\" as a number.", nfe);
			}
		} else {
			// With neither a property value nor a default there is nothing to apply, so
			// construction fails.
			if (defaultValue == null) {
				throw new IllegalArgumentException("Property value or default value required.");
			}
			value = defaultValue;
			usingDefault = true;
			relative = false;
		}
	}
	
	public NumericFieldUpdater(int field, int value, boolean relative, int absoluteAdjustment) {
		this.field = field;
		this.absoluteAdjustment = absoluteAdjustment;
		
		this.value = value;
		this.relative = relative;
		this.usingDefault = true;
	}
	
	public NumericFieldUpdater(int field, int value) {
		this(field, value, false, 0);
	}
	
	@Override
	public boolean isUsingDefault() {
		return usingDefault;
	}	

	@Override
	public void update(Calendar calendar) {
		Intervals.updateCalendarNumber(calendar, value, relative, field, absoluteAdjustment);
	}
	
	@Override
	public String toString() {
		String fieldName = Intervals.getCalendarFieldName(field);
		String valueStr = Integer.toString(value);
		// A non-negative relative value gets an explicit "+" so that it reads as relative, for
		// example "+3" or "+0"; negative values already carry "-", and absolute values are shown
		// bare.
		if (value >= 0 && relative) {
			valueStr = '+' + valueStr;
		}
		return fieldName + "=" + valueStr;
	}
}
