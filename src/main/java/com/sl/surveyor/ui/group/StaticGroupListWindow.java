/*
 * Runs a ZK dialog where the user enters names of objects of one type, one per line or separated
 * by commas, to build a static group. Parse checks each entry against the names from the
 * availableObjects argument, optionally ignoring case. An entry that matches goes to the add list
 * holding the object; any other entry goes to the not-added list holding an UnavailableAnObject.
 * The user can move entries between the lists, and OK stores the values of the add list in the
 * "objects" attribute and detaches the window.
 */
package com.sl.surveyor.ui.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class StaticGroupListWindow extends GenericForwardComposer {
	private static final long serialVersionUID = 1L;
	private Textbox objectsTB;
	Listbox objectsLB;
	Listbox unavailableObjectsLB;
	private Label enterL;
	private Label addL;
	private Label notAddedL;
	private ObjectType type;
	/**
	 * Exact and lower-cased names of the available objects, filled once in doAfterCompose; parse
	 * picks one set depending on the ignore-case checkbox.
	 */
	Collection<String> availableNames = new HashSet<String>();
	Collection<String> availableNamesLC = new HashSet<String>();
	private String typeString;
	Checkbox ignoreCaseCB;
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		type = (ObjectType)arg.get("type");
		Collection<AnObject> availableObjects = (Collection<AnObject>)arg.get("availableObjects");

		for (AnObject o : availableObjects) {
			availableNames.add(o.getName());
			availableNamesLC.add(o.getName().toLowerCase());
		}

		typeString = StringUtils.capitalize(type.getPluralName());
		((Window)self).setTitle("List " + typeString + " in Group");
		enterL.setValue("Enter " + typeString + " Text:");
		addL.setValue(typeString + " To Add");
		notAddedL.setValue(typeString + " Not Added / Unavailable");
		objectsTB.focus();
	}

	public void onClick$parseB() { 
		String iconPath = type.getIconPath();
		objectsLB.getItems().clear();
		unavailableObjectsLB.getItems().clear();
		String text = objectsTB.getValue();
		// Each line, then each comma-separated word, becomes one entry after trimming; empty words
		// are kept, so "a,,b" gives "a", "" and "b".
		String[] lines = text.split("\\n|(\\r\\n)");
		for (String line : lines) {
			String[] words = line.split(",");
			for (String word : words) {
				Listitem li = null;
				AnObject obj = null;
				// With ignore case the label itself is lower-cased and that lower-cased name is
				// passed to getObject; for example "Host1" becomes "host1".
				if (ignoreCaseCB.isChecked()) {
					li = new Listitem(word.trim().toLowerCase());
					if (availableNamesLC.contains(li.getLabel())) {
						obj = App.getData().getObject(type, li.getLabel());
					} else {
						obj = new UnavailableAnObject();
						obj.setName(li.getLabel());
					}
				} else {
					li = new Listitem(word.trim());
					if (availableNames.contains(li.getLabel())) {
						obj = App.getData().getObject(type, li.getLabel());
					} else {
						obj = new UnavailableAnObject();
						obj.setName(li.getLabel());
					}

				}
				li.setImage(iconPath);
				li.setValue(obj);
				// Entries whose value implements Unavailable are shown in italics in the not-added
				// list; all others go to the add list.
				if (li.getValue() instanceof Unavailable) {
					((Listcell)li.getFirstChild()).setStyle("font-style:italic");
					li.setTooltiptext("This computer is not currently available");
					li.setParent(unavailableObjectsLB);
				} else {
					li.setParent(objectsLB);
				}
			}
		}
	}

	public void onClick$leftB() {
		// Move right to left
		for (Listitem li : new ArrayList<Listitem>(unavailableObjectsLB.getItems())) {
			if (li.isSelected()) {
				li.setParent(objectsLB);
			}
		}
	}

	public void onClick$rightB() {
		// Move left to right
		for (Listitem li : new ArrayList<Listitem>(objectsLB.getItems())) {
			if (li.isSelected()) {
				li.setParent(unavailableObjectsLB);
			}
		}
	}

	/**
	 * Collects the values of every item in the add list, including items moved there from the
	 * unavailable list, which keep their UnavailableAnObject values.
	 */
	@SuppressWarnings("unchecked")
	public void onClick$okB() {
		Set<AnObject> objects = new HashSet<AnObject>();
		for (Object lio : objectsLB.getItems()) {
			Listitem li = (Listitem)lio;
			objects.add((AnObject)li.getValue());
		}
		self.setAttribute("objects", objects);
		self.detach();
	}

	public void onClick$cancelB() {
		self.detach();
	}

}
