/*
 * Shows the chosen ObjectType as a label beside an edit icon, and the icon opens a nested menu of
 * types built from the given roots. Choosing an item stores that type, rewrites the label and its
 * HTML tooltip, and posts onChange on the selector. Listeners then read the choice through
 * getSelectedObject. Menus are built recursively: each type becomes a submenu holding its own
 * item, followed by its children sorted by their natural order. A type with no children collapses
 * to a plain item.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.ObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Popup;

public class ObjectTypeSelector extends Hbox {
	private static final long serialVersionUID = 1L;

	/**
	 * Inline CSS that makes the box look like a white input field with a light grey border.
	 */
	final public static String SELECTOR_STYLE = "background-color:white; color:black; padding:0px 0px 0px 4px; border-style:solid; border-width:1px; border-color:#E3E3E3";

	private Label label;
	/**
	 * Starts as currValue, which may be null and leaves the label blank, and changes only through
	 * a menu click.
	 */
	private ObjectType selectedObject;

	/**
	 * Generates a selector for all sub tree types, alphabetically 
	 * @param currValue Currently selected object
	 * @param roots list of object types to populate selector with (all children of these types)
	 */
	public ObjectTypeSelector(ObjectType currValue, List<ObjectType> roots) {
				
		selectedObject = currValue;

		setStyle(SELECTOR_STYLE);
		setSpacing("2px");
		setWidth("100%"); // Takes all the space available to it
		setPack("start");

		// Display the name
		Image editIcon = new Image("/images/Edit 16 n p8.png");
		editIcon.setParent(this);
		label = new Label();
		label.setParent(this);

		// Set the initial labels
		if (selectedObject != null) {
			setTooltip(selectedObject);
			label.setValue(selectedObject.getName());
		}

		// Load the menu structure
		Component oldPopup = getFellowIfAny("typePopup");
		if (oldPopup != null)
			oldPopup.setParent(null);
		final Menupopup typePopup = new Menupopup();

		for (ObjectType root : roots) {
			// Each root is iterated directly, so the top level holds whatever the ObjectType
			// iterator yields, and each of those expands recursively through addChildren.
			for (final ObjectType type : root) {
				addChildren(typePopup, type);
			}
		}
		appendChild(typePopup);
		editIcon.setPopup(typePopup);
	}

	/**
	 * Adds a Menu for type to parent, with a nested popup holding the type's own item, then a
	 * separator and the sorted children. A group's item gets no click listener. A type with no
	 * children has its submenu removed and its item attached straight to parent. A
	 * non-discoverable type's item is detached at the end, which removes a leaf entirely.
	 */
	void addChildren(Menupopup parent, final ObjectType type) {
		Menu menu = new Menu(type.getName());
		menu.setTooltiptext(type.getDescription());
		menu.setParent(parent);
		Menupopup parentPopup = new Menupopup();
		parentPopup.setParent(menu);
		Menuitem mi = new Menuitem(type.getName());
		if (!type.isGroup()) { // Groups can never be selected
			mi.setParent(parentPopup);
			mi.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) throws UiException {
					selectedObject = type;
					setTooltip(type);
					// Posted rather than sent, so onChange listeners run after this handler;
					// setTooltip has already updated the label text.
					Events.postEvent("onChange", ObjectTypeSelector.this, null);
				}
			});
			mi.setTooltiptext(type.getDescription());
		}
		if (!type.isEmpty()) {
			new Menuseparator().setParent(parentPopup);
			addSortedChildren(parentPopup, type);
		} else { // Replace the submenu with a plain item when there are no children
			menu.setParent(null);
			mi.setParent(parent);
		}
		if (!type.isDiscoverable()) {
			mi.setParent(null); // Remove it if it is not discoverable
		}
	}

	private void addSortedChildren(Menupopup mp, ObjectType type) {
		// Sorts a copy so the type's own child collection keeps its order; the order comes from
		// ObjectType's Comparable implementation.
		List<ObjectType> sortedChildren = new ArrayList<ObjectType>(type.getChildren());
		Collections.sort(sortedChildren);
		for (ObjectType child : sortedChildren)
			addChildren(mp, child);
	}

	void setTooltip(ObjectType type) {
		// Detaches the popup currently named as the label's tooltip, if any, so repeated
		// selections do not keep adding popups to the selector.
		Popup existingPopup = (Popup) getFellowIfAny(label.getTooltip());
		if (existingPopup != null)
			existingPopup.setParent(null);

		label.setValue(type.getName());
		String htmlTooltip = null;
		String desc = type.getDescription();
		if (desc == null)
			desc = "No Description";
		// Name, path, module name and description all pass through escapeHtml before going into
		// the markup; the module line is left out when getModule() is null.
		htmlTooltip = "<b>" + LibrarySelector.escapeHtml(type.getName()) + "</b><p/>" + //
				"<b>Path:</b> " + LibrarySelector.escapeHtml(type.getPath()) + "<br />" + //
				(type.getModule() == null ? "" : "<b>Module:</b> " + LibrarySelector.escapeHtml(type.getModule().getName()) + "<br />") + "<p />" + LibrarySelector.escapeHtml(desc);
		Popup popup = new Popup();
		popup.setStyle("background:lightyellow");
		popup.setWidth("350px");
		Html html = new Html(htmlTooltip);
		html.setParent(popup);
		popup.setParent(this);
		label.setTooltip(popup);
	}

	public ObjectType getSelectedObject() {
		return selectedObject;
	}

};
