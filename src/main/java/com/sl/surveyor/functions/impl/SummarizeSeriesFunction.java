package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Grouping;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupProxy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.MathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

/**
 * Summarizes multiple series into one
 *
 */
public class SummarizeSeriesFunction extends SimpleFunction {
    /**
     * Group-by values "system" and "date" are offered as constants; any other property name is
     * also passed through to SeriesArray.groupBy.
     */
    private static final Logger logger = Logger.getLogger(SummarizeSeriesFunction.class);
    
    public static final String TYPE_PROP = "type";
    public static final String GROUP_BY = "group-by";
    public static final String LEVEL = "level";
    
    public static final String GROUP_SYSTEM = "system";
    public static final String GROUP_DATE = "date";

    /**
     * ORDER takes, at each X, the value of the first series in list order that has a point there.
     * COUNT is the number of series with a point at that X.
     */
    public static enum Type {
        AVERAGE, TOTAL, MINIMUM, MAXIMUM, COUNT, ORDER, STDDEV
    }
	
	/**
	 * Constructor
	 */
    public SummarizeSeriesFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    @SuppressWarnings("rawtypes")
	@Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        return summarize(getInputs(), evalContext);
    }

    /* (non-Javadoc)
     * @see com.sl.surveyor.functions.Function#getResultType()
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        // This must agree with the branch taken in summarize. No grouping, or "group" with level
        // null or at most 0, gives one Series; anything else gives a SeriesArray.
        String groupBy = (String) getPropertyValue(GROUP_BY);
        Integer level = (Integer) getPropertyValue(LEVEL);
        if (groupBy == null || (groupBy.equals("group") && (level == null || level <= 0))) {
            return Collections.singleton(Series.class);
        }
        return Collections.singleton(SeriesArray.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        List<Function> inputs = getInputs();
        if (inputs.isEmpty()) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " must have at least one input.", this));
        }
        else {
            // An input passes if its result types include Series, the generic Data, or any Array
            // subtype. The first failing input stops the scan, and only one warning is added.
            boolean allInputsValid = true;
            for (Function input : inputs) {
                Collection<? extends Class<? extends Data>> resultTypeSet = input.getResultType();
                if (!resultTypeSet.contains(Series.class) && !resultTypeSet.contains(Data.class)) {
                    boolean arrayFound = false;
                    for (Class<? extends Data> dataType : resultTypeSet) {
                        if (Array.class.isAssignableFrom(dataType)) {
                            arrayFound = true;
                            break;
                        }
                    }
                    if (!arrayFound) {
                        allInputsValid = arrayFound;
                        break;
                    }
                }
            }
            if (!allInputsValid) {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, "All inputs of " + getName() + " must be Series or Arrays.", this));
            }
        }
    }

    @Override
    public String getName() {
        return "summarize-series";
    }

    /**
     * Flattens nested arrays depth-first into cumulative. Data that is neither Series nor Array
     * adds no item but still overwrites the attributes. For an Array, its own attributes are set
     * after its items, so the outer array's attributes win.
     */
    private void getAllSeries(Data input, SeriesArray cumulative) {
        if (input instanceof Array) {
            Array array = (Array) input;
            for (int i = 0; i < array.getSize(); i++) {
                getAllSeries(array.getItems().get(i), cumulative);
            }
        }
        else if (input instanceof Series) {
            cumulative.addItem(input);
        }
        // Preserve the attributes of the input data, so that a "placeholder" empty series
        // can still keep legend/series names in the UI
        cumulative.setAttributes(input);
    }

    /**
	 * Summarizes the data from the inputs, optionally grouped into several series
	 *
	 * @param inputs List of input Functions
	 * @param evalContext The evaluation context
	 * 
	 * @throws EvaluationException Thrown if there is an evaluation error
	 * @throws NoMatchingDataException Thrown if there is no matching data 
	 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private Data summarize(List<Function> inputs, Map evalContext) throws EvaluationException {
        Data ret = null;
        SeriesArray allSeries = null;
        Data firstInput = null;
        try {
            // The first input is evaluated on its own so that a lone SeriesArray can be used
            // directly. If it fails, firstInput stays null and the remaining inputs are still
            // evaluated.
            firstInput = inputs.get(0).evaluate(evalContext, getViewLogger());
        } catch (EvaluationException e) {
            // A failure caused by interruption is rethrown so cancellation propagates. Every other
            // failure is only logged.
            if (e.getCause() instanceof InterruptedException) {
                throw e;
            }
            if (logger.isDebugEnabled()) {
                HashMap<String, Object> evalContextCopy = null;
                // The context is cloned only to hide "__variables" in the log line, so the map
                // passed to later inputs is untouched. The cast requires evalContext to be a
                // HashMap.
                evalContextCopy = ((HashMap<String, Object>) ((HashMap) evalContext).clone());
                evalContextCopy.remove("__variables");
                logger.debug("Problem evaluating input: " + e.getMessage() + "\n          evalContext : " + evalContextCopy);
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                HashMap<String, Object> evalContextCopy = null;
                evalContextCopy = ((HashMap<String, Object>) ((HashMap) evalContext).clone());
                evalContextCopy.remove("__variables");
                logger.debug("Problem evaluating input: " + e.getMessage() + "\n          evalContext : " + evalContextCopy);
            }
        }
        // A single SeriesArray input is used as it is, not copied into a new array.
        if (inputs.size() == 1 && firstInput instanceof SeriesArray) {
        	allSeries = (SeriesArray) firstInput;
        }
        else {
	        allSeries = new SeriesArray("summ-series");
            if (firstInput != null) {
                getAllSeries(firstInput, allSeries);
            }
            for (int i = 1; i < inputs.size(); i++) {
                Data data = null;
                try {
                    data = inputs.get(i).evaluate(evalContext, getViewLogger());
                } catch (EvaluationException e) {
                    if (e.getCause() instanceof InterruptedException) {
                        throw e;
                    }
                    if (logger.isDebugEnabled()) {
                        HashMap<String, Object> evalContextCopy = null;
                        evalContextCopy = ((HashMap<String, Object>) ((HashMap) evalContext).clone());
                        evalContextCopy.remove("__variables");
                        logger.debug("Problem evaluating input: " + e.getMessage() + "\n          evalContext : " + evalContextCopy);
                    }
                    // A failing input is skipped and the remaining inputs still contribute.
                    continue;
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        HashMap<String, Object> evalContextCopy = null;
                        evalContextCopy = ((HashMap<String, Object>) ((HashMap) evalContext).clone());
                        evalContextCopy.remove("__variables");
                        logger.debug("Problem evaluating input: " + e.getMessage() + "\n          evalContext : " + evalContextCopy);
                    }
                    continue;
                }

                getAllSeries(data, allSeries);
            }
        }
        
        String groupBy = (String) getPropertyValue(GROUP_BY);
        // "platform", in any case, is an alias for the "platformType" property.
        if (groupBy != null && groupBy.equalsIgnoreCase("platform")) {
            groupBy = "platformType";
        }
        Integer level = (Integer) getPropertyValue(LEVEL);
        if (groupBy == null || (groupBy.equals("group") && (level == null || level <= 0))) {
            if (allSeries.hasData()) {
                ret = summarizeSeriesArray(allSeries);
            }
            else {
                // The function's own allow-empty property takes precedence over the context value.
                // If both are null or false, empty input throws NoMatchingDataException. The
                // property must be defined, since get() is dereferenced directly.
                Boolean allowEmpty = (Boolean) props.get("allow-empty").getPropertyValue();
                if (allowEmpty == null) {
                    allowEmpty = (Boolean) evalContext.get("allow-empty");
                }
                if (allowEmpty == null || allowEmpty == false) {
                    throw new NoMatchingDataException(this);
                }
                // We are basically creating an empty series from the attributes of the (empty but non-null) input
                ret = new Series("");
                ret.setAttributes(allSeries);
            }
        }
        else {
            SeriesArray result = new SeriesArray(allSeries.getName() + " grouped-by " + groupBy);
            Grouping grouping = allSeries.groupBy(groupBy);
            if (groupBy.equals("group")) {
                // Grouping by "group" requires the collected array's object to be an AnGroup,
                // which serves as the top of the hierarchy.
                AnGroup anGroup = (AnGroup) allSeries.getObject();
                AnGroupProxy anGroupProxy = new AnGroupProxy(anGroup.getId(), null, App.getGroups());
                grouping = regroupByLevel(grouping, anGroupProxy, level);
            }
            for (Object groupByValue : grouping.getKeys()) {
                SeriesArray groupedSeries = new SeriesArray(groupByValue.toString());
                if (logger.isInfoEnabled())
                    logger.info("------>group is " + groupByValue + " with " + grouping.get(groupByValue).getItems().size() + " items.");
                groupedSeries.add(grouping.get(groupByValue).getItems());
                // Each group's array takes its attributes from its first series.
                Data firstItem = groupedSeries.getItems().get(0);
                groupedSeries.setAttributes(firstItem);
                Series summSeries = summarizeSeriesArray(groupedSeries);
                summSeries.setName(getSeriesName(groupByValue.toString(), summSeries));
                result.add(summSeries);
                // Both of these are rewritten on every pass, so "group-name" ends up holding the
                // last key in iteration order.
                result.setAttributes(allSeries);
                // Setting group name into the SeriesArray
                result.setProperty("group-name", groupByValue.toString());
            }
            ret = result;
        }
        // Applies to both the single series and the grouped array.
        ret.setName(getSeriesName(null, ret));
        return ret;
    }

    /**
     * Given a grouping based on groups, this method regroups it by groups at a given level. The level indicates
     * "steps down" the hierarchy from the top group. As an example, if the level is 1, the grouping will be by
     * the children of the top group, each collecting the series of all its descendants.
     *
     * @param grouping The original grouping
     * @param topObj The top group
     * @param level Number of steps down the hierarchy
     *
     * @return The new grouping
     */
    private Grouping regroupByLevel(Grouping grouping, AnGroupProxy topObj, int level) {
        // First create the new groupings
        Map<AnGroup, Map<AnObject, Series>> groupToGrouping = new HashMap<>(); // AnObject is AnGroup or AnSystem
        // Each group at the requested level collects the series of itself and of all its
        // descendants. A series reached through several paths is kept only once per object.
        Collection<AnGroup> groupingGroups = getDescendantGroups(topObj, level);
        for (AnGroup groupingGroup : groupingGroups) {
            // Collect all systems and groups under this group
            // Remember to include the current node as well.
            Collection<AnObject> descendants = groupingGroup.getDescendants(ObjectType.GROUP, true, false);
            // The group itself is added so that series attached directly to it are included.
            descendants.add((AnObject) groupingGroup);
            // Collect all the Series in the original grouping
            for (AnObject descendant : descendants) {
                Grouping origSeriesGrouping = grouping.get(descendant);
                // Place them in the corresponding objectGrouping
                Map<AnObject, Series> newSeriesGrouping = groupToGrouping.get(groupingGroup);
                if (newSeriesGrouping == null) {
                    newSeriesGrouping = new HashMap<>();
                    groupToGrouping.put(groupingGroup, newSeriesGrouping);
                }
                for (Series series : origSeriesGrouping.getItems()) {
                    // The first series found for an object is kept, and later ones are ignored.
                    if (newSeriesGrouping.get(series.getObject()) == null) { // Could exist if the result of duplicate paths to the leaf
                        newSeriesGrouping.put(series.getObject(), series);
                    }
                }
            }

        }
        // Lastly create the new grouping, mapping the group to a new Grouping directly (instead of using just an object)
        // This is to re-use the existing summarization logic
        Map<Object, Grouping> objToGrouping = new TreeMap<>();
        for (Map.Entry<AnGroup, Map<AnObject, Series>> entry : groupToGrouping.entrySet()) {
            objToGrouping.put(entry.getKey(), new Grouping(new ArrayList<Series>(entry.getValue().values())));
        }
        return new Grouping(objToGrouping);
    }

    /**
     * The descendant groups of the descendant groups, until a given level
     *
     * @param parentGroup The group to start from
     * @param level Number of steps down the hierarchy
     *
     * @return The groups at the given level
     */
    private Collection<AnGroup> getDescendantGroups(AnGroupProxy parentGroup, int level) {
        // The HashSet merges groups that are reachable from more than one parent.
        Collection<AnGroup> descendantGroups = new HashSet<>();

        if (level == 0) {
            descendantGroups.add(parentGroup);
        }
        else { // Level 1 or more
            Collection<AnObject> descendants = parentGroup.getDescendants(ObjectType.GROUP, false, false);
            if (level == 1) {
                for (AnObject descendant : descendants) {
                    descendantGroups.add((AnGroup) descendant);
                }
            }
            else { // level > 1
                for (AnObject descendant : descendants) {
                    // Recursing requires each descendant to be an AnGroupProxy. For example, level
                    // 2 returns the descendants of each level-1 group.
                    descendantGroups.addAll(getDescendantGroups((AnGroupProxy) descendant, level - 1));
                }
            }
        }
        return descendantGroups;
    }

    /**
	 * Summarizes a list of series using the current function type.
	 *
	 * @param ms The input series
	 * 
	 * @return Series containing the summarized data
     */
    private Series summarizeSeriesArray(SeriesArray ms) {
        List<Data> allSeries = ms.getItems();
		Date minIvl = null;
        Date maxIvl = null;
		// Empty input yields an empty series that keeps the attributes, units and parent object,
		// so the legend can still be named.
		if (allSeries.isEmpty()) {
			Series result = new Series(ms.getName());
        	result.setAttributes(ms);
        	result.setUnits(ms.getUnits());
        	// Get rid of the date property, as the post-process logic for sorting the legends would consider
        	// this a valid placeholder rather than the Series itself
        	result.removeProperty("date");
			AnObject instance = result.getInstance();
			if (instance != null) {
				result.setObject(instance.getParent());
			}
			// Empty series
	        return result;
		}
		Series firstSeries = (Series) allSeries.get(0);
		// The X values are the sorted union of every series' dates, with duplicates merged.
		Set<Date> intervals = new TreeSet<Date>();
		for (Data data : allSeries) {
            if (data == null) {
                continue;
            }
            Interval i = data.getInterval();
            if (i != null) {
                Date start = i.getStart();
                if (minIvl == null || start.before(minIvl)) {
                    minIvl = start;
                }
                Date end = i.getEnd();
                if (maxIvl == null || end.after(maxIvl)) {
                    maxIvl = end;
                }
            }
			intervals.addAll(data.getDates());
		}
		// Name precedence is group-name, then the array name, then the first series name. A
		// display-name property overrides all of them.
		String name = (String) ms.getProperty("group-name");
		if (name == null) {
			name = ms.getName();
			if (name == null) {
				name = firstSeries.getName();
			}
		}
		
		name = getSeriesName(name, ms);
        String displayName = (String) getPropertyValue("display-name");
        if (displayName != null) {
            name = displayName;
        }
		// autoSort is on and duplicate X values are disallowed; the TreeSet already supplies
		// unique dates.
		XYSeries newSeries = new XYSeries(name, true, false);
		// The type name is matched case-insensitively. An unknown name makes valueOf throw
		// IllegalArgumentException.
		Type type = Type.valueOf(((String) getPropertyValue("type")).toUpperCase());
		for (Date xval : intervals) {
			double result = (type == Type.MINIMUM) ? -1 : 0;
            List<Number> sdvals = null;
            if (type == Type.STDDEV) {
                sdvals = new ArrayList<Number>();
            }
			int count = 0;
			
			for (Data data : allSeries) {
                if (data == null) {
                    continue;
                }
                Series s = (Series) data;
				XYSeries series = s.getValues();
				int index = series.indexOf(xval.getTime());
				// Series without a point at this X are skipped and are not counted.
				if (index < 0) {
					continue;
				}
				count++;
				double value = series.getY(index).doubleValue();
				if (type == Type.ORDER) {
					// The first series having a value at this X wins
					result = value;
					break;
				}
				switch (type) {
					case AVERAGE:
					case TOTAL:
						result += value;
						break;
					case MAXIMUM:
						// The first value is always taken, so that negative values are not ignored
						if ((value > result) || (count == 1)) {
							result = value;
						}
						break;
					case MINIMUM:
						// The first value is always taken, so that negative values are not ignored
						if ((value < result) || (count == 1)) {
							result = value;
						}
						break;
                    case STDDEV:
                        sdvals.add(value);
                        break;
				}
			}
			switch (type) {
				case AVERAGE:
					// The mean is taken over only the series present at this X. For example,
					// values 2 and 4 give 3, even if a third series has no point there.
					result = result / count;
					break;
                case STDDEV:
                        double[] vals = new double[sdvals.size()];
                        for (int i = 0; i < sdvals.size(); i++) {
                            vals[i] = sdvals.get(i).doubleValue();
                        }
                        // All values collected at this X are passed to MathUtils.compute.
                        result = MathUtils.compute(vals, 512);
                    break;
				case COUNT:
					result = count;
					break;
				// TOTAL keeps the running sum, and MINIMUM, MAXIMUM and ORDER keep the selected
				// value.
				default:
					
			}
			// Add the new (x,y) pair
			newSeries.add(xval.getTime(), result);
		}
		// Build the summarized series
		Series result = new Series(newSeries);
    	result.setUnits(ms.getUnits());
    	result.setAttributes(ms);
        // Only keep the interval if it spans more than one day
        if (minIvl != null && maxIvl != null && maxIvl.getTime() > minIvl.getTime() + 86400000L) {
            result.setInterval(new Interval(minIvl, maxIvl));
        }
    	// Get rid of the date property, as the post-process logic for sorting the legends would consider
    	// this a valid placeholder rather than the Series itself
    	result.removeProperty("date");
    	
    	AnObject instance = result.getInstance();
    	// Associate it to the system, not the instance
    	if (instance != null) {
    		result.setObject(instance.getParent());
    	}
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, PropertyDef> getProperties() {
        // The map is copied so that populateGroupByOptions does not add to the definition's own
        // map. The PropertyDef values themselves are still shared.
        Map<String, PropertyDef> propsCopy = new HashMap<>(super.getProperties());
        return FunctionUtils.populateGroupByOptions(propsCopy);
    }
}
