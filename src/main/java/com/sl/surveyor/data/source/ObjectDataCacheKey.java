/*
 * Serves as a value key for a data request, built from a datasource, a collection of objects, a
 * metric, string properties and an interval. The constructor copies the objects and properties,
 * and equals and hashCode combine all five parts, so requests built from the same parts match.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ObjectDataCacheKey {
    private Datasource datasource;
    private Collection<AnObject> objects;
    private Metric metric;
    private SortedMap<String,String> properties;
    private Interval interval;

    public ObjectDataCacheKey(Datasource datasource,
                              Collection<AnObject> objects,
                              Metric metric,
                              Map<String,String> properties,
                              Interval interval) {
        this.datasource = datasource;
        // The copy keeps later changes to the caller's collection from altering this key's
        // equality or hash.
        this.objects = new ArrayList<> (objects);
        this.metric = metric;
        // A TreeMap keeps properties sorted by key; a null map throws here.
        this.properties = new TreeMap<>(properties);
        this.interval = interval;
    }

    public Datasource getDatasource() {
        return datasource;
    }

    public Collection<AnObject> getObjects() {
        return objects;
    }

    public Metric getMetric() {
        return metric;
    }

    public SortedMap<String, String> getProperties() {
        return properties;
    }

    public Interval getInterval() {
        return interval;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ObjectDataCacheKey) {
            ObjectDataCacheKey otherKey = (ObjectDataCacheKey) obj;
            Interval otherInterval = otherKey.getInterval();

            // Datasource, metric and properties are dereferenced directly, so they must be
            // non-null; objects and interval go through Utils.equals instead.
            return datasource.equals(otherKey.getDatasource()) &&
                    Utils.equals(objects, otherKey.getObjects()) &&
                    metric.equals(otherKey.getMetric()) &&
                    properties.equals(otherKey.getProperties()) &&
                    Utils.equals(interval, otherInterval);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Part hashes are summed with weights 1, 3, 5, 7 and 13, and int overflow simply wraps.
        return datasource.hashCode() +
                (objects != null ? 3*objects.hashCode() : 0) +
                5*metric.hashCode() +
                7*properties.hashCode() +
                (interval != null ? 13*interval.hashCode() : 0);
    }
}
