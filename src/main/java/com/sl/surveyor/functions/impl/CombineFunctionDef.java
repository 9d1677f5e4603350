/*
 * Declares the combine function, adding nothing to the inherited transformations or properties and
 * creating CombineFunction instances bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class CombineFunctionDef extends SimpleFunctionDef 
{
    public CombineFunctionDef()
    {
        this("CombineFunction");
    }

    public CombineFunctionDef(String name) 
    {
        super(name);
        this.name = name;
    }

    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) 
    {
        return new CombineFunction(inputs, props, this);
    }
}
