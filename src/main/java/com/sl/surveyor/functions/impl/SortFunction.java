/*
 * Evaluates the first input and sorts the result in place by the "order" property, choosing the
 * sort by data kind; null data, empty data and SeriesArray data come back unchanged.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class SortFunction extends SimpleFunction
{
	public SortFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}


	@Override
	public Data evaluateEx(@SuppressWarnings("rawtypes") Map evalContext) throws EvaluationException
	{
		// The order string is read with the evaluation context and passed to the data's own sort
		// method; only the first input is evaluated.
		String sort = getPropString("order", evalContext);
		return sort(inputs.get(0).evaluate(evalContext, getViewLogger()), sort);
	}
	
	
	@Override
	public String getName()
	{
		return "sort";
	}
	
	private Data sort(Data data, String sort)
	{
		if (data != null && !data.isEmpty())
		{
			if (data instanceof CategoryData) {
				((CategoryData)data).sort(sort);
			}
			else if (data instanceof Series) {
				((Series)data).sort(sort);
			}
			else if (data instanceof SeriesArray) {
				// do nothing
			}
			else if (data instanceof TableData) {
				((TableData)data).sort(sort);
			}
			else if (data instanceof TableArray) {
				// A TableArray is first converted, so the object that is sorted and returned is
				// whatever toTable produces, not the input array.
				data = data.toTable();
				((TableData)data).sort(sort);
			}
		}
		return data;
	}
}
