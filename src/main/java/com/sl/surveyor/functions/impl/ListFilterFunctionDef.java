/*
 * Defines a filter function over array-like data. The constructor registers, for each supported
 * array type, a one-input transformation whose result is the same type as its input, and declares
 * a string property named "condition". createInstance then builds a ListFilterFunction tied to
 * this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyArray;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ListFilterFunctionDef extends SimpleFunctionDef {

    /**
     * The no-arg constructor passes a fixed definition name, so both constructors share the one
     * registration path below.
     */
    public ListFilterFunctionDef() {
        this("ArrayFilterFunctionDef");
    }

    public ListFilterFunctionDef(String name) {
        super(name);

        // Each entry maps a single input of a given type to a result of that same type, so
        // filtering keeps the input's shape; the general Array entry comes after the specific
        // array kinds.
        transformations.add(new FunctionTransformation(new Class[]{TableArray.class}, TableArray.class));
        transformations.add(new FunctionTransformation(new Class[]{CategoryArray.class}, CategoryArray.class));
        transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[]{MultiSeriesArray.class}, MultiSeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[]{PropertyArray.class}, PropertyArray.class));
        transformations.add(new FunctionTransformation(new Class[]{HtmlArray.class}, HtmlArray.class));
        transformations.add(new FunctionTransformation(new Class[]{Array.class}, Array.class));


        propDefs.add(new PropertyDef("condition", PropertyDef.STRING, true, true));
    }

    /**
     * The definition passes itself in, so the instance can reach these transformations and
     * property definitions.
     */
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        return new ListFilterFunction(inputs, props, this);
    }
}
