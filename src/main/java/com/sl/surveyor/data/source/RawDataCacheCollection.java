package com.sl.surveyor.data.source;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.util.Sized;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * A cache collection data structure for a single {@link RawDataCacheKey}.
 */
public class RawDataCacheCollection implements Serializable, Sized {

  private static final long serialVersionUID = 1L;

  /**
   * Kept sorted by start and never holding two intervals with the same start. Every element is
   * also a key in intervalToData.
   */
  private List<Interval> intervals = new ArrayList<Interval>();

  /**
   * An entry is always removed before its interval key's start or end is changed, and put back
   * afterwards. A key is never altered while it sits in the map.
   */
  Map<Interval, Data> intervalToData = new ConcurrentHashMap<Interval, Data>();

  // actual type of Data cached for the given RawDataCacheKey
  private Class<? extends Data> dataType;

  /**
   * Running total of points across all cached data. Before a merge the old entry's size is
   * subtracted, and after the merge the combined size is added back.
   */
  private int size;

  /**
   * Construct a cache entry with the given dataType.
   */
  public RawDataCacheCollection(Class<? extends Data> dataType) {
    this.dataType = dataType;
  }

  /**
   * Get the intervals for which data is stored in this collection.  The return list
   * is sorted and organized by start time.
   */
  public List<Interval> getIntervals() {
    return intervals;
  }

  /**
   * Get the entire Interval covered by this cache.
   */
  public Interval getCoveredInterval() {
    // Spans the first start to the last end and includes any gaps between cached intervals. For
    // example, [0,10) and [20,30) give [0,30).
    return intervals.isEmpty() ? null : new Interval(intervals.get(0).getStart(), intervals.get(intervals.size() - 1).getEnd());
  }

  /**
   * Total number of points cached.  This will only increase unless you clear the cache entirely.
   */
  public int size() {
    return size;
  }

  /**
   * Returns the highest data frequency (measured in milliseconds between data points) found in this
   * collection. Returns minValue for collections where each series only has one data point, where
   * no series is present, or where a gap of at most minValue is found.
   */
  public long getDataFrequency(long minValue) {
    // Long.MAX_VALUE means no gap has been seen yet. If it survives to the end, the method returns
    // minValue instead.
    long dataFrequency = Long.MAX_VALUE;
    if (dataType == Series.class) {
      for (Data data : intervalToData.values()) {
        dataFrequency = getDataFrequency(minValue, dataFrequency, (Series) data);
        if (dataFrequency <= minValue) {
          return minValue;
        }
      }
    } else if (dataType == SeriesArray.class) {
      for (Data data : intervalToData.values()) {
        SeriesArray seriesArray = (SeriesArray) data;
        for (Data seriesItem : seriesArray.getItems()) {
          dataFrequency = getDataFrequency(minValue, dataFrequency, (Series) seriesItem);
          if (dataFrequency <= minValue) {
            return minValue;
          }
        }
      }
    }
    return dataFrequency < Long.MAX_VALUE ? dataFrequency : minValue;
  }

  // get data frequency in ms
  private long getDataFrequency(long minValue, long currentDataFrequency, Series series) {
    XYSeries values = series.getValues();
    if (values.getItemCount() > 1) {
      List<XYDataItem> items = values.getItems();
      XYDataItem start = items.get(0);
      for (int i = 1; i < items.size(); i++) {
        XYDataItem end = items.get(i);
        // Gap between consecutive x values, in milliseconds. For example, x = 1000, 1500, 3500
        // gives gaps 500 and 2000, so 500 is the result. With minValue 600 the method stops at the
        // first gap and returns 600.
        long timeGap = end.getX().longValue() - start.getX().longValue();
        // Once a gap is at or below minValue no smaller answer matters, so the scan stops.
        if (timeGap <= minValue) {
          return minValue;
        }
        if (timeGap < currentDataFrequency) {
          currentDataFrequency = timeGap;
        }
        start = end;
      }
    }
    return currentDataFrequency;
  }

  /**
   * Add the given data into the cache collection.  The interval given is expected to be the
   * complete interval and for it to completely cover the data passed in (even if the data
   * stops early, the interval end should go to the max period which was requested though it
   * may stop earlier).
   *
   * Depending on where the new data fits in the current collection of data there are several
   * possible permutations which could occur, the logic below tries to handle all of those.
   */
  public void addData(Interval interval, Data data) {
    if (!dataType.isInstance(data)) {
      throw new DatasourceException("Can only add data of type " + dataType +
          ", not " + data.getClass(), null);
    }
    // Copied because the stored key may later have setEnd or setStart called on it. The caller's
    // interval object is never changed or shared.
    interval = new Interval(interval);
    if (intervals.isEmpty()) {
      intervals.add(interval);
      size += data.size();
      intervalToData.put(interval, data);
      return;
    }
    // Non-negative means an interval with exactly this start is cached. A negative value encodes
    // the insertion point as -(point) - 1.
    int location = interval.findStartLocation(intervals);
    if (location >= 0) {
      throw new DatasourceException("Interval matching start location of " +
          interval + " already present at index " + location + ": " + intervals.get(location), null);
    }
    // this is the location number where the interval would be inserted
    // to keep the interval list sorted, and the previous interval is where
    // the overlap occurs, and subsequent is where the overlap occurs.
    location = -location - 1;
    if (location == 0) {
      // the interval is before all other intervals.
      Interval firstIvl = intervals.get(0);
      // Abutting data is merged into the existing first entry, and that interval's start moves
      // back. No new list element is added.
      if (interval.abuts(firstIvl)) {
        Data zerothData = intervalToData.remove(firstIvl);
        size -= zerothData.size();
        if (dataType == Series.class) {
          ((Series) zerothData).addAllBeforeThis((Series) data);
        } else if (dataType == SeriesArray.class) {
          ((SeriesArray) zerothData).addAllBeforeThis((SeriesArray) data);
        }
        firstIvl.setStart(interval.getStart());
        size += zerothData.size();
        intervalToData.put(firstIvl, zerothData);
      } else {
        intervals.add(0, interval);
        size += data.size();
        intervalToData.put(interval, data);
      }
    } else{
      // location is at least 1 here, so a previous interval always exists.
      Interval intervalBefore = intervals.get(location - 1);
      if (location == intervals.size()) {
        // create a new interval at the end if it is non overlapping
        // correct interval if it overlaps end of data.  This should not be necessary,
        // as the added data should be sized to fit the interval, but in some cases large
        // intervals have been tried and the data given back is truncated at perhaps 70 or 80% of the
        // requested interval so we need to adjust our interval to fit.
        if (data.getDataInterval().getEnd().before(interval.getEnd())) {
          // Trims the end to the last returned sample, so later abut checks and getCoveredInterval
          // reflect only the data actually held.
          interval.setEnd(data.getDataInterval().getEnd());
        }
        if (interval.abuts(intervalBefore)) {
          appendToEarlierInterval(intervalBefore, interval, data);
        } else {
          intervals.add(interval);
          size += data.size();
          intervalToData.put(interval, data);
        }
        return;
      }
      // if the location was before the end then we need to check for overlap
      Data beforeData = appendToEarlierInterval(intervalBefore, interval, data);
      Interval intervalAfter = intervals.get(location);
      // Three outcomes follow. The data joins both neighbours, joins only the following one, or is
      // inserted on its own. If it already joined the previous interval and does not abut the next
      // one, nothing more is done.
      if (interval.abuts(intervalAfter)) {
        // join with the next interval
        Data afterData = intervalToData.remove(intervalAfter);
        size -= afterData.size();
        if (dataType == Series.class || dataType == SeriesArray.class) {
          if (beforeData != null) {
            // must have joined the previous interval, so now join before and after
            intervalToData.remove(intervalBefore);
            size -= beforeData.size();
            // The new interval was never inserted, so index location still holds intervalAfter.
            // This removes it from the list.
            intervals.remove(location);
            if (dataType == Series.class) {
              ((Series) beforeData).addAllAfterThis((Series) afterData);
            } else if (dataType == SeriesArray.class) {
              ((SeriesArray) beforeData).addAllAfterThis((SeriesArray) afterData);
            }
            intervalBefore.setEnd(intervalAfter.getEnd());
            size += beforeData.size();
            intervalToData.put(intervalBefore, beforeData);
          } else {
            // no earlier overlap, so just join the after data with this data.
            if (dataType == Series.class) {
              ((Series) afterData).addAllBeforeThis((Series) data);
            } else if (dataType == SeriesArray.class) {
              ((SeriesArray) afterData).addAllBeforeThis((SeriesArray) data);
            }
            intervalAfter.setStart(interval.getStart());
            size += afterData.size();
            intervalToData.put(intervalAfter, afterData);
          }
        }
      } else if (beforeData == null) {
        // the interval didn't fit before the next interval, beforeData is also null, there
        // this was a non overlapping interval which needs to be added
        intervals.add(location, interval);
        size += data.size();
        intervalToData.put(interval, data);
      }
    }
  }

  // increase the interval of intervalBefore.
  // Return any intervalBefore data which was found.
  private Data appendToEarlierInterval(Interval earlierIvl, Interval ivl, Data data) {
    Data beforeData = null;
    if (ivl.abuts(earlierIvl)) {
      // join with the previous interval
      beforeData = intervalToData.remove(earlierIvl);
      int beforeSize = beforeData.size();
      if (dataType == Series.class) {
        ((Series) beforeData).addAllAfterThis((Series) data);
      } else if (dataType == SeriesArray.class) {
        ((SeriesArray) beforeData).addAllAfterThis((SeriesArray) data);
      }
      int afterSize = beforeData.size();
      // Only the growth is added, because the earlier points were already counted.
      size += (afterSize - beforeSize);
      earlierIvl.setEnd(ivl.getEnd());
      intervalToData.put(earlierIvl, beforeData);
    }
    return beforeData;
  }

  /**
   * Remove the data associated with the given interval, returning true if
   * the data was removed and false otherwise.  This will remove data even if
   * the interval falls in the non-cached interval covered by a larger interval.
   */
  public boolean removeData(Interval ivl) {
    // A null interval removes nothing.
    if (ivl == null) {
      return false;
    }
    boolean foundMatch = false;
    Iterator<Interval> iter = intervals.iterator();
    while (iter.hasNext()) {
      Interval interval = iter.next();
      // Any cached interval that overlaps the request even partly is dropped whole. For example,
      // removing [5,6) from a cached [0,10) drops all of [0,10).
      if (interval.intersection(ivl) != null) {
        // if intersection we can just throw away the entire requested interval
        foundMatch = true;
        iter.remove();
        intervalToData.remove(interval);
      }
    }
    return foundMatch;
  }

  /**
   * Get the data for the given interval.  If the data is not found an empty data instance
   * may be returned.  If an interval is cached which starts inside the requested interval
   * but ends after the request interval ends, this method will return the data in the cache
   * matching the prefix up to the end of the requested interval.  Extra cached data after
   * the requested interval is not returned, and the cache is not divided, allowing the extra
   * data to be requested later (presumably in another thread which is handling a different
   * section of the graph or some other data).
   */
  public Data getData(Interval requestIvl) {
    // A null request gives null, not an empty instance.
    if (requestIvl == null) {
      return null;
    }
    Data subsetData = null;
    int location = requestIvl.findStartLocation(intervals);
    if (location >= 0) {
      // we got the exact start, good chance too that the end matches as well.
      Interval matchingIvl = intervals.get(location);
      Data matchingData = intervalToData.get(matchingIvl);
      // get the subset of the data by end time if necessary
      if (!requestIvl.getEnd().before(matchingIvl.getEnd())) {
        // just make a copy as the requested data matches the interval exactly
        subsetData = matchingData.copy();
      } else if (dataType == Series.class) {
        // The request ends inside the cached interval, so only the prefix is returned. The cached
        // entry itself stays whole.
        subsetData = ((Series) matchingData).subset(requestIvl);
      } else if (dataType == SeriesArray.class) {
        subsetData = ((SeriesArray) matchingData).subset(requestIvl);
      }
    } else {
      // no start match, find the interval before this time, it might contain
      // some overlap
      location = -location - 1;
      // no interval before means we're before the start of our first interval,
      // so there can be no matching data
      if (location == 0) {
        // Null here, unlike the empty instance returned for a request that falls in a gap after
        // some cached interval.
        return subsetData;
      }
      // The last cached interval that starts before the request; the request may begin inside it.
      Interval overlappingIvl = intervals.get(location - 1);
      if (dataType == Series.class) {
        // The request starts after the earlier interval ends, so it falls in a gap and gets an
        // empty Series.
        if (requestIvl.getStart().after(overlappingIvl.getEnd())) {
          subsetData = new Series("empty");
        } else {
          // capping the requested subset by the last sample time in the
          // data, NOT the overlap interval.  If our requested start is
          // after the overlap interval end don't return any data!
          subsetData = ((Series) intervalToData.get(overlappingIvl)).subset(requestIvl);
        }
      } else if (dataType == SeriesArray.class) {
        if (requestIvl.getStart().after(overlappingIvl.getEnd())) {
          subsetData = new SeriesArray("empty");
        } else {
          // capping the requested subset by the last sample time in the
          // data, NOT the overlap interval.  If our requested start is
          // after the overlap interval end don't return any data!
          subsetData = ((SeriesArray) intervalToData.get(overlappingIvl)).subset(requestIvl);
        }
      }
    }
    return subsetData;
  }

}
