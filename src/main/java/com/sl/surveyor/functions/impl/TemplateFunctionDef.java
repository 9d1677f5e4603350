/*
 * Registers the template function: every listed input type, from series and tables to HTML and
 * arrays, maps to an Html result. It declares the three template sources: "file" (a string path),
 * "template" (inline text) and "library-template". TemplateFunction checks that at least one is
 * set and gives a library template precedence at evaluation.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.PropertyArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class TemplateFunctionDef extends SimpleFunctionDef {

	public TemplateFunctionDef() {
		this("Template");
	}

	public TemplateFunctionDef(String name) {
		super(name);
		
		Class[] all = new Class[]{Series.class, SeriesArray.class,
				TableData.class, TableArray.class,
				PropertyData.class, PropertyArray.class,
				Text.class, Html.class, HtmlArray.class, Array.class};
	
		// Each single-input transformation is registered separately, one for each listed input
		// class.
		for (int i=0; i<all.length; i++)
			transformations.add(new FunctionTransformation(new Class[]{all[i]}, Html.class));
	
		propDefs.add(new PropertyDef(TemplateFunction.FILE, PropertyDef.STRING, false, false));
		propDefs.add(new PropertyDef(TemplateFunction.TEMPLATE, PropertyDef.TEXT, false, false));
		propDefs.add(new PropertyDef(TemplateFunction.LIBRARY_TEMPLATE, PropertyDef.LIBRARY_TEMPLATE, false, false));
	}

	public Function createInstance(List<Function> inputs, Map<String,PropertyDef> props)
	{
		// Instances are built with the given inputs and properties and tied to this definition.
		return new TemplateFunction(inputs, props, this);
	}
}
