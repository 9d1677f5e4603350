/*
 * Module metric update event, with an update type, a source, a metric and an object type. The
 * second constructor also carries the earlier metric.
 */
package com.sl.surveyor.pdr.event;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;

public class DSModuleMetricUpdate extends ModuleMetricUpdate {
    public DSModuleMetricUpdate(UpdateType type, Object src, Metric metric, ObjectType objectType) {
        super(type, src, metric, objectType);
    }

    public DSModuleMetricUpdate(UpdateType type, Object src, Metric metric, Metric oldMetric, ObjectType objectType) {
        super(type, src, metric, oldMetric, objectType);
    }
}
