/*
 * Registers the table-summarize function: it maps a table to a table and a category dataset to a
 * category dataset, and declares the "columns" (default total), "rows" (default none) and "detail"
 * (default true) properties that TableSummarizeFunction reads.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class TableSummarizeFunctionDef extends SimpleFunctionDef {
	
	public TableSummarizeFunctionDef() {
		this("TableSummarize");
	}

	public TableSummarizeFunctionDef(String name) {
		super(name);
		this.name = name;
		
		transformations.add(new FunctionTransformation(new Class[]{TableData.class}, TableData.class));
		transformations.add(new FunctionTransformation(new Class[]{CategoryData.class}, CategoryData.class));				
				
		PropertyDef pd = new PropertyDef(TableSummarizeFunction.COLUMNS, PropertyDef.SELECT, true, false, TableSummarizeFunction.TYPE_TOTAL);
		// Both selectors offer the same summary types from TableSummarizeFunction.TYPE_LIST.
		pd.setOptions(TableSummarizeFunction.TYPE_LIST);
		this.propDefs.add(pd);
		pd = new PropertyDef(TableSummarizeFunction.ROWS, PropertyDef.SELECT, true, false, TableSummarizeFunction.TYPE_NONE);
		pd.setOptions(TableSummarizeFunction.TYPE_LIST);
		this.propDefs.add(pd);
		this.propDefs.add(new PropertyDef(TableSummarizeFunction.DETAIL, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
	}

	public Function createInstance(List<Function> inputs, Map<String,PropertyDef> props)
	{
		// Each instance is bound to this definition, which supplies its property definitions.
		return new TableSummarizeFunction(inputs, props, this);
	}
}
