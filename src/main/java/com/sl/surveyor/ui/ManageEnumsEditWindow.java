/*
 * Lets a user build or edit the value list of a pick-list enum (PropEnum) in a ZK window.
 * doAfterCompose reads the enum and options from the window arguments and fills two listboxes:
 * availableLB with the enum's current label-to-value entries, and unusedLB with candidate values
 * gathered from application data for the enum's type. The button handlers then move entries
 * between the lists, add or relabel entries, reorder them and set a default. Two maps are kept in
 * step with the lists throughout: displayValues (every label in either list, used to reject
 * duplicate labels) and allItems (the unused candidates, searched by the filter). On OK the labels
 * and values are written into a PropEnum in list order and stored as the window attribute ARG_ENUM
 * before the window detaches.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.impl.InputElement;

/**
 * Provides the ability to enter new string constants, and modify/delete existing ones.
 * <p>
 * Three lists are presented: unused strings, current strings, and available predefined strings.
 */
public class ManageEnumsEditWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(ManageEnumsEditWindow.class);

	/**
	 * Popup ids; the listboxes attach their context menus by these ids, so each setContext call
	 * must use the same string.
	 */
	private static final String UNUSED_POPUP="unusedPopup", AVAILABLE_POPUP="availablePopup";

	/**
	 * Keys read from the window argument map; ADD and UPDATE are also the two labels of updateB,
	 * and onClick$updateB picks its mode by comparing that label to ADD.
	 */
	public static final String ARG_ENUM="enum", ARG_OPTIONS="options", ADD="Add", UPDATE="Update", ARG_TYPE="type", ARG_TITLE="title", ARG_EDIT_GLOBAL="edit-global",
	        ARG_OBJECT_TYPE="object-type";
    public Set<?> options;
    public PropEnum pe;
    String typeStr;
    boolean isOpenEnded;
    /**
     * Type names whose values can be typed freely; for these the value box stays editable, and
     * deleting an entry discards it instead of returning it to the unused list.
     */
    Set<String> openEndedTypes = new HashSet<String>();
    /**
     * Label-to-value map covering both lists; Add and rename check it so that no two entries share
     * a label.
     */
    Map<String, Object> displayValues;

    private int type = -1;  // Set from arg(ARG_TYPE) or from pe
    /**
     * When true, the predefined/custom choice is not built, and OK saves the enum to the
     * configuration and registers it under its name.
     */
    private boolean editGlobal = false;

    private Vbox topBox;
	private Hbox valueTBParent;
	private Hbox itemBox;
	private Hlayout filterHL;
	private Radio predefinedRadio, adhocRadio;
	private Listbox existingLB, availableLB, unusedLB;

	/**
	 * Declared as InputElement because doAfterCompose makes it an Intbox, Doublebox or Textbox
	 * according to the enum type.
	 */
	private InputElement valueTB;
	private Space afterValueTB;
	private Textbox displayTB, filterTB;
	private Button updateB;
	private Label messageL;
	private Timer messageT;
	private Label enumDefault;
	private Button setDefaultB, clearDefaultB;

	private Vbox unusedVB, availableVB;
	/**
	 * Must be updated on every move, since the filter builds the unused list from this map, not
	 * from the listbox.
	 */
	private Map<String, Object> allItems;	// Currently unused items - items on the available list are not included
	private Menupopup unusedMP, availableMP;

	/**
	 * Reads arguments, builds the predefined/custom chooser, loads candidates by type, fills both
	 * lists, and wires the popup menus, value box, message timer and default buttons.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);

		pe = (PropEnum)arg.get(ARG_ENUM);

		options = (Set<?>)arg.get(ARG_OPTIONS);
		// An explicit ARG_TYPE overrides the enum's own type; type stays -1 if neither exists.
		if ( arg.get(ARG_TYPE) != null  ) {
			type = (Integer)arg.get(ARG_TYPE);
		} else if ( pe != null ) {
			type = pe.getType();
		}
		window.setTitle((String)arg.get(ARG_TITLE));

		final ObjectType objectType = pe.getObjectType();
		// A single "_Undefined" entry marks a placeholder; a new PropEnum built from pe gets the
		// object type and chosen type and is cleared, so both lists start without that entry.
		if ( pe.getValues().size() == 1 && pe.getValues().keySet().iterator().next().equals("_Undefined") ) {
			pe = new PropEnum(pe);
        	pe.setObjectType(objectType);
        	pe.setType(type);
			pe.clear();
		}

		if (  arg.get(ARG_EDIT_GLOBAL) != null ) {
			this.editGlobal = ((Boolean)arg.get(ARG_EDIT_GLOBAL)).booleanValue();
		}

		typeStr = PropertyDef.getString(pe.getType());

		// get/set radioGroup buttons for predefined/custom values
		if ( ! editGlobal ) {
			Radiogroup choiceRG = new Radiogroup();
			Vbox vb = new Vbox();
			vb.setStyle("margin:5px");
			vb.setParent(choiceRG);

			predefinedRadio = new Radio();
			predefinedRadio.setParent(vb);
			// Stays disabled unless the loop below lists at least one matching enum.
			predefinedRadio.setDisabled(true);
			predefinedRadio.setChecked(pe.getName() != null);
			predefinedRadio.setLabel(("Use a predefined " + typeStr + " list:"));

			existingLB = new Listbox();
			existingLB.setParent(vb);
			existingLB.setWidth("300px");
			existingLB.setMold("select");

			for ( PropEnum pEnum : PropertyDef.getEnums() ) {
				// Keeps enums of the same type, plus ANOBJECT enums whose object type equals a
				// top-level objectType.
				if ( pEnum.getType() != type && ! (pEnum.getType() == PropertyDef.ANOBJECT && objectType != null && objectType.isTopLevel() &&
						objectType.equals(pEnum.getObjectType()))) {
					continue;
				}

				String name = pEnum.getName();
				if (name == null) {
		        	name = "Summary Type";
				}
				Listitem li = new Listitem(name, pEnum);
				li.setSelected( pe == pEnum );
				li.setParent(existingLB);
				predefinedRadio.setDisabled(false);
			}
			existingLB.addEventListener("onSelect", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					predefinedRadio.setSelected(true);
				}
			});
			// Preselects the first entry so that OK in predefined mode has an item to return.
			if ( existingLB.getSelectedItem() == null && existingLB.getItemCount() > 0 ) {
				existingLB.setSelectedIndex(0);
			}
			adhocRadio = new Radio();
			adhocRadio.setParent(vb);
			adhocRadio.setChecked(pe.getName() == null);
			adhocRadio.setLabel("Use a custom " + typeStr + " list:");

			topBox.insertBefore(choiceRG, itemBox);
		}

		// Every other type has a closed candidate set, loaded into allItems below.
		openEndedTypes.add(PropertyDef.getString(PropertyDef.STRING));
		openEndedTypes.add(PropertyDef.getString(PropertyDef.INTEGER));
		openEndedTypes.add(PropertyDef.getString(PropertyDef.DOUBLE));
		openEndedTypes.add(PropertyDef.getString(PropertyDef.MULTISELECT));

		// ------------- Display and maintain lists of PropEnum values:
		// available list - the list of objects to be edited
		// unused list - the list of all other items that may be put into the available list
		allItems = new HashMap<String, Object>();  // The list of possible items for the above unused list
		if ( ! openEndedTypes.contains(typeStr) ) {
			if (pe.getType() == PropertyDef.METRIC) {

				Metric rootMetric =  App.getData().getMetrics(objectType);
				Map<String, Metric> metricPaths = DataUtils.getMetrics(rootMetric);
				for (Entry<String, Metric> entry : metricPaths.entrySet()) {
					String path = entry.getKey();
					// The /instances/ and /hidden/ tests ignore case; the /Model/ test does not.
					if ( path.toLowerCase().contains("/instances/") || path.toLowerCase().contains("/hidden/") || path.contains("/Model/") ) {
						continue;
					}
					// Different paths can share a display name, so a numeric suffix keeps the map
					// keys apart.
					allItems.put(getUniqueMetricDisplayName(entry), entry.getValue());
				}
			} else if (pe.getType() == PropertyDef.INSTANCE_METRIC) {

				Map<String, Metric> metricPaths = DataUtils.getMetrics(App.getData().getMetrics(objectType));
				for (Entry<String, Metric> entry : metricPaths.entrySet()) {
					String path = entry.getKey();
					// The inverse of the metric case: only instance paths, excluding those
					// containing /discover.
					if ( path.contains("/instances/") && ! path.contains("/discover")) {
						allItems.put(getUniqueMetricDisplayName(entry), entry.getValue());
					}
				}
			} else if (pe.getType() == PropertyDef.SELECT) {
				// For SELECT, options must be supplied or this loop fails.
				for ( Object option : options) {
					this.allItems.put(option.toString(), option);
				}
			} else if (pe.getType() == PropertyDef.SPREADSHEET ) {
				List<File> all = new ArrayList<File>();
				SpreadsheetUtils.getAllSheets(SpreadsheetUtils.getTopDir(), all);
				for (File f : all ) {
					String s = SpreadsheetUtils.toPath(f);
					allItems.put(s, s);
				}
				openEndedTypes.add(PropertyDef.getString(PropertyDef.SPREADSHEET));			// not closed ended
			} else if (pe.getType() == PropertyDef.OBJECT_TYPE ) {
				Map<String, ObjectType> types = new TreeMap<String, ObjectType>();
				DataUtils.getAllTypes(App.getData().getObjectTypes(), types);
				allItems.putAll(types);
			} else if (pe.getType() == PropertyDef.GROUP ) {
				AnGroup rootGroup = App.getGroups().getRootGroup();
				for ( AnGroup group : App.getGroups().getGroups()) {
					if (group == rootGroup || group.isExclusion() ) {
						continue;
					}
					if ( ! group.getMemberType().equals(objectType) ) {
						continue;
					}
					// Groups are keyed by alias when present, otherwise by name.
					this.allItems.put((group.getAlias() != null) ? group.getAlias() : group.getName(), group);
				}
			} else if (pe.getType() == PropertyDef.ANOBJECT ) {
				Collection<AnObject> objs = null;
				objs = App.getData().getTopLevelObjects(objectType);
				objs = DataUtils.getIncludedObjects(objs);

				if ( objs != null ) {
					for (AnObject obj : objs) {
						allItems.put(obj.getName(), obj);
					}
				}
			} else if (pe.getType() == PropertyDef.TIME_INTERVAL ) {
				Collection<IntervalDefinition> objs = null;
				objs = App.getIntervals().getAllIntervals().values();
				if ( objs != null ) {
					for (IntervalDefinition obj : objs) {
						allItems.put(obj.getName(), obj);
					}
				}
			}
		}

		// Pull values out of PropEnum and add to available list
		Map<String, Object> actualValues = pe.getValues();
		// Starts with the enum's own entries; the putAll below adds the remaining candidates so
		// the map covers both lists.
		displayValues = new HashMap<String, Object>(actualValues);		// displayValue - label - value

		// Remove existing values from the unused items
		for ( String displayKey : actualValues.keySet()) {
			// Removal is by label, so a candidate whose label differs from the enum's existing
			// label for it stays in the unused list.
			allItems.remove(displayKey);
		}
		displayValues.putAll(allItems);

		// SUMMARY allows Add and editing but is not in openEndedTypes, so deleting a summary entry
		// moves it to the unused list.
		isOpenEnded = openEndedTypes.contains(typeStr) || pe.getType() == PropertyDef.SUMMARY;

		for (Entry<String, Object> entry : actualValues.entrySet()) {
			createEnumEntryListitem(entry.getKey(), entry.getValue()).setParent(availableLB);
		}
		// ordered-list right-click/context-menu popup
		availableMP = new Menupopup();
		availableMP.setParent(availableVB);
		availableMP.setId(AVAILABLE_POPUP);

		Menuitem mi = new Menuitem("Select All");
		mi.setParent(availableMP);
		availableLB.setContext(AVAILABLE_POPUP);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				selectAllListitems(availableLB, true);
			}
		});

		mi = new Menuitem("Unselect All");
		mi.setParent(availableMP);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				selectAllListitems(availableLB, false);
			}
		});

		// Unused items follow HashMap iteration order, not any sort.
		for (Entry<String, Object> entry : allItems.entrySet()) {
			createEnumEntryListitem(entry.getKey(), entry.getValue()).setParent(unusedLB);
		}
		createUnusedMenupopup();

		if ( pe.getType() == PropertyDef.INTEGER ) {
			valueTB = new Intbox();
		} else if ( pe.getType() == PropertyDef.DOUBLE ) {
			valueTB = new Doublebox();
		} else {
			valueTB = new Textbox();
		}
		// Typing toggles updateB through changingValue.
		valueTB.addEventListener("onChanging", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				changingValue((InputEvent)event);
			}
		});
		valueTBParent.insertBefore(valueTB, afterValueTB);

		messageT.addEventListener("onTimer", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				messageL.setValue("");
			}
		});

		// ----------- Default buttons ---
		if ( pe.getDefault() != null ) {
			enumDefault.setValue(pe.getDefault());
		}

		setDefaultB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// The default is the selected entry's label, not its value.
				if ( availableLB.getSelectedItem() != null ) {
					enumDefault.setValue(availableLB.getSelectedItem().getLabel());
					setCustom();
				}
			}
		});
		clearDefaultB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				enumDefault.setValue(null);
				setCustom();
			}
		});

		// Closed sets cannot take new values: the box is read-only and the button stays in Update
		// mode, so only labels of selected entries change.
		if ( ! isOpenEnded ) {
			valueTB.setDisabled(true);
			updateB.setLabel(UPDATE);
		}
		updateB.setDisabled(true);
	}

	/**
	 * Values that are TreeNodes show their path as a tooltip.
	 */
	private Listitem createEnumEntryListitem(String display, Object value) {
		Listitem li = new Listitem(display, value);
		if ( value instanceof TreeNode ) {
			li.setTooltiptext(((TreeNode)value).getPath());
		}
		return li;
	}

	/**
	 * Must run before the entry is put into allItems. Example: with "CPU" and "CPU (2)" already
	 * present, the next "CPU" becomes "CPU (3)"; the first keeps no suffix.
	 */
	private String getUniqueMetricDisplayName(Entry<String, Metric> entry) {
		String metricDisplayName = UIUtils.getMetricDisplayName(entry.getValue());		// Can display the same for different paths

		if ( allItems.containsKey(metricDisplayName) ) {
			int count = 2;
			while ( allItems.containsKey(metricDisplayName + " (" + count + ")") ) {
				count++;
			}
			metricDisplayName = metricDisplayName + " (" + count + ")";
		}
		return metricDisplayName;
	}

	private void createUnusedMenupopup() {
		unusedMP = new Menupopup();
		unusedMP.setParent(unusedVB);
		unusedMP.setId(UNUSED_POPUP);

		Menuitem mi = new Menuitem("Select All");
		mi.setParent(unusedMP);
		unusedLB.setContext(UNUSED_POPUP);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				selectAllListitems(unusedLB, true);
			}
		});

		mi = new Menuitem("Unselect All");
		mi.setParent(unusedMP);
		mi.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				selectAllListitems(unusedLB, false);
			}
		});
	}

	/**
	 * Any edit switches the choice to the custom list; adhocRadio is null when editing globally.
	 */
	public void setCustom() {
		if ( adhocRadio != null) {
			adhocRadio.setSelected(true);
		}
	}

	/**
	 * Only open-ended types return to Add mode; closed types keep Update with the box disabled.
	 */
	public void clearInputBoxes() {
		valueTB.setText("");
		displayTB.setValue("");
		if (isOpenEnded) {
			updateB.setLabel(ADD);
			valueTB.setDisabled(false);
		}
		updateB.setDisabled(true);
	}

	/**
	 * Acts only on a ForwardEvent, unwrapping it to reach the listbox that fired.
	 */
	public void onSelect$availableLB(Event event) {
		if (event instanceof ForwardEvent) {
			event = ((ForwardEvent)event).getOrigin();

			Listitem li = ((Listbox)event.getTarget()).getSelectedItem();
			if ( li == null ) {
				clearInputBoxes();
			}  else {
				String valueStr = PropertyUtils.toString("", type, li.getValue());
				if ( typeStr.equalsIgnoreCase("multi-select")) {
					// Stored multi-select values escape commas; this shows "a\, b" as "a,b".
					valueStr = valueStr.replaceAll("[\\\\],[\\s]*",",");
				}
				valueTB.setText(valueStr);
				valueTB.setDisabled(!isOpenEnded);
				displayTB.setValue(li.getLabel());
				updateB.setLabel(UPDATE);
				updateB.setDisabled(false);
			}
			setCustom();
		}
	}

	/**
	 * Blank or whitespace-only text keeps updateB disabled.
	 */
	public void changingValue(InputEvent event) {
		String str = event.getValue().trim();
		if (str.length() == 0) {
			updateB.setDisabled(true);
		} else {
			if (updateB.isDisabled()) {
				updateB.setDisabled(false);
			}
		}
		setCustom();
	}

	public void onClick$updateB() throws InterruptedException {

		setCustom();

		String valueStr= valueTB.getText().trim();
		String displayStr = displayTB.getValue().trim();
		// A blank value is ignored; a blank label falls back to the value text.
		if ( valueStr.length() == 0 ) {
			return;
		}
		if ( displayStr.length() == 0 ) {
			displayStr = valueStr;
		}
		if ( updateB.getLabel().equals(ADD) ) {
			// Rejects a label already used in either list.
			if ( displayValues.containsKey(displayStr) ) {
				Messagebox.show("The display name '" + displayStr + "' already exists. Choose a unique display name.");
				return;
			}
			if ( typeStr.equalsIgnoreCase("multi-select")) {
				// Escapes each comma and drops the spaces after it: "a, b" becomes "a\,b".
				valueStr = valueStr.replaceAll("[,][\\s]*", "\\\\,");
			}
			Object value =  PropertyUtils.toObject(pe.getName(), pe.getType(), valueStr, true);
			Listitem li = createEnumEntryListitem(displayStr, value);
			// A new entry goes right after the selected entry, or at the end when nothing or the
			// last entry is selected.
			int selIndex = availableLB.getSelectedIndex();
			if ( selIndex == -1 || selIndex == availableLB.getItemCount()-1 ) {
				li.setParent(availableLB);
			} else {
				availableLB.insertBefore(li, availableLB.getItemAtIndex(selIndex+1));
			}
			displayValues.put(displayStr, value);
			valueTB.setText("");
			displayTB.setValue("");
			valueTB.focus();
		} else {
			Listitem selectedItem = availableLB.getSelectedItem();
			// Unescaping first and re-escaping means both "a\,b" and "a, b" end as "a\,b".
			if ( typeStr.equalsIgnoreCase("multi-select")) {
				valueStr = valueStr.replaceAll("[\\\\],[\\s]*",",");
				valueStr = valueStr.replaceAll("[,][\\s]*","\\\\,");
			}
			// Only a changed label is checked; a clash is an entry with that label whose value
			// text differs from the new value.
			if ( ! selectedItem.getLabel().equals(displayStr) ) {
				// Check that new display name is unique
				for (Entry<String, Object> entry : displayValues.entrySet()) {
					String key = entry.getKey();
					if ( ! entry.getValue().toString().equals(valueStr) && key.equals(displayStr) ) {
						try {
							Messagebox.show("Error: The display for '" + valueStr + "' cannot be set to '" + displayStr +
									"'.\nIt is already being used for the value '" + entry.getValue() +"'.",
									"Duplicate Display Value", Messagebox.OK, Messagebox.ERROR);
						} catch (Exception e) {	}
						return;
					}
				}
			}
			// Keeps the existing value object when its text is unchanged; otherwise parses the new
			// text.
			Object val = selectedItem.getValue().toString().equals(valueStr) ? selectedItem.getValue() : PropertyUtils.toObject(pe.getName(), pe.getType(), valueStr, true);
			// Drops the old label by finding its value; the break leaves the loop right after the
			// removal, before the iterator is used again.
			for (Entry<String, Object> e : displayValues.entrySet()) {
				if ( e.getValue().equals(selectedItem.getValue()) ) {
					displayValues.remove( e.getKey() );
					break;
				}
			}
			displayValues.put(displayStr, val);
			displayTB.setText(displayStr);
			selectedItem.setLabel(displayStr);
			selectedItem.setValue(val);
			messageL.setValue("Item Updated.");
			messageT.start();
		}
	}

	public void onClick$deleteB() {
		setCustom();
		// The selection is copied because detaching items changes it.
		if ( openEndedTypes.contains(typeStr) ) {			// Open ended - simply delete selections - don't add to unused list
			for ( Listitem li : new HashSet<Listitem>(availableLB.getSelectedItems()) ) {
				li.setParent(null);
				displayValues.remove(li.getLabel());
			}
		} else {
			move(availableLB, unusedLB);
		}
		clearInputBoxes();
	}

	/**
	 * Rebuilds the list sorted by label, relying on labels being distinct, which Add and rename
	 * enforce. The sort is case-sensitive, so "Zeta" precedes "alpha".
	 */
	public void onSort$headerB(Event ev) {
		Map<String, Object> newValues = new LinkedHashMap<String, Object>();
		List<String> items = new ArrayList<String>();
		for ( Listitem listitem : availableLB.getItems() ) {
			newValues.put(listitem.getLabel(), listitem.getValue());
			items.add(listitem.getLabel());
		}
		Collections.sort(items);
		availableLB.getItems().clear();

		for ( String label : items ) {
			createEnumEntryListitem(label, newValues.get(label)).setParent(availableLB);
		}
	}

	public void onClick$moveRightB() {
		move(availableLB, unusedLB);
	}

	public void onClick$moveLeftB() {
		move(unusedLB, availableLB);
	}

	/**
	 * Each selected item goes after dst's selected item, or at the end; the HashSet copy means
	 * several moved items keep no set order.
	 */
	public void move(Listbox src, Listbox dst) {
		setCustom();
		Set<Listitem> items = new HashSet<Listitem>(src.getSelectedItems());		// Get copy since we will be modifying
		for ( Iterator<Listitem> it=items.iterator(); it.hasNext(); ) {
			Listitem li = it.next();
			li.setSelected(false);

			int dstSelIndex = dst.getSelectedIndex();
			if ( dstSelIndex == -1 || (dstSelIndex+1) == dst.getItemCount() ) {
				li.setParent(dst);
			} else {
				dst.insertBefore(li, dst.getItemAtIndex(dstSelIndex+1));
			}
			// Replaces any path tooltip with the label.
			li.setTooltiptext(li.getLabel());
			// Moving the default entry out of the available list clears the default.
			if ( src == availableLB && li.getLabel().equals(enumDefault.getValue()) ) {
				enumDefault.setValue(null);
			}

			if ( src == availableLB ) {
				allItems.put(li.getLabel(), li.getValue());
			} else {
				allItems.remove(li.getLabel());
			}
		}
		clearInputBoxes();
	}

	/**
	 * Treats the selection as one contiguous block and moves the entry above it to just below it.
	 * Example: A B C D with B,C selected (index 1, count 2): A is removed, then inserted before D,
	 * giving B C A D.
	 */
	public void onClick$moveUpB() {
		setCustom();
		int numSelected = availableLB.getSelectedCount();
		if ( numSelected == 0 ) {
			return;
		}
		int selIndex = availableLB.getSelectedIndex();
		if ( selIndex == 0 ) {
			return;
		}

		Listitem itemToMove = availableLB.removeItemAt(selIndex-1);
		if (selIndex + numSelected - 1 == availableLB.getItemCount()) {
			availableLB.appendChild(itemToMove);
		} else {
			availableLB.insertBefore(itemToMove, availableLB.getItemAtIndex(selIndex + (numSelected - 1)));
		}
	}

	/**
	 * Moves the entry just below the selected block to just above it. Example: A B C D with B,C
	 * selected: D is removed and inserted before B, giving A D B C.
	 */
	public void onClick$moveDownB() {
		setCustom();
		int numSelected = availableLB.getSelectedCount();
		if ( numSelected == 0 ) {
			return;
		}
		int selIndex = availableLB.getSelectedIndex();
		if ( selIndex+numSelected == availableLB.getItemCount() ) {
			return;
		}

		Listitem itemToMove = availableLB.removeItemAt(selIndex+numSelected);
		availableLB.insertBefore(itemToMove, availableLB.getItemAtIndex(selIndex));
	}

	public void onClick$okB() throws InterruptedException {
		if ( ! editGlobal ) {
			// Predefined mode returns the chosen enum as is.
			if ( predefinedRadio.isSelected() ) {
				self.setAttribute(ARG_ENUM, existingLB.getSelectedItem().getValue());
				self.detach();
				return;
			} else if ( pe.getName() != null ) {
				pe = new PropEnum(pe);
				// Existing comment aside, the copy also leaves the caller's original enum
				// unchanged.
				pe.setName(null);						// Clear name - so we don't overwrite global
			}
		}
		if ( availableLB.getItemCount() == 0 ) {
			Messagebox.show("Error: There must be at least one item");
			return;
		}

		// LinkedHashMap keeps the listbox order as the enum's value order.
		Map<String, Object> newValues = new LinkedHashMap<String, Object>();
		for ( Listitem listitem : availableLB.getItems() ) {
			newValues.put(listitem.getLabel(), listitem.getValue());
		}
		pe.setAll(newValues);
		pe.setDefault(enumDefault.getValue());
		if ( editGlobal ) {
			App.getConfig().updateEnum(pe);
			PropertyDef.registerEnum(pe.getName(), pe);
		}
		// The caller reads the result from this attribute after the window detaches.
		self.setAttribute(ARG_ENUM, pe);
		ZKUtils.logUserAction("edit pick list", pe.getName());
		self.detach();
	}

	public void onOK$filterTB() throws Exception {
		onClick$filterB();
	}

	/**
	 * Rebuilds the unused list from allItems as a paged, checkmarked listbox with a sortable
	 * header, in the same place before filterHL; selections in the old list are lost.
	 */
	public void onClick$filterB() throws Exception {

		Map<String, Object> filteredItems = findMatches(filterTB.getValue(), allItems);
		Vbox vb = (Vbox)unusedLB.getParent();

		// Replace the unused listbox with a paged one
		Listbox lb = new Listbox();
		lb.setMold("paging");
		// Shows 500 items per page.
		lb.setPageSize(500);
		lb.setHeight("200px");
		lb.setWidth("300px");
		lb.setMultiple(true);
		lb.setCheckmark(true);

		for (Entry<String, Object> entry : filteredItems.entrySet()) {
			createEnumEntryListitem(entry.getKey(), entry.getValue()).setParent(lb);
		}
		Listhead lh = new Listhead();
		Listheader col = new Listheader("Unused Items");
		col.setSort("auto");
		col.setParent(lh);
		lh.setParent(lb);

		unusedLB.setParent(null);	// Remove from tree
		unusedLB = lb;
		vb.insertBefore(lb, filterHL);
		// The new listbox needs the context popup attached again.
		unusedLB.setContext(UNUSED_POPUP);
	}

	private Map<String, Object> findMatches(String pat, Map<String, Object> searchMap) {

		Map <String, Object> ret = new HashMap<String, Object>();
		// '*' becomes ".*", and every other character is matched literally. find() matches anywhere
		// in the label.
		String regex = StringUtils.strReplace(Pattern.quote(pat), "*", "\\E.*\\Q");
		// Matching is case-sensitive; "cpu*load" finds "host cpu idle load" but not "CPU load".
		if ( pat.trim().length() == 0 ) {		// For blank strings return all
			ret.putAll(searchMap);
		} else {
			Pattern p = Pattern.compile(regex);
			for (Entry<String, Object> entry : searchMap.entrySet() ) {
				if ( p.matcher(entry.getKey()).find() ) {
					ret.put(entry.getKey(), entry.getValue());
				}
			}
		}
		return ret;
	}

	private void selectAllListitems(Listbox lb, boolean select) {
		List<Listitem> items = lb.getItems();
		for ( Listitem li : items ) {
			li.setSelected(select);
		}
	}
}
