package com.sl.surveyor.report.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Format a date based on quarters
 */
public class QtrDateFormat extends DateFormat {

	private boolean SHORT_YEAR = true;

	public static final String[] REGULAR_QUARTERS = new String[] {"Q1", "Q2", "Q3", 
		"Q4" }; 
	public static final String[] ROMAN_QUARTERS = new String[] { "I", "II", "III",
		"IV" }; 
	
	private String[] quarters = REGULAR_QUARTERS;


	/**
	 * Creates a date format for formatting quarters.
	 */
	public QtrDateFormat() {
		this(TimeZone.getDefault());
	}

	/**
	 * Creates a date format for formatting quarters using
	 * the specified time zone.
	 * @param zone The time zone.
	 */
	public QtrDateFormat(TimeZone zone) {
		this(zone, REGULAR_QUARTERS);
	}
	
	/**
	 * Creates a date format for formatting quarters using
	 * the specified time zone and the specified definition of quarters.
	 * 
	 * @param zone The time zone.
	 * @param quartertType The quarter definitions: Regular or Roman
	 */
	public QtrDateFormat(TimeZone zone, String [] quartertType) {
		if (zone == null) {
			throw new IllegalArgumentException("Null 'zone' argument.");
		}
		// This is the calendar field inherited from DateFormat, and every format call reuses it.
		this.calendar = new GregorianCalendar(zone);
		this.numberFormat = NumberFormat.getNumberInstance();
		// The array is kept as given. It needs at least four labels, one per quarter.
		quarters = quartertType;
	}

	/**
	 * Formats the specified date, returning the quarter.
	 * 
	 * @param date The date to format (<code>null</code> not permitted).
	 * @param toAppendTo The string buffer for the returned date string.
	 * @param fieldPosition Used to identify the position of fields within the
	 *                      returned string. Ignored for now.
	 *                      
	 * @return The formatted date string.             
	 */
	public StringBuffer format(Date date, StringBuffer toAppendTo,
			FieldPosition fieldPosition) {

		// This changes the shared calendar, so one instance should not format from several threads
		// at once.
		this.calendar.setTime(date);
		int month = this.calendar.get(Calendar.MONTH);
		// For example, August is month 7, and 7 / 3 = 2, which gives "Q3" or "III".
		int quarter = month / 3;
		toAppendTo.append(this.quarters[quarter]);
		return toAppendTo;

	}

	/**
	 * Parses the specified date (not implemented - always return null).
	 * 
	 * @return <code>null</code>.
	 */
	public Date parse(String source, ParsePosition pos) {
		return null;
	}

}
