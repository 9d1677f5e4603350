/*
 * Computes day boundaries and chart-axis labels using the default time zone and locale.
 * startOfDay(Date) is the base: endOfDay builds on it, the Calendar overloads wrap both, and both
 * datesToSymbols methods anchor their first label to the midnight it returns.
 */
package com.sl.surveyor.utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import com.sl.surveyor.data.Interval;

/**
 * Day boundaries and date labels for chart axes.
 */
public final class DateUtils {

	/** Format of day labels when the chart's date format is "auto". */
	public static final String AUTO_DAY_FORMAT = "MM/dd";
	private static final String AUTO = "auto";

	/** Points per day on the day/week/month-over charts: one per 15 minutes. */
	private static final int SLOTS_PER_DAY = 24 * 4;
	private static final long SLOT_MILLIS = 15 * 60 * 1000L;

	private DateUtils() {
	}

	/** Midnight at the start of the date's day. */
	public static Date startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** The last millisecond of the date's day (23:59:59.999). */
	public static Date endOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(startOfDay(date));
		// Adding one day and then subtracting 1 ms through the Calendar lets month ends roll over,
		// so Jan 31 ends at Jan 31 23:59:59.999.
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MILLISECOND, -1);
		return c.getTime();
	}

	/** A copy of the calendar set to midnight at the start of its day. */
	public static Calendar startOfDay(Calendar c) {
		Calendar ret = (Calendar) c.clone();
		// The clone leaves the caller's calendar unchanged, but midnight itself is computed by
		// startOfDay(Date) in the default time zone.
		ret.setTime(startOfDay(c.getTime()));
		return ret;
	}

	/** A copy of the calendar set to the last millisecond of its day. */
	public static Calendar endOfDay(Calendar c) {
		Calendar ret = (Calendar) c.clone();
		ret.setTime(endOfDay(c.getTime()));
		return ret;
	}

	/** 365, or 366 in a leap year. */
	public static int numberOfDaysInYear(Date date) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(date);
		return c.isLeapYear(c.get(Calendar.YEAR)) ? 366 : 365;
	}

	/**
	 * The week day names indexed by Calendar's day numbers: index 0 is empty, 1 is Sunday and 7
	 * Saturday.
	 */
	public static String[] getWeekdays() {
		return new DateFormatSymbols().getWeekdays();
	}

	/**
	 * One label per day of the interval, first day to last, in the format ("auto" gives MM/dd).
	 */
	public static String[] datesToSymbols(Interval interval, String format) {
		// A null format and "auto" both give MM/dd.
		SimpleDateFormat df = new SimpleDateFormat(format == null || AUTO.equals(format) ? AUTO_DAY_FORMAT : format);
		List<String> ret = new ArrayList<String>();
		Calendar c = Calendar.getInstance();
		c.setTime(startOfDay(interval.getStart()));
		Date end = interval.getEnd();
		// A do-while always yields at least one label, even when end is not after start.
		do {
			ret.add(df.format(c.getTime()));
			c.add(Calendar.DAY_OF_MONTH, 1);
		} while (c.getTime().before(end));
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Labels for the 15-minute points of a day-over-day (level 1: one day, "HH:mm"),
	 * week-over-week (2: seven days, "EEE HH:mm") or month-over-month (3: 31 days, "dd HH:mm")
	 * chart, counted from the start of the interval's first day. With useFormat the given date
	 * format is used instead.
	 */
	public static String[] datesToSymbols(Interval interval, int level, boolean useFormat, String format) {
		// Every level other than 1 or 2 is treated as 31 days, so level 3 gives 31 × 96 = 2976
		// labels.
		int days = level == 1 ? 1 : level == 2 ? 7 : 31;
		String pattern = level == 1 ? "HH:mm" : level == 2 ? "EEE HH:mm" : "dd HH:mm";
		SimpleDateFormat df = new SimpleDateFormat(useFormat && format != null ? format : pattern);
		long start = startOfDay(interval.getStart()).getTime();
		String[] ret = new String[days * SLOTS_PER_DAY];
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < ret.length; i++) {
			// Each label is recomputed from the first midnight, so no error builds up across loop
			// steps.
			c.setTimeInMillis(start);
			// This is i × 15 minutes, so i = 5 gives 75 minutes, which is labelled 01:15 on level
			// 1.
			c.add(Calendar.MINUTE, (int) (i * SLOT_MILLIS / 60000));
			ret[i] = df.format(c.getTime());
		}
		return ret;
	}
}
