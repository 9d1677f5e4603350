/*
 * Defines the "save" function. The constructor registers pass-through type transformations and the
 * single "key" property, and createInstance binds each new SaveFunction to this definition.
 * SaveFunction stores its input's result in the evaluation context's cache under that key, so each
 * transformation returns the input type unchanged.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class SaveFunctionDef extends SimpleFunctionDef {
    public SaveFunctionDef() {
        this("SaveFunctionDef");
    }

    public SaveFunctionDef(String name) {
        super(name);

        //each supported input type is passed through unchanged
        transformations.add(new FunctionTransformation(new Class[]{TableData.class}, TableData.class));
        // There is one transformation per accepted type, each mapping a one-element input
        // signature to that same type; a type not listed here has no matching transformation.
        transformations.add(new FunctionTransformation(new Class[]{CategoryData.class}, CategoryData.class));
        transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[]{MultiSeriesArray.class}, MultiSeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[]{Series.class}, Series.class));
        transformations.add(new FunctionTransformation(new Class[]{PropertyData.class}, PropertyData.class));
        transformations.add(new FunctionTransformation(new Class[]{Html.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{Array.class}, Array.class));

        //it takes a single property
        propDefs.add(new PropertyDef(SaveFunction.KEY, PropertyDef.STRING, false, true, "__default"));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        // Passing this lets the instance reach its definition through the superclass.
        return new SaveFunction(inputs, props, this);
    }
}
