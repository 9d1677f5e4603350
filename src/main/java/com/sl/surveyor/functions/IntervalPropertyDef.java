/*
 * Describes a property whose value is an IntervalDefinition under the TIME_INTERVAL type code.
 * Constructors chain to the four-argument form, and the type default comes from the application's
 * interval registry.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.App;
import com.sl.surveyor.interval.IntervalDefinition;

public class IntervalPropertyDef extends PropertyDef {

    private IntervalPropertyDef(IntervalPropertyDef p) {
        super(p);
    }

    public IntervalPropertyDef(String name, boolean promptable, boolean required, IntervalDefinition defValue) {
        super(name, TIME_INTERVAL, promptable, required, defValue);
    }

    public IntervalPropertyDef(String name, boolean promptable, boolean required) {
        this(name, promptable, required, null);
    }

    public IntervalPropertyDef(String name) {
        this(name, true, false);
    }

    @Override
    public PropertyDef copy() {
        return new IntervalPropertyDef(this);
    }

    @Override
    protected Class<IntervalDefinition> getValueType() {
        return IntervalDefinition.class;
    }


    @Override
    public IntervalDefinition getTypeDefault() {
        // Fetched from the App-wide interval registry on every call, so the result follows
        // whatever that registry holds at call time.
        return App.getIntervals().getAllDataInterval();
    }

}
