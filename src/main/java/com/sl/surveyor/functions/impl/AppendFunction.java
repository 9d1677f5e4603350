/*
 * Collects values across evaluations under a string key, so that repeated calls sharing one
 * evaluation context build up a single array. evaluateEx evaluates the first input and finds or
 * creates a Cache stored in the context under "__cache". It then hands the new value and the array
 * already stored for the key to append, and puts the result back under that key.
 * createArrayHolderFor picks the array type for a first value, and each later value is added to
 * that same array object.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyArray;
import com.sl.surveyor.data.PropertyData;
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

public class AppendFunction extends SimpleFunction {

	// Properties
	public static final String KEY = "key";

	public AppendFunction(List<Function> inputs, Map<String, PropertyDef> props,
			FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		// The input is evaluated before the cache is touched, and its result may be null, which
		// append treats as nothing to add.
		Data dataToAppend = inputs.get(0).evaluate(evalContext, getViewLogger());
		Cache cache = (Cache)evalContext.get("__cache");
		// The cache is created only on first use and stored in the context map itself, so later
		// append calls given the same map, under any key, share it.
		if (cache == null) {
			cache = new Cache();
			evalContext.put("__cache", cache);
		}

		String key = getPropString(KEY, evalContext);

		// Whatever an earlier call stored under this key comes back here, including null when
		// nothing was stored yet or when the first value had no matching holder type.
		Array existingArray = (Array)cache.get(key);
		Array combinedData = append(dataToAppend, existingArray);
		// The result is written back even when it is the same object that was read, and even when
		// it is null.
		cache.put(key, combinedData);

		return combinedData;
	}

	/**
	 * A null new item returns the stored array unchanged, which may itself be null. With no stored
	 * array, a new holder is built around the item. Otherwise the item is added in place, so
	 * earlier callers holding the array see it grow.
	 */
	private Array append(Data newItem, Array existingArray) throws EvaluationException {
		if (newItem == null) {
			return existingArray;
		} else if (existingArray == null) {
			return createArrayHolderFor(newItem);
		}

		existingArray.addItem(newItem);
		return existingArray;
	}

	/**
	 * Attributes come from the first item only, and that item becomes element one. For example, a
	 * Series gives a SeriesArray holding it. Any type not listed returns null, and append then
	 * stores and returns that null.
	 */
	Array createArrayHolderFor(Data data) {
		Array ret = null;
		if (data instanceof Series) {
			ret = new SeriesArray(data.getName());
		} else if (data instanceof SeriesArray) {
			ret = new MultiSeriesArray(data.getName());
		} else if (data instanceof TableData) {
			ret = new TableArray(data.getName());
		} else if (data instanceof CategoryData) {
			ret = new CategoryArray(data.getName());
		} else if (data instanceof PropertyData) {
			ret = new PropertyArray(data.getName());
		} else if (data instanceof Html) {
			ret = new HtmlArray(data.getName());
		}

		if (ret != null) {
			ret.setAttributes(data);
			ret.addItem(data);
		}

		return ret;
	}

	@Override
	public String getName() {
		return "append";
	}

}
