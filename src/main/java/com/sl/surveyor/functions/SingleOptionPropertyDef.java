/*
 * Defines a SELECT-typed property whose value is picked from a set of options. The shorter
 * constructors chain down to the full one, which passes SELECT to the parent and then stores the
 * options, and copy goes through the private copy constructor.
 */
package com.sl.surveyor.functions;

import java.util.Set;

public class SingleOptionPropertyDef extends PropertyDef {
    
    private SingleOptionPropertyDef(SingleOptionPropertyDef other) {
        super(other);
    }
    
    public SingleOptionPropertyDef(String name, boolean promptable, boolean required, Object defaultValue,
            Set<?> options) {
        super(name, SELECT, promptable, required, defaultValue);
        setOptions(options);
    };
    
    public SingleOptionPropertyDef(String name, boolean promptable, boolean required) {
        this(name, promptable, required, null, null);
    }
    
    public SingleOptionPropertyDef(String name) {
        // Defaults to promptable and not required, with no default value or options.
        this(name, true, false);
    }
    
    @Override
    public PropertyDef copy() {
        return new SingleOptionPropertyDef(this);
    }
    
    @Override
    public Object getTypeDefault() {
        // Uses the first element the option set's iterator returns, which depends on the set's
        // ordering, or null when there are no options.
        return (getOptions() == null || getOptions().isEmpty()) ? null : getOptions().iterator().next();
    }
}
