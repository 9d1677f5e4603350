/*
 * Groups the points of a time series into calendar-aligned buckets and reduces each bucket to one
 * number. The bucket size is 5 minutes, 15 minutes, an hour, a day, a week, a month, a year, or a
 * single span covering the whole series. processData reads the type and category properties, then
 * calls processSeries to build the buckets. processSeries asks getRange for each point's bucket
 * bounds and, when gaps is false, lets fillGaps add empty buckets across the series interval. Each
 * bucket is then reduced with MathUtils.compute into a new Series that carries the input's
 * attributes; any input other than a Series raises UnsupportedInputException.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.buckets.DataBuckets;
import com.sl.surveyor.data.buckets.Range;
import com.sl.surveyor.data.buckets.TimeRangeBucket;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;
import com.sl.surveyor.utils.MathUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.XYSeries;

/**
 * Summarize a series to arbitary intervals:  5-minutes, 15-minutes,
 * hourly, daily, weekly, monthly, or yearly.
 */
public class TimeSummarizationFunction extends SimpleFunction
{
   /**
    * Property keys read through getPropertyValue and getPropBoolean in processData.
    */
   public static final String TYPE = "type";
   public static final String CATEGORY = "category";
   public static final String GAPS = "gaps";
   public static final String TYPE_5MIN = "5-min";
   public static final String TYPE_15MIN = "15-min";
   public static final String TYPE_HOURS = "hours";
   public static final String TYPE_DAYS = "days";
   public static final String TYPE_WEEKS = "weeks";
   public static final String TYPE_MONTHS = "months";
   public static final String TYPE_YEARS = "years";
   public static final String TYPE_ALL = "all";
   /**
    * Accepted type values; processData lowercases the property before checking membership, so
    * entries must stay lowercase to match.
    */
   public static final String[] TYPE_LIST = new String[] { TYPE_5MIN, TYPE_15MIN,
         TYPE_HOURS, TYPE_DAYS, TYPE_WEEKS, TYPE_MONTHS, TYPE_YEARS, TYPE_ALL };

   public static final String CATEGORY_AVG = "average";
   public static final String CATEGORY_MIN = "minimum";
   public static final String CATEGORY_MAX = "maximum";
   public static final String CATEGORY_COUNT = "count";
   public static final String CATEGORY_TOTAL = "total";
   public static final String CATEGORY_STDDEV = "stddev";
   /**
    * Accepted category values, matched lowercase like TYPE_LIST; each one maps to a
    * MathUtils.compute mask in processData.
    */
   public static final String[] CATEGORY_LIST =
         new String[] { CATEGORY_AVG, CATEGORY_MIN, CATEGORY_MAX, CATEGORY_COUNT, CATEGORY_TOTAL,
               CATEGORY_STDDEV };


   public TimeSummarizationFunction(List<Function> inputs, Map<String, PropertyDef> props,
         FunctionDef def)
   {
      super(inputs, props, def);
   }

   @Override
   public String getName()
   {
      return "time-summarize";
   }

   @Override
   protected Data processData(Map context, Data data) throws EvaluationException
   {
      // Fallbacks used when a property is absent or not in its list, so an unknown string quietly
      // gives hourly averages instead of an error.
      String type = TYPE_HOURS;
      String category = CATEGORY_AVG;

      // get parameters
      String typeStr = (String) getPropertyValue(TYPE);
      // Lowercasing first means "Days" or "DAYS" is accepted and stored as "days".
      if ((typeStr != null) && Arrays.asList(TYPE_LIST).contains(typeStr.toLowerCase()))
         type = typeStr.toLowerCase();

      String categoryStr = (String) getPropertyValue(CATEGORY);
      if ((categoryStr != null) && Arrays.asList(CATEGORY_LIST).contains(categoryStr.toLowerCase()))
         category = categoryStr.toLowerCase();

      // get "gaps" parameter
      boolean gaps = getPropBoolean(GAPS, context);

      if (data instanceof Series)
      {
         // process using buckets
         DataBuckets db = processSeries((Series) data, gaps, type, category);

         // compute new data
         XYSeries newSeries = new XYSeries(((Series) data).getName(), true, false);
         List buckets = db.getBucketNames();
         for (int i = 0; i < buckets.size(); i++)
         {
            Date date = (Date) buckets.get(i);
            // value type mask for MathUtils.compute
            int vtype = 4;
            // Mask chosen from the category: minimum 1, maximum 2, count 8, total 16, stddev 512,
            // and 4 for average.
            if (category.equalsIgnoreCase(CATEGORY_MIN))
               vtype = 1;
            else if (category.equalsIgnoreCase(CATEGORY_MAX))
               vtype = 2;
            else if (category.equalsIgnoreCase(CATEGORY_COUNT))
               vtype = 8;
            else if (category.equalsIgnoreCase(CATEGORY_TOTAL))
               vtype = 16;
            else if (category.equalsIgnoreCase(CATEGORY_STDDEV))
               vtype = 512;
            // Bucket i's values are reduced with the category mask; buckets added by fillGaps hold
            // no values.
            double value = MathUtils.compute(db.getValues(i), vtype);
            // addOrUpdate replaces, rather than duplicates, a value already stored at the same X.
            newSeries.addOrUpdate(date.getTime(), value);
         }

         Data result = new Series(newSeries);
         // Copies the input's attributes onto the new series so downstream code sees the same
         // identity.
         result.setAttributes(data);
         return result;
      }
      else
         throw new UnsupportedInputException(this, data);
   }

   /*
    * Process the series based on the criteria chosen (type & category).
    * Returns DataBuckets.
    */
   private DataBuckets processSeries(Series series, boolean gaps, String type, String category)
   {
      // create the buckets by time intervalz
      XYSeries xyseries = series.getValues();
      // processed remembers the start of every bucket already created, so each period gets exactly
      // one bucket even though many points fall into it.
      DataBuckets db = new DataBuckets();
      Set<Double> processed = new HashSet<Double>();
      // -1 marks that the single "all" range has not been built yet, so it is built only on the
      // first point.
      long start = -1;
      Range r = null;
      for (int i = 0; i < xyseries.getItemCount(); i++)
      {
         long interval = xyseries.getX(i).longValue();
         double value = xyseries.getY(i).doubleValue();
         if (type.equalsIgnoreCase(TYPE_ALL))
         {
            if (start == -1)
            {
               // The "all" range runs from the series interval start to one past the largest X,
               // which keeps the last timestamp below the end.
               start = series.getInterval().getStart().getTime();
               long end = (long) series.getValues().getMaxX() + 1;
               r = new Range(start, end);
            }
         }
         else
            r = getRange(interval, type);
         // look for bucket, if not there, create it
         if (!processed.contains(r.getStart()))
         {
            // First point seen in a period creates its bucket; later points in the same period
            // skip this.
            TimeRangeBucket trb = new TimeRangeBucket(r);
            db.addBucket(trb);
            processed.add(r.getStart());
         }
         // The value is added by its timestamp after its bucket is guaranteed to exist.
         db.add(interval, value);
      }
      // With no points at all, only "all" with count or total still gets one empty bucket over the
      // series span, so the result has a point instead of being empty.
      if (db.getItemCount() == 0)
      {
         if (type.equalsIgnoreCase(TYPE_ALL))
         {
            if (category.equalsIgnoreCase(CATEGORY_COUNT) || category.equalsIgnoreCase(CATEGORY_TOTAL))
            {
               start = series.getInterval().getStart().getTime();
               long end = (long) series.getValues().getMaxX() + 1;
               r = new Range(start, end);
               TimeRangeBucket trb = new TimeRangeBucket(r);
               db.addBucket(trb);
            }           
         }
      }
      
      // fill in any gaps
      if (!type.equalsIgnoreCase(TYPE_ALL) && !gaps)
         db = fillGaps(series.getInterval(), db, type);
      return db;
   }

   private Range getRange(long millis, String type)
   {
      // Calendar.getInstance uses the default time zone and locale, so bucket boundaries and the
      // first day of the week follow them.
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(millis);

      // Set mins, secs, millisecs to 0
      if (!type.equalsIgnoreCase(TYPE_15MIN) && !type.equalsIgnoreCase(TYPE_5MIN))  // need to keep to 5 or 15 min interval
         c.set(Calendar.MINUTE, 0);
      // Seconds and milliseconds are always cleared; minutes are kept above for 5- and 15-minute
      // types so they can be rounded down here instead.
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);

      // Figure out the range
      long start = 0;
      if (type.equalsIgnoreCase(TYPE_5MIN))
      {
         // Example: 10:37:42 becomes 10:37:00, offset 37 % 5 = 2, so the range is 10:35 to 10:40.
         int offset = c.get(Calendar.MINUTE) % 5;
         Calendar newStart = Calendar.getInstance();
         newStart.setTime(c.getTime());
         newStart.add(Calendar.MINUTE, -offset);
         start = newStart.getTimeInMillis();
         c.setTime(newStart.getTime());
         c.add(Calendar.MINUTE, 5);
      }
      else if (type.equalsIgnoreCase(TYPE_15MIN))
      {
         // Example: 10:37 gives offset 37 % 15 = 7, so the range is 10:30 to 10:45.
         int offset = c.get(Calendar.MINUTE) % 15;
         Calendar newStart = Calendar.getInstance();
         newStart.setTime(c.getTime());
         newStart.add(Calendar.MINUTE, -offset);
         start = newStart.getTimeInMillis();
         c.setTime(newStart.getTime());
         c.add(Calendar.MINUTE, 15);
      }
      else if (type.equalsIgnoreCase(TYPE_HOURS))
      {
         // Minutes are already zero, so 10:37 gives 10:00 to 11:00.
         start = c.getTimeInMillis();
         c.add(Calendar.HOUR_OF_DAY, 1);
      }
      else
      {
         // Day and longer types all start at midnight before aligning to the day, week start,
         // month or year.
         c.set(Calendar.HOUR_OF_DAY, 0);
         if (type.equalsIgnoreCase(TYPE_DAYS))
         {
            start = c.getTimeInMillis();
            c.add(Calendar.DATE, 1);
         }
         else if (type.equalsIgnoreCase(TYPE_WEEKS))
         {
            // Moves to the locale's first day of the current week, then the range spans seven days
            // from that midnight.
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            start = c.getTimeInMillis();
            c.add(Calendar.DATE, 7);
         }
         else if (type.equalsIgnoreCase(TYPE_MONTHS))
         {
            // Example: 14:20 on the 17th of a month gives midnight on the 1st through midnight on
            // the 1st of the next month.
            c.set(Calendar.DATE, 1);
            start = c.getTimeInMillis();
            c.add(Calendar.MONTH, 1);
         }
         else if (type.equalsIgnoreCase(TYPE_YEARS))
         {
            // Day 1 of the year at midnight through the same point one year later.
            c.set(Calendar.DAY_OF_YEAR, 1);
            start = c.getTimeInMillis();
            c.add(Calendar.YEAR, 1);
         }
      }
      // The end is the start of the following period, computed by Calendar arithmetic, so month
      // and year lengths are handled by the calendar.
      return new Range(start, c.getTimeInMillis());
   }

   /*
    * Generate empty ranges to fill in the gaps for the series.
    */
   private DataBuckets fillGaps(Interval interval, DataBuckets db, String type)
   {
      // All will not get here if type is 'all', but for safety, return if 'all'
      if (type.equalsIgnoreCase(TYPE_ALL))
         return db;
      
      // Walks period by period from the aligned series interval start to the interval end, adding
      // an empty bucket for each period that has none.
      Date fd = interval.getStart();
      Calendar itdate = Calendar.getInstance();
      itdate.setTime(fd);
      // Truncation mirrors getRange, so for minute and hour types each iteration date equals a
      // bucket start.
      itdate.set(Calendar.MILLISECOND, 0);
      itdate.set(Calendar.SECOND, 0);
      if (type.equalsIgnoreCase(TYPE_15MIN))
      {
         int offset = itdate.get(Calendar.MINUTE) % 15;
         itdate.add(Calendar.MINUTE, -offset);
      }
      else if (type.equalsIgnoreCase(TYPE_5MIN))
      {
         int offset = itdate.get(Calendar.MINUTE) % 5;
         itdate.add(Calendar.MINUTE, -offset);
      }
      else
         itdate.set(Calendar.MINUTE, 0);
      
      // Stops at the first period start that is not before the interval end.
      while (itdate.getTime().before(interval.getEnd()))
      {
         // if bucket hasn't been defined, create it
         if (db.hasBucket(itdate.getTimeInMillis()) < 0)
         {
            // getRange re-aligns the timestamp, so on the first pass for days and longer, where
            // the hour is not yet cleared, the bucket still starts at the period start.
            Range r = getRange(itdate.getTimeInMillis(), type);
            TimeRangeBucket trb = new TimeRangeBucket(r);
            db.addBucket(trb);
         }
         if (type.equalsIgnoreCase(TYPE_5MIN))
            itdate.add(Calendar.MINUTE, 5);
         else if (type.equalsIgnoreCase(TYPE_15MIN))
            itdate.add(Calendar.MINUTE, 15);
         else if (type.equalsIgnoreCase(TYPE_HOURS))
            itdate.add(Calendar.HOUR_OF_DAY, 1);
         else
         {
            // Clearing the hour before stepping keeps later iteration dates at midnight for day
            // and longer types.
            itdate.set(Calendar.HOUR_OF_DAY, 0);
            if (type.equalsIgnoreCase(TYPE_DAYS))
               itdate.add(Calendar.DATE, 1);
            else if (type.equalsIgnoreCase(TYPE_WEEKS))
               itdate.add(Calendar.DATE, 7);
            else if (type.equalsIgnoreCase(TYPE_MONTHS))
               itdate.add(Calendar.MONTH, 1);
            else if (type.equalsIgnoreCase(TYPE_YEARS))
               itdate.add(Calendar.YEAR, 1);
         }
      }
      return db;
   }

}
