/*
 * Describes a property whose value is a Metric under the METRIC type code. Constructors chain to
 * the four-argument form, and the type default is a fixed CPU busy metric looked up among the
 * system metrics.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;

public class MetricPropertyDef extends PropertyDef {

    private MetricPropertyDef(MetricPropertyDef p) {
        super(p);
    }

    public MetricPropertyDef(String name, boolean promptable, boolean required, Metric defValue) {
        super(name, METRIC, promptable, required, defValue);
    }

    public MetricPropertyDef(String name, boolean promptable, boolean required) {
        this(name, promptable, required, null);
    }

    public MetricPropertyDef(String name) {
        this(name, true, false);
    }

    @Override
    public PropertyDef copy() {
        return new MetricPropertyDef(this);
    }

    @Override
    protected Class<Metric> getValueType() {
        return Metric.class;
    }


    @Override
    public Metric getTypeDefault() {
        // The SYSTEM metrics are fetched from App data on every call, and the fixed path is
        // resolved within them through getByPath.
        Metric metric = App.getData().getMetrics(ObjectType.SYSTEM);
        return metric.getByPath("/Performance Monitor/CPU_Summary/Busy");
    }

}
