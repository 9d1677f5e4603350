package com.sl.surveyor.data;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.sl.surveyor.App;
import com.sl.surveyor.data.source.RawDataCacheCollection;
import com.sl.surveyor.data.source.RawDataCacheKey;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.util.Sized;
import com.sl.util.Utils;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Data cache class providing a scheme for users of this class to store "sets" of
 * data and be able to indicate on the set what intervals have been covered. When
 * additional sets are added, builds up more intervals. When data for entire set
 * is removed, all data for the set is removed. Uses a simple scheme for removing 
 * bits and pieces of the data intervals.
 * 
 */
public class RawDataCache {
    
    private static final Logger logger = LoggerFactory.getLogger(RawDataCache.class);

    /** Map containing all the raw data cache entries */
    private final ConcurrentLinkedHashMap<RawDataCacheKey, Sized> rawDataCacheMap;
    /** Global, object weight calculator. */
    private final MemoryWeigher<Object> memWeigher = new MemoryWeigher<>();
    
    public RawDataCache(int totalSizeInMB) {
        // One weight unit is 1/65536 MB (16 bytes). For example, 512 MB gives a capacity of
        // 33,554,432. Values of 32768 MB or more overflow int.
        rawDataCacheMap = new ConcurrentLinkedHashMap.Builder<RawDataCacheKey, Sized>()
                .maximumWeightedCapacity(totalSizeInMB*MemoryWeigher.CHUNKS_PER_MB).weigher(memWeigher).build();    
    }
    
    public void setMaxTotalSize(int totalSizeInMB) {
        // Uses the same units as the constructor. The map evicts entries until it fits the new
        // capacity.
        rawDataCacheMap.setCapacity(totalSizeInMB*MemoryWeigher.CHUNKS_PER_MB);
    }
    
    
    /**
     * 
     * First tries to get data using the cacheKey/interval - if no data exists, then goes
     * directly to the data provider to access the data indicated by the cacheKey.
     * If the data exists in the cache, the data is returned, else the data is collected,
     * placed in the cache and then returned. Will exercise the data provider on gaps in the 
     * interval if needed. Gaps for which the data provider returns no data are not placed
     * in the cache.
     * 
     * @param cacheKey A cache key representing the raw data.
     * @param requestedInterval The interval to get.
     * @param provider An external data provider that can be used to get the data.
     * @param cacheEmpties Flag indicates whether empty data sets are to be cached and reused.
     * @return Data object for the interval specified
     * @throws InterruptedException 
     */
    public Data getData(RawDataCacheKey cacheKey, Interval requestedInterval, 
            DataProvider provider, boolean cacheEmpties) throws InterruptedException {
        ViewLogger vl = ViewLogger.get();
        Data ret = null;
        
        AnObject system = cacheKey.getSystem();
        Metric metric = cacheKey.getMetric();
        Map<String, Object> props = cacheKey.getProperties();
        
        Sized sizedObj = rawDataCacheMap.get(cacheKey);
        if (sizedObj == null) {
            // No lock is held on a miss. Concurrent misses on one key each call the provider, and
            // the later put replaces the earlier entry.
            ret = provider.getDataDirectly(system, requestedInterval, metric, props);
            // only set if we have data ...
            if (ret != null && (ret.hasData() || cacheEmpties)) {
                double objSize = memWeigher.weightOf(ret);
                // A result that is too large is still returned to the caller, but it is not
                // cached.
                if (!objectTooLargeForCache(objSize)) {
                    putNewEntry(cacheKey, ret, metric.isTimeSliceable(), requestedInterval);
                } else {
                    logObjectTooLarge(cacheKey, objSize);
                }
            } 
        } else if (sizedObj instanceof Data) {
            // non-time-sliceable data is stored whole, so there are no data-gaps here
            ret = ((Data)sizedObj).copy();
        } else if (sizedObj instanceof RawDataCacheCollection) {            
            RawDataCacheCollection cacheCollection = (RawDataCacheCollection)sizedObj;
            // The same lock is taken by the interval-based removeEntries methods, so filling gaps
            // and trimming intervals never interleave.
            synchronized(cacheCollection) {
            
                // get any gaps in the interval that are not within the cache
                List<Interval> gaps = requestedInterval.findGaps(cacheCollection.getIntervals());
                // When there are gaps, part of the interval is cached and the rest must be
                // fetched.
                if (!gaps.isEmpty()) {
                    String msg = "Some data is in the cache";
                    logger.debug(msg);
                    if (vl != null) {
                        vl.data(msg);
                    }
                    boolean added = false;
                    // Read before any gap is added, so every gap is judged against the coverage
                    // that existed on entry.
                    Date cachedIntervalEnd = cacheCollection.getCoveredInterval().getEnd();
                    for (Interval gap : gaps) {
                        Data gapData = provider.getDataDirectly(system, gap, metric, props);
                        // only add to the cache if there is data, or if the gap ends
                        // before the end of the already cached interval
                        if (gapData != null && (gapData.hasData() || gap.getEnd().before(cachedIntervalEnd))) {
                            if (!added) {
                                // remove the entry so that it is re-weighed when put back
                                rawDataCacheMap.remove(cacheKey);
                                added = true;
                            }
                            cacheCollection.addData(gap, gapData);
                        }
                    }
                    if (added) {
                        double objSize = memWeigher.weightOf(cacheCollection);
                        // If the grown collection is now too large, it stays out of the map, but
                        // its data is still returned below.
                        if (!objectTooLargeForCache(objSize)) {
                            rawDataCacheMap.put(cacheKey, cacheCollection);
                        } else {
                            logObjectTooLarge(cacheKey, objSize);
                        }
                    }
                } else {
                    String msg = "Data is in the cache";
                    logger.debug(msg);
                    if (vl != null) {
                        vl.data(msg);
                    }
                }
                
                // at this point it should be OK to get the actual data
                ret = cacheCollection.getData(requestedInterval);    
            }
        }
        return ret;
    }
    
    private void logObjectTooLarge(RawDataCacheKey cacheKey, double objSize) {
        // For example, a weight of 3,276,800 is logged as 50 MB.
        objSize = objSize / MemoryWeigher.CHUNKS_PER_MB;  // convert weight to megabytes
        logger.warn("Object too large to store in cache. Size: {}MB, System: {}, Metric: {}, Interval: {}, Properties: {}", 
            objSize, cacheKey.getSystem(), cacheKey.getMetric(), cacheKey.getInterval(), 
            cacheKey.getProperties());
    }
    
    private boolean objectTooLargeForCache(double objSize) {
        double capacity = rawDataCacheMap.capacity();
        double maxPercentage = App.getConfig().getCacheObjectLimitInPercent();
        // With 512 MB (capacity 33,554,432) and a limit of 10, any weight above 3,355,443 is
        // rejected. With zero capacity, every object of nonzero weight is rejected.
        return (objSize / capacity * 100.0) > maxPercentage;
    }
    
    private void putNewEntry(RawDataCacheKey cacheKey, Data ret, boolean timeSliceable, 
            Interval ivl) {
        logger.trace("Putting data in the cache");
        // Each caller's object is copied, so the caller does not share it with the cache.
        // Non-time-sliceable data is stored whole. Time-sliceable data is wrapped in a collection
        // keyed by interval so that later requests can fill gaps.
        if (!timeSliceable) {
            rawDataCacheMap.put(cacheKey, ret.copy());
        } else {
            // time-sliceable data is stored in a collection keyed by interval
            RawDataCacheCollection cacheCollection = 
                new RawDataCacheCollection(ret.getClass());
            cacheCollection.addData(ivl, ret.copy());
            rawDataCacheMap.put(cacheKey, cacheCollection);
        }
    }

    /**
     * Removes all entries where the provider-id matches the given one provided.
     * 
     * @param providerId The provider id that should be removed.
     */
    public void removeEntries(String providerId) {
        Iterator<Map.Entry<RawDataCacheKey, Sized>> entryIter = rawDataCacheMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<RawDataCacheKey, Sized> entry = entryIter.next();
            // providerId must not be null, since it is the receiver of equals. A key whose
            // provider id is null never matches.
            if (providerId.equals(entry.getKey().getProviderId())) {
                entryIter.remove();
            }
        }
    }
    
    /**
     * Removes data cached for the specified object and provider.
     * 
     * @param system The object to be removed.
     * @param providerId The provider id that should be removed.
     * @return True if one or more entries were found and removed.
     */
    public boolean removeEntries(AnObject system, String providerId) {
        boolean foundMatch = false;
        Iterator<Map.Entry<RawDataCacheKey, Sized>> entryIter = rawDataCacheMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<RawDataCacheKey, Sized> entry = entryIter.next();
            RawDataCacheKey key = entry.getKey();
            if (providerId.equals(key.getProviderId()) && 
                    Utils.equals(key.getSystem(), system)) {
                foundMatch = true;
                entryIter.remove();
            }
        }
        return foundMatch;
    }
    
    /**
     * Removes data cached for the specified objects and provider.
     * 
     * @param systems A list of systems to be removed.
     * @param providerId The provider id that should be removed.
     * @return The number of systems that had data cleared from the cache.
     */
    public int removeEntries(Collection<AnObject> systems, String providerId) {
        int count = 0;
        for (AnObject system : systems) {
            // A system listed twice is counted once, because the second pass finds nothing left to
            // remove.
            if (removeEntries(system, providerId)) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Removes the data associated with a particular metric.  It does so by
     * searching the keys in the raw data cache for an exact match on the metrics
     * provided.
     * 
     * @param metric The metric (if not a folder) or metrics (contained within a
     *               metric folder) which should be removed.
     * @param providerId The provider id that should be removed.
     * @param messages A list of messages to which this method can add
     *                 informational messages about the state of what
     *                 was removed.
     * @return True if one or more entries were found and removed.
     */
    public boolean removeEntries(Metric metric, String providerId, Collection<EventMessage> messages) {
        boolean foundMatch = false;
        // Folders recurse into their children. The result is true if any child had entries
        // removed.
        if (metric.isFolder()) {
            for (Metric childMetric : metric) {
                if (removeEntries(childMetric, providerId, messages)) {
                    foundMatch = true;
                }
            }
        } else {
            // just a normal metric, remove entries whose metric matches.
            Iterator<Map.Entry<RawDataCacheKey, Sized>> entryIter = 
                rawDataCacheMap.entrySet().iterator();
            while (entryIter.hasNext()) {
                Map.Entry<RawDataCacheKey, Sized> entry = entryIter.next();
                RawDataCacheKey key = entry.getKey();
                if (providerId.equals(key.getProviderId()) && 
                    Utils.equals(key.getMetric(), metric)) {
                    foundMatch = true;
                    entryIter.remove();
                }
            }
            // One message is added for each non-folder metric visited, whether or not anything
            // matched.
            messages.add(new EventMessage(EventMessage.Type.INFO, new Date(),
                "Data cache has been cleared for metric \"" + metric.getName() + "\""));
        }
        return foundMatch;
    }
    
    /**
     * Removes any cached metric data that overlaps the specified interval.
     * 
     * @param ivl The interval to be removed.
     * @param providerId The provider id that should be removed.
     * @return True if one or more entries were found and removed.
     */
    public boolean removeEntries(Interval ivl, String providerId) {
        boolean foundMatch = false;
        ivl = new Interval(ivl);
        
        Iterator<Map.Entry<RawDataCacheKey, Sized>> entryIter = rawDataCacheMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<RawDataCacheKey, Sized> entry = entryIter.next();
            RawDataCacheKey key = entry.getKey();
            Sized value = entry.getValue();
            if (providerId.equals(key.getProviderId())) {
                if (value instanceof RawDataCacheCollection) {
                    // synchronized so that no one adds more data to set while processing
                    synchronized (value) {
                        RawDataCacheCollection cacheCollection = 
                                (RawDataCacheCollection)value;                    
                        // removeData is evaluated before the OR, so it runs on every matching
                        // collection even after an earlier match.
                        foundMatch = cacheCollection.removeData(ivl) || foundMatch;                    
                        // A collection left with no intervals is dropped from the map entirely.
                        if (cacheCollection.getIntervals().isEmpty()) {
                            entryIter.remove();
                        }
                    }
                } else if (value instanceof Data) {
                    // just check for a simple interval overlap
                    if (ivl.intersection(key.getInterval()) != null) {
                        foundMatch = true;
                        entryIter.remove();
                    }
                }
            }
        }
        return foundMatch;
    }
    
    /**
     * Same as the interval-only removal, but restricted to entries whose system and metric also
     * match. Returns true if any data was removed.
     */
    public boolean removeEntries(AnObject system, Metric metric, Interval ivl, String providerId) {
        boolean foundMatch = false;
        ivl = new Interval(ivl);
        
        Iterator<Map.Entry<RawDataCacheKey, Sized>> entryIter = rawDataCacheMap.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<RawDataCacheKey, Sized> entry = entryIter.next();
            RawDataCacheKey key = entry.getKey();
            Sized value = entry.getValue();
            if (providerId.equals(key.getProviderId()) && Utils.equals(key.getSystem(), system)
                    && Utils.equals(key.getMetric(), metric)) {
                if (value instanceof RawDataCacheCollection) {
                    // synchronized so that no one adds more data to set while processing
                    synchronized (value) {
                        RawDataCacheCollection cacheCollection = 
                                (RawDataCacheCollection)value;                    
                        if (cacheCollection.removeData(ivl)) {                            
                            foundMatch = true;
                        }                    
                        if (cacheCollection.getIntervals().isEmpty()) {
                            entryIter.remove();
                        }
                    }
                } else if (value instanceof Data) {
                    // just check for a simple interval overlap
                    if (ivl.intersection(key.getInterval()) != null) {
                        foundMatch = true;
                        entryIter.remove();
                    }
                }
            }
        }
        return foundMatch;
    }        
}
