package com.sl.surveyor.functions.impl;

import com.sl.security.Roles;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.ui.view.ObjectSelector;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jfree.data.category.DefaultCategoryDataset;

@SuppressWarnings({"unchecked", "unused"})
public class InFunction extends SimpleFunction {
	private static final Logger logger = Logger.getLogger(InFunction.class);	
	public static final String LIST = "list";
	public static final String LIST_TYPE = "type";
	public static final String RAW = "raw";
	public static final String GROUP = "group";
	public static final String HOURS = "hours";
	public static final String DAYS = "days";
	public static final String WEEKS = "weeks";
	public static final String MONTHS = "months";
	public static final String INCREMENT = "increment";
	public static final String FILTER_EXCLUDE = "exclude";	
	public static final String RECURSE = "recurse";
	public static final String OBJECTS = "objects";
	
	private String overType;	

	public InFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
		FunctionUtils.removeUnknownTypes(props, this);
	}

	public void setOverType(String overType) {
		this.overType = overType;
	}

	private String getListType() {
		PropertyDef listTypeProp = props.get(LIST_TYPE);
		// A list type that is not preset falls back to overType. The result is null when neither
		// is set.
		String listType = listTypeProp.getMode() == PropertyMode.PRESET ? (String) listTypeProp.getPropertyValue() : null;
		if (listType == null) listType = overType;
		return listType;
	}
	
	@Override
	public void initProps() {
		super.initProps();
		// Object-type plural names are read once, when the properties are initialised.
		Set<String> options = new HashSet<>(Arrays.asList("group", "groups", "hours", "days", "weeks", "months", "object-type"));
		
		for (ObjectType ot : App.getData().getObjectTypes()) {
			options.add(ot.getPluralName());
		}
		getProperty(LIST_TYPE).setOptions(options);
	}

	// Direct evaluation always fails; the loop gets its objects through getObjectsToLoopOver.
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		throw new EvaluationException(this, "Illegal operation");
	}

	/**
	 * This is a stub which returns an empty collection. The in function does not actually return data like a normal function.
	 * 
	 * @return ArrayList
	 */
	@Override
	public Collection<? extends Class<? extends Data>> getResultType() {
		return new ArrayList<>(0);
	}

	protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
		// Object-type loops accept any number of selector inputs. Other loops warn above one
		// input.
		if (!isLoopOverObjectTypeInstances() && getInputs().size() > 1)
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " supports 0 or 1 inputs.", this));
	}

	@Override
	protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
		super.validateProperties(results, ancestry);
		if (!isDataDriven() && "object-type".equals(getPropertyValue(LIST_TYPE))) {
			ObjectType objType = (ObjectType) getPropertyValue("object-type");
			if (objType != null && !objType.isTopLevel()) {
				Module mod = objType.getModule();
				// A selector-only loop over a non-top-level type needs a discovery query to find
				// its objects.
				if (mod != null && mod.getQueryFile().getQueries(objType.getPath(), SqlQueryFile.QueryType.DISCOVERIES).isEmpty())
					getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "There is no discovery query defined for object-type: " + objType, this));
			}
		}
	}

	/**
	 * Return a collection objects that should be considered in the loop. What is returned depends on the the list objects specified by the over-type
	 * and the input/filter orthogonally set up to filter those objects.
	 * 
	 * @param evalContext
	 *            The evaluation context
	 * @param inloop
	 *            Flag indicating whether we are inloop or not
	 * @return A collection of objects that that should be included in the loop
	 * @throws EvaluationException
	 */
	Collection<?> getObjectsToLoopOver(Map evalContext, boolean inloop) throws EvaluationException {
		Collection<?> allObjects = null;
		Data drivingData = null;
		boolean dataDrivenInputs = isDataDriven();
		boolean overIsInstances = overType.equals("instances");

		// Without data-driven inputs, a loop over an object type takes the objects of that type
		if (!dataDrivenInputs && "object-type".equals(getPropertyValue(LIST_TYPE)))
			return getObjectsOfType((ObjectType) getPropertyValue("object-type"), getInputs(), evalContext);
		
		// Only the first input is evaluated as the driving data.
		if (dataDrivenInputs) {
			drivingData = inputs.get(0).evaluate(evalContext, getViewLogger()); // e.g.
			// the
			// loop
			// will
			// run
			// over
			// "this"
			// node
		}

		if (overType.equals("intervals")) {
			allObjects = getIntervals(getListType(), drivingData, (IntervalDefinition) evalContext.get("interval"), (Date) evalContext.get("baseDate"), (Integer) getPropertyValue(INCREMENT));
		} else {
			AnGroup parent = null;
			// In a nested loop that is not over instances, listing starts from the current group's
			// parent, so the current group and its siblings are listed.
			if (inloop && !overIsInstances) {
				AnGroup group = (AnGroup) evalContext.get("group");
				if (group != null) {
					parent = (AnGroup) group.getParent();
				}
			}

			allObjects = getDataDrivenObjects(drivingData, parent, evalContext);
		}

		// Now apply the LIST filter
		return filterObjects(allObjects, evalContext);
	}

	private boolean isDataDriven() {
		boolean ret = false;
		
		// The loop is data-driven when any input is not a SelectorFunction. No inputs, or only
		// selectors, means it is not.
		for (Function f : inputs) {
			if (!(f instanceof SelectorFunction)) {
				ret = true;
				break;
			}
		}
		return ret;
	}
		
	//Used only when there are no data-driven inputs.
	//A preset objects property is used first. If not, we check
	//to see if a prompt for the objects property returned a value.
	private Collection<AnObjectInterface> getObjectsOfType(ObjectType objType, List<Function> selectorFuncs, Map<String, ?> evalContext) {
		// Lookup order is: preset objects, then a prompted value under the property id, then the
		// selectors. When selectors cannot pin the objects, the context's "objects" entry is used.
		Collection<AnObjectInterface> presetValue = (Collection<AnObjectInterface>) getPropertyValue(OBJECTS);
		
		if (presetValue != null)
			return presetValue;
		
		String objectsId = props.get(OBJECTS).getId();
		
		if (evalContext.containsKey(objectsId))
			return (Collection<AnObjectInterface>) evalContext.get(objectsId);
		
		Collection<SelectorFunction> selFuncs = buildSelectorFunctions(objType, getInputs(), evalContext);
		ObjectSelector selector = new ObjectSelector(Collections.emptySet(), objType, selFuncs, false, null, null, null, null);
		
		//If the selectors can't resolve the objects, the objects come from the evaluation context.
		if (selector.isSelectorRequired())
			return (Collection<AnObjectInterface>) evalContext.get(OBJECTS);	
		
		// Init failures are only printed; whatever selection exists is still returned.
		try {
			selector.init();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return selector.getSelectedObjects();			
	}
	
	/**
	 * Build up a collection of selector functions from the inputs. A match selector whose value is "$iterator" is replaced by one that matches the
	 * object of the same type name from the evaluation context.
	 * 
	 * @return The collection of SelectorFunctions
	 */	
	public Collection<SelectorFunction> buildSelectorFunctions(ObjectType objType, List<Function> inputs, Map<String, ?> evalContext) {
		Collection<String> typeSelectors = new HashSet<>();
		
		// Collects the type names from objType up to the root, excluding the root.
		for(ObjectType ot = objType; !ot.isRoot(); ot = ot.getParent())
			typeSelectors.add(ot.getName());
		
		List<SelectorFunction> selFuncs = new ArrayList<>();
		
		for (Function f : inputs) {
			if (!(f instanceof SelectorFunction)) 
				continue;
			
			SelectorFunction selFunc = (SelectorFunction) f;
			String typePart = (String) f.getPropertyValue("name");			
			selFuncs.add(selFunc);
			
			// If the type selector function has an iterator as the value we go and get the right object from the results coming in to the loop
			// and build a selector with that as the match value
			if (evalContext != null && selFunc.getType() == SelectorFunction.SelectorType.MATCH && "$iterator".equals(selFunc.getValue())) {							
				AnObject iteratorObj = (AnObject) evalContext.get(typePart);
				
				if (iteratorObj != null) {
					// The replacement is appended at the end of the list. Without an iterator
					// object in the context, the original selector stays.
					selFuncs.remove(selFunc);	
					selFuncs.add(new SelectorFunction(typePart, SelectorFunction.SelectorType.MATCH, iteratorObj.getName()));
				}
			}
			typeSelectors.remove(typePart);
		}
		return selFuncs;
	}

	/**
	 * Filters a list of objects.
	 * 
	 * @param allObjects
	 *            The input objects.
	 * @param evalContext
	 *            The map containing data used in interpolation.
	 * @return The filtered list of objects.
	 */
	Collection<Object> filterObjects(Collection<?> allObjects, Map evalContext) {
		List<Object> ret = new ArrayList<>();
		boolean multiSelect = false;
		Collection<String> filterItems = null;
		String filter = (String) props.get(LIST).getPropertyValue();

        if (filter == null && inputs.size() == 0) {
			PropertyDef pd = props.get(LIST);
			String name = pd.getId();

			// A list property of type 14 is read as multi-select, and groups are then matched by
			// alias.
			if (pd.getType() == PropertyDef.MULTISELECT) {
				multiSelect = true;
				filterItems = getFilterList(evalContext.get(name));
			} else {
				Object flist = evalContext.get(name);
				String listType = getListType();

				if (listType.equals(GROUP) || listType.equals("groups")) {
					if (flist != null) {
						filterItems = getFilterList(flist);
					} else {
						// With no prompted list, the current group's name is quoted so it matches
						// literally. The \Q check below keeps it as it is.
						filterItems = Collections.singleton(Pattern.quote(((AnObject) evalContext.get(GROUP)).getName()));
					}
				} else {
					filterItems = getFilterList(flist);
				}
			}
		} else {
			// A prompted value that is not a String fails the cast and counts as no filter, which
			// becomes "*".
			if (filter == null)
				try {
					filter = (String) evalContext.get(props.get(LIST).getId());
				} catch (Exception ex) {
					filter = null;
				}

			if (filter == null)
				filter = "*";
			else if (filter.equals("$iterator")) {
				// "$iterator" becomes the current object's name for object-type lists and the
				// current group's name for group lists. Any other list type matches everything.
				String listType = getListType();
				ObjectType listOT = ObjectType.getTypeFromPluralName(listType);

				if (listOT != null)
					filter = ((AnObject) evalContext.get("object")).getName();
				else if (!listType.equals(GROUP) && !listType.equals("groups"))
					filter = "*";
				else
					filter = ((AnObject) evalContext.get(GROUP)).getName();
			}
			if (filterItems == null)
				filterItems = getFilterList(filter);
		}

		List<Pattern> patterns = new ArrayList<>();
		
		for (String instance : filterItems) {
			// Items that start with \Q were quoted with Pattern.quote and are kept as literals.
			// Every other item is lowercased, each "*" becomes ".*", and the result is trimmed, so
			// " Web* " becomes "web.*". Other regex characters keep their regex meaning. A pattern
			// must match the whole name, so "web" does not match "webserver".
			String patternStr = instance.startsWith("\\Q") ? instance : instance.toLowerCase().replaceAll("\\*", ".*").trim();
			Pattern p = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
			patterns.add(p);
		}
		// Exclude inverts the match for objects only; intervals always pass.
		boolean exclude = Utils.equals(Boolean.TRUE, getPropertyValue(FILTER_EXCLUDE));
		Iterator<?> it = allObjects.iterator();

		while (it.hasNext()) {
			Object o = it.next();
			boolean match = false;

			if (overType.equals("intervals")) {
				match = true;
			} else {
				match = isInFilterList(patterns, (AnObject) o, multiSelect);

				if (exclude) {
					match = !match;
				}
			}
			if (match) {
				ret.add(o);
			}
		}

		// if we are looping over groups and the user selected group then we need to calculate the
		// subgroup under group and recurse and use the objects in the children group for the loop function.
		String listType = getListType();
		// When objects are listed by group but the loop is over something else, each matched group
		// is replaced by its members or subgroups.
		boolean objsInGroups = !overType.equals(listType)
				&& (listType.equals("groups") || listType.equals(GROUP));

		if (objsInGroups) {
			// The TreeSet re-sorts the result and drops elements that compare equal, so members
			// shared by two groups appear once.
			Set<Object> newSet = new TreeSet<>();
			Iterator<?> it1 = ret.iterator();

			while (it1.hasNext()) {
				AnGroup group = (AnGroup) it1.next();
				// The recurse property must hold a Boolean; a null value fails on unboxing.
				boolean recurse = (Boolean) getPropertyValue(RECURSE);

				if (overType.equals("subgroups")) {
					gatherSubgroups((AnGroup) group.copy(), recurse, newSet);
				} else {
					ObjectType overOT = ObjectType.getTypeFromPluralName(overType);
					// An over type that is not a known plural name takes members of every type.
					Collection<AnObject> members = group.getDescendants(overOT != null ? overOT : ObjectType.MIXED, recurse, true);

					for (AnObject m : members) {
						// The member is copied so that setting its parent to this group leaves the
						// shared object unchanged.
						m = m.copy();
						m.setParent((AnObject) group);
						newSet.add(m);
					}
				}
			}

			ret = new ArrayList<>(newSet);
		}
		return ret;
	}
	
	// Adds child groups that have at least one descendant object. An empty child group is neither
	// added nor descended into.
	private void gatherSubgroups(AnGroup group, boolean recurse, Set<Object> newSet) {
		Collection<AnObject> childGroups = group.getDescendants(ObjectType.GROUP, false, true);

		for (AnObject childObj : childGroups) {
			AnGroup childGroup = (AnGroup) childObj;

			if (!childGroup.getDescendants(ObjectType.MIXED, true, true).isEmpty()) {
				newSet.add(childGroup);

				if (recurse) {
					gatherSubgroups(childGroup, recurse, newSet);
				}
			}
		}
	}

	/**
	 * Retrieves a collection of objects that derives from some data. Without driving data the objects come from the list type: either the
	 * included objects of that type or groups.
	 * 
	 * @param drivingData
	 *            The input data that drives the loop
	 * @param group
	 *            The parent group whose subgroups are listed.
	 * @param evalContext
	 *            The evaluation context
	 * @return The retrieved objects
	 */
	@SuppressWarnings("deprecation")
	private Collection<AnObject> getDataDrivenObjects(Data drivingData, AnGroup group, Map evalContext) {
		Collection<AnObject> allItems = null;

		if (drivingData == null) {
			// A TreeSet keeps the objects in natural order and drops ones that compare equal.
			allItems = new TreeSet<>();
			String listType = getListType();

			if (listType.equals(GROUP) || listType.equals("groups")) {
				Groups groups = App.getGroups();

				// without a parent group, start from the root group
				if (group == null) {
					group = groups.getRootGroup();
				}

				PropertyDef listProp = props.get(LIST);

				// Only "group" with an unset list lists every group. "groups", or a set list,
				// lists the direct child groups of the parent, or of the root.
				if (listType.equals(GROUP) && listProp.isUnset()) {
					AnGroup userGroup = (AnGroup) evalContext.get(GROUP);

					// A user group with id -2 is looped over on its own. Otherwise every group
					// except the root and the exclusion group is listed.
					if (userGroup != null && userGroup.getId().intValue() == -2) {
						allItems.add((AnObject) userGroup);
					} else {
						allItems.addAll(groups.getGroups());
						allItems.remove(groups.getRootGroup());

						AnGroup exclusionGroup = groups.getExclusionGroup();

						if (exclusionGroup != null) {
							allItems.remove(exclusionGroup);
						}
					}
				} else {
					allItems.addAll(group.getDescendants(ObjectType.GROUP, false, true));
				}
			} else {
				ObjectType listOT = ObjectType.getTypeFromPluralName(listType);

				if (listOT != null) {
					try {
						allItems.addAll(DataUtils.getIncludedObjects(listOT));
					} catch (Exception ee) {
						// A failure here leaves the list empty, so the loop runs zero times.
						logger.warn(ee.getMessage());
						logger.debug("", ee);
					}
				}
			}
		} else {
			allItems = getObjectsFromData(drivingData);
		}
		return allItems;
	}

	/**
	 * Gets a list of AnObject instances from some input Data
	 * @param data	The evaluated Data of the input
	 * @return The list of discrete objects
	 */
	List<AnObject> getObjectsFromData(Data data) {
		List<AnObject> ret = new ArrayList<>();
		// Nested arrays are flattened into one SeriesArray. setAttributes runs after each
		// recursion, so the outermost input's attributes are the ones left.
		if (data instanceof MultiSeriesArray) {
			SeriesArray sa = new SeriesArray(data.getName());
			getAllSeries(data, sa);
			data = sa;
		}
		if (data instanceof SeriesArray) {
			List<Data> ms = ((SeriesArray) data).getItems();

			for (int i = 0; i < ms.size(); i++) {
				// Every item of a SeriesArray is expected to be a Series.
				Series series = (Series) ms.get(i);
				addObjectFromDataObject(overType, ret, series);
			}
		} else if (data instanceof Series) {
			addObjectFromDataObject(overType, ret, data);
		} else if (data instanceof TableData) {
			addObjectsFromEachTableRow(overType, (TableData) data, ret);
		} else if (data instanceof TableArray) {
			Iterator<Data> it = ((TableArray) data).getItems().iterator();

			// There are more than one table
			while (it.hasNext()) {
				addObjectsFromEachTableRow(overType, (TableData) it.next(), ret);
			}
		} else if (data instanceof CategoryData) {
			// using CategoryData - the objects are named by the row keys
			DefaultCategoryDataset cd = ((CategoryData) data).getCategory();

			for (int i = 0; i < cd.getRowCount(); i++) {
				try {
					// Row keys must be strings. A key such as <a href='x'>web01</a> is reduced to
					// web01 below. A failure on one row is logged, and only that row is skipped.
					String name = (String) cd.getRowKey(i);
					// chop out a surrounding link tag
					name = name.replaceAll("<[aA].*?>(.*)</[aA]>", "$1");

					if (overType.equals("groups")) {
						ret.add(App.getGroups().getGroupByName(name));
					} else if (overType.equals("instances")) {
						ret.add(new AnObject(name, ObjectType.INSTANCE, data.getObject().getTopLevel()));
					} else {
						ObjectType overOT = ObjectType.getTypeFromPluralName(overType);

						if (overOT != null) {
							ret.add(App.getData().getObject(overOT, name));
						} else {
							getViewLogger().error("Unknown over type: " + overType + " in loop function.");
						}
					}
				} catch (Exception e) {
					logger.warn(e.getMessage());
					logger.debug("", e);
				}
			}
		}
		return ret;
	}

	/**
	 * Adds instances of AnObject to a list from some source data.
	 * 
	 * @param overType
	 *            The type of object(s) over which to loop
	 * @param table
	 *            The source table data
	 * @param ret
	 *            The list of AnObjects
	 */
	private void addObjectsFromEachTableRow(String overType, TableData table, List<AnObject> ret) {
		try {
			// The name column is "NAME", falling back to "System".
			int namecol = table.getColumnNum("NAME");
			if (namecol == -1) namecol = table.getColumnNum("System");
			if (namecol == -1)
				throw new EvaluationException(this, "TableData Driven ForEach must have column 'NAME' in the result set.");

			ObjectType overOT = ObjectType.getTypeFromPluralName(overType);

			for (int row = 0; row < table.getRowCount(); row++) {
				String objectName = (String) table.getCell(row, namecol);
				AnObject obj = null;

				// Rows with no name are skipped.
				if (objectName == null)
					continue;

				if (overType.equals("all objects") || overOT != null) {
					objectName = objectName.trim();
					obj = App.getData().getObject(overOT, objectName);

					// if no object could be found for the over type, try the name as a computer
					if (obj == null || obj instanceof UnavailableAnObject) {
						// Lookup order is: object of the over type, then computer by name, then
						// computer by alias. A row still unresolved after the alias lookup is
						// skipped.
						obj = App.getData().getComputer(objectName);

						if (obj instanceof UnavailableAnObject) {
							// last chance was it an alias
							obj = App.getData().getComputerByAlias(objectName);
							if (obj instanceof UnavailableAnObject)
								continue;
						}
					}
					// Objects from a table are made children of the table's group
					if (table.getGroup() != null) {
						obj = obj.copy(); // Otherwise changing the parent
						// would change it for the shared object
						obj.setParent(table.getGroup());
					}
				} else if (overType.equals("groups")) {
					obj = App.getGroups().getGroupByName(objectName.trim());
				} else if (overType.equals("instances")) {
					obj = new AnObject(objectName, ObjectType.INSTANCE, table.getObject().getTopLevel());
				}
				if (obj != null)
					ret.add(obj);
			}
		} catch (Exception e) {
			// This catch covers the whole table. A failure on one row, or a missing name column,
			// drops every row after it; rows already added are kept.
			logger.warn(e.getMessage());
			logger.debug("", e);
		}
	}

	private void addObjectFromDataObject(String overType, List<AnObject> ret, Data data) {
		AnObject obj = null;
		ObjectType overOT = ObjectType.getTypeFromPluralName(overType);

		if (overType.equals("all objects") || overOT != null) {
			obj = data.getObject().getTopLevel(); // get the top level object of the data
		} else if (overType.equals("groups")) {
			obj = data.getGroup();
		} else if (overType.equals("instances")) {
			// data not bound to an instance: use its object, or its ancestor of the selected object type
			if (data.getObject() != null && !data.getObject().getType().isInstance()) {
				// Data not bound to an instance is used as is when the list type is not preset.
				// With a preset "object-type", its ancestor of that type is used. Any other preset
				// list type adds nothing.
				if (props.get(LIST_TYPE).getMode() != PropertyMode.PRESET) {
					obj = data.getObject();
				} else if (getPropertyValue(LIST_TYPE).equals("object-type")) {
					ObjectType objType = (ObjectType) getPropertyValue("object-type");

					if (objType != null) {
						AnObject o = data.getObject();
						ObjectType ot = o.getType();

						// The object and its type are walked up together, so each parent object is
						// taken to have the parent type. If no level has the selected type, obj
						// stays null and nothing is added.
						for (; o != null && !ot.isRoot(); o = o.getParent(), ot = ot.getParent()) {
							if (objType.equals(ot)) {
								obj = o;
								break;
							}
						}
					}
				}
			} else {
				obj = data.getInstance();

				// Data without an instance gets a new instance object, named after the data and
				// parented to its top-level object.
				if (obj == null) {
					obj = new AnObject(data.getName());
					obj.setType(ObjectType.INSTANCE);
					obj.setParent(data.getObject().getTopLevel());
				}
			}
		}
		if (obj != null && data instanceof Series) {
			// The series is stored on the object even when an equal object is already listed, so a
			// later series replaces an earlier one under "series".
			obj.getProperties().put("series", data);
		}
		// Equal objects are dropped; the first one is kept and list order is preserved.
		if (obj != null && !ret.contains(obj)) {
			ret.add(obj);
		}
	}

	/**
	 * Extracts intervals from a datagram and adds them to a list.
	 * 
	 * @param intervalType
	 *            The type of interval.
	 * @param drivingData
	 *            The datagram
	 * @param intervalDef
	 *            The interval over which to calculate incremental intervals.
	 * @param baseDate
	 * @param increment
	 * @return The list of intervals
	 */
	static List<IntervalDefinition> getIntervals(String intervalType, Data drivingData, IntervalDefinition intervalDef, Date baseDate, Integer increment) {
		if (HOURS.equals(intervalType) && drivingData != null) {
			return getUniqueIntervals(drivingData, intervalType);
		} else if (drivingData != null) {
			// When there is driving data, intervals come from its timestamps instead of the
			// evaluation interval, and the increment is not used.
			return getUniqueIntervals(drivingData, intervalType);
		}

		// A null increment steps one period at a time.
		if (increment == null) {
			increment = 1;
		}

		Interval ivl = intervalDef.buildInterval(baseDate);
		Date start = ivl.getStart();
		Calendar s = Calendar.getInstance();
		Calendar e = Calendar.getInstance();

		s.setTime(start);
		// Minutes, seconds and milliseconds are cleared so boundaries fall on whole hours;
		// 14:37:12 becomes 14:00:00. Days, weeks and months also clear the hour.
		s.set(Calendar.MINUTE, 0); // no carry forward
		s.set(Calendar.SECOND, 0); // from the
		s.set(Calendar.MILLISECOND, 0); // the beginning
		// of the day
		int calendarType = -1;

		// A null interval type is treated as days.
		if (intervalType == null) {
			intervalType = DAYS;
		}

		if (intervalType.equals(MONTHS)) {
			s.set(Calendar.HOUR_OF_DAY, 0);
			s.set(Calendar.DAY_OF_MONTH, 1);
			calendarType = Calendar.MONTH;
		} else if (intervalType.equals(WEEKS)) {
			s.set(Calendar.HOUR_OF_DAY, 0);
			// Moves s to the calendar's first day of the same week, as set by the default locale.
			s.set(Calendar.DAY_OF_WEEK, s.getFirstDayOfWeek());
			calendarType = Calendar.WEEK_OF_MONTH;
		} else if (intervalType.equals(HOURS)) {
			calendarType = Calendar.HOUR_OF_DAY;
		} else { // DAYS default
			s.set(Calendar.HOUR_OF_DAY, 0);
			calendarType = Calendar.DAY_OF_YEAR;
		}

		List<IntervalDefinition> ret = new ArrayList<>();

		// See date doc for the add function to understand how the months are
		// handled
		while (s.getTime().before(ivl.getEnd())) {
			// Each interval runs from s to one minute before the next period starts. For days that
			// is 00:00 to 23:59. With increment 2, the intervals cover day 1, day 3, day 5 and so
			// on, each one day long, leaving gaps between them. The last interval can end after
			// ivl's end.
			e.setTimeInMillis(s.getTimeInMillis());
			e.add(calendarType, 1);
			e.add(Calendar.MINUTE, -1);

			ret.add(new IntervalDefinition(null, null, s.getTime(), e.getTime()));
			s.add(calendarType, increment);
		}
		return ret;
	}

	/**
	 * Checks whether an object's name matches one of a list of patterns.
	 * 
	 * @param patterns
	 *            The list of patterns used to identify objects
	 * @param obj
	 *            The object to check
	 * @param multiSelect
	 *            Flag indicating the selection mode
	 * @return True the object is matched, otherwise false
	 */
	private boolean isInFilterList(Collection<Pattern> patterns, AnObject obj, boolean multiSelect) {
		String name = obj.getName();

		// Multi-select group answers hold aliases, matching the alias names offered at the groups
		// prompt.
		if (multiSelect && obj instanceof AnGroup) {
			AnGroup group = (AnGroup) obj;
			name = (group.getAlias() != null ? group.getAlias() : name);
		}

		// The name is lowercased to match the lowercased patterns.
		name = name.toLowerCase();

		for (Pattern pattern : patterns) {
			if (pattern.matcher(name).matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recursively extracts Series from some input Data and adds them to a SeriesArray instance.
	 * 
	 * @param input
	 *            The input Data
	 * @param cummulative
	 *            The cumulative SeriesArray instance
	 */
	private void getAllSeries(Data input, SeriesArray cummulative) {
		if (input instanceof Array) {
			Array array = (Array) input;
			for (int i = 0; i < array.getSize(); i++) {
				getAllSeries(array.getItems().get(i), cummulative);
			}
		} else {
			cummulative.addItem(input);
		}
		// Runs for every visited node, inner ones first, so outer attributes overwrite inner ones.
		cummulative.setAttributes(input);
	}

	/**
	 * Extracts intervals from a Data source.
	 * 
	 * @param data
	 *            The Data source
	 * @param intervalType
	 *            The type of interval
	 * @return The list of intervals
	 */
	static List<IntervalDefinition> getUniqueIntervals(Data data, String intervalType) {
		List<IntervalDefinition> ret = new ArrayList<>();
		Set<Date> datesAlreadyUsed = new HashSet<>();
		Set<Date> dates = new TreeSet<>();

		// Because the start and end times have to be exact, we need to be smarter and go through the timestamps
		if (data instanceof Series) {
			dates = ((Series) data).getDates();
		} else if (data instanceof SeriesArray) {
			dates = ((SeriesArray) data).getDates();
		}

		// A null interval type is treated as days. Data that is neither Series nor SeriesArray has
		// no dates and yields no intervals.
		if (intervalType == null) {
			intervalType = "days";
		}

		for (Date d : dates) {
			Calendar s = Calendar.getInstance();

			s.setTime(d);
			s.set(Calendar.MINUTE, 0); // no carry forward
			s.set(Calendar.SECOND, 0); // from the
			s.set(Calendar.MILLISECOND, 0); // the beginning
			int calendarType = Calendar.DAY_OF_MONTH;

			if (intervalType.equalsIgnoreCase("days")) {
				s.set(Calendar.HOUR_OF_DAY, 0);
			} else if (intervalType.equalsIgnoreCase("weeks")) {
				s.set(Calendar.HOUR_OF_DAY, 0);
				s.set(Calendar.DAY_OF_WEEK, s.getFirstDayOfWeek());
				calendarType = Calendar.WEEK_OF_YEAR;
			} else if (intervalType.equalsIgnoreCase("months")) {
				s.set(Calendar.HOUR_OF_DAY, 0);
				s.set(Calendar.DAY_OF_MONTH, 1);
				calendarType = Calendar.MONTH;
			} else if (intervalType.equalsIgnoreCase("hours")) {
				calendarType = Calendar.HOUR_OF_DAY;
			}
			Date startDate = s.getTime();

			// Timestamps in the same period share a start, so the period is emitted once. For
			// hours, 10:05 and 10:50 both give a single 10:00–10:59 interval. Intervals come out
			// in the order getDates yields the timestamps.
			if (!datesAlreadyUsed.contains(startDate)) {
				s.add(calendarType, 1);
				s.add(Calendar.MINUTE, -1);
				datesAlreadyUsed.add(startDate);

				IntervalDefinition intervalDef = new IntervalDefinition(null, null, startDate, s.getTime());
				ret.add(intervalDef);
			}
		}
		return ret;
	}

	/**
	 * Gets a list of filter statements used to match against objects. The statements use regex.
	 * 
	 * @param filter
	 * @return The list of objects to which patterns must be compared
	 */
	Collection<String> getFilterList(Object filter) {
		Set<String> flist = new HashSet<>();

		if (filter == null) {
			return flist;
		}
		if (filter instanceof String) {
			// Items are split on commas but not trimmed here, because the pattern step trims them.
			// Repeated items collapse in the set. A null or unsupported filter gives an empty set,
			// which matches no object, or every object when exclude is set.
			flist.addAll(Arrays.asList(((String) filter).split(",")));
		} else if (filter instanceof String[]) {
			flist.addAll(Arrays.asList((String[]) filter));
		} else {
			logger.warn("Invalid Object specified for getFilterList().");
		}
		return flist;
	}

	@Override
	public String getName() {
		return "in";
	}

	@Override
	public String toString() {
		String s = "";

		for (int i = 0; i < inputs.size(); i++) {
			s += inputs.get(i);
			if (i < inputs.size() - 1) {
				s += ", ";
			}
		}
		String item = getListType();
		if (item == null)
			item = "$item";

		return "Loop-in(\"" + item + "\"," + s + ")";
	}
	
	boolean isLoopOverObjectTypeInstances() {
		return "object-type".equals(getPropertyValue(LIST_TYPE));
	}

	/**
	 * Retrieves the properties that must be supplied at runtime to evaluate this function.
	 * 
	 * @param context
	 *            Map of context values, such as the user.
	 * @return Collection of property definitions
	 */
	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
		Set<PropertyDef> ret = new HashSet<>();
		PropertyDef pd;
		
		/* A loop over intervals without inputs only needs the interval prompt */
		if (overType.equals("intervals") && inputs.size() == 0) {
			pd = new PropertyDef("interval", PropertyDef.TIME_INTERVAL, true, false);
			pd.setFunction(this);
			ret.add(pd);
			return ret;
		}

		ObjectType type = (ObjectType) getPropertyValue("object-type");

		// The objects prompt is needed only when they are not preset and some type level, from the
		// type up to the root, has no MATCH selector. For A > B, a match on A alone leaves B and
		// so requires the prompt.
		if (isLoopOverObjectTypeInstances() && type != null) {
			if (props.get(OBJECTS).getPropertyValue() == null) {
				Set<String> remainingParts = new HashSet<>();
				
				for(ObjectType t = type; t != null && !t.isRoot(); t = t.getParent())
					remainingParts.add(t.getName());
				
				for (SelectorFunction sf : buildSelectorFunctions(type, getInputs(), null)) {
					if (sf.getType() == SelectorFunction.SelectorType.MATCH) {
						String typeName = (String) sf.getPropertyValue("name");
						
						if (typeName != null)
							remainingParts.remove(typeName.trim());
					}
				}
				
				if (!remainingParts.isEmpty())
					ret.add(props.get(OBJECTS));
			}
			return ret; // If the loop is over an object type, the list property is ignored.
		}			
		pd = props.get(LIST);

		// The list is prompted when it is in prompt mode, or when it is not preset and there are
		// no inputs.
		if (pd.getMode() == PropertyMode.PROMPT || pd.getMode() != PropertyMode.PRESET && inputs.isEmpty()) {
			// Raw lists are reset to type 0 and get no options.
			if (Utils.equals(Boolean.TRUE, getPropertyValue(RAW))) {
				pd.setType(PropertyDef.STRING);
			} else {
				String listType = getListType();
				ObjectType listOT = ObjectType.getTypeFromPluralName(listType);
				ObjectType overOT = ObjectType.getTypeFromPluralName(overType);

				if (listOT != null) {
					pd.setType(PropertyDef.MULTISELECT);

					try {
						Set<String> nameSet = new TreeSet<>();

						for (AnObject o : ZKUtils.getPermittedObjects((String) context.get("user"), listOT)) {
							nameSet.add(o.getName());
						}
						pd.setOptions(nameSet);
					} catch (Exception e) {
						// On failure the options stay unset, but the property is still returned.
						logger.fatal("Unhandled exception, please contact support.");
					}
				} else {
					// List by group, over some sub-object type
					if (listType.equals(GROUP) && !overType.equals(listType)) {
						// Listing by group over another type resets the list to type 0 and prompts
						// for a group instead. The options are the permitted non-exclusion child
						// groups of the root, limited to ones with child groups when looping over
						// subgroups. A null permission set means all groups are permitted.
						pd.setType(PropertyDef.STRING);
						pd = new PropertyDef(GROUP, PropertyDef.GROUP, true, false);
						pd.setObjectType(overOT != null ? overOT : ObjectType.MIXED);
						AnGroup rootGroup = App.getGroups().getRootGroup();
						Collection<String> permittedGroups = Roles.getInstance().getGroupsByUser((String) context.get("user"));
						Set<AnGroup> groupObjs = new TreeSet<>();

						for (AnObject group : rootGroup.getDescendants(ObjectType.GROUP, false, true)) {
							AnGroup groupObj = (AnGroup) group;

							if (!groupObj.isExclusion() && (permittedGroups == null || permittedGroups.contains(group.getName()))) {
								if (overType.equals("subgroups")) {
									if (groupObj.getDescendants(ObjectType.GROUP, false, false).size() > 0) {
										groupObjs.add(groupObj);
									}
								} else {
									groupObjs.add(groupObj);
								}
							}
						}
						pd.setOptions(groupObjs);
					}
                    // List by groups, over some sub-object type
					else if (listType.equals("groups")) {
						pd.setType(PropertyDef.MULTISELECT);
						AnGroup rootGroup = App.getGroups().getRootGroup();
						Collection<String> permittedGroups = Roles.getInstance().getGroupsByUser((String) context.get("user"));
						Set<String> groupNames = new TreeSet<>();

						for (AnObject group : rootGroup.getDescendants(ObjectType.GROUP, false, true)) {
							AnGroup groupObj = (AnGroup) group;

							// A null permission set lets every group through.
							if (permittedGroups != null && !permittedGroups.contains(group.getName())) {
								continue; // access denied - not group member
							}

							Collection<AnObject> groupMembers = groupObj.getDescendants(overOT != null ? overOT : ObjectType.MIXED, true, true);

							// A group is offered only when it is not the exclusion group, has
							// members, and has at least one member that is not an
							// UnavailableAnObject. For subgroups it must also have child groups.
							if (groupObj.isExclusion() || groupMembers.isEmpty()
									|| (overType.equals("subgroups") && groupObj.getDescendants(ObjectType.GROUP, false, true).isEmpty())) {
								continue;
							}

							boolean isAvailableObject = false;

							for (AnObject comp : groupMembers) {
								if (!(comp instanceof UnavailableAnObject)) {
									isAvailableObject = true;
									break;
								}
							}

							if (isAvailableObject) {
								groupNames.add(groupObj.getAlias() != null ? groupObj.getAlias() : groupObj.getName());
							}
						}
						pd.setOptions(groupNames);
					}
				}
			}
			pd.setFunction(this);
			ret.add(pd);
		}
		return ret;
	}

	@Override
	public Map<String, PropertyDef> getProperties() {
		Map<String, PropertyDef> ret = super.getProperties();
		PropertyDef listTypePD = props.get(LIST_TYPE);
		Object listType = getPropertyValue(LIST_TYPE);
		
		// "object-type" and "objects" are shown only for a preset "object-type" list type.
		// "objects" is also hidden while no object type is set.
		if (listTypePD.getMode() == PropertyMode.PRESET && "object-type".equals(listType)) {
			PropertyDef objectTypePD = ret.get("object-type");
			
			if (objectTypePD.getMode() == PropertyMode.UNSET) {
				// Removals are made on a new map, so super's map is left unchanged.
				ret = new HashMap<>(ret);
				ret.remove(OBJECTS);
			}
		} else {
			ret = new HashMap<>(ret);
			ret.remove("object-type");
			ret.remove(OBJECTS);
		}
		return ret;
	}
}
