/*
 * Shows one SurveyorLibrary as an icon, a name label and a "..." button, and lets the user pick
 * another library of the same LibraryType from a menu popup on the icon. The constructor walks the
 * tree under root, turning folders into nested Menus and matching leaves into Menuitems, and then
 * attaches only that popup. init() must be called afterwards to attach the icon, label, button and
 * any tooltip. Choosing a Menuitem replaces selectedObject, refreshes the button and tooltip, and
 * posts onChange, after which getSelectedObject() returns the new choice.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.ui.libraries.LibraryTreeitemRenderer;

import java.util.ArrayList;
import java.util.Collection;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Popup;

/**
 * Component that displays a SurveyorLibrary object. The object
 * is wrapped within a custom field that displays its tooltip
 * and provides a "view" button to show the selected library in the
 * View Library dialog.
 */
public class LibrarySelector extends Hbox {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Current choice, which is null when no value was given. The button's listener reads it at
	 * click time, so it follows later picks.
	 */
	private SurveyorLibrary selectedObject;
	private SurveyorLibrary.LibraryType type;
	private Image editIcon;
	private Label label;
	private Button viewB;
	private Popup tooltipPopup;
	
	public LibrarySelector(SurveyorLibrary currValue, SurveyorLibrary root, SurveyorLibrary.LibraryType type) {
		this.selectedObject = currValue;
		this.type = type;
		this.setAlign("center");
		this.setStyle("background-color:white; color:black; padding:0px 0px 0px 4px; border-style:solid; border-width:1px; border-color:#E3E3E3");
		this.setSpacing("2px");
		
		this.setWidth("100%");
		this.setPack("start");
		
		editIcon = new Image(LibraryTreeitemRenderer.IMAGES_BY_TYPE.get(type));
		label = new Label();
		
		if (this.selectedObject != null) {
			setTooltip(selectedObject);
			label.setValue(selectedObject.getName());
		}
		
		Menupopup nodePopup = new Menupopup();
		Collection<Component> childComponents = buildChildren(root);
		for (Component childComp : childComponents) {
			childComp.setParent(nodePopup);
		}
		this.appendChild(nodePopup);
		editIcon.setPopup(nodePopup);
		
		viewB = new Button("...");
		viewB.setDisabled(selectedObject == null || selectedObject instanceof Unavailable);
		viewB.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws Exception {
				// Reads the field when clicked, so it opens whichever library was picked last.
				ZKUtils.buildLibraryViewer(selectedObject);
			}
		});
	}
	/**
	 * Attaches the parts in display order. Until it runs, the menu popup is the only child.
	 */
	public void init() {
		editIcon.setParent(this);
		label.setParent(this);
		viewB.setParent(this);
		
		if (tooltipPopup != null) {
			tooltipPopup.setParent(this);
		}
	}
	/**
	 * Returns one component for each child that yields one. Leaves of another type, and folders
	 * with no matching leaf below them, give null and are dropped, so the list can be shorter than
	 * node.size().
	 */
	private Collection<Component> buildChildren(TreeNode<?> node) {
		Collection<Component> childComponents = new ArrayList<Component>(node.size());
		for (TreeNode<?> childNode : node) {
			Component childComponent = buildChild(childNode);
			if (childComponent != null) {
				childComponents.add(childComponent);
			}
		}
		return childComponents;
	}
	private Component buildChild(final TreeNode<?> node) {
		return (node.isLeaf()
			? buildLeaf(node)
			: buildFolder(node));
	}
	/**
	 * Recurses first and creates the Menu only when something survives, so a folder holding, say,
	 * two leaves of another type returns null and vanishes from the popup.
	 */
	private Component buildFolder(TreeNode<?> node) {
		Menu folder = null;
		Collection<Component> childComponents = buildChildren(node);
		if (!childComponents.isEmpty()) {
			folder = new Menu(node.getName());
			folder.setTooltiptext(node.getDescription());
			Menupopup mp = new Menupopup();
			mp.setParent(folder);
			for (Component childComp : childComponents) {
				childComp.setParent(mp);
			}
		}
		return folder;
	}
	private Component buildLeaf(final TreeNode<?> node) {
		// Every leaf is cast to SurveyorLibrary, so the tree must hold only such leaves.
		if (((SurveyorLibrary)node).getType() != type) {
			return null;
		}
		Menuitem mi = new Menuitem(node.getName());
		mi.setTooltiptext(node.getDescription());
		mi.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws UiException {
				selectedObject = (SurveyorLibrary) node;
				viewB.setDisabled(selectedObject == null || selectedObject instanceof Unavailable);
				// setTooltip does not attach its popup, so it is parented here right away; at
				// construction the same job falls to init().
				setTooltip(node).setParent(LibrarySelector.this);
				Events.postEvent("onChange", LibrarySelector.this, null);
			}
		});
		return mi;
	}
	Popup setTooltip(TreeNode<?> lib) {
		
		// Detaches the previous tooltip so that repeated picks keep only one Popup among the
		// children.
		if (tooltipPopup != null) {
			tooltipPopup.setParent(null);
		}
		
		label.setValue(lib.getName());
		
		String htmlTooltip = null;
		String desc = lib.getDescription();
		if (desc == null) {
			desc = "No Description";
		}

		// Html renders raw markup, so name, path and description are escaped. For example "a<b"
		// becomes "a&lt;b".
		htmlTooltip =  "<b>" + escapeHtml(lib.getName()) + "</b><p/>" +
		"<b>Path:</b> " + escapeHtml(lib.getPath()) +
		"<br /><p />" + escapeHtml(desc);
		tooltipPopup = new Popup();
		tooltipPopup.setStyle("background:lightyellow");

		tooltipPopup.setWidth("350px");
		Html html = new Html(htmlTooltip);
		html.setParent(tooltipPopup);
		label.setTooltip(tooltipPopup);
		return tooltipPopup;
		
	}
	/**
	 * Null becomes the text "null" through String.valueOf. For example, "Tom's" becomes
	 * "Tom&#39;s".
	 */
	static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	public SurveyorLibrary getSelectedObject() {
		return selectedObject;
	}
}
