/*
 * Builds the property definitions shared by every function definition, holds the input-to-output
 * type transformations that subclass constructors add, and checks a function instance's inputs
 * against those transformations. validateInputs first calls initValidation, which once per
 * definition turns the transformations into a cached set of accepted input type lists and the
 * smallest and largest list sizes. createIntersect then matches the candidate type lists of the
 * actual inputs against that set. When nothing matches, one error message is chosen by checking,
 * in order: no inputs allowed, a single accepted list, a wrong input count, a single-input
 * definition, and a single candidate list.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.SingleOptionPropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;

import java.text.ChoiceFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class SimpleFunctionDef implements FunctionDef
{
	protected String name;
	protected Set<PropertyDef> propDefs;
	/**
	 * Filled by subclass constructors; it must be complete before the first validateInputs call,
	 * because initValidation reads it only once and caches the result.
	 */
	protected Set<FunctionTransformation> transformations = new HashSet<FunctionTransformation>();
	/**
	 * The two bounds start at opposite extremes so that the first type list size sets both;
	 * initValidation resets them to 0 when there are no lists.
	 */
	private int minInputCount = Integer.MAX_VALUE;
	private int maxInputCount = -1;
	/**
	 * Null until initValidation runs; afterwards it holds each distinct input class list from the
	 * transformations, so two transformations with the same inputs count once.
	 */
	private Set<List<Class<? extends Data>>> acceptedTypeLists;
	
	SimpleFunctionDef(String name)
	{
		this.name = name;
		propDefs = new HashSet<PropertyDef>();
		// instanceof sees the subclass being constructed even from this base constructor, so the
		// static value definition gets its own display-name default of "Static Value".
		if (this instanceof StaticValueFunctionDef) {
			propDefs.add(new PropertyDef("display-name", PropertyDef.STRING, false, false, "Static Value"));
		}
		else {
			propDefs.add(new PropertyDef("display-name", PropertyDef.STRING, false, false));
		}
		propDefs.add(new PropertyDef("metric-name", PropertyDef.STRING, false, false));
		propDefs.add(new PropertyDef("label", PropertyDef.STRING, false, false));
		propDefs.add(new PropertyDef("input-labels", PropertyDef.STRING, false, false));
		propDefs.add(new PropertyDef("description", PropertyDef.TEXT, false, false));
		// allow-empty defaults to true only for group data definitions and to false for all
		// others.
		propDefs.add(new PropertyDef("allow-empty", PropertyDef.BOOLEAN, false, false, this instanceof GetGroupDataFunctionDef));
    	// ignore-errors is defined only for report writer, chart, table format and template
    	// definitions.
    	if (this instanceof ReportWriterFunctionDef ||
    			this instanceof ChartFunctionDef ||
    			this instanceof TableFormatFunctionDef ||
    			this instanceof TemplateFunctionDef)
    	{
			propDefs.add(new PropertyDef("ignore-errors", PropertyDef.BOOLEAN, false, false, this instanceof GetGroupDataFunctionDef));
    	}
		propDefs.add(new PropertyDef("suppress-validation", PropertyDef.BOOLEAN, false, false, false));
		propDefs.add(new PropertyDef("clear-cache-on-exit", PropertyDef.BOOLEAN, false, false, false));
		// disabled takes exactly one of "off" or "pass-through" and starts at "off".
		propDefs.add(new SingleOptionPropertyDef("disabled", false, false, "off", new HashSet<String>(Arrays.asList("off","pass-through"))));
		propDefs.add(new PropertyDef("pre-execution", PropertyDef.PLAIN_TEXT, false, false));
		propDefs.add(new PropertyDef("post-execution", PropertyDef.PLAIN_TEXT, false, false));
		propDefs.add(new PropertyDef("suppress-output", PropertyDef.BOOLEAN, false, false, false));
	}
	
	
	
	/**
	 * Returns information about the specified property 'name'.
	 * @param name the name of the property.
	 * @return the property def for the specified property, or null
	 * if the name is not a valid property.
	 */
	public PropertyDef getProperty(String name)
	{
		// Linear scan by name that stops at the first definition whose name equals the argument.
		for (PropertyDef pd : propDefs)
		{
			if (pd.getName().equals(name)) {
				return pd;
			}
		}
		return null;
	}
	
	
	/**
	 * returns the name.
	 * @return a String.
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Returns the set of PropertyDef objects.
	 * @return a Set&lt;PropertyDef&gt;
	 */
	public Set<PropertyDef> getProperties()
	{
		return propDefs;
	}
	

	/**
	 * Validates that a new "properties" collection contains every
	 * promptable property of the function.
	 * @deprecated
	 */
	@Deprecated()
	public boolean validate(@SuppressWarnings("rawtypes") Map props)
	{
		// Non-promptable properties are skipped; the first promptable name missing from the map
		// ends the scan with false, and a definition with no promptable properties always passes.
		boolean hasReqd = true;
		for (PropertyDef propDef : propDefs)
		{
			if (!propDef.isPromptable()) {
				continue;
			}

			if (!props.containsKey(propDef.getName())) {
				hasReqd = false;
				break;
			}
		}
		return hasReqd;
	}
	
	/**
	 * @return Returns the transformations.
	 */
	public Set<FunctionTransformation> getTransformations()
	{
		return transformations;
	}

	/**
	 * Validates that all the inputs to a function are as expected.
	 * @return validation messages for unsupported inputs, or an empty
	 * collection if the inputs are supported.
	 */
	@SuppressWarnings("unchecked")
	public Collection<ValidationMessage> validateInputs(Function func)
	{
		// Must run first, because it fills acceptedTypeLists and the input count bounds that every
		// check below reads.
		initValidation();
		List<Function> inputs = func.getInputs();
		List<List<Class<? extends Data>>> inputTypeLists = FunctionUtils.getInputTypeLists(inputs);
		
		// See if one of the combinations of inputs matches this function
		Set<List<Class<? extends Data>>> typeListIntersection = 
				new HashSet<List<Class<? extends Data>>>(acceptedTypeLists);
		
		// Works on a copy so that acceptedTypeLists keeps its content; afterwards the copy holds
		// those candidate input lists that fit some accepted list.
		createIntersect(typeListIntersection, inputTypeLists);
		// A definition with no transformations accepts only a function with no inputs.
		if (!typeListIntersection.isEmpty() || (acceptedTypeLists.isEmpty() && inputs.isEmpty())) {
			return Collections.emptyList();
		}
		
		Collection<ValidationMessage> messages = new ArrayList<ValidationMessage>();
		
		// maxInputCount is 0 when there are no accepted lists or all of them are empty, so any
		// input is an error here.
		if (maxInputCount == 0) {
			messages.add(new ValidationMessage(EventMessage.Type.ERROR, "This function does not support inputs.", func));
			return messages;
		}
		
		// With one accepted list the message spells it out, e.g. "[Series]" for a definition with
		// only that transformation; the trailing comma is overwritten by the closing bracket.
		if (acceptedTypeLists.size() == 1)
		{
			StringBuilder sb = new StringBuilder("Only inputs returning this list of data types are supported: [");
			for (Class<? extends Data> dataClass : acceptedTypeLists.iterator().next()) {
				sb.append(dataClass.getSimpleName()).append(',');
			}
			sb.setCharAt(sb.length()-1, ']');
			messages.add(new ValidationMessage(EventMessage.Type.ERROR, sb.toString(), func));
			
			return messages;
		}
		
		// See if the # of inputs is OK
		if (inputs.size() < minInputCount ||  inputs.size() > maxInputCount)
		{
			// ChoiceFormat picks " input." for counts below 2 and " inputs." for 2 or more, so min
			// = max = 2 reads "exactly 2 inputs.".
			ChoiceFormat format = new ChoiceFormat(new double[]{1,2}, new String[] {" input.", " inputs."});
			if (minInputCount == maxInputCount)
				messages.add(new ValidationMessage(EventMessage.Type.ERROR, "This function requires exactly " + minInputCount + format.format(minInputCount), func));
			else
				messages.add(new ValidationMessage(EventMessage.Type.ERROR, "This function requires between " + minInputCount + " and " + maxInputCount + " inputs.", func));
			return messages;
		}
		
		// Reached only with several accepted lists of one class each; the message names the first
		// class of each list in set order, e.g. "Series,SeriesArray", after the trailing comma is
		// dropped.
		if (minInputCount == 1 && maxInputCount == 1)
		{
			StringBuilder sb = new StringBuilder("Only one input returning one of these data types is supported: ");
			for (List<Class<? extends Data>> typeList : acceptedTypeLists) {
				sb.append(typeList.get(0).getSimpleName()).append(',');
			}
			sb.deleteCharAt(sb.length()-1);
			messages.add(new ValidationMessage(EventMessage.Type.ERROR, sb.toString(), func));
			return messages;
		}
		
		// A single candidate list of the actual inputs can be shown as one bracketed list; with
		// several, a generic message is used.
		if (inputTypeLists.size() == 1)
		{
			StringBuilder sb = new StringBuilder("Inputs returning this list of data types are not supported: [");
			for (Class<? extends Data> dataClass : inputTypeLists.get(0)) {
				sb.append(dataClass.getSimpleName()).append(',');
			}
			sb.setCharAt(sb.length()-1, ']');
			messages.add(new ValidationMessage(EventMessage.Type.ERROR, sb.toString(), func));
			
		}
		else
			messages.add(new ValidationMessage(EventMessage.Type.ERROR, "These inputs are not supported.", func));
		
		return messages;
	}

	/**
	 * Leaves in first the lists from second that match some list in first of the same length,
	 * class by class. A Data.class entry in either list matches any class.
	 */
	private void createIntersect(Set<List<Class<? extends Data>>> first, List<List<Class<? extends Data>>> second)
	{
		Set<List<Class<? extends Data>>> ret = new HashSet<List<Class<? extends Data>>>();
		
		for (List<Class<? extends Data>> f2 : second)
		{
			for (List<Class<? extends Data>> f1 : first)
			{
				// Lists of different lengths never match; an equal-length pair matches when every
				// position is equal or either side is Data.class, so an input list [Data] fits an
				// accepted [Series].
				boolean matched = f1.size() == f2.size();
				if (matched)
				{
					for (int i=0; i<f1.size(); i++) 
					{
						Class<? extends Data> f1c = f1.get(i);
						Class<? extends Data> f2c = f2.get(i);
						matched = f1c == Data.class || f2c == Data.class || f1c.equals(f2c);
						if (!matched) break;
					}
				}
				// One match is enough to keep f2, so each input list is added at most once.
				if (matched)
				{
					ret.add(f2);
					break;
				}
			}
		}
		// Replaces the contents of first in place, which is why the caller passes a copy.
		first.clear();
		first.addAll(ret);
	}

	/**
	 * Synchronized together with the null check, so concurrent validations build the cached lists
	 * and bounds once.
	 */
	private synchronized void initValidation()
	{
		if (acceptedTypeLists != null) {
			return;
		}
		acceptedTypeLists = new HashSet<List<Class<? extends Data>>>(transformations.size());
		for (FunctionTransformation xform : transformations)
		{
			acceptedTypeLists.add(xform.getInputClasses());
		}
		for (List<Class<? extends Data>> typeList : acceptedTypeLists)
		{
			// Example: lists of sizes 0 and 1 give minInputCount 0 and maxInputCount 1.
			int size = typeList.size();
			if (size < minInputCount) {
				minInputCount = size;
			}
			if (size > maxInputCount) {
				maxInputCount = size;
			}
		}
		// True only when there were no transformations, because both bounds then stay at their
		// starting values.
		if (minInputCount > maxInputCount) {
			minInputCount = 0;
			maxInputCount = 0;
		}
	}


	public String getDeprecationMessage() {
		return null;
	}

}
