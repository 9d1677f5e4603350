/*
 * Describes a multiple-selection property under the MULTISELECT type code. Its options are passed
 * to the base class through setOptions at construction, and the shorter constructors pass null for
 * both the default and the options.
 */
package com.sl.surveyor.functions;

import java.util.Set;

public class MultiOptionPropertyDef extends PropertyDef {


    private MultiOptionPropertyDef(MultiOptionPropertyDef p) {
        super(p);
    }

    public MultiOptionPropertyDef(String name, boolean promptable, boolean required, Object defValue, Set<?> options) {
        super(name, MULTISELECT, promptable, required, defValue);
        setOptions(options);
    }

    public MultiOptionPropertyDef(String name, boolean promptable, boolean required) {
        this(name, promptable, required, null, null);
    }

    public MultiOptionPropertyDef(String name) {
        this(name, true, false);
    }
    @Override
    public PropertyDef copy() {
        return new MultiOptionPropertyDef(this);
    }

    @Override
    public Object getTypeDefault() {
        // The type default is an empty string rather than any of the options.
        return "" ;
    }

}
