package com.sl.surveyor.data;

import com.sl.surveyor.Named;
import com.sl.surveyor.interval.ReportIntervalDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Represents a time interval (start - end)
 * 
 */
public class Interval implements Comparable<Interval>, Serializable, Named {
	private static final long serialVersionUID = 1L;
	private final static Comparator<Interval> START_TIME_COMPARATOR = new IntervalStartTimeComparator();
	private static final Comparator<Interval> END_TIME_COMPARATOR = new IntervalEndTimeComparator();
	/**
	 * start and end must be non-null for nearly all methods. Dates are stored by reference, so
	 * copies and intersections share Date objects with their source.
	 */
	Date start;
	Date end;
	String id;
	String name;
	/**
	 * Not copied by the copy constructor and not part of equals or hashCode.
	 */
	boolean iterator = false;

	/**
	 * Constructor
	 * @param id id
	 * @param name name
	 * @param start start Date value
	 * @param end end date value
	 */
	public Interval(String id, String name, Date start, Date end) {
		this.id = id;
		this.name = name;
		this.start = start;
		this.end = end;
	}

	/**
	 * Constructor
	 * @param start start date value
	 * @param end end value
	 */
	public Interval(Date start, Date end) {
		this(null, null, start, end);
	}

	/**
	 * Interval copy constructor
	 * @param copy Interval
	 */
	public Interval(Interval copy) {
		this.id = copy.id;
		this.name = copy.name;
		this.start = copy.start;
		this.end = copy.end;
	}

	/**
	 * Interval constructor
	 * @param itv ReportInterval definition
	 */
	public Interval(ReportIntervalDefinition itv) {
		this.id = itv.getId();
		this.name = itv.getName();
		this.start = itv.getStart();
		this.end = itv.getEnd();
	}

	/**
	 * @return id value
	 */
	public String getId() {
		return id;
	}

	/**
	 * Interval setter of id
	 * @param id String id
	 */
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Setter for name
	 * @param name interval name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the start value of interval
	 */
	public Date getStart() {
		return start;
	}

	/**
	 * Setter of start value
	 * @param start interval start value
	 */
	public void setStart(Date start) {
		this.start = start;
	}

	/**
	 * @return end value
	 */
	public Date getEnd() {
		return end;
	}

	/**
	 * Setter of end value
	 * @param end interval end value
	 */
	public void setEnd(Date end) {
		this.end = end;
	}

	/**
	 * @return intervals start value
	 */
	public ReportDate getStartDate() {
		return new ReportDate(start);
	}

	/**
	 * @return intervals end value
	 */
	public ReportDate getEndDate() {
		return new ReportDate(end);
	}

	/**
	 * @return time range between start and end value
	 */
	public ReportDateRange getRange() {
		return new ReportDateRange(start, end);
	}

	/**
	 * Set this interval is iterator
	 * @param i flag for interval is iterator
	 */
	public void setIterator(boolean i) {
		iterator = i;
	}

	/**
	 * @return true if interval is iterator
	 */
	public boolean isIterator() {
		return iterator;
	}

	/**
	 * @return the number of hours in this Interval
	 */
	public long getHours() {
		// Integer division truncates: 90 minutes gives 1 hour. A negative result means end
		// precedes start.
		return (end.getTime() - start.getTime()) / (3600 * 1000);
	}

	/**
	 * @return the number of minutes in this Interval
	 */
	public long getMinutes() {
		return (end.getTime() - start.getTime()) / (60 * 1000);
	}

	/**
	 * @return the number of days in this Interval
	 */
	public long getDays() {
		// 86400 * 1000 = 86,400,000 fits in int, so nothing overflows before the long division.
		return (end.getTime() - start.getTime()) / (86400 * 1000);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (this.name != null) {
			return name + " (" + start + " --> " + end + ")";
		} else {
			return "(" + start + " --> " + end + ")";
		}
	}

	/**
	 * The comparison basis for time intervals is End Time. If End Time are equal Start Time will be used.
	 */
	@Override
	public int compareTo(Interval ivl) {
		if (ivl == null)
			return 1;

		// Orders by descending end, then descending start, since each comparison runs
		// argument-to-this; sorting puts the latest-ending interval first. A null argument ranks
		// below this.
		return this.end.equals(ivl.getEnd()) ? ivl.getStart().compareTo(this.start) : ivl.getEnd().compareTo(this.end);
	}

	/**
	 * Subtract a time interval from this time interval
	 * 
	 * @param ivlToSubtract interval to subtract
	 * @return A list of time intervals
	 */
	public List<Interval> subtract(Interval ivlToSubtract) {
		// The result is a mutable list containing this instance.
		if (ivlToSubtract == null)
			return new ArrayList<Interval>(Arrays.asList(this));
		long ivlStart = this.getStart().getTime();
		long ivlEnd = this.getEnd().getTime();
		long subStart = ivlToSubtract.getStart().getTime();
		long subEnd = ivlToSubtract.getEnd().getTime();

		List<Interval> ret = new ArrayList<Interval>();
		// Endpoints are inclusive to the millisecond, so kept pieces stop 1 ms short of the
		// removed range: [0,100] minus [40,60] leaves [0,39] and [61,100]. Full cover yields an
		// empty list; a disjoint range yields this instance itself.
		if ((subEnd < ivlStart) || (subStart > ivlEnd)) {
			// The interval to remove is outside this interval;
			ret.add(this);
		} else if ((subStart <= ivlStart) && (subEnd >= ivlEnd)) {
			// The interval to subtract encloses this interval
		} else if ((subStart <= ivlStart) && (subEnd < ivlEnd)) {
			// Interval to remove starts before this interval starts but ends before this interval ends. We only need to
			// keep the end portion
			ret.add(new Interval(new Date(subEnd + 1), this.getEnd()));
		} else if ((subStart > ivlStart) && (subEnd >= ivlEnd)) {
			// Interval to remove starts after this interval starts but ends after this interval ends. We only need to
			// keep the beginning portion
			ret.add(new Interval(this.getStart(), new Date(subStart - 1)));
		} else if ((subStart > ivlStart) && (subEnd < ivlEnd)) {
			// Interval to remove is enclosed in this interval. We keep both portions of this interval remaining after
			// subtraction
			ret.add(new Interval(this.getStart(), new Date(subStart - 1)));
			ret.add(new Interval(new Date(subEnd + 1), this.getEnd()));
		}

		return ret;
	}

	/**
	 * Compute the intersection of two time intervals
	 * 
	 * @param ivl the interval to intersect with this interval
	 * @return The interval corresponding to the intersection of this interval and the other interval
	 */
	public Interval intersection(Interval ivl) {
		// Return null if no intersection
		if ((ivl == null) || (ivl.getEnd().getTime() <= start.getTime())
				|| (ivl.getStart().getTime() >= end.getTime()))
			return null;

		// Reached only when the ranges overlap by more than a shared endpoint; [0,100] with
		// [100,200] returned null above, although subtract treats that endpoint as overlap.
		Date ivlStart = start.after(ivl.getStart()) ? start : ivl.getStart();
		Date ivlEnd = end.before(ivl.getEnd()) ? end : ivl.getEnd();
		return new Interval(ivlStart, ivlEnd);
	}

	/**
	 * Check if this time interval contains the other time interval
	 * 
	 * @param ivl interval value
	 * @return True if this time interval fully contains the other time interval
	 */
	public boolean contains(Interval ivl) {
		return (ivl != null) && (this.start.getTime() <= ivl.getStart().getTime())
				&& this.end.getTime() >= ivl.getEnd().getTime();
	}

	/**
	 * Check if two time intervals abut (back to back)
	 * 
	 * @param ivl interval value
	 * @return True if two intervals abut
	 */
	public boolean abuts(Interval ivl) {
		if (ivl == null)
			return false;

		long startMinusEnd = this.start.getTime() - ivl.getEnd().getTime();
		long endMinusStart = this.end.getTime() - ivl.getStart().getTime();

		// Gaps of 0 or 1 ms count as abutting, matching subtract's 1 ms offsets: [0,99] abuts
		// [100,200].
		return (startMinusEnd == 0) || (startMinusEnd == 1) || (endMinusStart == 0) || (endMinusStart == -1);
	}

	/**
	 * Check for equality of two time intervals
	 * 
	 * @param obj obj to compare
	 * @return True if two interval object are equal
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		else if (obj instanceof Interval) {
			Interval ivl = (Interval) obj;
			// Only start and end are compared; id, name and iterator are ignored, as in hashCode.
			return this.start.equals(ivl.getStart()) && this.end.equals(ivl.getEnd());
		} else {
			return false;
		}
	}

	/**
	 * This method calculates hashcode of intervals start and end dates
	 */
	@Override
	public int hashCode() {
		return 17 * this.start.hashCode() + this.end.hashCode();
	}

	/**
	 * Find the location in a sorted list (ascending end times) of an interval with the same start date as this interval using binary search.
	 * 
	 * @param candidates interval list
	 * @return The location of an interval with the same start date as this interval. If there is no such interval then this method returns -(i + 1), where i is the location
	 *         where this interval should be inserted in the list
	 */
	public int findStartLocation(List<Interval> candidates) {
		// binarySearch needs the list ascending by start. For non-overlapping intervals, ascending
		// end gives the same order.
		return Collections.binarySearch(candidates, this, START_TIME_COMPARATOR);
	}

	/**
	 * Find the location in a sorted list (ascending end times) of an interval with the same end date as this interval using binary search.
	 * 
	 * @param candidates interval list
	 * @return The location of an interval with the same end date as this interval. If there is no such interval then this method returns -(i + 1), where i is the location
	 *         where this interval should be inserted in the list
	 */
	public int findEndLocation(List<Interval> candidates) {
		return Collections.binarySearch(candidates, this, END_TIME_COMPARATOR);
	}

	/**
	 * Find the position of an interval in a sorted list (ascending end times) containing a particular date using binary search
	 * 
	 * @param date given date
	 * @param intervals interval List
	 * @return If an interval contains the given date then its location is returned, otherwise the location of the first interval that ends after the given date is
	 *         returned
	 */
	public static int containingIntervalIndex(Date date, List<Interval> intervals) {
		// Zero-length probe at date. For [0,10],[20,30]: date 25 gives 1; date 15, in the gap,
		// gives -2 because both searches agree on insertion point 1.
		Interval tempIvl = new Interval(date, date);
		int startLoc = tempIvl.findStartLocation(intervals);
		int endLoc = tempIvl.findEndLocation(intervals);

		if (startLoc >= 0)
			return startLoc;
		else if (endLoc >= 0)
			return endLoc;
		else if (startLoc == endLoc)
			return endLoc;
		else
			return -endLoc - 1;
	}

	/**
	 * Find the gaps between this interval and other intervals
	 * 
	 * @param intervals A sorted (ascending end times) list of intervals
	 * @return The a possibly empty list of intervals defining the gaps between this interval and intervals
	 */
	public List<Interval> findGaps(List<Interval> intervals) {
		// This branch returns an immutable list; otherwise the result is a new ArrayList.
		if (intervals.isEmpty())
			return Collections.singletonList(this);

		int startLocation = findStartLocation(intervals);
		// Decodes a negative binary-search result into its insertion point.
		startLocation = startLocation < 0 ? -startLocation - 1 : startLocation;

		// Steps back one so a candidate that begins before this interval but overlaps its start is
		// subtracted too; also pulls an insertion point past the end back onto the last candidate.
		if (startLocation >= intervals.size()
				|| (startLocation > 0 && start.before(intervals.get(startLocation - 1).getEnd())))
			--startLocation;

		List<Interval> gaps = new ArrayList<Interval>();
		accumulateGaps(startLocation, this, intervals, gaps);

		return gaps;
	}

	/**
	 * Recurses once per candidate visited, walking forward from startLocation. An empty
	 * subtraction result means the rest is covered and nothing is added.
	 */
	private void accumulateGaps(int startLocation, Interval interval, List<Interval> intervals, List<Interval> gaps) {
		if (startLocation >= intervals.size()) {
			gaps.add(interval);
			return;
		}

		// Example: [0,100] against [10,20],[50,60] yields gaps [0,9], [21,49] and [61,100].
		List<Interval> differences = interval.subtract(intervals.get(startLocation));
		if (differences.size() == 1) {
			Interval remainder = differences.get(0);
			if (remainder.getStart().before(interval.getStart()) || startLocation + 1 >= intervals.size())
				gaps.add(remainder);
			else
				accumulateGaps(startLocation + 1, remainder, intervals, gaps);
		} else if (differences.size() == 2) {
			gaps.add(differences.get(0));
			// The left piece is final: in a non-overlapping ascending list, later candidates start
			// after the current one.
			accumulateGaps(startLocation + 1, differences.get(1), intervals, gaps);
		}
	}
}
