package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Declares name, match and filter for SelectorFunction.
 */
public class SelectorFunctionDef extends SimpleFunctionDef {
    /**
     * Creates a new FunctionDef with the default name "Selector".
     */
    public SelectorFunctionDef() {
        this("Selector");
    }

    /**
     * Creates a new FunctionDef with the given name. By convention, these
     * names do not include spaces.
     *
     * @param name the name of the function
     */
    public SelectorFunctionDef(String name) {
        super(name);

        propDefs.add(new PropertyDef(SelectorFunction.NAME, PropertyDef.STRING, false, true));

        //either one of these, or none of these
        propDefs.add(new PropertyDef(SelectorFunction.MATCH, PropertyDef.STRING, false, false));
        // match and filter are declared alike; SelectorFunction's validation rejects having both
        // preset.
        propDefs.add(new PropertyDef(SelectorFunction.FILTER, PropertyDef.STRING, false, false));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        return new SelectorFunction(inputs, props, this);
    }
}
