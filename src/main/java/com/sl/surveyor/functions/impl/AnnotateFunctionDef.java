/*
 * Describes the annotation function to the framework. It lists which input types are accepted and
 * what each produces, and declares the properties the function takes with their types and
 * defaults. createInstance then builds an AnnotateFunction from the configured inputs and
 * properties.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Annotation;
import com.sl.surveyor.data.AnnotationArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AnnotateFunctionDef extends SimpleFunctionDef {
	/**
	 * Default definition, named Annotation.
	 */
	public AnnotateFunctionDef() {
	    this("Annotation");
	}

	public AnnotateFunctionDef(String name) {
	    super(name);

	    // These input shapes match the cases AnnotateFunction.process handles: no input gives a
	    // single Annotation, while a series, a table, or an array of either gives an
	    // AnnotationArray.
	    transformations.add(new FunctionTransformation(new Class[]{},Annotation.class));
	    transformations.add(new FunctionTransformation(new Class[]{Series.class},AnnotationArray.class));
	    transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class},AnnotationArray.class));
	    transformations.add(new FunctionTransformation(new Class[]{TableData.class},AnnotationArray.class));
	    transformations.add(new FunctionTransformation(new Class[]{TableArray.class},AnnotationArray.class));
        
        propDefs.add(new PropertyDef(AnnotateFunction.DATE,PropertyDef.DATETIME));
        propDefs.add(new PropertyDef(AnnotateFunction.ANNOTATION,PropertyDef.STRING,true,false));
        // Font size defaults to 10; use-value and vertical-bar default to false, and offset-limit
        // defaults to 3600.
        propDefs.add(new PropertyDef(AnnotateFunction.FONTSIZE,PropertyDef.INTEGER,true,false,Integer.valueOf(10)));
        propDefs.add(new PropertyDef(AnnotateFunction.USEVALUE,PropertyDef.BOOLEAN,false,false,Boolean.FALSE));
        propDefs.add(new PropertyDef(AnnotateFunction.VERTICALBAR,PropertyDef.BOOLEAN,false,false,Boolean.FALSE));
        propDefs.add(new PropertyDef(AnnotateFunction.OFFSET,PropertyDef.DOUBLE,false,false,Double.valueOf(3600d)));
        // Bar colour is a choice among COLOUR_ALL and defaults to BLUE.
        PropertyDef color = new PropertyDef(AnnotateFunction.BARCOLOUR,PropertyDef.SELECT,false,false,AnnotateFunction.COLOUR_BLUE);
        propDefs.add(color);
        color.setOptions(AnnotateFunction.COLOUR_ALL);
        propDefs.add(new PropertyDef(AnnotateFunction.BARWIDTH,PropertyDef.INTEGER));
          
        // Orientation is a choice among the eight LOC_ALL positions, held in a TreeSet so they are
        // listed alphabetically, and defaults to south-west.
        PropertyDef locProp = new PropertyDef(AnnotateFunction.ORIENTATION,PropertyDef.SELECT,true,false,AnnotateFunction.LOC_SOUTH_WEST);
        locProp.setOptions(new TreeSet<String>(Arrays.asList(AnnotateFunction.LOC_ALL)));
        propDefs.add(locProp);
	}

	@Override
	public Function createInstance(List<Function> inputs,Map<String,PropertyDef> props) {
	    return new AnnotateFunction(inputs, props, this);
	}

}
