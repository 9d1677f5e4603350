/*
 * Shared helpers for forecast functions that place projected points after the end of a time
 * series. getProjectionPointSizeProperty reads the "type" property, and getProjectedPointSizeType
 * maps it to a POINT_SIZE_TYPE, rejecting fixed sizes finer than the data's own point size. That
 * type then drives getProjectionSizePoints, which turns a span of days into a point count, and
 * getAlignedTimeStamp and incrementTimeStamp, which snap times to calendar boundaries and step
 * between them. addDataGap counts missing points between two times using the same stepping and
 * records them in a gap list.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.util.Pair;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class BaseForecastFunction extends SimpleFunction {
  /**
   * The property key for the projected point size is the literal "type".
   */
  public static final String PROJECTED_POINT_SIZE = "type";
  public static final String PROJECTED_POINT_SIZE_DEFAULT = "default";
  public static final String PROJECTED_POINT_SIZE_5MIN = "5-min";
  public static final String PROJECTED_POINT_SIZE_15MIN = "15-min";
  public static final String PROJECTED_POINT_SIZE_HOURS = "hours";
  public static final String PROJECTED_POINT_SIZE_DAYS = "days";
  public static final String PROJECTED_POINT_SIZE_WEEKS = "weeks";
  public static final String PROJECTED_POINT_SIZE_MONTHS = "months";
  public static final String PROJECTED_POINT_SIZE_YEARS = "years";
  /**
   * Only these strings are accepted as the projected point size; any other value falls back to
   * "default".
   */
  public static final String[] PROJECTED_POINT_SIZES = { PROJECTED_POINT_SIZE_DEFAULT, PROJECTED_POINT_SIZE_5MIN, 
    PROJECTED_POINT_SIZE_15MIN, PROJECTED_POINT_SIZE_HOURS, PROJECTED_POINT_SIZE_DAYS, PROJECTED_POINT_SIZE_WEEKS,
    PROJECTED_POINT_SIZE_MONTHS, PROJECTED_POINT_SIZE_YEARS };
  
  /**
   * Fixed point lengths in milliseconds: 5 × 60 × 1000 = 300000, 15 × 60 × 1000 = 900000, 60 × 60
   * × 1000 = 3600000.
   */
  protected static final int FIVE_MINUTE_POINT = 300000;
  protected static final int FIFTEEN_MINUTE_POINT = 900000;
  protected static final int ONE_HOUR_POINT = 3600000;
  
  protected enum POINT_SIZE_TYPE { DEFAULT, FIVE_MINUTE, FIFTEEN_MINUTE, HOUR, DAY, WEEK, MONTH, YEAR };

  protected String getProjectionPointSizeProperty() {
    ViewLogger vl = getViewLogger();

    // what is the point size they want to display the future values at
    String projectedPointSizeProperty = PROJECTED_POINT_SIZE_DEFAULT;
    // The property value is cast to String, so a non-string value would raise a ClassCastException
    // here.
    String projectedPointSizeStr = (String) getPropertyValue(PROJECTED_POINT_SIZE);
    // A null value or a string outside PROJECTED_POINT_SIZES leaves the result at "default".
    if (null != projectedPointSizeStr && Arrays.asList(PROJECTED_POINT_SIZES).contains(projectedPointSizeStr)) {
      projectedPointSizeProperty = projectedPointSizeStr;
    }
    vl.debug("Projected Point Size Property: " + projectedPointSizeProperty);

    return projectedPointSizeProperty;
  }
  
  /**
   * pointSize is compared against millisecond lengths, so it must also be in milliseconds.
   */
  protected POINT_SIZE_TYPE getProjectedPointSizeType(String pointSizeProperty, long pointSize) throws EvaluationException {
    int projectedPointSize = -1;
    POINT_SIZE_TYPE pointSizeType = POINT_SIZE_TYPE.DEFAULT;
    if (PROJECTED_POINT_SIZE_5MIN.equals(pointSizeProperty)) {
      pointSizeType = POINT_SIZE_TYPE.FIVE_MINUTE;
      projectedPointSize = FIVE_MINUTE_POINT;
    } else if (PROJECTED_POINT_SIZE_15MIN.equals(pointSizeProperty)) {
      pointSizeType = POINT_SIZE_TYPE.FIFTEEN_MINUTE;
      projectedPointSize = FIFTEEN_MINUTE_POINT;
    } else if (PROJECTED_POINT_SIZE_HOURS.equals(pointSizeProperty)) {
      pointSizeType = POINT_SIZE_TYPE.HOUR;
      projectedPointSize = ONE_HOUR_POINT;
    } else if (PROJECTED_POINT_SIZE_DAYS.equals(pointSizeProperty)) {
      pointSizeType = POINT_SIZE_TYPE.DAY;
    } else if (PROJECTED_POINT_SIZE_WEEKS.equals(pointSizeProperty)) {
      pointSizeType = POINT_SIZE_TYPE.WEEK;
    } else if (PROJECTED_POINT_SIZE_MONTHS.equals(pointSizeProperty)) {
      pointSizeType = POINT_SIZE_TYPE.MONTH;
    } else if (PROJECTED_POINT_SIZE_YEARS.equals(pointSizeProperty)) {
      pointSizeType = POINT_SIZE_TYPE.YEAR;
    }
    
    // verify the prop value is something supported by the data sample size
    if (projectedPointSize > 0 && projectedPointSize < pointSize)
      throw new EvaluationException(this, "Projected point size (type) property is smaller than requested data point size");
    
    return pointSizeType;
  }
  
  /**
   * days may be fractional. Minute and hour types divide the span in milliseconds, while calendar
   * types work from days directly.
   */
  protected long getProjectionSizePoints(double days, long pointSize, POINT_SIZE_TYPE pointSizeType) throws EvaluationException {
    // how far out do they want to project
    long projectionSizePoints = 0;
    int pointSizeInADay = 86400000; // 24 * 60 * 60 * 1000; 
    // Worked example: 2.5 days is 86400000 × 2.5 = 216000000 ms, which gives 720 five-minute
    // points or 60 hourly points.
    long projectionSizeMs = (long) (pointSizeInADay * days);
    switch (pointSizeType) {
      case FIVE_MINUTE:
        projectionSizePoints = projectionSizeMs / FIVE_MINUTE_POINT;
        break;
      case FIFTEEN_MINUTE:
        projectionSizePoints = projectionSizeMs / FIFTEEN_MINUTE_POINT;
        break;
      case HOUR:
        projectionSizePoints = projectionSizeMs / ONE_HOUR_POINT;
        break;
      case DAY:
        // DAY rounds to the nearest whole day, so 2.5 gives 3. WEEK adds 0.5 before dividing, so
        // 10 days gives 10.5 / 7 = 1.5, which truncates to 1.
        projectionSizePoints = (long) (days + 0.5);
        break;
      case WEEK:
        projectionSizePoints =  (long) ((days + 0.5) / 7.0);
        break;
      case MONTH:
        // MONTH truncates without rounding, so 60 days gives 60 × 0.032855 ≈ 1.97, which becomes
        // 1.
        projectionSizePoints =  (long) (days * 0.032855);
        break;
      case YEAR:
        projectionSizePoints =  (long) ((days + 0.5) / 365.0);
        break;
      default:
        // The default type divides by the data's own point size, so a pointSize of 0 throws an
        // ArithmeticException.
        projectionSizePoints = projectionSizeMs / pointSize;
        break;
    }
    // Spans too short for the chosen unit fail here. For example, YEAR with 100 days gives 100.5 /
    // 365 ≈ 0.28, which truncates to 0.
    if (projectionSizePoints <= 0)
      throw new EvaluationException(this, "Number of points to project out must be positive");
    
    return projectionSizePoints;
  }  
  
  /**
   * Uses the default Calendar time zone and locale. previous=true snaps down to the boundary at or
   * before timeStamp, and previous=false moves forward to the next boundary.
   */
  protected long getAlignedTimeStamp(long timeStamp, POINT_SIZE_TYPE pointSizeType, boolean previous) {
    // first move time to nearest whole minute/hour/day/week/month base on requested projection size
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(timeStamp);
    
    // set minutes to 0 if point size is larger than 15 min points
    if (POINT_SIZE_TYPE.FIVE_MINUTE != pointSizeType && POINT_SIZE_TYPE.FIFTEEN_MINUTE != pointSizeType)
      c.set(Calendar.MINUTE, 0);
    // zero out second and millis
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    
    // we want to normalize the point on 5 min,15 min,hour,day,week,month,year boundary
    long alignedTimeStamp = 0;
    switch (pointSizeType) {
      case FIVE_MINUTE: {
        // Worked example: 10:07 gives offset 2, so previous yields 10:05 and next yields 10:10. An
        // already aligned 10:05 still moves forward to 10:10 when previous is false.
        int offset = c.get(Calendar.MINUTE) % 5;
        Calendar newStart = Calendar.getInstance();
        newStart.setTime(c.getTime());
        if (previous) {
          newStart.add(Calendar.MINUTE, -offset);
        } else {
          newStart.add(Calendar.MINUTE, 5 - offset);
        }
        alignedTimeStamp = newStart.getTimeInMillis();
        break;
      }
      case FIFTEEN_MINUTE: {
        int offset = c.get(Calendar.MINUTE) % 15;
        Calendar newStart = Calendar.getInstance();
        newStart.setTime(c.getTime());
        if (previous) {
          newStart.add(Calendar.MINUTE, -offset);
        } else {
          newStart.add(Calendar.MINUTE, 15 - offset);
        }
        alignedTimeStamp = newStart.getTimeInMillis();
        break;
      }
      case HOUR:
        if (!previous)
          c.add(Calendar.HOUR_OF_DAY, 1);
        alignedTimeStamp = c.getTimeInMillis();
        break;
      case DAY:
        c.set(Calendar.HOUR_OF_DAY, 0);
        if (!previous)
          c.add(Calendar.DAY_OF_MONTH, 1);
        alignedTimeStamp = c.getTimeInMillis();
        break;
      case WEEK:
        c.set(Calendar.HOUR_OF_DAY, 0);
        // The week start comes from the Calendar locale's first day of the week, so it can be
        // Sunday or Monday.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        if (!previous)
          c.add(Calendar.WEEK_OF_YEAR, 1);
        alignedTimeStamp = c.getTimeInMillis();
        break;
      case MONTH:
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        if (!previous)
          c.add(Calendar.MONTH, 1);
        alignedTimeStamp = c.getTimeInMillis();
        break;
      case YEAR:
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.DAY_OF_YEAR, 1);
        if (!previous)
          c.add(Calendar.YEAR, 1);
        alignedTimeStamp = c.getTimeInMillis();
        break;
      default: // no alignment, keep the given time stamp
        alignedTimeStamp = timeStamp;
        break;
    }
    
    return alignedTimeStamp;
  }
  
  /**
   * Steps by calendar units so that month and year steps follow real month and year lengths. Only
   * the default type adds the raw pointSize.
   */
  protected long incrementTimeStamp(long timeStamp, long pointSize, POINT_SIZE_TYPE pointSizeType) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(timeStamp);
    switch (pointSizeType) {
      case FIVE_MINUTE:
        c.add(Calendar.MINUTE, 5); // add 5 minutes
        break;
      case FIFTEEN_MINUTE:
        c.add(Calendar.MINUTE, 15); // add 15 minutes
        break;
      case HOUR:
        c.add(Calendar.HOUR_OF_DAY, 1); // add 1 hour
        break;
      case DAY:
        c.add(Calendar.DAY_OF_MONTH, 1); // add 1 day
        break;
      case WEEK:
        c.add(Calendar.WEEK_OF_YEAR, 1); // add 1 week
        break;
      case MONTH:
        c.add(Calendar.MONTH, 1); // add 1 month
        break;
      case YEAR:
        c.add(Calendar.YEAR, 1); // add 1 year
        break;
      default: // add the next point size
        c.setTimeInMillis(timeStamp + pointSize);
        break;
    }
    
    return c.getTimeInMillis();
  }
  
  /**
   * Counts increments from startTime until a step reaches or passes endTime, then appends the pair
   * (gapIndex, gapSize). The count is returned so the caller can advance its index. For example,
   * 10:00 to 10:20 in FIVE_MINUTE counts 10:00, 10:05, 10:10 and 10:15, giving 4. When startTime
   * >= endTime, a pair with size 0 is still added.
   */
  protected int addDataGap(List<Pair<Integer, Integer>> gaps, int gapIndex, long pointSize, POINT_SIZE_TYPE pointSizeType, 
      long startTime, long endTime) {
    int gapSize = 0;
    long startGap = startTime;
    for (long timeStamp = startTime; timeStamp < endTime; timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType))
      gapSize++;
    gaps.add(new Pair<Integer, Integer>(gapIndex, gapSize));
    getViewLogger().debug(gapSize + " Missing Points Starting At Index: " + gapIndex + ": " + new Date(startGap));
    return gapSize;
  }
  
  public BaseForecastFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
    super(inputs, props, def);
  }
}
