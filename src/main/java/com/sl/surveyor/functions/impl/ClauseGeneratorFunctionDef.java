/*
 * Declares the clause function: a single NumberData input produces Text. It registers the string
 * properties clauses and conditions that ClauseGeneratorFunction reads, and creates instances of
 * that function bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.NumberData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ClauseGeneratorFunctionDef extends SimpleFunctionDef 
{
    public ClauseGeneratorFunctionDef() 
    {
        this("ClauseGenerator");
    }

    public ClauseGeneratorFunctionDef(String name) 
    {
        super(name);
        this.name = name;
        this.transformations.add(new FunctionTransformation(new Class[] { NumberData.class }, Text.class));
        // Both properties are set with the third flag true; ClauseGeneratorFunction casts their
        // values straight to String.
        this.propDefs.add(new PropertyDef("clauses", PropertyDef.STRING, true, false));
        this.propDefs.add(new PropertyDef("conditions", PropertyDef.STRING, true, false));

    }

    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        return new ClauseGeneratorFunction(inputs, props, this);
    }
}
