/*
 * Tests IntervalDefinition.buildInterval, which turns a start map and an end map of calendar
 * fields into an Interval around a base date. Negative values such as "-1" move a field relative
 * to the base, while other numbers set it outright. Fields finer than those given go to the start
 * of the unit for the start and to its last millisecond for the end, and an empty end map gives
 * the base date itself. The tests also cover weekday names, skipping weekends, refusing unreadable
 * values and the fiscal-year definitions Intervals builds.
 */
package com.sl.surveyor.interval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.Interval;

import java.io.File;
import java.nio.file.Files;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class IntervalDefinitionTest {

	/** Friday 2024-03-15 10:30:20.500, local time. */
	private static final Date BASE = date(2024, 3, 15, 10, 30, 20, 500);

	/**
	 * Calendar months count from 0, hence m - 1; clear() zeroes every other field and the
	 * milliseconds are set separately, since this set call takes none.
	 */
	private static Date date(int y, int m, int d, int h, int min, int s, int ms) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, h, min, s);
		c.set(Calendar.MILLISECOND, ms);
		return c.getTime();
	}

	/**
	 * Reads the arguments as key, value pairs; an odd count would throw on the last key.
	 */
	private static Map<String, String> props(String... kv) {
		Map<String, String> ret = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			ret.put(kv[i], kv[i + 1]);
		}
		return ret;
	}

	@Test
	public void yesterdayCoversTheWholeDayBeforeTheBaseDate() {
		IntervalDefinition yesterday = new IntervalDefinition("1", "Yesterday", props("day of month", "-1"), props("day of month", "-1"));
		// Day of month -1 from the 15th gives the 14th, starting at midnight and ending at
		// 23:59:59.999.
		Interval ivl = yesterday.buildInterval(BASE);
		assertEquals(date(2024, 3, 14, 0, 0, 0, 0), ivl.getStart());
		assertEquals(date(2024, 3, 14, 23, 59, 59, 999), ivl.getEnd());
		assertEquals("Yesterday", ivl.getName());
	}

	@Test
	public void lastMonthEndsOnTheLastDayOfThatMonth() {
		// Start: month -1 gives February and day 1 its first day; end: month -1 alone runs to
		// February's last day, the 29th in this leap year.
		IntervalDefinition lastMonth = new IntervalDefinition("2", "Last Month", props("month", "-1", "day of month", "1"), props("month", "-1"));
		Interval ivl = lastMonth.buildInterval(BASE);
		assertEquals(date(2024, 2, 1, 0, 0, 0, 0), ivl.getStart());
		assertEquals(date(2024, 2, 29, 23, 59, 59, 999), ivl.getEnd());
	}

	@Test
	public void absoluteFieldsAreSetAndAnEmptyEndIsTheBaseDate() {
		// months are given 1 to 12; hours finer than the given field start at zero
		IntervalDefinition since = new IntervalDefinition("3", "Since Christmas",
				props("year", "2023", "month", "12", "day of month", "25", "hour of day", "8"), Collections.<String, String>emptyMap());
		Interval ivl = since.buildInterval(BASE);
		assertEquals(date(2023, 12, 25, 8, 0, 0, 0), ivl.getStart());
		assertEquals(BASE, ivl.getEnd());
	}

	@Test
	public void anAbsoluteMonthIsKeptOnTheLastDaysOfALongerMonth() {
		// set on the 31st, April and June must not run over into the month after
		IntervalDefinition q2 = new IntervalDefinition("6", "Q2", props("month", "4"), props("month", "6"));
		// Base is the 31st: April has only 30 days, so a plain month set would roll into May; the
		// end likewise stops on the 30th of June.
		Interval ivl = q2.buildInterval(date(2024, 3, 31, 10, 0, 0, 0));
		assertEquals(date(2024, 4, 1, 0, 0, 0, 0), ivl.getStart());
		assertEquals(date(2024, 6, 30, 23, 59, 59, 999), ivl.getEnd());
	}

	@Test
	public void weekdayNamesSetTheDayOfTheWeek() {
		// Monday is in the base week, the 11th, while the end's hour -1 from 10:30 gives hour 9,
		// filled out to 9:59:59.999.
		IntervalDefinition thisWeek = new IntervalDefinition("4", "Since Monday", props("day of week", "Monday"), props("hour of day", "-1"));
		Interval ivl = thisWeek.buildInterval(BASE);
		assertEquals(date(2024, 3, 11, 0, 0, 0, 0), ivl.getStart());
		assertEquals(date(2024, 3, 15, 9, 59, 59, 999), ivl.getEnd());
	}

	@Test
	public void skippedDaysAreCountedOrOnlyAvoidedAtTheEndpoint() throws Exception {
		// business days are Monday to Friday (the default)
		File dir = Files.createTempDirectory("ivl").toFile();
		// A Config over an empty temp dir, so business days are the defaults; it is set app-wide
		// and stays for later tests.
		App.setConfig(new Config(new File(dir, "application.properties"), new File(dir, "user.properties")));
		Date monday = date(2024, 3, 18, 10, 0, 0, 0);
		// The same map serves as start and end, so both endpoints land on the same day.
		Map<String, String> twoDaysBack = props("day of month", "-2", "skip", "weekends");
		IntervalDefinition counted = new IntervalDefinition("5", "Two business days ago", twoDaysBack, twoDaysBack);
		// Friday and Thursday are the two business days before Monday
		assertEquals(date(2024, 3, 14, 0, 0, 0, 0), counted.buildInterval(monday).getStart());
		// two days before Monday is Saturday, which moves back to Friday
		counted.setOnlySkipWhenEndpointNonBusiness(true);
		assertEquals(date(2024, 3, 15, 0, 0, 0, 0), counted.buildInterval(monday).getStart());
		// The end stays on Friday and is filled to the day's last millisecond.
		assertEquals(date(2024, 3, 15, 23, 59, 59, 999), counted.buildInterval(monday).getEnd());
	}

	@Test
	public void anUnreadableValueIsRefused() {
		try {
			// The value is checked in the constructor, so the definition is never built.
			new IntervalDefinition(null, "bad", props("hour of day", "noon"), Collections.<String, String>emptyMap());
			fail("a value that is not a number must be refused");
		} catch (IllegalArgumentException expected) {
			// the edit dialog shows this message
		}
	}

	@Test
	public void fiscalYearsRunFromTheConfiguredStartMonth() {
		// fiscal years start in April (month index 3); quarters follow
		Date base = date(2024, 3, 15, 10, 30, 0, 0);
		// The 3 is the start month index, April; the other arguments are passed as shown.
		Map<String, IntervalDefinition> fy = Intervals.getIntervals(base, 0, 3, true);
		Interval year = fy.get("This FY").buildInterval(base);
		// Base is in March, so the current fiscal year began the April before and ends on the 31st
		// of March.
		assertEquals(date(2023, 4, 1, 0, 0, 0, 0), year.getStart());
		// The fiscal ends are 23:59 with zero seconds and milliseconds, unlike the 23:59:59.999
		// ends above.
		assertEquals(date(2024, 3, 31, 23, 59, 0, 0), year.getEnd());
		Interval q4 = fy.get("This FY Q4").buildInterval(base);
		// Q4 of an April-start year is January through March, which holds the base date.
		assertEquals(date(2024, 1, 1, 0, 0, 0, 0), q4.getStart());
		assertEquals(date(2024, 3, 31, 23, 59, 0, 0), q4.getEnd());
	}
}
