package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.util.Utils;

import java.io.Serializable;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Represents the key for a given data in the cache.  The interval is optional, as
 * it should not be specified for time data.
 */
public class RawDataCacheKey  implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The provider for the cached data.
   */
  private String providerId;

  /**
   * The system for which this data applies.
   */
  private AnObject system;

  /**
   * The metric for which this data applies.
   */
  private Metric metric;
  
  /**
   * The properties (filters) for which this data applies.
   */
  private SortedMap<String, Object> properties;
  
  /**
   * The interval for which the data applies.
   */
  private Interval interval;

  /**
   * Create the raw cache key from the given components;
   * @param providerId The data source id
   * @param system The system
   * @param metric The metric
   * @param properties The properties (filters)
   * @param interval The interval (ignored for time sliceable metrics)
   */
  public RawDataCacheKey(
      String providerId, // the data source id
      AnObject system, // may be null
      Metric metric,
      Map<String, Object> properties,
      Interval interval) {
    this.providerId = providerId;
    this.system = system;
    this.metric = metric;
    // Sorted copy, so key equality and hash do not depend on the caller's map order. Later changes
    // to the caller's map do not affect the key. Null properties throw here.
    this.properties = new TreeMap<String, Object>(properties);
    // Time-sliceable metrics keep a null interval, so requests for any time range map to one key
    // and share one cache entry.
    if (!metric.isTimeSliceable()){
      this.interval = interval;
    }
  }

  public String getProviderId() {
    return providerId;
  }

  public AnObject getSystem() {
    return system;
  }

  public Metric getMetric() {
    return metric;
  }
  
  public SortedMap<String, Object> getProperties() {
    return properties;
  }

  public Interval getInterval() {
    return interval;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RawDataCacheKey) {
      RawDataCacheKey otherKey = (RawDataCacheKey) obj;
      Interval otherInterval = otherKey.getInterval();
      // providerId, metric and properties must be non-null. system and interval may be null.
      return providerId.equals(otherKey.providerId) &&
          Utils.equals(system, otherKey.getSystem()) &&
          metric.equals(otherKey.getMetric()) &&
          properties.equals(otherKey.getProperties()) &&
          Utils.equals(interval, otherInterval);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Built from the same fields as equals. A null system or interval adds 0, and each field gets
    // its own multiplier.
    return providerId.hashCode() +
        (system != null ? system.hashCode() * 3 : 0) +
        metric.hashCode() * 5 +
        properties.hashCode() * 7 +
        (interval != null ? interval.hashCode() * 13 : 0);
  }
  
}
