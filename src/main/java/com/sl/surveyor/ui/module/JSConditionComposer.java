/*
 * Drives the dialog for building a JavaScript condition and previewing which objects or
 * datasources it matches. doAfterCompose reads the caller's arguments, fills the datasource
 * chooser and queues events: selecting a datasource rebuilds `props`, which fills the property
 * list, and choosing a property rebuilds the value combobox and operator list and sets
 * `propClass`. onClick$addB uses `propClass` to turn property, operator and value into a JS
 * fragment appended to the condition text. refreshCondition evaluates the condition into
 * `objects`, which refreshPreview then renders. OK stores the text as the window attribute
 * "condition" for the opener to read.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.VelocitySchema;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Textbox;

/** Controller for the JS condition builder dialog.
 *  The user composes a JavaScript condition from properties, operators and values,
 *  and the preview panel shows the objects (or datasources) the condition applies to.
 */
public class JSConditionComposer extends SurveyorForwardComposer {
	/**
	 * The error renderer drops everything up to and including this prefix, plus one more
	 * character.
	 */
	private static final String REFERENCE_ERROR_MSG = "ReferenceError:";
	
	private static final long serialVersionUID = 1L;

	Textbox conditionTB;
	Button previewB, okB, cancelB;
	Listbox visiblePropsLB, datasourcesLB;
	Module module;
	Center center;
	Button addB;
	Radiogroup andOrRG;
	Listbox propLB, operandLB;
	Combobox valueCB;
	Hbox datasourcesHB;
	/**
	 * Maps each property name to its set of known values; its keys fill propLB and visiblePropsLB,
	 * and its values fill the value combobox.
	 */
	private Map<String,Set<?>> props;
	/**
	 * The preview rows: refreshCondition replaces this and refreshPreview reads it.
	 */
	private Collection<AnObject> objects = new HashSet<AnObject>();
	/**
	 * Set by onSelect$propLB from the chosen property; it picks the branch onClick$addB uses to
	 * build the fragment.
	 */
	private Class<?> propClass = String.class;
	/**
	 * Null means a datasource-level condition: it is evaluated once per datasource and the
	 * datasource chooser is hidden.
	 */
	private ObjectType type;
	
	@SuppressWarnings("unchecked")
	@Override
	public void doAfterCompose(Component comp) throws Exception { 
		super.doAfterCompose(comp);

		// Keys match those that JSConditionEditor puts into the creation arguments.
		Map<String,Object> args = (Map<String, Object>) Executions.getCurrent().getArg();
		conditionTB.setValue((String) args.get("condition"));
		module = (Module) args.get("module");
		type = (ObjectType) args.get("object-type");

		if(type != null) {
			// fill the datasources listbox with available ones
			for(Datasource ds : App.getData().getDatasources().values()) {
				// Only connected or refreshing datasources of this module are offered.
				if(isOnline(ds) && ds.getType().getModule() == module) {
					Listitem li = new Listitem(ds.getName(), ds);
					li.setParent(datasourcesLB);
				}
			}

			// With two or more datasources the second item is preselected, otherwise the first.
			if(datasourcesLB.getItemCount() > 1)
				datasourcesLB.getItemAtIndex(1).setSelected(true);
			else
				datasourcesLB.getItemAtIndex(0).setSelected(true);
		} else {
			datasourcesHB.setVisible(false);
		}
		
		// Re-renders the column chooser when the window is resized.
		window.addEventListener("onSize", new EventListener() {
			@Override public void onEvent(Event event) throws Exception { 
				visiblePropsLB.invalidate();
			}
		});
		
		// Posted events are queued and handled in posting order once composing ends, so this
		// preview click is handled before the onSelect below.
		if(conditionTB.getValue().length() > 0 && type != null && datasourcesLB.getSelectedItem().getValue() != null) {
			// update the preview whenever it is opened
			Events.postEvent("onClick", previewB, null);
		}
		
		// Triggers rebuildProperties in both modes; at datasource level datasourcesLB is empty,
		// but the handler still runs and fills the property lists.
		Events.postEvent("onSelect", datasourcesLB, null);
	}
	
	/** Recalculate all properties across datasources in this module.
	 */
	private void rebuildProperties() {
		// Everything that depends on the old datasource is cleared before `props` is rebuilt.
		propLB.getItems().clear();
		
		valueCB.getItems().clear();
		valueCB.setText("");
		operandLB.getItems().clear();
		visiblePropsLB.getItems().clear();
		props = new TreeMap<String, Set<?>>();

		if(type != null) {
			// The item value is the Datasource attached in doAfterCompose.
			Datasource ds = datasourcesLB.getSelectedItem().getValue();
			if(ds != null && isOnline(ds)) {
				props.putAll(DataUtils.getProps(ds.getObjectsReadOnly(type.getTopLevel())));

				// the attribute that the user probably most cares about is the name of the object
				Set<String> names = new HashSet<String>();
				for(AnObject obj : ds.getObjectsReadOnly(type.getTopLevel())) 
					names.add(obj.getName());
				
				// Replaces any "name" entry that came from getProps with the objects' names.
				props.put("name", names);
				
				// A TreeSet, so the Platform values must be mutually comparable.
				TreeSet<Object> allPlatforms = new TreeSet<Object>();
				for(String platformName : module.getQueryFile().getAllPlatformNames(type.getPath())) {
					Platform p = module.getQueryFile().getPlatform(type.getPath(), platformName);
					if(p != null)
						allPlatforms.add(p);
				}
				props.put("platformType", allPlatforms);
			}
		} else {
			// datasource-level, get all datasources
			@SuppressWarnings("unused")
			Set<String> dsNames = new TreeSet<String>();
			for(Datasource dss : App.getData().getDatasources().values())
				if(dss.getType().getModule() == module && isOnline(dss))
					dsNames.add(dss.getName());
			// Replaces the TreeMap with an unsorted map of datasource context keys.
			props = getDatasourcePropKeys();
		}

		// support the virtual 'tables' variable that's computed by DataUtils
		Set<String> allTables = getAllPossibleTables();
		if(!allTables.isEmpty()) {
			// Added only when some online datasource reports a "tables" set.
			props.put("tables", allTables);
		}
		
		props.put("schema", new TreeSet<String>(module.getQueryFile().getSchemaNames()));
				
		// rebuild the UI fields
		for(String name : props.keySet()) {
			new Listitem(name).setParent(propLB);
			if(name.equals("name") || name.equals("tables") || name.equals("datasource_name"))
				continue;
			new Listitem(name).setParent(visiblePropsLB); // default is to see all colums in the grid
		}
		// Preselecting the first property and posting onSelect fills the value combobox and
		// operator list right away.
		if(propLB.getItemCount() > 0) {
			propLB.setSelectedIndex(0);
			Events.postEvent("onSelect", propLB, null);
		}
	}

	/**
	 * Union of the "tables" context sets of all online datasources in this module, sorted;
	 * datasources without one add nothing.
	 */
	private Set<String> getAllPossibleTables() {
		Set<String> tables = new TreeSet<String>();
		for(Datasource dss : App.getData().getDatasources().values())
			if(dss.getType().getModule() == module && isOnline(dss)) {
				@SuppressWarnings("unchecked")
				Set<String> t = (Set<String>) dss.getContextProps(null).get("tables");
				if(null != t)
					tables.addAll(t);
			}
		return tables;
	}
	
	public void onSelect$datasourcesLB(Event e) {
		rebuildProperties();
	}
	
	@SuppressWarnings("unchecked")
	private Map<String,Set<?>> getDatasourcePropKeys() {
		Map<String, Set<?>> props = new HashMap<String, Set<?>>();
		for(Datasource ds : App.getData().getDatasources().values()) {
			if(isOnline(ds) && ds.getType().getModule() == module) {
				Map<String,Object> dsProps = (Map<String, Object>) ds.getContextProps(null);
				for(Map.Entry<String, Object> entry : dsProps.entrySet()) {
					if(entry.getKey().equals("class") || entry.getKey().equals("dbType") || entry.getKey().equals("tableMap") || entry.getValue() == null)
						continue;
					String propName = entry.getKey(); 
					Set<Object> possibleValues = (Set<Object>) props.get(propName);
					if(possibleValues == null) {
						possibleValues = new HashSet<Object>();
						props.put(propName, possibleValues);
					}
					Object o = entry.getValue();
					possibleValues.add(o);
				}
			}
		}
		return props;
	}
	
	/**
	 * The tooltip shows the value's simple class name; a null value gets no tooltip.
	 */
	private Component createListitem(String label, Object value) {
		Listitem li = new Listitem(label);
		if(value != null)
			li.setTooltiptext(value.getClass().getSimpleName());
		return li;
	}
	
	public void onClick$cancelB(Event e) {
		window.detach();
	}
	
	/**
	 * The opener reads this attribute after the dialog closes; cancel never sets it, so the opener
	 * sees null.
	 */
	public void onClick$okB(Event e) {
		conditionTB.clearErrorMessage();
		window.setAttribute("condition", conditionTB.getValue());
		window.detach();
	}

	public void onClick$previewB(Event e) throws Exception {
		conditionTB.clearErrorMessage();
		// The condition is trimmed first, so whitespace alone counts as empty and raises the
		// required-field error.
		String condition = conditionTB.getValue().trim();
		if(condition.length() == 0)
			throw new WrongValueException(conditionTB, "This is a required field");
				
		// In object mode the datasource must be selected, online and non-empty, because the trial
		// evaluation below needs a first object.
		if(type != null) {
			// if the user has clicked the preview button and type is not null, 
			// then make sure that the condition is valid by trying to eval it. if not, 
			// then throw the error
			Datasource ds = datasourcesLB.getSelectedItem().getValue();
			if(ds == null) {
				Messagebox.show("Select a datasource for preview");
				return;
			} 
			if(!isOnline(ds)) {
				Messagebox.show("The datasource " + ds.getName() + " is not online");
				return;
			} else if(ds.getObjectsReadOnly(type.getTopLevel()).size() == 0) {
				Messagebox.show("The datasource " + ds.getName() + " has no " + type.getPluralName());
				return;
			}
			
			Map<String, ?> dsProps = ds.getContextProps(null);
			try {
				ScriptEngine engine = App.getJSEngine();
				Bindings bindings = engine.createBindings();
				// The bindings hold the datasource context properties plus the first object's
				// properties, so a name in the condition that exists in neither makes eval fail.
				DataUtils.putPropsIntoContext(dsProps, bindings);

				DataUtils.putObjectPropsIntoContext(getFirstObject(ds), DataUtils.getPropKeys(ds.getObjectsReadOnly(type.getTopLevel())), bindings);
				// A non-null result that is not a Boolean throws ClassCastException, which is
				// caught and shown as an error on the textbox like any script error.
				Boolean b = (Boolean) engine.eval(condition, bindings);
			} catch(Exception ee) {
				throw new WrongValueException(conditionTB, ee.getMessage());
			}
		}
		
		// At datasource level there is no trial evaluation; refreshCondition stores each
		// datasource's error as its result instead.
		refreshCondition();
	}

	private AnObject getFirstObject(Datasource ds) {
		// Requires a non-empty object set, which onClick$previewB checks before calling this.
		return ds.getObjectsReadOnly(type.getTopLevel()).iterator().next();
	}

	private boolean isOnline(Datasource ds) {
		// Connected and refreshing both count as online; every other status is excluded throughout
		// this dialog.
		return ds.getStatus() == Datasource.Status.connected || ds.getStatus() == Datasource.Status.refreshing;
	}
	
	public void onSelect$propLB(Event ev) {
		String prop = propLB.getSelectedItem().getLabel();

		Combobox newCombo = new Combobox();
		newCombo.setWidth("200px");
		newCombo.setAutodrop(true);

		// Auto-populate the combobox with all the possible values that this property had in all the datasources
		// This code attempts to sort the property values intelligently based on the property's type. So if the 
		// prop is a double, then sort in double order. If its a string, then sort lexicographically.
		Set<Object> possibleValues = new TreeSet<Object>(new PossibleValueComparator());
		// The key always exists because propLB is filled from the keys of `props`.
		possibleValues.addAll(props.get(prop));

		Object val = null;
		// After the loop `val` holds the greatest value, and its type picks the operator set
		// below; for an empty set it stays null and the numeric operators are used.
		for(Object propVal : possibleValues) {
			val = propVal;
			
			Comboitem newItem = null;
			if(val instanceof Platform)
				newItem = new Comboitem(((Platform) propVal).getName());
			else
				newItem = new Comboitem(val.toString());
			newItem.setValue(val);
			newItem.setParent(newCombo);
		}

		// replace the existing combo with the new one
		Component comboParent = valueCB.getParent();
		// The old combobox is detached and the new one takes its place before addB; the field is
		// then repointed so onClick$addB reads the new one.
		valueCB.setParent(null);
		comboParent.insertBefore(newCombo, addB);

		valueCB = newCombo;
		
		// now that we have adjusted the combobox to reflect the selected property's possible values, fill the operand listbox
		// with the appropriate operands for this data-type.
		while(operandLB.getChildren().size() > 0)
			operandLB.getChildren().get(0).setParent(null);

		String[] ops;
		// The fixed property names are checked before the value's type.
		if(prop.equals("platformType")) {
			// Only certain Javascript operators allowed on platformType, so use those
			ops = new String[] { "equals", "does not equal", "is a", "contains", "does not contain", "starts with", "does not start with", "ends with", "does not end with", "greater-than", "less-than" } ;
			propClass = Platform.class;
		} else if(prop.equals("tables")) {
			ops = new String[] { "contains", "containsExactly", "containsIgnoreCase" } ;
			propClass = Collection.class;			
		} else if(prop.equals("schema")) {
			ops = new String[] { "is at least", "is newer than", "is equal to", "is not equal to", "is at most", "is older than" } ;
			propClass = VelocitySchema.class;
		} else if(val instanceof String) {
			ops = new String[] { "equals", "does not equal", "contains", "does not contain", "starts with", "does not start with", "ends with", "does not end with", "greater-than", "less-than" } ;
			propClass = String.class;
		} else {
			ops = new String[] { "<", "<=", ">", ">=", "==", "!=" } ;
			propClass = Number.class;
		}
		
		for(int i = 0; i < ops.length; i++)
			new Listitem(ops[i]).setParent(operandLB);
		operandLB.setSelectedIndex(0);
	}
	
	public void onSelect$visiblePropsLB(Event ev) {
		refreshPreview();
	}

	/**
	 * Example: with existing text `a==1`, AND selected, property os, operator "starts with" and
	 * value Win, the text becomes `a==1 && /^Win/.test(os)`.
	 */
	public void onClick$addB(Event ev) throws Exception {
		String prop = propLB.getSelectedItem().getLabel();
		String op = operandLB.getSelectedItem().getLabel();
		String value = valueCB.getValue();
		if(value.equals("")) {
			Messagebox.show("Error: A value must be specified");
			return;
		}
		
		// The joiner is added only when the condition already has text.
		String and = andOrRG.getSelectedItem().getLabel().equals("AND") ? "&&" : "||";
		String cond = "";
		
		conditionTB.clearErrorMessage();
		if(conditionTB.getValue().length() > 0) { 
			cond = " " + and + " ";
		}
		
		if(propClass == String.class || propClass == Platform.class) { 
			// regex operator
			String pname = prop; 
			if(propClass == Platform.class)
				pname = "platformType.name"; // lets users pass over the 'platform' objects, but allows code that references the .name property to still work
			// Regex operators use the regex-escaped value; quoted comparisons use the
			// string-literal escape.
			String re = StringUtils.escapeJsRegex(value);
			String str = escapeStringLiteral(value);
			if(op.equals("contains"))
				cond = cond + "/" + re + "/.test(" + pname + ")";
			else if(op.equals("does not contain"))
				cond = cond + "!/" + re + "/.test(" + pname + ")";
			else if(op.equals("starts with")) 
				cond = cond + "/^" + re + "/.test(" + pname + ")";
			else if(op.equals("does not start with")) 
				cond = cond + "!/^" + re + "/.test(" + pname + ")";
			else if(op.equals("ends with")) 
				cond = cond + "/" + re + "$/.test(" + pname + ")";
			else if(op.equals("does not end with")) 
				cond = cond + "!/" + re + "$/.test(" + pname + ")";
			else if(op.equals("equals"))
				cond = cond + pname + "==\"" + str + "\"";
			else if(op.equals("does not equal"))
				cond = cond + pname + "!=\"" + str + "\"";
			else if(op.equals("greater-than"))
				cond = cond + pname + ">\"" + str + "\"";
			else if(op.equals("less-than"))
				cond = cond + pname + "<\"" + str + "\"";
			else if(op.equals("is a"))
				cond = cond + "platformType.isA(\"" + value + "\")";
		} else if(propClass == Collection.class) {
			// table collection function support 'table1, table2'
			cond = cond + prop + "." + op + "(\"" + value + "\")";
		} else if(prop.equals("schema")) {
			// Each schema operator maps to a comparison method called on the schema binding.
			if(op.equals("is older than")) {
				cond = cond + "schema.isLessThan(\"" + value + "\")";
			} else if(op.equals("is at most")) {
				cond = cond + "schema.isLessThanOrEqualTo(\"" + value + "\")";
			} else if(op.equals("is equal to")) {
				cond = cond + "schema.isEqualTo(\"" + value + "\")";
			} else if(op.equals("is not equal to")) {
				cond = cond + "!schema.isEqualTo(\"" + value + "\")";
			} else if(op.equals("is at least")) {
				cond = cond + "schema.isGreaterThanOrEqualTo(\"" + value + "\")";
			} else if(op.equals("is newer than")) {
				cond = cond + "schema.isGreaterThan(\"" + value + "\")";
			} 
		} else {
			// numeric comparisons
			cond = cond + prop + " " + op + " " + value;
		}
		
		// The trim removes the leading space when the condition was empty before.
		conditionTB.setValue((conditionTB.getValue() + cond).trim());		
		
		// as a user pleasantry, automatically select the property that was just added to the condition
		for(Iterator<?> it = visiblePropsLB.getItems().iterator(); it.hasNext(); ) {
			Listitem li = (Listitem) it.next();
			if(li.getLabel().equals(prop)) {
				li.setSelected(true);
				break;
			}
		}
		
		refreshCondition();
	}

	/** Evaluate the condition in the 'condition' text field against the objects of the selected
	 * 	datasource (or against each online datasource) and refresh the preview.
	 */
    public void refreshCondition() throws WrongValueException, Exception {
    	ScriptEngine engine = App.getJSEngine();
    	// Starts empty, so in object mode a blank condition or no selected datasource gives an
    	// empty preview.
    	objects = new TreeSet<AnObject>();
    	if(type != null) {
    		Datasource ds = (Datasource) datasourcesLB.getSelectedItem().getValue();
    		if(ds != null) {
    			Set<AnObject> dsObjects = ds.getObjects(type.getTopLevel());
    	    	String cond = conditionTB.getValue().trim();
        		// filterSystems receives the objects, the condition, the property keys, the
        		// datasource context properties and the engine.
        		if(conditionTB.getValue().trim().length() > 0)
        			objects = new TreeSet<AnObject>(DataUtils.filterSystems(dsObjects, cond, DataUtils.getPropKeys(ds.getObjectsReadOnly(type.getTopLevel())), ds.getContextProps(null), engine));
    		}
    	} else {
    		// Datasource-level. So we need to eval the condition against each datasource and report back result
        	for(Datasource ds : App.getData().getDatasources().values()) {
    			// Each online datasource of the module becomes a row object named after it, with
    			// its context properties as properties and the eval result or exception stored as
    			// "result"; a failing datasource does not stop the others.
    			if(isOnline(ds) && ds.getType().getModule() == module) {
    	    		Bindings bindings = engine.createBindings();
    	    		DataUtils.putPropsIntoContext(ds.getContextProps(null), bindings);

    	    		AnObject dso = new AnObject(ds.getName());
    	    		dso.getProperties().putAll(ds.getContextProps(null));
    	    		objects.add(dso);

                    try {
                		dso.setAttribute("result", engine.eval(conditionTB.getValue(), bindings));
                    } catch(Exception ee) { 
                		dso.setAttribute("result", ee);
                    }
    			}
    		}
    	}
    	refreshPreview();
    }

	/** refresh the list of objects that appears in the preview panel of the dialog.
	 *  this method is called each time the condition is changed. */
	public void refreshPreview() {
		// Delete the old listbox
		center.getChildren().clear();
		
		boolean isNumberOfColummsBig = false;
		// More than 7 selected columns switches every header to a fixed 90px width; otherwise the
		// columns flex.
		if(visiblePropsLB.getSelectedItems().size() > 7) {
			isNumberOfColummsBig = true;
		}
		
		Listbox lb = new Listbox();
		lb.setParent(center);
		lb.setMold("paging");
		// Paging mold with 1000 rows per page.
		lb.setPageSize(1000);
		lb.setVflex(true);
		
		Listhead lh = new Listhead();
		lh.setParent(lb);
		lh.setSizable(true);  // allow columns to be resized later
		
		// add 'name' column so user can see which datasource was tested.
		Listheader lhr = new Listheader("Name");
		lhr.setParent(lh);
		lhr.setSort("auto");
		if(isNumberOfColummsBig) {
			lhr.setWidth("90px");
		} else {
			lhr.setHflex("true");
		}

		// at the datasource level add a column that shows the
		// pass/fail status of the condition for that datasource
		if(type == null)
			lb.getListhead().appendChild(createListheader("Result", isNumberOfColummsBig));

		// Columns follow the item order in visiblePropsLB, not the order in which they were
		// selected.
		List<String> orderedColumns = new ArrayList<String>();
		for(Listitem li : visiblePropsLB.getItems()) {
			if(li.isSelected())
				orderedColumns.add(li.getLabel());
		}
		
		for(String colName : orderedColumns) 
			lb.getListhead().appendChild(createListheader(colName, isNumberOfColummsBig));

		// fill the new listbox
		ListModelList model = new ListModelList(objects);
		lb.setModel(model);

		lb.setItemRenderer(new ListitemRenderer() {
			@Override public void render(Listitem li, Object data, int index) throws Exception {
				AnObject obj = (AnObject) data;

				li.setLabel(obj.getName());
				
				// show the stored result of the condition for this datasource as pass/fail/error
				if(type == null) {
					Object res = obj.getAttribute("result");
					// TRUE shows Pass, FALSE shows Fail, and an exception shows Error with the
					// cleaned message as the row tooltip.
					if(Boolean.TRUE.equals(res))
						new Listcell("Pass").setParent(li);
					else if(Boolean.FALSE.equals(res)) 
						new Listcell("Fail").setParent(li);
					else if(res instanceof Exception) {
						Listcell lc = new Listcell("Error");
						lc.setParent(li);
						String s =  ((Exception) res).getMessage();
						// strip the irrelevant details from the error message to make it readable
						int i = s.indexOf(REFERENCE_ERROR_MSG);
						if(i != -1)
							s = s.substring(i + REFERENCE_ERROR_MSG.length() + 1);
						// The greedy pattern removes everything from the first '<' to the last
						// '>'.
						s = s.replaceAll("<.*>", "");
						s = s.replace('"', ' ');
						li.setTooltiptext(s);
					}
				}

				for(String colName : orderedColumns) {
					Object propValue = obj.getProperties().get(colName);
					// The platform column comes from the object's own platform, not from its
					// property map.
					if(colName.equals("platform"))
						propValue = obj.getPlatform().getName();
					if(propValue instanceof Platform)
						propValue = ((Platform) propValue).getName();
					// A missing value still gets an empty cell so the later cells stay under the
					// right headers.
					if(propValue == null)
						propValue = "";
					li.appendChild(new Listcell(propValue.toString()));
				}
			}
		});
	}
	
	private static String escapeStringLiteral(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again: a"b\c becomes a\"b\\c.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private Listheader createListheader(String label, boolean isNumberOfColummsBig) {
		Listheader lh = new Listheader(label);
		if(isNumberOfColummsBig) {
			lh.setWidth("90px");
		} else {
			lh.setHflex("true");
		}
		lh.setSort("auto");
		return lh;
	}
	
	/**
	 * Two Numbers compare by numeric value (9 before 10); any other pair compares as text, with
	 * Platforms by name (so "10" before "9").
	 */
	static class PossibleValueComparator implements Comparator<Object> {

		@Override public int compare(Object o1, Object o2) {
			if(o1 instanceof Number && o2 instanceof Number) {
				return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
			} else {
				String str1 = "";
				if(o1 instanceof Platform)
					str1 = ((Platform) o1).getName();
				else 
					str1 = o1.toString();
				
				String str2 = "";
				if(o2 instanceof Platform)
					str2 = ((Platform) o2).getName();
				else 
					str2 = o2.toString();
				
				return str1.compareTo(str2);
			}
		}
	}
}
