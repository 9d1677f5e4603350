package com.sl.surveyor.interval;

import com.sl.surveyor.data.Interval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named interval. It is either fixed (a start and an end date) or relative: start and end
 * properties say how to move from a base date (the report date, or now) to each endpoint.
 * <p>
 * Property keys are the calendar field names of {@link Intervals#getCalendarFieldName(int)}:
 * "year", "month" (1 to 12), "week of month", "day of month", "day of week" (a day name, "first",
 * "last" or 1 to 7), "hour of day", "minute", "second", "millisecond". A value with a leading '+'
 * or '-' shifts the field, any other value sets it. The fields are applied from year down to
 * millisecond. Fields finer than the finest one given are filled in: a start goes to the
 * beginning of the period (January, the 1st, 00:00:00.000), an end to its last moment (December,
 * the last day of the month, 23:59:59.999). Endpoints with no properties are the base date itself.
 * Example: "Yesterday" is start {day of month=-1}, end {day of month=-1}.
 * <p>
 * The optional key "skip" ("weekends", "holidays" or "non-business") keeps an endpoint off
 * non-business days. When onlySkipWhenEndpointNonBusiness is set, an endpoint that lands on such a
 * day moves back to the business day before; otherwise a relative "day of month" counts business
 * days only, and the endpoint is then moved back the same way.
 */
public class IntervalDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SKIP = "skip";

	/** The fields in the order they are applied. */
	private static final int[] FIELDS = {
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

	private String id;
	private String name;
	private Date start;
	private Date end;
	private Map<String, String> startProperties;
	private Map<String, String> endProperties;
	private boolean onlySkipWhenEndpointNonBusiness;
	private boolean iterator;

	public IntervalDefinition(String id, String name) {
		this(id, name, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap());
	}

	public IntervalDefinition(String id, String name, Date start, Date end) {
		this(id, name, start, end, false);
	}

	/**
	 * @param iterator marks the placeholder interval that a for-each loop fills in
	 */
	public IntervalDefinition(String id, String name, Date start, Date end, boolean iterator) {
		this.id = id;
		this.name = name;
		this.start = start;
		this.end = end;
		this.iterator = iterator;
	}

	public IntervalDefinition(String id, String name, Map<String, String> startProperties, Map<String, String> endProperties) {
		this.id = id;
		this.name = name;
		setIntervalProperties(startProperties, endProperties);
	}

	/**
	 * Copies the name, id, flags and fixed dates, not the start and end properties: the copy is a
	 * fixed interval whose dates come from {@link #getStart()} and {@link #getEnd()}, which a
	 * subclass bound to one resolution (ReportIntervalDefinition) overrides.
	 */
	public IntervalDefinition(IntervalDefinition copy) {
		this.id = copy.id;
		this.name = copy.name;
		this.start = copy.getStart();
		this.end = copy.getEnd();
		this.onlySkipWhenEndpointNonBusiness = copy.onlySkipWhenEndpointNonBusiness;
		this.iterator = copy.iterator;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isIterator() {
		return iterator;
	}

	public boolean isOnlySkipWhenEndpointNonBusiness() {
		return onlySkipWhenEndpointNonBusiness;
	}

	public void setOnlySkipWhenEndpointNonBusiness(boolean onlySkipWhenEndpointNonBusiness) {
		this.onlySkipWhenEndpointNonBusiness = onlySkipWhenEndpointNonBusiness;
	}

	/**
	 * Makes the definition relative. Throws IllegalArgumentException for a value that cannot be
	 * read. Null maps leave the definition as it is.
	 */
	public void setIntervalProperties(Map<String, String> startProperties, Map<String, String> endProperties) {
		if (startProperties == null || endProperties == null) {
			return;
		}
		Map<String, String> s = new LinkedHashMap<String, String>(startProperties);
		Map<String, String> e = new LinkedHashMap<String, String>(endProperties);
		// check the values before taking them
		buildUpdaters(s, false, onlySkipWhenEndpointNonBusiness);
		buildUpdaters(e, true, onlySkipWhenEndpointNonBusiness);
		this.startProperties = s;
		this.endProperties = e;
		this.start = null;
		this.end = null;
	}

	/**
	 * The start properties; for a fixed interval, the start date as absolute fields.
	 */
	public Map<String, String> getStartProperties() {
		return startProperties != null ? Collections.unmodifiableMap(startProperties) : toProperties(getStart());
	}

	public Map<String, String> getEndProperties() {
		return endProperties != null ? Collections.unmodifiableMap(endProperties) : toProperties(getEnd());
	}

	/**
	 * The start of a fixed interval; of a relative one, the start resolved against now.
	 */
	public Date getStart() {
		return startProperties == null ? start : buildInterval(null).getStart();
	}

	public Date getEnd() {
		return startProperties == null ? end : buildInterval(null).getEnd();
	}

	/**
	 * Resolves the definition against baseDate (now when null).
	 */
	public Interval buildInterval(Date baseDate) {
		if (startProperties == null) {
			return new Interval(id, name, getStart(), getEnd());
		}
		Date base = baseDate != null ? baseDate : new Date();
		return new Interval(id, name, resolve(startProperties, base, false), resolve(endProperties, base, true));
	}

	private Date resolve(Map<String, String> props, Date base, boolean isEnd) {
		Calendar c = Calendar.getInstance();
		c.setTime(base);
		for (CalendarUpdater updater : buildUpdaters(props, isEnd, onlySkipWhenEndpointNonBusiness)) {
			// setting the year or month keeps the day inside the new month, as add does
			boolean setsMonth = updater instanceof NumericFieldUpdater && !((NumericFieldUpdater) updater).relative
					&& (((NumericFieldUpdater) updater).field == Calendar.YEAR || ((NumericFieldUpdater) updater).field == Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			if (setsMonth) {
				c.set(Calendar.DAY_OF_MONTH, 1);
			}
			updater.update(c);
			if (setsMonth) {
				c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
			}
			// compute now, so the next step starts from a resolved date
			c.getTimeInMillis();
		}
		String skip = props.get(SKIP);
		if (skip != null) {
			boolean weekends = skipsWeekends(skip);
			boolean holidays = skipsHolidays(skip);
			if (weekends || holidays) {
				// at most a year back, in case every day is a holiday
				for (int i = 0; i < 366 && !Intervals.isBusinessDay(c.getTime(), weekends, holidays); i++) {
					c.add(Calendar.DAY_OF_MONTH, -1);
				}
			}
		}
		return c.getTime();
	}

	private static boolean skipsWeekends(String skip) {
		return skip.equals("weekends") || skip.equals("non-business");
	}

	private static boolean skipsHolidays(String skip) {
		return skip.equals("holidays") || skip.equals("non-business");
	}

	static List<CalendarUpdater> buildUpdaters(Map<String, String> props, boolean isEnd, boolean onlySkipEndpoint) {
		int finest = -1;
		for (int i = 0; i < FIELDS.length; i++) {
			if (props.containsKey(Intervals.getCalendarFieldName(FIELDS[i]))) {
				finest = i;
			}
		}
		String skip = props.get(SKIP);
		boolean weekends = skip != null && skipsWeekends(skip);
		boolean holidays = skip != null && skipsHolidays(skip);

		List<CalendarUpdater> ret = new ArrayList<CalendarUpdater>();
		for (int i = 0; i < FIELDS.length; i++) {
			int field = FIELDS[i];
			int adjustment = field == Calendar.MONTH ? -1 : 0;
			if (i <= finest) {
				String fieldName = Intervals.getCalendarFieldName(field);
				if (!props.containsKey(fieldName)) {
					continue;
				}
				if (field == Calendar.DAY_OF_WEEK) {
					ret.add(new WeekdayUpdater(props));
					continue;
				}
				NumericFieldUpdater updater = new NumericFieldUpdater(props, field, adjustment, null);
				if (field == Calendar.DAY_OF_MONTH && updater.relative && (weekends || holidays) && !onlySkipEndpoint) {
					ret.add(new BusinessDayUpdater(updater.value, weekends, holidays));
				} else {
					ret.add(updater);
				}
			} else if (finest >= 0) {
				// fill in the finer fields; week fields are only applied when given
				boolean weekBased = FIELDS[finest] == Calendar.WEEK_OF_MONTH || FIELDS[finest] == Calendar.DAY_OF_WEEK;
				switch (field) {
				case Calendar.MONTH:
					ret.add(new NumericFieldUpdater(field, isEnd ? 12 : 1, false, adjustment));
					break;
				case Calendar.DAY_OF_MONTH:
					if (!weekBased) {
						ret.add(isEnd ? new LastDayOfMonthUpdater() : new NumericFieldUpdater(field, 1));
					}
					break;
				case Calendar.HOUR_OF_DAY:
					ret.add(new NumericFieldUpdater(field, isEnd ? 23 : 0));
					break;
				case Calendar.MINUTE:
				case Calendar.SECOND:
					ret.add(new NumericFieldUpdater(field, isEnd ? 59 : 0));
					break;
				case Calendar.MILLISECOND:
					ret.add(new NumericFieldUpdater(field, isEnd ? 999 : 0));
					break;
				default:
					break;
				}
			}
		}
		return ret;
	}

	private static Map<String, String> toProperties(Date date) {
		if (date == null) {
			return Collections.emptyMap();
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		Map<String, String> props = new LinkedHashMap<String, String>();
		for (int field : FIELDS) {
			if (field == Calendar.WEEK_OF_MONTH || field == Calendar.DAY_OF_WEEK) {
				continue;
			}
			props.put(Intervals.getCalendarFieldName(field), Integer.toString(c.get(field) + (field == Calendar.MONTH ? 1 : 0)));
		}
		return props;
	}

	@Override
	public String toString() {
		return name;
	}

	/** Sets the last day of the calendar's month. */
	private static class LastDayOfMonthUpdater implements CalendarUpdater {
		@Override
		public boolean isUsingDefault() {
			return true;
		}

		@Override
		public void update(Calendar calendar) {
			calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
	}

	/** Moves by a number of business days. */
	private static class BusinessDayUpdater implements CalendarUpdater {
		private final int days;
		private final boolean weekends;
		private final boolean holidays;

		BusinessDayUpdater(int days, boolean weekends, boolean holidays) {
			this.days = days;
			this.weekends = weekends;
			this.holidays = holidays;
		}

		@Override
		public boolean isUsingDefault() {
			return false;
		}

		@Override
		public void update(Calendar calendar) {
			int step = days < 0 ? -1 : 1;
			// at most ten years of days, in case no day counts as a business day
			for (int moved = 0, steps = 0; moved != days && steps < 3660; steps++) {
				calendar.add(Calendar.DAY_OF_MONTH, step);
				if (Intervals.isBusinessDay(calendar.getTime(), weekends, holidays)) {
					moved += step;
				}
			}
		}
	}
}
