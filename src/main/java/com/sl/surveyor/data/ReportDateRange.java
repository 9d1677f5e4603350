/*
 * ReportDateRange holds a start and end date in two Calendars and turns them into a label. If both
 * fall on the same calendar day the label is "For <date>", otherwise "From <start> to <end>".
 */
package com.sl.surveyor.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The range of dates for a report
 *
 */
public class ReportDateRange {
    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Both calendars begin at the current time, and the constructor then overwrites them.
     */
    private Calendar startdate = Calendar.getInstance();
    private Calendar enddate = Calendar.getInstance();
    public ReportDateRange(Date sd, Date ed) {
        startdate.setTime(sd);
        enddate.setTime(ed);
    }

    public String toString() {
        return display("dd-MMM-yy");
    }
    
    public String display() {
        return display("dd-MMM-yy");
    }
    
    public String display(String format) {
        // Both ends are cut to midnight before comparing. A start at 09:00 and an end at 17:30 on
        // one day therefore give a single "For" label.
        if (startOfDay(startdate).equals(startOfDay(enddate))) {
            // single day report
            return "For " + format(format, startdate.getTime());
        } else {
            return "From " + format(format, startdate.getTime()) + " to " + format(format, enddate.getTime());
        }
    }
    
    private Date startOfDay(Calendar c) {
        // A fresh Calendar is used so the stored start and end keep their times of day.
        Calendar sod = Calendar.getInstance();
        sod.setTime(c.getTime());
        sod.set(Calendar.HOUR_OF_DAY, 0);
        sod.set(Calendar.MINUTE, 0);
        sod.set(Calendar.SECOND, 0);
        sod.set(Calendar.MILLISECOND, 0);
        return sod.getTime();
    }
    
    private String format(String format, Date date) {
        // A null or blank pattern, or one SimpleDateFormat rejects, falls back to Date.toString.
        if (format == null || format.trim().length() == 0) {
            return date.toString();
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(date);
        } catch (Exception e) {
            logger.warn("Invalid Date Format - " + format);
            return date.toString();
        }
    }
}
