/*
 * Defines the property function with a name, a value and a display flag that defaults to true.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class PropertyFunctionDef extends SimpleFunctionDef {

    public PropertyFunctionDef() {
        this("PropertyFunction");
    }

    public PropertyFunctionDef(String name) {
        super(name);
        this.propDefs.add(new PropertyDef("name", PropertyDef.STRING, false, true));
        this.propDefs.add(new PropertyDef("value", PropertyDef.STRING, true, false));
        this.propDefs.add(new PropertyDef("display", PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        // The inputs argument is ignored, because PropertyFunction always starts with no inputs.
        return new PropertyFunction(props, this);
    }
}
