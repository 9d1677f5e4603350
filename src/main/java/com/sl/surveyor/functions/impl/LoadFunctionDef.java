/*
 * Defines the "load" function. It registers zero-input transformations for each data kind a cached
 * value may have, and declares a string "key" property defaulting to "__default" and a boolean
 * "remove" property defaulting to false. createInstance builds the LoadFunction that performs the
 * cache lookup at evaluation time.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class LoadFunctionDef extends SimpleFunctionDef {

    public LoadFunctionDef() {
        this("LoadFunctionDef");
    }

    public LoadFunctionDef(String name) {
        super(name);
        // An empty input array means the function takes no inputs. Having one entry per result
        // type lets a load stand wherever any of these data kinds is expected.
        transformations.add(new FunctionTransformation(new Class[0], TableData.class));
        transformations.add(new FunctionTransformation(new Class[0], CategoryData.class));
        transformations.add(new FunctionTransformation(new Class[0], SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[0], Series.class));
        transformations.add(new FunctionTransformation(new Class[0], PropertyData.class));
        transformations.add(new FunctionTransformation(new Class[0], Html.class));

        transformations.add(new FunctionTransformation(new Class[0], SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[0], MultiSeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[0], CategoryArray.class));
        transformations.add(new FunctionTransformation(new Class[0], TableArray.class));
        transformations.add(new FunctionTransformation(new Class[0], PropertyArray.class));

        // The "__default" value is the key used when none is given, so keyless loads all read the
        // same cache entry.
        propDefs.add(new PropertyDef(LoadFunction.KEY, PropertyDef.STRING, false, true, "__default"));
        // Defaulting to false makes a plain load read the entry and leave it in the cache.
        propDefs.add(new PropertyDef(LoadFunction.REMOVE, PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
    }

    /**
     * The inputs list is passed along, but LoadFunction replaces it with an empty list.
     */
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        return new LoadFunction(inputs, props, this);
    }
}
