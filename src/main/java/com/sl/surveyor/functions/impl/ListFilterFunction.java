/*
 * Filters the items of an array using a script condition run by the application's JavaScript
 * engine, with each item bound as "data". An item is dropped when the condition returns false or
 * throws. An item is kept when the condition returns null. When no condition is set, the input
 * array is returned as it is. The filtering happens on a new array of the same kind, so the
 * input's own item list is left unchanged.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

public class ListFilterFunction extends SimpleFunction{

	private static final Logger logger = Logger.getLogger(ListFilterFunction.class);

	public static final String CONDITION = "condition";

	public ListFilterFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef){
		super(inputs, props, functionDef);
	}

	@Override
	public Data evaluateEx(Map context) throws EvaluationException{

		// Only the first input is used. It must evaluate to an Array, or the cast throws
		// ClassCastException.
		Array inputArray = (Array)inputs.get(0).evaluate(context, getViewLogger());
		Data result = filterDataCondition(inputArray, context);

		if (!result.hasData()){
			logger.warn("No data to return from filter '" + StringUtils.replaceConditionChars(getPropString(CONDITION, context)) + "'");
		}
		return result;
	}

	Array filterDataCondition(Array dataArray, Map context) throws EvaluationException{

		String condition = getPropString(CONDITION, context);

		if ( condition == null){
			return dataArray;
		}

		condition = StringUtils.replaceConditionChars(condition);
		// Items are removed from this copy, so the input array keeps all of its items.
		Array temp = dataArray.newInstance();

		temp.setAttributes(dataArray);
		for (Data data : dataArray.getItems()){
			temp.addItem(data);
		}

		dataArray = temp;
		ScriptEngine engine = App.getJSEngine();
		Bindings bindings = engine.createBindings();
		// The loop walks a snapshot list because removeItem changes dataArray's items during
		// iteration.
		for (Data dataItem : new ArrayList<Data>(dataArray.getItems())){
			try{
				// One Bindings object is reused for every item, and "data" is overwritten each
				// time.
				bindings.put("data", dataItem);
				try{
					// A condition that returns a non-Boolean value fails this cast, which the
					// inner catch handles by dropping the item.
					Boolean result = (Boolean)engine.eval( condition, bindings);
					if ( result == null){
						logger.warn("array-filter.condition result is not defined.");
						continue;
					}

					if (!result){
						dataArray.removeItem(dataItem);
					}
				} catch (Exception e){
					logger.warn("Exception processing " + condition + " for array-filter - " + e.getMessage());
					dataArray.removeItem(dataItem);
				}

			} catch (Exception ee){
				logger.warn(ee.getMessage());
				logger.debug("", ee);
				throw new EvaluationException(this, "Invalid Condition Specified - " + ee.getMessage());

			}

		}
		return dataArray;
	}

	@Override
	public String getName(){
		return "list-filter";
	}

	@Override
	public String toString(){
		return "list-filter()";
	}
}
