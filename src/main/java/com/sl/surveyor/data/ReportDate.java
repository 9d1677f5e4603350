/*
 * ReportDate is a java.util.Date that renders itself as text and returns shifted copies of itself.
 * Every text form (toString, display, getShort) goes through format with the pattern "dd-MMM-yy".
 * modify copies the time into a Calendar, changes one field and wraps the result in a new
 * ReportDate.
 */
package com.sl.surveyor.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Utility to allow formating of dates and updating them
 *
 */
public class ReportDate extends java.util.Date {
    private static final Logger logger = Logger.getLogger(ReportDate.class);

    /**
     * Create a date for the current time
     */
    public ReportDate() {
        super();
    }

    public ReportDate(Date date) {
        super(date.getTime());
    }

    /**
     * Gives the same text as toString.
     */
    public String display() {
        return getShort();
    }
    
    public String toString() {
        return getShort();
    }

    public String getShort() {
        return format("dd-MMM-yy");
    }

    /**
     * format this date using a given format
     * 
     * @param format
     * @return
     */
    public String format(String format) {
        // With a null or blank pattern, toString is returned; it formats with a fixed valid
        // pattern, so this fallback cannot loop back here.
        if (format == null || format.trim().length() == 0) {
            return this.toString();
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(this);
        } catch (Exception e) {
            logger.warn("Invalid Date Format - " + format);
            return this.toString();
        }
    }
    
    /**
     * set, add to or subtract from a field of this date
     * 
     * @param period
     * @param type
     * @param amount
     * @return
     */
    public ReportDate modify(String period, String type, int amount) {
        Calendar c = Calendar.getInstance();
        // Only the type is lowercased. The period must match exactly in lowercase, so "Day" is
        // ignored.
        type = type.toLowerCase();
        c.setTime(this);
        int dtype = -1;
        if (period.equals("year")) {
            dtype = Calendar.YEAR;
        } else if (period.equals("month")) {
            dtype = Calendar.MONTH;
        } else if (period.equals("week")) {
            dtype = Calendar.WEEK_OF_YEAR;
        } else if (period.equals("day")) {
            dtype = Calendar.DAY_OF_MONTH;
        } else if (period.equals("hour")) {
            dtype = Calendar.HOUR_OF_DAY;
        } else if (period.equals("min")) {
            dtype = Calendar.MINUTE;
        }
        // An unknown period returns this same object, not a copy.
        if (dtype == -1) {
            return this;
        }
        // A negative amount also returns this unchanged, because direction comes only from the
        // type.
        if (amount < 0) {
            return this;
        }
        // "set" writes the value straight into the field. Calendar.MONTH counts from zero, so
        // setting month 0 gives January.
        if (type.equalsIgnoreCase("set")) {
            c.set(dtype, amount);
        } else {
            // A type starting with "sub" subtracts, and any other type adds. For example, ("day",
            // "sub", 3) on the 10th gives the 7th.
            if (type.startsWith("sub")) {
                amount = -amount;
            }
            c.add(dtype, amount);
        }
        // The result is a new object, so this date keeps its value.
        return new ReportDate(c.getTime());
    }
    
    public long getTimeInMillis() {
        return this.getTime();
    }
}
