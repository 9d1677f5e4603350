/*
 * Backs the ZK window for managing pick lists (enums): it lists the configured enums with their
 * type labels, offers a menu to create a new list of each simple type or per object type, and
 * shows a detail panel with the selected list's values and where it is used. Selecting a list
 * rebuilds the panel, and editing or creating a list ends by selecting it again. Deleting removes
 * the list from the config, the registry and the listbox. The component fields are looked up in
 * onCreate, so every other method relies on onCreate having run first.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Logic to manage enumerations
 */
public class ManageEnumsWindow extends SurveyorWindow {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger
			.getLogger(ManageEnumsWindow.class);

	/**
	 * Component references fetched with getFellow in onCreate; they stay null until then.
	 */
	private Listbox enumLB;
	private Borderlayout panelBox;
	private Button deleteB;
	private Label nameL;
	private Label typeL;
	private Listbox displayLB;
	private Listbox valueLB;
	private Vbox usesVB;

	@Override
	public void onCreate() throws Exception {
		super.onCreate();
		// Adds a check for the EDIT_VIEWS privilege to this window.
		ZKUtils.addPrivilegeCheck(this, UserPrivileges.Privilege.EDIT_VIEWS);

		// render up the list of enums, and create the ability to add a new
		// enum of whatever type

		Set<PropEnum> enums = new HashSet<PropEnum>();
		// Each configured enum is looked up again by name in the PropertyDef registry, and the set
		// drops duplicates; a name with no registered enum adds null, which the listing loop
		// skips.
		for (PropEnum pe : App.getConfig().getEnums()) {
			enums.add(PropertyDef.getEnum(pe.getName()));
		}

		// menu entries for the simple enum types
		final String[] types = { "string", "integer", "double",
				"time-interval", "spreadsheet", "multi-select" };
		String[] strs = { "String", "Integer", "Double", "Interval",
				"Spreadsheet", "Multi-Select" };

		Menupopup newEnumMP = (Menupopup) getFellow("newEnumMP");
		// Suffixes each label, so "String" becomes "String List"; types and strs are paired by
		// index.
		for (int i = 0; i < strs.length; i++) {
			strs[i] += " List";
		}
		for (int i = 0; i < strs.length; i++) {
			Menuitem mi = new Menuitem(strs[i]);
			// The menu item's value carries the type key that the click handler passes to
			// createNewList with no object type.
			mi.setValue(types[i]);
			mi.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					createNewList(((Menuitem) event.getTarget()).getValue(),
							null);
				}
			});
			newEnumMP.appendChild(mi);
		}
		newEnumMP.appendChild(new Menuseparator());

		// submenus for the enum types that refer to an object type
		createTypedPopups("Object", "object", newEnumMP);
		createTypedPopups("Group", "group", newEnumMP);
		createTypedPopups("Metric", "metric", newEnumMP);
		createTypedPopups("Instance-Metric", "instance-metric", newEnumMP);

		enumLB = (Listbox) getFellow("enumLB");
		enumLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event ev) throws Exception {
				SelectEvent event = (SelectEvent) ev;
				// Only the first selected item is used.
				doSelect((Listitem) event.getSelectedItems().iterator().next());
			}
		});

		for (PropEnum pe : enums) {
			if (pe == null) {
				continue;
			}
			Listitem li = createListitem(pe);
			li.setParent(enumLB);
		}
		panelBox = (Borderlayout) getFellow("panelBox");

		deleteB = (Button) getFellow("deleteB");

		nameL = (Label) getFellow("nameL");
		typeL = (Label) getFellow("typeL");
		valueLB = (Listbox) getFellow("valueLB");

		usesVB = (Vbox) getFellow("usesVB");
		addEventListener("onClientInfo", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Each onClientInfo event resets the window position with setPosition(null).
				setPosition(null);
			}
		});
	}

	private Listitem createListitem(PropEnum pe) {
		Listitem ret = new Listitem();
		ret.setValue(pe);

		Listcell labelLC = new Listcell(pe.getName());
		labelLC.setParent(ret);

		String typeStr = getTypeLabel(pe);
		Listcell typeLC = new Listcell(typeStr);
		typeLC.setParent(ret);

		return ret;
	}

	/**
	 * Starts from PropertyDef's name for the type and replaces it for object-bound types; for
	 * example, a METRIC list on an object type named "host" gives "host metric" before
	 * StringUtils.capitalize is applied.
	 */
	private String getTypeLabel(PropEnum pe) {
		String typeStr = PropertyDef.getString(pe.getType());
		// object, group, metric and instance-metric types name their object type
		if (pe.getType() == PropertyDef.ANOBJECT) {
			typeStr = pe.getObjectType().getPluralName();
		} else if (pe.getType() == PropertyDef.GROUP) {
			typeStr = "Group of " + pe.getObjectType().getPluralName();
		} else if (pe.getType() == PropertyDef.METRIC) {
			typeStr = pe.getObjectType().getName() + " metric";
		} else if (pe.getType() == PropertyDef.INSTANCE_METRIC) {
			typeStr = pe.getObjectType().getName() + " instance-metric";
		}
		typeStr = StringUtils.capitalize(typeStr);
		return typeStr;
	}

	/**
	 * Adds one submenu for the given type with an item per object type; each item stores the type
	 * key as its value and the ObjectType under the "ot" attribute, so the listener can rebuild
	 * both from the event target.
	 */
	private void createTypedPopups(String name, final String type,
			Menupopup newEnumMP) {
		Menu metricMenu = new Menu(name + " List");
		metricMenu.setParent(newEnumMP);
		Menupopup metricMP = new Menupopup();
		metricMP.setParent(metricMenu);
		for (final ObjectType ot : App.getData().getObjectTypes()) {
			Menuitem mi = new Menuitem(ot.getName(), ot.getIconPath());
			mi.setValue(type);
			mi.setAttribute("ot", ot);
			mi.setParent(metricMP);
			mi.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					Menuitem mi = (Menuitem) event.getTarget();
					createNewList(mi.getValue(), (ObjectType) mi
							.getAttribute("ot"));
				}
			});
		}
	}

	void removeExistingPane() {
		panelBox.setVisible(false);
	}

	/**
	 * Fills the detail panel: name and type labels, a value listbox built from the enum's value
	 * map, and the list of uses that decides whether deleting is allowed.
	 */
	void createPanel(PropEnum pe) throws JDOMException {
		nameL.setValue("Pick List: " + pe.getName());
		typeL.setValue(getTypeLabel(pe));

		// populate the enum data listbox
		List<EnumRenderData> enums = new ArrayList<EnumRenderData>();
		for (String name : pe.getValues().keySet()) {
			EnumRenderData erd = new EnumRenderData(name, pe.getValues().get(
					name));
			enums.add(erd);
		}
		valueLB.setModel(new ListModelList(enums));
		valueLB.setItemRenderer(new ListitemRenderer() {

			@Override
			public void render(Listitem item, Object data, int index)
					throws Exception {

				// The renderer reads typeL when rows are drawn, so typeL must be set before the
				// model is rendered; the label text, not the enum type, decides the multi-select
				// case.
				String pickListType = typeL.getValue();

				// unescape commas in multi-select values
				if (pickListType.equalsIgnoreCase("Multi-select")) {

					String itemValue = ((EnumRenderData) data).getValue()
							.toString();
					// Replaces a backslash-escaped comma plus any following whitespace with a
					// plain comma, e.g. "a\, b" becomes "a,b"; the cleaned string is written back
					// into the render data object.
					itemValue = itemValue.replaceAll("[\\\\],[\\s]*", ",");

					((EnumRenderData) data).setValue(itemValue);
				}

				renderItem(item, data);
			}
		});

		// check if enum is in use - that dictates if we can delete it or not
		while (usesVB.getChildren().size() > 0) {
			usesVB.removeChild(usesVB.getChildren().get(0));
		}
		List<String> uses = UIUtils.findUsesOf(pe);
		if (!uses.isEmpty()) {
			new Label("This list cannot be deleted while it is being used in:")
					.setParent(usesVB);
			for (String usage : uses) {
				new Label(usage).setParent(usesVB);
			}
			// A list that is still in use cannot be deleted, so the button is disabled.
			deleteB.setDisabled(true);
		} else {
			deleteB.setDisabled(false);
		}
		panelBox.setVisible(true);
	}

	/**
	 * Adds two cells per row: the value first, then the display name.
	 */
	protected void renderItem(Listitem item, Object data) {
		// add value cell
		Listcell valueCell = new Listcell(((EnumRenderData) data).getValue()
				.toString());
		valueCell.setParent(item);

		// add name cell
		Listcell nameCell = new Listcell(((EnumRenderData) data).getDisplayName());
		nameCell.setParent(item);
	}

	/**
	 * The pane is hidden first, so a null item or an item without an enum leaves it hidden.
	 */
	public void doSelect(Listitem selectedItem) throws JDOMException {
		removeExistingPane();
		if (selectedItem == null) {
			return;
		}
		PropEnum pe = (PropEnum) selectedItem.getValue();
		if (pe != null) {
			createPanel(pe);
		}
	}

	/**
	 * Requires a selected list; the edit window gets the enum, a title and the edit-global flag as
	 * creation arguments.
	 */
	public void editClicked() throws SuspendNotAllowedException,
			InterruptedException, JDOMException {
		Map<String, Object> vars = new HashMap<String, Object>();

		PropEnum pe = (PropEnum) enumLB.getSelectedItem().getValue();
		vars.put("enum", pe);
		vars.put("title", "Edit Pick List: " + pe.getName());
		vars.put("edit-global", Boolean.TRUE);

		Window enumWindow = (Window) Executions.createComponents(
				"manage_enums_edit.zul", null, vars);

		enumWindow.setPage(getPage());
		ZKUtils.doModal(enumWindow);

		// update the panel and the type name
		doSelect(enumLB.getSelectedItem());
	}

	public void deleteClicked() throws InterruptedException {
		Listitem li = enumLB.getSelectedItem();
		PropEnum pe = (PropEnum) li.getValue();
		if (Messagebox.show("Delete This List?", "Delete?", Messagebox.YES
				| Messagebox.NO, Messagebox.QUESTION) == Messagebox.YES) {
			ZKUtils.logUserAction("delete pick list", pe.getName());
			// Runs only after the user answers YES; the enum is removed from the config and its
			// registry entry is set to null before the row is detached and the pane hidden.
			App.getConfig().deleteEnum(pe);
			PropertyDef.registerEnum(pe.getName(), null);
			li.setParent(null);
			removeExistingPane();
		}
	}

	/**
	 * Asks for a name through NameWindow, which receives every existing enum name as invalid, so
	 * duplicates are refused there.
	 */
	void createNewList(String t, ObjectType ot) throws Exception {

		// get the type of enum
		int enumType = PropertyDef.getType(t);

		// create the window to find out what the name should be
		Collection<String> invalidNames = new HashSet<String>();
		for (PropEnum pe : App.getConfig().getEnums()) {
			invalidNames.add(pe.getName());
		}

		// Without an object type the title uses the raw key, e.g. "New string list".
		String title = "New " + t + " list";
		if (ot != null) {
			title = "New " + StringUtils.capitalize(ot.getName()) + " "
					+ StringUtils.capitalize(t) + " List";
		}
		Window w = new NameWindow(title, invalidNames);
		w.setPage(getPage());
		ZKUtils.doModal(w);

		// get the name result, if there is one
		String newName = (String) w.getAttribute("name");
		// A null name means the dialog returned no name, and nothing is created.
		if (newName != null) {
			// create the new object
			PropEnum pe = new PropEnum();
			pe.setName(newName);
			pe.setType(enumType);
			pe.setObjectType(ot);

			// add the object to the registry, update the config
			PropertyDef.registerEnum(pe.getName(), pe);
			App.getConfig().addEnum(pe);

			// hook it into the UI, select it and open it
			Listitem li = createListitem(pe);
			li.setParent(enumLB);
			li.setSelected(true);

			// render the panel to edit
			doSelect(li);

			ZKUtils.logUserAction("create pick list", newName);
		}
	}

}
