/*
 * Defines a property whose value is a Metric under the INSTANCE_METRIC type code. The shorter
 * constructors chain down to the four-argument one, passing no default value, promptable true and
 * required false.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.data.Metric;

public class InstanceMetricPropertyDef extends PropertyDef {

    private InstanceMetricPropertyDef(InstanceMetricPropertyDef p) {
        super(p);
    }

    public InstanceMetricPropertyDef(String name, boolean promptable, boolean required, Metric defValue) {
        super(name, INSTANCE_METRIC, promptable, required, defValue);
    }

    public InstanceMetricPropertyDef(String name, boolean promptable, boolean required) {
        this(name, promptable, required, null);
    }

    public InstanceMetricPropertyDef(String name) {
        this(name, true, false);
    }

    @Override
    public PropertyDef copy() {
        return new InstanceMetricPropertyDef(this);
    }

    @Override
    protected Class<Metric> getValueType() {
        return Metric.class;
    }

}
