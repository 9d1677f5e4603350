/*
 * Selects series by name from a SeriesArray input. evaluateEx turns the "instance" property into a
 * list of names, and "format" decides whether templates are expanded. filter then keeps the series
 * whose names match, or with include false those that do not, and returns one Series or a
 * SeriesArray depending on "toseries". filter also records every series name in possibleValues,
 * which getRuntimeRequirements offers as choices for the instance property. Those choices
 * therefore exist only after an evaluation has run.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class InstanceFilterFunction extends SimpleFunction {
	
	public static final String INSTANCE = "instance";
	public static final String TOSERIES = "toseries";
	public static final String INCLUDE = "include";
	public static final String REGEX_COMPARE = "regex-compare";
	public static final String FORMAT = "format";
	public static final String FORMAT_SIMPLE = "simple";
	public static final String FORMAT_RAW = "raw";
	public static final String FORMAT_ALL[] = { FORMAT_SIMPLE, FORMAT_RAW };

	// Used at runtime by getRuntimeRequirements to dynamically create an options list for simple-mode compiles
	private Set<String> possibleValues = new TreeSet<String>();

	public InstanceFilterFunction(List<Function> inputs, Map<String,PropertyDef> props, FunctionDef def) {
		super(inputs,props,def);
	}

	
	@Override
	public Data evaluateEx(Map context) throws EvaluationException {
		String formatValue = getPropString(FORMAT, context);	
		Object instvals = getPropObject(INSTANCE, context);		
		List<String> instances;

		Map<String, Object> params = new HashMap<String, Object>(); 
		params.putAll(context);
		if(formatValue.equalsIgnoreCase(FORMAT_SIMPLE)) { 
			if(instvals instanceof String) {
				  // A backslash-escaped comma plus any following spaces becomes a plain comma, so
				  // "a\, b" becomes "a,b" and is then split on commas.
				  instvals = ((String)instvals).replaceAll("[\\\\],[\\s]*", ",");
				  String instvalsStr = (String) instvals;
				  if(instvalsStr.contains(",")) {
					  instances = Arrays.asList(StringUtils.parseNamedListAndApplyTemplate(instvalsStr, ",", "", params));
				  } else {
					  String tempVal = StringUtils.applyTemplate(instvalsStr, "", params);
					  instances = Arrays.asList(new String[]{tempVal});
				  }
			}else if(instvals instanceof AnObject){// when instvals is an object, use its name
				instances = Arrays.asList(new String[]{((AnObject) instvals).getName()});
			}
			else {
				instances = Arrays.asList((String[])instvals); // should be a String[]
			}

		} else { // raw -- We don't care if it was an array or single value -- just template whatever we get
			if(instvals instanceof String[]) {
				instances = Arrays.asList((String[])instvals);
			}
			else{
				// A string here is split on commas and templated; an array is used unchanged.
				instances = Arrays.asList(StringUtils.parseNamedListAndApplyTemplate ((String)instvals, ",", "", params));
			}
		}
		
		// When no instance is set on this rule, or it is driven by an iterator, the instance list
		// is rebuilt from the runtime values
		String firstVal = "";
		if(instances!=null && instances.size()>0) {
			firstVal = instances.get(0);
		} 

		String instanceValue = (String) this.getPropertyValue(INSTANCE);
		// If no value is stored on the rule, or the first name is "$iterator", the list is rebuilt
		// from the runtime value. In simple format instvals has already had its escaped commas
		// replaced.
		if(instanceValue == null || firstVal.equals("$iterator") ) {
			PropertyDef valuesPropDef = props.get(INSTANCE);
			
			// A lone "<discover>" entry yields an empty list, which filter treats as "take the
			// first series"; any other array is copied entry by entry. getRuntimeRequirements may
			// set the MULTISELECT type.
			if(valuesPropDef.getType()==PropertyDef.MULTISELECT && instvals instanceof String[]) { // iter value in a normal filter
				String itvals[] = (String []) instvals;
				instances = new ArrayList<String>();
				if(itvals.length!=1||!itvals[0].equals("<discover>")) {
					for(int i=0; i<itvals.length; i++) {
						instances.add(itvals[i]);
					}
				}	
			} else if(instvals.equals("<discover>")) {
				instances = new ArrayList<String>();
			}
			else if(instvals instanceof String){ // let runtime DAG do the discover - but still supply lists if available
				instances = Arrays.asList(StringUtils.parseNamedList((String) instvals));
			} else if(instvals instanceof String[]) { // let runtime DAG do the discover - but still supply lists if available
				instances = Arrays.asList((String[]) instvals);
			}
		}
		

		return filter(context, instances, inputs.get(0).evaluate(context,getViewLogger()));
	}

	@Override
	public String getName() {
		return "instance-filter";
	}


	@Override
	public Collection<? extends Class<? extends Data>> getResultType() {
		// When toseries is set, true gives a Series and false gives a SeriesArray, matching the
		// definition's two transformations.
		Boolean toseries = (Boolean)getPropertyValue("toseries");
		if(toseries!=null) {
			return toseries ? Collections.singleton(Series.class) : Collections.singleton(SeriesArray.class);
		} else {
			return super.getResultType();
		}
	}
	
	/**
	 * With regex-compare, values are regular expressions tested with String.matches, which must
	 * match the whole name: "cpu.*" matches "cpu0" but "cpu" does not.
	 */
	private Data filter(Map context, List values, Data metric) throws EvaluationException {
		boolean toseries = getPropBoolean(TOSERIES, context);
		boolean include = getPropBoolean(INCLUDE, context);
		boolean regexCompare = getPropBoolean(REGEX_COMPARE, context);		

		
		if(metric instanceof SeriesArray) {
			List seriesList = ((SeriesArray)metric).getItems(); 
			Data result = null;
					
			if(toseries) { 
				result = new Series(metric.getName());
				((Series) result).setUnits(((SeriesArray)metric).getUnits());
				
			} else {
				result = new SeriesArray(metric.getName());
			}
			result.setAttributes(metric);
			// This set is rebuilt on every call, so it holds only the names from the latest input,
			// sorted and without duplicates.
			possibleValues = new TreeSet<String>();

			for(int i =0;i <seriesList.size();i++){
				Series s = (Series)seriesList.get(i);
				String name = s.getName();
				possibleValues.add(name);
			}	
				
				
			// If the list is empty then return the first series		
			if(values.size()==0) {
				if(toseries) {
					((Series) result).setSeries(((Series)seriesList.get(0)).getValues());					
				} else {
					((SeriesArray)result).add((Series)seriesList.get(0));
				}
				
				return(result);
			}

			boolean matched =false;

			for(int i=0; i < seriesList.size(); i++) {
				
				Series s = (Series) seriesList.get(i);
				String name = s.getName();
				// Each series starts at !include and flips to include on its first matching value.
				// With series cpu0 and cpu1 and values ["cpu0"], include true keeps cpu0 and
				// include false keeps cpu1.
				boolean addToResult = !include;

				for(int j=0; j < values.size(); j++) {
					
					if(regexCompare) {
						if(name.matches((String)values.get(j))) {
							addToResult = include;
							break;
						} 
					} else if(name.equals((String)values.get(j))) {
						addToResult = include;
						break;
					}		
					
				}
        	   
				if(addToResult) {
					matched= true;
					// In toseries mode the first kept series is returned at once, and later series
					// are not examined.
					if(toseries) {
						((Series) result).setSeries(s.getValues());
						((Series) result).setObjects(s);
						return(result);
					} else {
						((SeriesArray)result).add(s);
					}        	   
				}
			}

			// If nothing matched, a set instance property gives a Series named "empty"; otherwise
			// the first input series is used as a fallback.
			if(!matched) {
				if(getPropString(INSTANCE,context)!=null) {
					return new Series("empty");
				}
				Series firstSeries = ((Series)seriesList.get(0));
				if(toseries) {
					((Series)result).setSeries(firstSeries.getValues());
					((Series)result).setObjects(firstSeries);
				} else {
					((SeriesArray) result).add(firstSeries);
				} 
			}
			
			return(result);
		} else {
			throw new EvaluationException(this,"Unsupported input combination");
		}
	}
	
	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String,Object> context) { 
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);
		PropertyDef pd = props.get(INSTANCE);
		String format = (String) this.getPropertyValue(FORMAT); 
		boolean toseries = (Boolean) this.getPropertyValue(TOSERIES); 
		if(ret.contains(pd)) {
			// The change is made on the shared PropertyDef in props, so evaluateEx sees the new
			// type at its MULTISELECT check.
			if(pd.getPropertyValue()==null) { // don't process if it was passed in as a property value
				if(format.equalsIgnoreCase(FORMAT_SIMPLE)) {
					if(toseries) {
						pd.setType(PropertyDef.SELECT);
					} else {
						pd.setType(PropertyDef.MULTISELECT);
					}
					
					// Before any evaluation possibleValues is empty, so "<discover>" is the only
					// option, and evaluateEx turns it into an empty list.
					if(possibleValues.size()==0) {
						Set discover = new TreeSet();
						discover.add("<discover>");
						pd.setOptions(discover);
					} else {
						pd.setOptions(possibleValues);
					}
					
					ret.add(pd);
				} else {
					// Raw format takes free text, which evaluateEx splits on commas and templates.
					pd.setType(PropertyDef.STRING);
					ret.add(pd);
				}
			}
		}
		return ret;
	}
	
}
