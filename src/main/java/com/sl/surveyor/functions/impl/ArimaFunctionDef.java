/*
 * Declares the arima function: the input types it accepts and every property ArimaFunction reads,
 * with their types, flags and initial values. createInstance binds this definition to each new
 * ArimaFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ArimaFunctionDef extends SimpleFunctionDef {

	public ArimaFunctionDef() {
		this("Arima");
	}

	public ArimaFunctionDef(String name) {
		super(name);

		// Assigns the name field again after the superclass constructor, which has already
		// received it.
		this.name = name;

        // These two mappings match the two branches of ArimaFunction.processData. A Series and a
        // SeriesArray both produce a SeriesArray holding input and forecast series.
        transformations.add(new FunctionTransformation(
                new Class[]{Series.class}, 
                SeriesArray.class));
        transformations.add(new FunctionTransformation(
        		new Class[]{SeriesArray.class}, 
        		SeriesArray.class));

        // projection is a DOUBLE counting days, which setProjectionPoints converts to a point
        // count. Its 1.0 here is one day.
        PropertyDef pd = new PropertyDef(
        		ArimaFunction.PROJECTION,
        		PropertyDef.DOUBLE,
    			true,
    			true,
    			1.0);
        propDefs.add(pd);

        pd = new PropertyDef(
        		ArimaFunction.START_LOWERCASE_P,
        		PropertyDef.INTEGER,
    			true,
    			true,
    			ArimaFunction.START_LOWERCASE_P_DEFAULT);
        propDefs.add(pd);

        pd = new PropertyDef(
        		ArimaFunction.MAX_LOWERCASE_P,
        		PropertyDef.INTEGER,
    			true,
    			true,
    			ArimaFunction.MAX_LOWERCASE_P_DEFAULT);
        propDefs.add(pd);

        pd = new PropertyDef(
        		ArimaFunction.START_LOWERCASE_Q,
        		PropertyDef.INTEGER,
    			true,
    			true,
    			ArimaFunction.START_LOWERCASE_Q_DEFAULT);
        propDefs.add(pd);

        pd = new PropertyDef(
        		ArimaFunction.MAX_LOWERCASE_Q,
        		PropertyDef.INTEGER,
    			true,
    			true,
    			ArimaFunction.MAX_LOWERCASE_Q_DEFAULT);
        propDefs.add(pd);

        // d is a string because ArimaFunction accepts either the literal None or a positive
        // integer for it.
        pd = new PropertyDef(
        		ArimaFunction.LOWERCASE_D, 
        		PropertyDef.STRING,
                false, 
                true,
                ArimaFunction.NONE);
        propDefs.add(pd);

        // The options carry their single quotes, matching the exact comparison in getTestProperty
        // and pasted as Python string literals.
        pd = new PropertyDef(
        		ArimaFunction.TEST, 
        		PropertyDef.SELECT,
                false, 
                true,
                ArimaFunction.TEST_KPSS);

        String [] approaches = {ArimaFunction.TEST_KPSS, ArimaFunction.TEST_ADF, ArimaFunction.TEST_PP};
        pd.setOptions(approaches);
        propDefs.add(pd);

        // These string properties have "" as their last argument. ArimaFunction treats an empty
        // value as absent and leaves the keyword out of the auto_arima call.
        pd = new PropertyDef(
        		ArimaFunction.MAX_LOWERCASE_D,
        		PropertyDef.STRING,
                false,
                false,
                "");
        propDefs.add(pd);

        // m is an INTEGER that getIntegerPropery requires to be above zero, so its value 1 passes.
        pd = new PropertyDef(
        		ArimaFunction.LOWERCASE_M,
        		PropertyDef.INTEGER,
    			false,
    			false,
    			ArimaFunction.LOWERCASE_M_DEFAULT);
        propDefs.add(pd);

		pd = new PropertyDef(
				ArimaFunction.SEASONAL, 
				PropertyDef.STRING,
				false, 
				false,
				"");
		propDefs.add(pd);

		pd = new PropertyDef(
				ArimaFunction.UPPERCASE_D, 
				PropertyDef.STRING,
				false, 
				false,
				"");
		propDefs.add(pd);

		pd = new PropertyDef(
				ArimaFunction.MAX_UPPERCASE_D, 
				PropertyDef.STRING,
				false, 
				false,
				"");
		propDefs.add(pd);

		pd = new PropertyDef(
				ArimaFunction.START_UPPERCASE_P, 
				PropertyDef.STRING,
				false, 
				false,
				"");
		propDefs.add(pd);

		pd = new PropertyDef(
				ArimaFunction.MAX_UPPERCASE_P,
				PropertyDef.STRING,
                false, 
                false,
                "");
        propDefs.add(pd);

		pd = new PropertyDef(
				ArimaFunction.START_UPPERCASE_Q,
				PropertyDef.STRING,
                false,
                false,
                "");
        propDefs.add(pd);

		pd = new PropertyDef(
				ArimaFunction.MAX_UPPERCASE_Q,
				PropertyDef.STRING,
                false,
                false,
                "");
        propDefs.add(pd);

		// The seasonal test options match the two quoted literals getSeasonalTestProperty accepts.
		pd = new PropertyDef(
				ArimaFunction.SEASONAL_TEST, 
				PropertyDef.SELECT,
				false,
				false,
				ArimaFunction.SEASONAL_TEST_OCSB);
		String [] options = {ArimaFunction.SEASONAL_TEST_OCSB, ArimaFunction.SEASONAL_TEST_CH};
		pd.setOptions(options);
		propDefs.add(pd);

 		// trace is a string so that it can hold True, False or a positive integer, and its value
 		// False is one of these.
 		pd = new PropertyDef(
 				ArimaFunction.TRACE, 
 				PropertyDef.STRING,
 				false,
 				true,
 				ArimaFunction.FALSE);
 		propDefs.add(pd);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		// Each instance gets this definition together with the caller's inputs and property map.
		return new ArimaFunction(inputs, props, this);
	}

}
