/*
 * Filters numeric data against a limit. For a series it keeps the points on the chosen side of the
 * limit, and it can require them to form runs of consecutive intervals. For category data it keeps
 * the cells on the chosen side and drops the columns that end up empty. processData resolves the
 * limit (expanded as a template), the include direction and the consecutive count, then branches
 * on the input kind. processSeries does the series work, including limits written as the mean plus
 * or minus one to three standard deviations. getRuntimeRequirements fills in the include choices
 * while that property is still required.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math.stat.descriptive.moment.Mean;
import org.apache.commons.math.stat.descriptive.moment.StandardDeviation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThresholdFilterFunction extends SimpleFunction {
	
	
	
	final private static Logger logger = LoggerFactory.getLogger(ThresholdFilterFunction.class) ;
	
	
	public static final String LIMIT = "limit";
	public static final String CONSECUTIVE = "consecutive";
	public static final String INCLUDE = "include";
	public static final String INCLUDE_ABOVE = "above";
	public static final String INCLUDE_BELOW = "below";
	public static final String[] INCLUDE_TYPES = { INCLUDE_ABOVE, INCLUDE_BELOW };

	public ThresholdFilterFunction(List<Function> inputs,
			Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
		return "threshold-filter";
	}

	@Override
	protected Data processData(Map context, Data data)
			throws EvaluationException {
	
		String limit = getPropString(LIMIT, context);
		// The template map holds the data under "data", then every context entry, then the
		// top-level object under its type name. A context key also named "data" replaces the input
		// data.
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("data", data);
		p.putAll(context);
		AnObject topLevelObj = data.getTopLevelObject();
		if (topLevelObj !=null) {
			p.put(topLevelObj.getType().getName(), topLevelObj);
		}
		limit = StringUtils.applyTemplate(limit, "", p);
		
		
		String include = getPropString(INCLUDE, context);
		if (include == null) {
			include = (String) getPropertyValue(INCLUDE);
		}
		// Any include text other than "above" (ignoring case) selects the below side.
		boolean above = include.equalsIgnoreCase(INCLUDE_ABOVE);
	
		Integer con =  getPropInteger(CONSECUTIVE, context);

		Data result = null;
		if (data instanceof Series) {
			result = processSeries(limit, above, con, (Series)data);
		} else if (data instanceof CategoryData) {
			result = new CategoryData(data.getName());
			DefaultCategoryDataset ds = ((CategoryData)data).getCategory();
			DefaultCategoryDataset newds = new DefaultCategoryDataset();
			List<Double>unusedColumns = new ArrayList<Double>();
			// A zero is placed in a temporary row for every column. This makes newds keep all of
			// the input's column keys in the same order, so the index-based removal further down
			// matches the source column indices.
			for (int i=0;i<ds.getColumnCount(); i++) {
				newds.addValue(0, "@@TEMP@@", ds.getColumnKey(i));
				unusedColumns.add((double) i);
			}
			// In this branch a limit that does not parse as a number falls back to 80. The
			// standard-deviation forms are only understood by processSeries.
			double limval = 80;
			try {
				limval = Double.parseDouble(limit);
			} catch (Exception e) {
				// keep the default limit
			}
			Set<Double> matchingColumns = new HashSet<Double>();
			for (int i=0;i<ds.getRowCount(); i++) {
				for (int j=0;j<ds.getColumnCount(); j++) {
					Number value = ds.getValue(i, j);
					
					if (value !=null) {
						// The category test is strict for above (>) and inclusive for below (<=).
						// With limit 80, a value of 80 is dropped by above and kept by below.
						if ((value.doubleValue() > limval && above) || (value.doubleValue() <= limval && !above)) {
							newds.addValue(value, ds.getRowKey(i), ds.getColumnKey(j));
							matchingColumns.add((double)j);
						}
					}
				}
			}
			//if any columns exist, the temp row was added and can now be removed
			if (ds.getColumnCount() > 0) {
				newds.removeRow("@@TEMP@@");
			}
			//if any rows exist, then we ensure that all columns that were unused are removed
			if (ds.getRowCount() > 0) {
				// Columns are removed from the highest index down, so each removal leaves the
				// lower indices still to be removed in place. For example, with unused columns 1
				// and 3, column 3 goes first and column 1 stays at index 1.
				unusedColumns.removeAll(matchingColumns);
				Collections.sort(unusedColumns);
				Collections.reverse(unusedColumns);
				for (Double column: unusedColumns) {
					newds.removeColumn(column.intValue());
				}
			}
			((CategoryData)result).set(newds);
			
		} else {
			throw new EvaluationException(this, "Unsupported input combination");
		}
		
		
		
		
		// The filtered result takes over the input's attributes.
		result.setAttributes(data);
		
		return result;

	}

	private Series processSeries(String limit, boolean above, Integer con,
			Series series) throws EvaluationException {
		XYSeries xyseries = series.getValues();
		
		XYSeries newSeries = new XYSeries(series.getName(), true, false);
		double limitval = 80;
		
		// A missing or blank limit is treated as 0.
		if (limit == null || limit.trim().length() == 0 ) {
			limit = "0";
		}
		try {
			limitval = Double.parseDouble(limit);
		} catch (Exception e) {
			// Only limits that start with + or - and end with S reach the statistics. A string
			// such as "+4S" passes this test but matches none of the six cases, so the limit stays
			// at 80.
			if ((limit.startsWith("+") || limit.startsWith("-")) && limit.endsWith("S")) {
				// The mean and standard deviation are computed over the unfiltered series' values.
				double[] values = DataUtils.getOrderedValues(xyseries);
				Mean m = new Mean();
				double mean = m.evaluate(values);
				StandardDeviation sd = new StandardDeviation();
				double sdval = sd.evaluate(values);
				if (limit.equalsIgnoreCase("+1S")) {
					limitval = mean+sdval;
				} else if (limit.equalsIgnoreCase("+2S")) {
					limitval = mean+(2*sdval);
				} else if (limit.equalsIgnoreCase("+3S")) {
					limitval = mean+(3*sdval);
				} else if (limit.equalsIgnoreCase("-1S")) {
					limitval = mean-sdval;
				} else if (limit.equalsIgnoreCase("-2S")) {
					limitval = mean-(2*sdval);
				} else if (limit.equalsIgnoreCase("-3S")) {
					limitval = mean-(3*sdval);
				}
			} else {
				logger.warn(e.getMessage());
				logger.debug("", e);
				throw new EvaluationException(this, limit + " is invalid for limit property for " + getName() + " function");
			}
		}
		
		for (int i=0;i<xyseries.getItemCount(); i++) {
			double value = xyseries.getY(i).doubleValue();
			// Unlike the category branch, the series test is inclusive in both directions, so a
			// point equal to the limit is kept whether above or below is chosen.
			if (above && value >=limitval)
				newSeries.add(xyseries.getDataItem(i));
			else if (!above && value <= limitval) {
				newSeries.add(xyseries.getDataItem(i));
			}
		}
		Series result = null;
		if (con != null && con > 1) {
			//determine default interval size
			long ivlsize=Long.MAX_VALUE;
			for (int i=0;i<xyseries.getItemCount()-1; i++) {
				long ivlspan = xyseries.getX(i+1).longValue()-xyseries.getX(i).longValue();
				if (ivlspan < ivlsize)
					ivlsize = ivlspan;
			}
			int cons_ivls = con.intValue();
			XYSeries consValues = new XYSeries(series.getName(), true, false);
			// count is the length of the current run of adjacent kept points that begins at index
			// start. When count reaches con, the whole run is copied; each later point in the run
			// is added on its own. Example: con 3, kept x values 0,1,2,3,5, interval 1. At i=1 the
			// points 0,1,2 are copied; at i=2 the point 3 is added; the gap of 2 at i=3 resets the
			// run. The result is 0,1,2,3.
			int count=1;
			int start = 0;
			for (int i=0;i<newSeries.getItemCount()-1; i++) {
				long span = newSeries.getX(i+1).longValue()-newSeries.getX(i).longValue();
				if (span<=ivlsize) {
					count++;
					if (count == cons_ivls) {
						for (int j=start;j<start+count; j++) {
							consValues.add(newSeries.getX(j), newSeries.getY(j));
						}
					} else if (count > cons_ivls) {
						consValues.add(newSeries.getX(start+count-1),newSeries.getY(start+count-1));
					}
				} else {
					count=1;
					start = i+1;
				}				
			}
			result = new Series(consValues);
		} else {
			result = new Series(newSeries);
		}
		result.setAttributes(series);
		
		return result;
	}
	

	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);
		// When include is still among the properties required at run time, its default value is
		// replaced by a sorted set of the two include names.
		PropertyDef includeProp = props.get(ThresholdFilterFunction.INCLUDE);
		if (ret.contains(includeProp)) {
			includeProp.setDefaultValue(new TreeSet<String>(Arrays.asList(ThresholdFilterFunction.INCLUDE_TYPES)));
		}
		return ret;
	}

}
