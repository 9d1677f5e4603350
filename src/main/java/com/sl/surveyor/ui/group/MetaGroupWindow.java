/*
 * Runs a ZK dialog that defines a new group builder or edits an existing one, stored as a
 * MetaGroup. Each member type change rebuilds the parent and property lists from the top-level
 * objects of that type. Preview asks App.getMetaGroups() for potential group names, and lists
 * every name not already excluded in the included model. The included and excluded models back the
 * two list boxes, and move() shifts selected names between them. On OK the chosen settings are
 * stored as attributes on the window, which then detaches.
 */
package com.sl.surveyor.ui.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.group.MetaGroup;
import com.sl.surveyor.ui.SurveyorForwardComposer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.ListModelSet;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.impl.InputElement;

public class MetaGroupWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = -1494714308912628233L;

	private static final Logger logger = LoggerFactory.getLogger(MetaGroupWindow.class);

	private Textbox groupNameTB;
	private Textbox nameTemplateTB;
	private Textbox additionalTB;
	private Listbox parentLB;
	private Listbox propLB;
	private Listbox groupsLB;
	private Listbox excludedLB;
	private Listbox memberTypeLB;
	private Checkbox scheduledCB;
	private Checkbox generateOnOkCB;
	private Button previewB;
	private Button okB;

	/**
	 * Backing models for groupsLB and excludedLB: updatePreview leaves out any name already in
	 * excluded, and move() takes a name out of one model before adding it to the other.
	 */
	ListModelSet<String> included = new ListModelSet<>();
	ListModelSet<String> excluded = new ListModelSet<>();

	/**
	 * Maps each property name to its set of values over the top-level objects of the selected
	 * type; it is replaced on every type change, and an empty map disables Preview and OK.
	 */
	private Map<String, Set<Object>> props;
	private MetaGroup group;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		// Expected arguments are "group" (the MetaGroup to edit, or null for a new one), "parent"
		// (a preselected parent group) and "presetMemberType" (a type to preselect for a new one).
		final Map<?, ?> args = Executions.getCurrent().getArg();

		group = (MetaGroup)args.get("group");

		// Shared by both list boxes; the label and the value are the same name string, which
		// move() reads back as a String.
		ListitemRenderer<String> itemRenderer = new ListitemRenderer<String>() {
			@Override
			public void render(Listitem li, String value, int index) {
				li.setLabel(value);
				li.setValue(value);
			}
		};

		AnGroup parentGroup = (AnGroup)args.get("parent");
		// Replaced by the edited group's property below; handleMemberTypeChange selects the
		// property with this name, or else the first one in sorted order.
		String prop = "";

		// If we're starting from an existing MetaGroup
		if (group != null) {

			// Set group name field
			groupNameTB.setValue(group.getName());

			// Set group parent
			if (group.getTargetParentID() != null) {
				parentGroup = App.getGroups().getGroup(group.getTargetParentID());
			} else {
				parentGroup = App.getGroups().getRootGroup();
			}

			// Set creation name template field
			nameTemplateTB.setValue(group.getCreationNameTemplate());

			// Set creation additional condition
			additionalTB.setValue(group.getAdditionalCondition());

			// Set the property
			prop = group.getPropertyName();

			// Set the scheduled checkbox
			scheduledCB.setChecked(group.isScheduled());

			// Make the "Generate on OK" checkbox say "Generate on OK"
			generateOnOkCB.setLabel("Generate on OK");

			// Make the header of the window say the group name
			window.setTitle(group.getName()); 

			// Find the type and select it
			ObjectType memberType = group.getMemberType();
			// Only the edited group's own type is added to the list, so no other member type can
			// be picked while editing.
			Listitem typeItem = new Listitem(memberType.getName(), memberType);
			typeItem.setParent(memberTypeLB);
			typeItem.setSelected(true);


		} else {
		
			// If we're creating a new group
			
			window.setTitle("Create New Group Builder");
		
			ObjectType presetType = (ObjectType)args.get("presetMemberType");

			String defaultSelectedPath = "/system";

			// Types with no top-level objects are skipped and never offered.
			for (ObjectType t : App.getData().getObjectTypes()) {

				if (App.getData().getTopLevelObjects(t).isEmpty()) {
					continue;
				}

				Listitem typeItem = new Listitem(t.getName(), t);

				typeItem.setParent(memberTypeLB);

				if (presetType != null) {
					
					// If a preset member type was specified, select it
					
					if (t.equals(presetType)) {
						typeItem.setSelected(true);
					}

				} else {
					
					// System is the default choice if no preselected member type
					
					if (t.getPath().equals(defaultSelectedPath)) {
						typeItem.setSelected(true);
					}
				}
			}

			// If neither the preset type nor the /system type was listed, the first listed type is
			// selected, so that handleMemberTypeChange has a selection to read.
			if ((memberTypeLB.getSelectedIndex() < 0) && (memberTypeLB.getItemCount() > 0)) {
				memberTypeLB.setSelectedIndex(0);
			}

			memberTypeLB.setDisabled(false);

		}

		// onChange and onChanging run the same check, so a duplicate name is flagged while typing
		// as well as when the value is committed.
		groupNameTB.addEventListener("onChange", new EventListener<InputEvent>() {
			@Override
			public void onEvent(InputEvent event) throws Exception {
				checkName(event);
			}
		});

		groupNameTB.addEventListener("onChanging", new EventListener<InputEvent>() {
			@Override
			public void onEvent(InputEvent event) throws Exception {
				checkName(event);
			}
		});

		nameTemplateTB.addEventListener("onChange", new EventListener<InputEvent>() {
			@Override
			public void onEvent(InputEvent event) throws Exception {
				checkNameTemplate(event);
			}
		});

		nameTemplateTB.addEventListener("onChanging", new EventListener<InputEvent>() {
			@Override
			public void onEvent(InputEvent event) throws Exception {
				checkNameTemplate(event);
			}
		});

		groupsLB.setModel(included);
		groupsLB.setItemRenderer(itemRenderer);
		
		excludedLB.setModel(excluded);
		excludedLB.setItemRenderer(itemRenderer);

		// Runs after the models are attached and before the excluded names are added, because it
		// clears both included and excluded.
		handleMemberTypeChange(prop, parentGroup);
		
		if (group != null) {
			// If we're editing an existing group, exclude the excluded names and update the list preview
			excluded.addAll(group.getExcludedNames());
			updatePreview();
		}
	}

	/**
	 * Clears the previous error first, then throws WrongValueException on the textbox when another
	 * meta group already has the trimmed name; a name equal to the edited group's own name is
	 * accepted.
	 */
	void checkName(InputEvent event) {
		((InputElement)event.getTarget()).clearErrorMessage();

		String s = null;
		
		s = event.getValue().trim();

		if ((group != null) && group.getName().equals(s)) {
			return;
		}

		if (App.getMetaGroups().getMetaGroup(s) != null) {
			throw new WrongValueException(event.getTarget(), "The name is not unique.");
		}
	}

	/**
	 * Requires the literal text $value in the template; for example "Site $value" passes and
	 * "Site" throws. The old error is cleared only after the check passes.
	 */
	void checkNameTemplate(InputEvent event) {
		String s = event.getValue().trim();

		if (s.indexOf("$value") == -1) {
			throw new WrongValueException(event.getTarget(), "$value must be part of the name template.");
		}

		((InputElement)event.getTarget()).clearErrorMessage();
	}

	/**
	 * Builds a temporary MetaGroup from the selected type and property and the current template
	 * and condition. It asks for the potential groups over all top-level objects of that type, and
	 * lists only the keys of the result, as names. On error it logs and shows a message box, so
	 * included may be left empty or partly filled.
	 */
	void updatePreview() {
		String p = propLB.getSelectedItem().getLabel();

		included.clear();

		ObjectType t = (ObjectType)memberTypeLB.getSelectedItem().getValue();
		@SuppressWarnings("resource")
		MetaGroup mg = new MetaGroup(-1, "", t, p, nameTemplateTB.getValue(), null, false, additionalTB.getValue());
		Map<String, String> pg;
		try {
			pg = App.getMetaGroups().getPotentialGroups(mg, App.getData().getTopLevelObjects(t), true);
			for (String s : pg.keySet()) {
				if (excluded.contains(s)) {
					continue;
				}
				included.add(s);
			}
		} catch (Exception e) {
			logger.error("", e);
			Messagebox.show("Error updating preview: " + e.getMessage());
		}
	}

	void move(Listbox src, Listbox dst) {
		// The selection is copied before the loop, since changing the models changes the listbox
		// items and their selection.
		Set<Listitem> items = new HashSet<Listitem>(src.getSelectedItems());

		for (Listitem li : items) {
			// Makes sure the item is rendered, so getValue returns the name set by itemRenderer.
			src.renderItem(li);
			li.setSelected(false);

			@SuppressWarnings("unchecked")
			String obj = (String) li.getValue();

			@SuppressWarnings("unchecked")
			ListModelSet<String> l = (ListModelSet<String>) (ListModelSet<?>) src.getModel();
			l.remove(obj);

			@SuppressWarnings("unchecked")
			ListModelSet<String> ll = (ListModelSet<String>) (ListModelSet<?>) dst.getModel();
			ll.add(obj);
		}
	}

	public void onSelect$memberTypeLB(Event ev) throws Exception {
		handleMemberTypeChange(null, null);
	}

	/**
	 * Clears the parent, property, included and excluded lists, then reloads the properties of the
	 * selected type. With no properties it disables Preview and OK and throws on memberTypeLB,
	 * leaving the lists empty. Otherwise it lists "Top-Level" and then the sorted static groups
	 * whose member type is MIXED or the selected type. It selects the given parent and property,
	 * or else the first entry of each; the type-change handler passes nulls, so the first entries
	 * are chosen.
	 */
	public void handleMemberTypeChange(String initialProp, AnGroup parentGroup) throws Exception {

		parentLB.getItems().clear();
		propLB.getItems().clear();
		included.clear();
		excluded.clear();

		ObjectType selectedType = (ObjectType)memberTypeLB.getSelectedItem().getValue();

		props = App.getData().getProps(App.getData().getTopLevelObjects(selectedType));

		boolean noProps = props.isEmpty();
		previewB.setDisabled(noProps);
		okB.setDisabled(noProps);

		if (noProps) {
			throw new WrongValueException(memberTypeLB, "No objects discovered");
		}

		Groups groups = App.getGroups();

		Listitem li;

		li = new Listitem("Top-Level", groups.getRootGroup());
		li.setParent(parentLB);

		// The TreeSet sorts groups by their natural order; the root group is skipped because it is
		// already listed as "Top-Level".
		for (AnGroup g : new TreeSet<AnGroup>(groups.getNormalStaticGroups())) {
			if (g == groups.getRootGroup()) {
				continue;
			}

			if (g.getMemberType().equals(ObjectType.MIXED) || g.getMemberType().equals(selectedType)) {
				li = new Listitem(g.getName(), g);
				li.setParent(parentLB);
				if ((parentGroup != null) && g.equals(parentGroup)) {
					li.setSelected(true);
				}
			}
		}

		if (parentLB.getSelectedIndex() < 0) {
			parentLB.setSelectedIndex(0);
		}

		for (String p : new TreeSet<String>(props.keySet())) {
			li = new Listitem(p);
			if (p.equals(initialProp)) {
				li.setSelected(true);
			}
			li.setParent(propLB);
		}

		if (propLB.getSelectedIndex() < 0) {
			propLB.setSelectedIndex(0);
		}

	}

	public void onSelect$propLB(Event ev) throws Exception {
		updatePreview();
	}

	public void onClick$previewB(Event ev) throws Exception {

		updatePreview();
	}

	/**
	 * Returns without closing if either textbox holds a validation error or the name is empty. The
	 * template is checked again here, because the textbox check runs only on input events.
	 */
	public void onClick$okB(Event ev) throws Exception {

		if (!groupNameTB.isValid() || !nameTemplateTB.isValid()) {
			return;
		}

		if (groupNameTB.getValue().length() == 0) {
			return;
		}

		String name = groupNameTB.getValue().trim();
		String nameTemplate = nameTemplateTB.getValue();
		if (!nameTemplate.contains("$value")) {
			throw new WrongValueException(nameTemplateTB, "$value must be part of the name template.");
		}

		String prop = propLB.getSelectedItem().getLabel();
		String conditionTemplate = additionalTB.getValue();

		// The attributes are set before detach, so they are present on the window when it closes.
		window.setAttribute("name", name);
		window.setAttribute("property", prop);
		window.setAttribute("name-template", nameTemplate);
		window.setAttribute("condition-template", conditionTemplate);
		window.setAttribute("excludes", excluded);
		window.setAttribute("scheduled", scheduledCB.isChecked()); 
		window.setAttribute("parent", parentLB.getSelectedItem().getValue());
		window.setAttribute("memberType", memberTypeLB.getSelectedItem().getValue());
		window.setAttribute("generate-on-ok", generateOnOkCB.isChecked());

		window.detach();
	}

	/**
	 * Brings the selected excluded names back into the included list.
	 */
	public void onClick$moveLeftB(Event ev) throws Exception {
		move(excludedLB, groupsLB);
	}

	/**
	 * Moves the selected preview names into the excluded list.
	 */
	public void onClick$moveRightB(Event ev) throws Exception {
		move(groupsLB, excludedLB);
	}
}
