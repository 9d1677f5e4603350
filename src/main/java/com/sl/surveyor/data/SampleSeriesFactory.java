/*
 * SampleSeriesFactory builds an XYSeries of random values from 0 to 100, one per hour. The series
 * runs from midnight `days` days ago up to the current time.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.utils.DataUtils;

import java.util.Calendar;
import java.util.Date;

import org.jfree.data.xy.XYSeries;

public class SampleSeriesFactory {
    public static XYSeries getSeries(String name) {
        return getSeries(name, 0);
    }
    public static XYSeries getSeries(String name, int days) {
        // Auto-sort and duplicate x values are both off. The loop adds timestamps in rising order,
        // so the series stays ordered anyway.
        XYSeries ts = new XYSeries(name, false, false);
        Calendar c1 = Calendar.getInstance();
        // start at midnite 
        c1.add(Calendar.DAY_OF_MONTH, -days);
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);
        // With days = 0 at 14:30, this yields 15 points, from 00:00 through 14:00.
        while(c1.getTime().before(new Date())) {
            ts.add(Long.valueOf(c1.getTime().getTime()), Double.valueOf(100 * Math.random()));
            c1.add(Calendar.HOUR, 1);
        }
        return ts;
    }
    
    public static void main(String [] args) {
        Data data = new Series(SampleSeriesFactory.getSeries("test"));
        DataUtils.print(data);
    }
}
