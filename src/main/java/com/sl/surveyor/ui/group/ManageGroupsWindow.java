/*
 * Drives the group management window: a tree on the left with three branches and a panel on the
 * right that is rebuilt for whatever tree item is selected. The branches are the groups reachable
 * from the root group, the group builders (meta groups), and the groups no longer reachable from
 * the root. Menu and button handlers open modal ZUL dialogs and read the user's input back from
 * the dialog's attributes. They then apply it through the shared Groups store or the meta group
 * store, patch every tree item that shows the affected group, and post a GroupEvent
 * asynchronously. GroupEvents from other windows arrive in update through the DesktopObserver
 * registered in onCreate and removed in detach. A group can sit under several parents, so most
 * edits first collect all of its tree items with findTreeitemsForGroup.
 */
package com.sl.surveyor.ui.group;

import com.sl.security.Roles;
import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.group.AnDynamicGroup;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.GroupEvent;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.group.MetaGroup;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.EventMessageWindow;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zhtml.Div;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.ClientInfoEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelSet;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Separator;
import org.zkoss.zul.South;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

/**
 * Controller for the group managment window.
 *
 */
public class ManageGroupsWindow extends SurveyorWindow implements Observer {

	/**
	 * Stored under LAST_SELECTED_SHOW_ALL_BUTTON as a window attribute, so the radio the user last
	 * chose is restored each time the group panel is rebuilt for another group.
	 */
	private static final String SHOW_DIRECT = "showDirect";

	private static final String SHOW_ALL = "showAll";

	private static final long serialVersionUID = -1494714308912628233L;
	private static final Logger logger = LoggerFactory.getLogger(ManageGroupsWindow.class);
	/**
	 * Taken once when the window is built; every lookup and change in this window goes through
	 * this store.
	 */
	private Groups groups = App.getGroups();
	private Tree groupTree;
	/**
	 * Its value is set to the root group in onCreate, so it can be passed to getStaticParent and
	 * newGroup like any static group item.
	 */
	private Treeitem rootTI;
	private Treeitem metaTI;
	/**
	 * Branch header for groups that the root cannot reach; rebuildUnavailableGroups refills its
	 * children.
	 */
	private Treeitem unavailableGroupsTI;
	/**
	 * Right-hand container; removeGroupPanel empties it, and each show method attaches a fresh
	 * layout to it.
	 */
	private Center sysBox;
	private Menupopup metaGroupTreePopup;
	private Menuitem deleteMetaMI;
	/**
	 * Static panels declared in the page; doTreeSelect reattaches them to sysBox when the root or
	 * builder header is selected, because removeGroupPanel detaches them along with everything
	 * else.
	 */
	private Div toplevelDIV;
	private Div metaDIV;
	/**
	 * Passes GroupEvents to update on this window's desktop; the same instance must be handed to
	 * removeEventListener in detach.
	 */
	private DesktopObserver dObs;
	/**
	 * Carries the unavailable-groups listbox as its "groupsLB" attribute, which
	 * processUnavailableListboxItems reads back.
	 */
	private Menupopup unavailableGroupsMenuPopup;

	/**
	 * All component lookups happen in onCreate, because the fellows from the page do not exist yet
	 * at construction time.
	 */
	public ManageGroupsWindow() throws Exception {
		super("", null, true);
	}

	/**
	 * Wires up the page components, fills the three tree branches, attaches the top-level panel
	 * and registers for group events; everything later assumes these fields are set.
	 */
	@Override
	public void onCreate() throws Exception {

		super.onCreate();

		ZKUtils.addPrivilegeCheck(this, UserPrivileges.Privilege.EDIT_GROUPS);

		groupTree = (Tree) getFellow("groupTree");
		groupTree.getPaginal().setDetailed(false);
		sysBox = (Center) getFellow("sysBox");
		metaGroupTreePopup = (Menupopup) getFellow("metaGroupTreePopup");
		deleteMetaMI = (Menuitem) getFellow("deleteMetaMI");
		toplevelDIV = (Div) getFellow("toplevelDIV");
		metaDIV = (Div) getFellow("metaDIV");

		rootTI = (Treeitem) getFellow("rootTI");
		// Giving the root item the root group as its value lets menu handlers that read
		// groupTree.getSelectedItem().getValue() work unchanged when the root is selected.
		rootTI.setValue(groups.getRootGroup());

		unavailableGroupsTI = (Treeitem) getFellow("unavailableGroupsTI");

		metaTI = (Treeitem) getFellow("metaTI");
		unavailableGroupsMenuPopup = (Menupopup) getFellow("unavailableGroupsMenuPopup");

		/*
		 * Only allow to create a new toplevel dynamic group if the selected
		 * group is not already a toplevel group.
		 */
		getFellow("dynamicGroupTreePopup").addEventListener("onOpen", new EventListener<OpenEvent>() {
			@Override
			public void onEvent(OpenEvent event) {
				// Both false flags give only the root's direct group children;
				// populateSystemsBydescendants passes true as the second flag for "Show All
				// Descendants". The list is recomputed on every opening because top-level
				// membership can change while the window is open.
				Collection<AnObject> toplevel = groups.getRootGroup().getDescendants(ObjectType.GROUP, false, false);
				// The item is disabled when the selected dynamic group already is one of the
				// root's direct children, so it cannot be made top-level a second time.
				if (event.isOpen()) {
					((Menuitem) getFellow("topLevelDynamicMI"))
						.setDisabled(toplevel.contains(groupTree.getSelectedItem().getValue()));
				}
			}
		});

		((Menuitem) getFellow("importMI")).setDisabled(!ZKUtils.isAllowed(UserPrivileges.Privilege.IMPORT_GROUPS));

		// Each branch is filled straight from the stores; the right panel starts with the
		// top-level div, matching what doTreeSelect shows for rootTI.
		rebuildTopLevelGroups();
		rebuildMetaGroups();
		rebuildUnavailableGroups();

		toplevelDIV.setVisible(true);
		toplevelDIV.setParent(sysBox);

		// Create the static and root group popup menus once.
		if (getFellowIfAny("staticGroupTreePopup") == null) {
			appendChild(createStaticGroupTreePopup());
			appendChild(createRootGroupTreePopup());
		}

		// Registered for every GroupEvent type; detach removes it so a closed window stops
		// receiving calls.
		dObs = new DesktopObserver(getDesktop(), this);
		Events.addEventListener(GroupEvent.class, dObs);

		// Closing goes through the overridden detach, which unregisters the observer; the floating
		// properties window is detached as well, so it does not outlive this one.
		addEventListener("onClose", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				detach();
				if (propsWindow != null) {
					propsWindow.detach();
					propsWindow = null;
				}
			}
		});

		addEventListener("onClientInfo", new EventListener<ClientInfoEvent>() {

			@Override
			public void onEvent(ClientInfoEvent event) throws Exception {
				// When the client reports its screen info, any fixed position is cleared.
				setPosition(null);
			}
		});

		metaGroupTreePopup.addEventListener("onOpen", new EventListener<OpenEvent>() {
			@Override
			public void onEvent(OpenEvent event) throws Exception {
				if (event.isOpen()) {
					// Delete is offered only for individual builders, not for the metaTI header
					// that groups them all.
					deleteMetaMI.setDisabled(groupTree.getSelectedItem() == metaTI);
				}
			}
		});
	}

	@Override
	public void detach() {
		// The listener is removed before the window leaves the page, so the global event list
		// keeps no reference to a detached window.
		Events.removeEventListener(GroupEvent.class, dObs);
		super.detach();
	}

	/**
	 * Deleting every group is refused while any view still references a group, because views would
	 * otherwise point at names that no longer exist.
	 */
	public void deleteAllClicked() throws InterruptedException, JDOMException {

		boolean matchesFound = false;
		String xpathExpr = String.format("//*[@%s and not(contains(@%s, \"$iterator\"))]", "group", "group");
		for (FunctionContainer vi : App.getViews().findViewsByXPath(xpathExpr, true)) {
			if (checkForGroupMatch(vi)) {
				matchesFound = true;
				break;
			}
		}
		if (matchesFound) {
			Messagebox.show("All group references must first be removed from views using the Find/Replace window.",
					"Delete All Groups", Messagebox.OK, Messagebox.ERROR);
			groupTree.focus();
			return;
		}
		// Only the top-level branch is rebuilt here; the unavailable and builder branches are left
		// as they are.
		groups.deleteAllGroups();
		ZKUtils.logUserAction("delete all groups");
		rebuildTopLevelGroups();
	}

	/**
	 * Walks the function tree depth first. A container matches when any input, at any depth, has a
	 * GROUP property in PRESET or PROMPT mode whose group is not named "$iterator". The search
	 * stops at the first match.
	 */
	private boolean checkForGroupMatch(FunctionContainer container) {
		for (Function input : container.getInputs()) {
			for (PropertyDef pd : input.getProperties().values()) {
				if (pd.getType() == PropertyDef.GROUP
						&& (pd.getMode() == PropertyMode.PRESET || pd.getMode() == PropertyMode.PROMPT)
						&& !((AnGroup) pd.getPropertyValue()).getName().equals("$iterator")) {
					return true;
				}
			}
			if (checkForGroupMatch(input)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Separate functions for adding the static group menuitems to a menupopup
	 * that are common to root group menupopup and static group menupopup.
	 */
	public void addStaticGroupMenuitems(Menupopup parent) {
		Menuitem mi = new Menuitem("Expand");
		mi.setParent(parent);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws UiException {
				// true expands the selected item's whole subtree; the Collapse item passes false
				// to close it.
				ZKUtils.expandAll(groupTree.getSelectedItem(), true);
			}
		});

		mi = new Menuitem("Collapse");
		mi.setParent(parent);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws UiException {
				ZKUtils.expandAll(groupTree.getSelectedItem(), false);
			}
		});

		mi = new Menuitem("New Static Group");
		mi.setParent(parent);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws UiException, InterruptedException {
				// The second argument chooses a static (true) or dynamic (false) group; newGroup
				// decides the parent from the selected item.
				newGroup(groupTree.getSelectedItem(), true);
			}
		});

		mi = new Menuitem("New Dynamic Group");
		mi.setParent(parent);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws UiException, InterruptedException {
				newGroup(groupTree.getSelectedItem(), false);
			}
		});

		mi = new Menuitem("New Group Builder");
		mi.setParent(parent);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				newMetaGroup(groupTree.getSelectedItem());
			}
		});
	}

	/**
	 * Popup for ordinary static groups; createTreeitem assigns it by id, so the id must stay
	 * "staticGroupTreePopup".
	 */
	public Menupopup createStaticGroupTreePopup() {

		Menupopup ret = new Menupopup();
		ret.setId("staticGroupTreePopup");

		addStaticGroupMenuitems(ret);

		// Remove unlinks the group only from this parent, while Delete removes it from the store
		// along with all of its occurrences.
		Menuitem mi = new Menuitem("Remove");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws UiException, InterruptedException {
				removeGroup(groupTree.getSelectedItem());
			}
		});

		mi = new Menuitem("Delete");
		mi.setParent(ret);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws UiException, JDOMException, InterruptedException {
				deleteGroup(groupTree.getSelectedItem());
			}
		});

		mi = new Menuitem("Convert to Top-Level");
		mi.setParent(ret);
		mi.setId("convertTopLevelMI");
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws UiException, InterruptedException {
				topLevelGroup(groupTree.getSelectedItem());
			}
		});

		/*
		 * Only allow to convert to top-level if not already at a top level group.
		 */
		ret.addEventListener("onOpen", new EventListener<OpenEvent>() {
			@Override
			public void onEvent(OpenEvent event) {
				// Recomputed on each opening for the same reason as the dynamic group popup; the
				// group's value is compared by equals against the root's direct children.
				Collection<AnObject> toplevel = groups.getRootGroup().getDescendants(ObjectType.GROUP, false, false);
				if (event.isOpen()) {
					((Menuitem) getFellow("convertTopLevelMI"))
						.setDisabled(toplevel.contains(groupTree.getSelectedItem().getValue()));
				}
			}
		});

		return ret;
	}

	/**
	 * Used for the root item and for exclusion groups (see createTreeitem), so those get only the
	 * expand, collapse and create items and cannot be removed, deleted or converted from the tree.
	 */
	Menupopup createRootGroupTreePopup() {

		Menupopup ret = new Menupopup();
		ret.setId("rootGroupTreePopup");

		addStaticGroupMenuitems(ret);
		return ret;
	}

	// Create a meta group treeitem for the left tree.
	Treeitem createTreeitem(MetaGroup group) {
		Treeitem ret = new Treeitem();
		ret.setValue(group);
		Treerow tr = new Treerow();
		tr.setParent(ret);
		Treecell tc = new Treecell(group.getName());
		tc.setParent(tr);
		tc.setStyle("white-space: nowrap");
		ret.setOpen(false);
		ret.setContext("metaGroupTreePopup");
		// The member type is looked up again by path in the current type list, so the icon follows
		// that type; a type that no longer exists falls back to the generic builder icon.
		ObjectType type = App.getData().getObjectTypes().getByPath(group.getMemberType().getPath());
		if (type != null) {
			tc.setImage(type.getIconPath());
		} else {
			tc.setImage("/images/metagroup.png"); // unknown member type, use
													// meta group icon
		}
		return ret;
	}

	// Create a group treeitem for the left tree.
	Treeitem createTreeitem(AnGroup group) {
		Treeitem ret = new Treeitem();
		ret.setValue(group);
		Treerow tr = new Treerow();
		tr.setParent(ret);
		Treecell tc = new Treecell(group.getName());
		tc.setParent(tr);
		tc.setStyle("white-space: nowrap");
		ret.setOpen(false);
		// Dynamic groups stay leaves without Treechildren. Code that appends to an item's children
		// only does so for static group items.
		if (group instanceof AnDynamicGroup) {
			ret.setContext("dynamicGroupTreePopup");
			tc.setImage("/images/SearchFolder.png");
		} else {
			// Static items always get a Treechildren, even when empty, so later appends through
			// getTreechildren() have a container.
			new Treechildren().setParent(ret); // This is needed before adding
												// treeitems!
			if (group.isExclusion()) {
				tc.setImage("/images/folderremove.png");
				ret.setContext("rootGroupTreePopup");
			} else {
				tc.setImage("/images/Folder Open Flat 16 n p.png");
				ret.setContext("staticGroupTreePopup");
			}
			// create the subgroup treeitems recursively
			Collection<AnObject> subgroups = group.getDescendants(ObjectType.GROUP, false, false);
			for (AnObject subgroup : subgroups) {
				createTreeitem((AnGroup) subgroup).setParent(ret.getTreechildren());
			}
		}
		return ret;
	}

	// Removes the right hand div where group editing happens.
	public void removeGroupPanel() {
		// Also detaches toplevelDIV and metaDIV when they are showing; doTreeSelect reattaches
		// them when needed.
		sysBox.getChildren().clear();
	}

	// Remove all the top level tree items before reloading them again.
	public void rebuildTopLevelGroups() {
		removeGroupPanel();
		// Each pass detaches the first child, which shrinks the live child list; iterating over
		// that list while detaching would skip items or fail.
		while (rootTI.getTreechildren().getChildren().size() > 0) {
			rootTI.getTreechildren().getChildren().get(0).setParent(null);
		}

		// Every child of the root is cast to AnGroup, so the root must hold only groups.
		for (AnObject go : groups.getRootGroup().getChildren()) {
			AnGroup g = (AnGroup) go;
			Treeitem ti = createTreeitem(g);
			rootTI.getTreechildren().appendChild(ti);
		}
	}

	// Remove all the unavailable group tree items before reloading them again.
	// track down any unreferenced groups. The exclusion group is never displayed.
	public void rebuildUnavailableGroups() {
		while (unavailableGroupsTI.getTreechildren().getChildren().size() > 0) {
			unavailableGroupsTI.getTreechildren().getChildren().get(0).setParent(null);
		}

		// Unreferenced means every known group minus all groups reachable from the root,
		// recursively, minus the exclusion and root groups. For example, with groups {root,
		// exclusion, A, B, C} and root→A→B, only C remains. The TreeSet sorts the result and
		// leaves the store's collection untouched.
		Collection<AnGroup> unreferencedGroups = new TreeSet<AnGroup>(groups.getGroups());
		Collection<AnObject> referencedGroups = groups.getRootGroup().getDescendants(ObjectType.GROUP, true, false);

		unreferencedGroups.removeAll(referencedGroups);
		unreferencedGroups.remove(groups.getExclusionGroup());
		unreferencedGroups.remove(groups.getRootGroup());

		for (AnGroup g : unreferencedGroups) {
			Treeitem ti = createTreeitem(g);
			unavailableGroupsTI.getTreechildren().appendChild(ti);
		}
	}

	/**
	 * Right panel for the unavailable header. It computes the unreferenced groups the same way as
	 * rebuildUnavailableGroups and lists them with checkmarks for bulk conversion or deletion.
	 */
	public void showUnavailableGroups() {
		removeGroupPanel();

		Borderlayout bl = new Borderlayout();
		Center center = new Center();
		center.setBorder("none");
		center.setParent(bl);

		North north = new North();
		north.setSize("40px");
		north.setBorder("none");
		north.setParent(bl);

		Vbox vbox = new Vbox(); // wrapper
		vbox.setStyle("margin:0px");
		vbox.setHflex("true");
		vbox.setParent(north);

		Toolbar toolbar = new Toolbar();
		toolbar.setParent(vbox);
		toolbar.setHflex("true");

		Label l = new Label("Unavailable Groups");
		l.setParent(toolbar);
		l.setStyle("white-space:nowrap;");

		Collection<AnGroup> unreferencedGroups = new TreeSet<AnGroup>(groups.getGroups());
		Collection<AnObject> referencedGroups = groups.getRootGroup().getDescendants(ObjectType.GROUP, true, false);

		unreferencedGroups.removeAll(referencedGroups);
		unreferencedGroups.remove(groups.getExclusionGroup());
		unreferencedGroups.remove(groups.getRootGroup());

		if (unreferencedGroups.isEmpty()) {
			new Label("There are no unreferenced groups in your environment").setParent(vbox);
		} else {
			// With one group the text is "There is 1 unavailable group"; with three it is "There
			// are 3 unavailable groups".
			new Label("There " + (unreferencedGroups.size() == 1 ? "is 1 unavailable group"
					: ("are " + unreferencedGroups.size() + " unavailable groups" ))).setParent(vbox);

			Listbox groupsLB = new Listbox();
			groupsLB.setParent(center);
			// Multiple selection with checkmarks lets processUnavailableListboxItems act on
			// several groups at once.
			groupsLB.setMultiple(true);
			groupsLB.setCheckmark(true);
			groupsLB.setVflex(true);
			groupsLB.setStyle("margin:3px");
			groupsLB.setMold("paging");
			groupsLB.setPageSize(2000);
			Listhead membersHead = new Listhead();
			Listheader nameHeader = new Listheader("Unavailable Groups");
			nameHeader.setParent(membersHead);
			nameHeader.setSort("auto");
			membersHead.setParent(groupsLB);

			for (AnGroup group : unreferencedGroups) {

				// The group is kept as the item's value; processUnavailableListboxItems reads it
				// back from the selected items.
				Listitem li = new Listitem(group.getName(), group);
				if (group instanceof AnDynamicGroup) {
					li.setImage("/images/SearchFolder.png");
					li.setTooltiptext(((AnDynamicGroup) group).getCondition());
				} else {
					li.setImage("/images/Folder Open Flat 16 n g.gif");
					// A static group's tooltip is the string form of its children collection.
					li.setTooltiptext("" + group.getChildren());
				}
				li.setParent(groupsLB);
				li.setContext("unavailableGroupsMenuPopup");
			}
			// Stored on the popup so the popup's menu handlers can find the listbox without a
			// fixed id.
			unavailableGroupsMenuPopup.setAttribute("groupsLB", groupsLB);
		}

		bl.setParent(sysBox);
	}

	// Remove all meta group treeitems in left tree before reloading them again.
	public void rebuildMetaGroups() {
		// The header's children are cleared and rebuilt from the store, sorted by the TreeSet's
		// natural ordering of MetaGroup.
		metaTI.getTreechildren().getChildren().clear();
		for (MetaGroup meta : new TreeSet<MetaGroup>(App.getMetaGroups().getMetaGroups())) {
			metaTI.getTreechildren().appendChild(createTreeitem(meta));
		}
	}

	// Create/show the specified group builder properties.
	public void showGroupPanel(MetaGroup group) {
		removeGroupPanel();
		Vlayout outerLayout = new Vlayout();
		outerLayout.setParent(sysBox);
		Toolbar toolbar = new Toolbar();
		toolbar.setParent(outerLayout);
		toolbar.setHflex("true");
		Label l = new Label("Group Builder: " + group.getName());
		l.setParent(toolbar);
		l.setStyle("white-space:nowrap;");

		Vlayout innerLayout = new Vlayout();
		innerLayout.setParent(outerLayout);
		innerLayout.setStyle("margin-left:5px");
		new Label("Member Type: " + group.getMemberType()).setParent(innerLayout);
		// The builder stores its target parent by id. If that group is gone, the parent line is
		// left out; the root group is shown as "Top-Level".
		if (group.getTargetParentID() != null) {
			AnGroup targetParent = groups.getGroup(group.getTargetParentID());
			if (targetParent != null) { // target parent could have been removed
				String parentName = targetParent.getName();
				if (targetParent == groups.getRootGroup()) {
					parentName = "Top-Level";
				}
				new Label("Parent of Generated Groups: " + parentName).setParent(innerLayout);
			}
		}
		new Label("Group-By Property: " + group.getPropertyName()).setParent(innerLayout);
		new Label("Name Template: " + group.getCreationNameTemplate()).setParent(innerLayout);
		String add = group.getAdditionalCondition();
		if (add != null) {
			new Label("Additional Filter Condition: " + add).setParent(innerLayout);
		}
		new Label("Scheduled: " + group.isScheduled()).setParent(innerLayout);
		new Separator().setParent(innerLayout);
		new Label("Groups not generated:").setParent(innerLayout);
		Listbox lb = new Listbox();
		lb.setWidth("250px");
		lb.setHeight("100px");
		lb.setParent(innerLayout);
		lb.setModel(new ListModelSet<String>(group.getExcludedNames()));

		new Separator().setParent(innerLayout);

		Hbox bhb = new Hbox();
		bhb.setStyle("margin:5px");
		bhb.setParent(innerLayout);
		Button editB = new Button("Edit...");
		editB.setParent(bhb);

		// Only allow edits when specified member type is available
		ObjectType memberType = group.getMemberType();

		// Editing needs the member type to still exist and at least one discovered top-level
		// object of that type; otherwise the button is disabled and its tooltip gives the reason.
		if (App.getData().getObjectTypes().getByPath(memberType.getPath()) == null) {
			editB.setDisabled(true);
			editB.setTooltiptext("Member type " + memberType + " does not exist");
		} else if (App.getData().getTopLevelObjects(memberType).isEmpty()) {

			editB.setDisabled(true);
			editB.setTooltiptext("No discovered objects of type " + memberType);

		} else {
			editB.addEventListener("onClick", new EventListener<MouseEvent>() {
				@Override
				public void onEvent(MouseEvent event) throws Exception {
					// The panel is built from the current selection in doTreeSelect, so the
					// selected item here is the builder being shown.
					editMetaGroup(groupTree.getSelectedItem());
				};
			});
		}
	}

	// Create/show the specified group properties.
	void showGroupPanel(final AnGroup group) {
		removeGroupPanel();

		// outer container
		Vbox vbox = new Vbox();
		vbox.setStyle("margin:5px");
		vbox.setHflex("true");

		Borderlayout bl = new Borderlayout();

		North north = new North();
		north.setBorder("none");
		north.setParent(bl);

		Toolbar toolbar = new Toolbar();
		toolbar.setParent(north);
		toolbar.setHflex("true");
		Label l = new Label("Group: " + group.getName());
		l.setParent(toolbar);
		l.setStyle("white-space:nowrap;");

		Center center = new Center();
		center.setBorder("none");
		center.setParent(bl);

		// inner container
		vbox = new Vbox();
		vbox.setStyle("margin:5px");
		vbox.setHflex("true");
		vbox.setParent(center);
		vbox.setParent(center);

		final ObjectType memberType = group.getMemberType();

		new Label("Alias: " + (group.getAlias() == null ? "" : group.getAlias())).setParent(vbox);
		new Label("Member Type: " + memberType.getName()).setParent(vbox);

		if (group instanceof AnDynamicGroup) {
			AnDynamicGroup dgroup = (AnDynamicGroup) group;
			if (dgroup.getCreatorName() != null) {
				Label creatorL = new Label ("Creator Name: " + dgroup.getCreatorName());
				creatorL.setParent(vbox);
				creatorL.setStyle("white-space:nowrap;");
				creatorL.setTooltiptext(dgroup.getCreatorName());
			}
			new Label("Condition: ").setParent(vbox);
			Textbox tb = new Textbox();
			tb.setRows(2);
			tb.setHflex("true");
			tb.setSclass("disabled-text");
			tb.setReadonly(true);
			tb.setValue(((AnDynamicGroup) group).getCondition());
			tb.setParent(vbox);

		} else {
			// static group
			int total = group.getDescendants(memberType, true, false).size();
			new Label("There " + (total == 1 ? "is" : "are") + " " + total + " " + (total == 1 ? "object" : "objects")
					+ " in this group hierarchy.").setParent(vbox);
		}

		Hbox hb = new Hbox();
		hb.setHflex("true");
		hb.setParent(vbox);

		Vbox systemsVB = new Vbox();
		systemsVB.setHflex("true");
		systemsVB.setParent(hb);

		// These are the recursive members; for static groups the list is replaced right after by
		// populateSystemsBydescendants according to the saved radio choice.
		Collection<AnObject> groupObjects = group.getDescendants(memberType, true, false);

		Label systemCountLabel = new Label("Members: " + groupObjects.size());
		systemCountLabel.setParent(systemsVB);
		// systems list
		Listbox objectsLB = new Listbox();
		if (group instanceof AnDynamicGroup) {
			objectsLB.setHeight("140px");
		} else {
			objectsLB.setHeight("160px");
		}
		objectsLB.setMold("paging");
		objectsLB.setPageSize(500);
		objectsLB.setHflex("true");
		Listhead membersHead = new Listhead();
		Listheader nameHeader = new Listheader("Name");
		nameHeader.setParent(membersHead);
		nameHeader.setSort("auto");
		membersHead.setParent(objectsLB);

		// Members are sorted by their natural ordering through the TreeSet before being handed to
		// the model.
		ListModelSet<AnObject> systemsLBModel = new ListModelSet<AnObject>(new TreeSet<AnObject>(groupObjects));
		objectsLB.setModel(systemsLBModel);
		objectsLB.setItemRenderer(new ListitemRenderer<AnObject>() {
			@Override
			public void render(Listitem li, AnObject obj, int index) {
				Listcell objectCell = new Listcell(obj.getName());
				objectCell.setParent(li);
				objectCell.setImage(obj.getType().getIconPath());
				li.setValue(obj);
				// Members that are UnavailableAnObject instances stay in the list but are shown in
				// italics with a tooltip that says so.
				if (obj instanceof UnavailableAnObject) {
					((Listcell) li.getFirstChild()).setStyle("font-style:italic");
					li.setTooltiptext("This " + obj.getType().getName() + " is currently unavailable");
				} else {
					li.setTooltiptext(obj.getType().getName());
				}
			}
		});
		objectsLB.setParent(systemsVB);

		if (!(group instanceof AnDynamicGroup)) {
			// Add control to show all systems or only direct descendants of this group
			Radiogroup showAllGroup = new Radiogroup();
			showAllGroup.setOrient("vertical");
			Radio showAll = new Radio("Show All Descendants");
			showAll.setChecked(true); // Default.
			showAll.setParent(showAllGroup);
			Radio showDirect = new Radio("Show Direct Descendants");
			showDirect.setParent(showAllGroup);
			showAllGroup.setParent(systemsVB);


			// The last choice is kept as a window attribute, so it survives switching between
			// groups; it defaults to SHOW_ALL when no choice has been stored.
			String currentbutton = (String) getAttribute(LAST_SELECTED_SHOW_ALL_BUTTON);
			
			if (currentbutton == null) {
				currentbutton = SHOW_ALL; // default
			}
			
			if (currentbutton.equals(SHOW_DIRECT)) {
				showDirect.setChecked(true);
			} else {
				showAll.setChecked(true);
			}

			// The first pass fills the list for the restored choice and records it; the onCheck
			// listener repeats this each time the user switches radios.
			populateSystemsBydescendants(group, memberType, systemCountLabel, systemsLBModel, showAllGroup); // do a first pass
			showAllGroup.addEventListener("onCheck", new EventListener<CheckEvent>() {
				@Override
				public void onEvent(CheckEvent event) throws Exception {
					populateSystemsBydescendants(group, memberType, systemCountLabel, systemsLBModel, showAllGroup);
				}
			});

			// sub group
			Collection<AnObject> groupGroups = group.getDescendants(ObjectType.GROUP, false, false);
			new Space().setParent(hb);
			Vbox subgroupVB = new Vbox();
			subgroupVB.setParent(hb);
			new Label("Sub-Groups: " + groupGroups.size()).setParent(subgroupVB);
			Listbox subgroupLB = new Listbox();
			subgroupLB.setHeight("200px");
			subgroupLB.setWidth("225px");
			subgroupLB.setModel(new ListModelSet<AnObject>(new TreeSet<AnObject>(groupGroups)));
			Listhead subGroupsHead = new Listhead();
			Listheader subGroupsHeader = new Listheader("Name");
			subGroupsHeader.setParent(subGroupsHead);
			subGroupsHeader.setSort("auto");
			subGroupsHead.setParent(subgroupLB);
			subgroupLB.setParent(subgroupVB);
			subgroupLB.setItemRenderer(new ListitemRenderer<AnGroup>() {
				@Override
				public void render(Listitem li, AnGroup obj, int index) {
					li.setLabel(obj.getName());
					li.setValue(obj);
					if (obj instanceof AnDynamicGroup) {
						li.setImage("/images/SearchFolder.png");
					} else {
						li.setImage("/images/Folder Open Flat 16 n p.png");
					}
				}
			});
		}

		// List any paths a group might have.
		Collection<Treeitem> occurrences = findTreeitemsForGroup(group, groupTree.getTreechildren());
		if (occurrences.size() > 1) {
			new Label("Occurrences:").setParent(vbox);
			Listbox ocLB = new Listbox();
			ocLB.setParent(vbox);
			ocLB.setHeight("80px");
			ocLB.setWidth("98%");

			for (Treeitem ti : occurrences) {
				new Listitem(getPathToGroup(ti)).setParent(ocLB);
			}
		}

		// button holder

		South s = new South();
		s.setBorder("none");
		s.setParent(bl);

		Hbox bhb = new Hbox();
		bhb.setStyle("margin:5px");
		bhb.setParent(s);
		// Editing changes the group itself, so with several occurrences the button warns that all
		// of them change.
		String editStr = occurrences.size() > 1 ? "Edit All Occurrences..." : "Edit...";
		Button editB = new Button(editStr);
		editB.setParent(bhb);
		editB.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				// The editor is chosen by the group's class; both editors read the group from the
				// selected tree item.
				if (group instanceof AnDynamicGroup) {
					editDynamicGroup(groupTree.getSelectedItem());
				} else {
					editStaticGroup(groupTree.getSelectedItem());
				}
			}
		});

		bl.setParent(sysBox);
	}

	/**
	 * Builds a path from the item's ancestors, without the item's own name. For C under root→A→B,
	 * the loop first prepends "/ B ", then "/ A ", and stops at rootTI, giving "Top-Level / A / B
	 * ". An item placed directly under a header gives only "Top-Level " or "Unavailable ".
	 */
	private String getPathToGroup(Treeitem ti) {

		String path = "";
		Treeitem pi = ti.getParentItem();
		while (pi != rootTI && pi != unavailableGroupsTI) {
			ti = ti.getParentItem();
			path = "/ " + ((AnGroup) ti.getValue()).getName() + " " + path;
			pi = ti.getParentItem();
		}
		if (pi == rootTI) {
			path = "Top-Level " + path;
		} else {
			path = "Unavailable " + path;
		}
		return path;
	}

	/**
	 * Chooses the right panel from the selected item: the three headers get their fixed panels,
	 * and any other item is dispatched on whether its value is a MetaGroup or an AnGroup.
	 */
	public void doTreeSelect(Event e) {
		Treeitem selectedTreeItem = groupTree.getSelectedItem();
		if (selectedTreeItem == rootTI) {
			removeGroupPanel();
			toplevelDIV.setVisible(true);
			toplevelDIV.setParent(sysBox);
		} else if (selectedTreeItem == metaTI) {
			removeGroupPanel();
			metaDIV.setVisible(true);
			metaDIV.setParent(sysBox);
		} else if (selectedTreeItem == unavailableGroupsTI) {			
			showUnavailableGroups();
		} else {
			Object groupObj = selectedTreeItem.getValue();
			if(groupObj instanceof MetaGroup){
				showGroupPanel((MetaGroup) groupObj);
			}else if (groupObj instanceof AnGroup) {
				showGroupPanel((AnGroup) groupObj);
			}
		}
	}

	/**
	 * Matches items by equals on their values across every descendant of tc, so one group can
	 * return several items. Returns an empty set for null tc; a mutable HashSet is returned
	 * because callers remove entries from it.
	 */
	Set<Treeitem> findTreeitemsForGroup(AnGroup g, Treechildren tc) {
		Set<Treeitem> ret = new HashSet<Treeitem>();
		if (tc == null) {
			return ret;
		}
		for (Treeitem ti : tc.getItems()) {
			if (ti.getValue() != null && ti.getValue().equals(g)) {
				ret.add(ti);
			}
		}
		return ret;
	}

	/**
	 * Applies the static group dialog and then updates the tree by difference, instead of
	 * rebuilding it, so expanded nodes and the selection elsewhere are kept.
	 */
	public void editStaticGroup(Treeitem groupTI) throws InterruptedException {

		AnGroup group = (AnGroup) groupTI.getValue();
		// Captured before the dialog, so it can be compared with the sub-groups after
		// updateStaticGroup.
		Collection<AnObject> oldSubgroups = group.getDescendants(ObjectType.GROUP, false, false);
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("group", group);
		Window w = (Window) Executions.createComponents("static_group.zul", null, args);
		ZKUtils.doModal(w);
		if (!ZKUtils.isCancelled(w, "name")) {

			String newName = ((String) w.getAttribute("name")).trim();
			String oldName = group.getName();
			String newAlias = (String) w.getAttribute("alias");
			Collection<AnObject> members = (Collection<AnObject>) w.getAttribute("members");
			// Members are stored first, so newSubgroups reflects the dialog's result.
			groups.updateStaticGroup(group, members);
			Collection<AnObject> newSubgroups = group.getDescendants(ObjectType.GROUP, false, false);
			Collection<Treeitem> groupTIs = findTreeitemsForGroup(group, groupTree.getTreechildren());

			// A change of name or alias updates references and role assignments and relabels every
			// occurrence in the tree.
			if (!newName.equals(group.getName()) || !Utils.equals(newAlias, group.getAlias())) {
				groups.updateGroupReferences(group, newName, newAlias);
				Roles.getInstance().groupRenamed(oldName, newName);
				for (Treeitem ti : groupTIs) {
					ti.setLabel(newName);
				}
			}
			// attach new subgroups

			Set<AnObject> groupsAdded = new HashSet<AnObject>(newSubgroups);
			groupsAdded.removeAll(oldSubgroups);
			Set<AnObject> groupsRemoved = new HashSet<AnObject>(oldSubgroups);
			groupsRemoved.removeAll(newSubgroups);

			// Each occurrence of the group is patched the same way, because every placement shows
			// the same children; for each removed group only the first matching child item is
			// detached.
			for (Treeitem ti : groupTIs) {
				for (AnObject addedGroup : groupsAdded) {
					ti.getTreechildren().appendChild(createTreeitem((AnGroup) addedGroup));
				}
				for (AnObject removedGroup : groupsRemoved) {
					for (Component c : ti.getTreechildren().getChildren()) {
						Treeitem childTI = (Treeitem) c;
						if (childTI.getValue().equals(removedGroup)) {
							childTI.setParent(null);
							break;
						}
					}
				}
			}
			showGroupPanel(group); // refresh the right panel

			// Other windows learn of the change through this event; update in this window ignores
			// it because its source is this window.
			GroupEvent ev = new GroupEvent(group, this);
			ev.setUpdate(true);
			Events.throwEventAsynch(ev);
		}
	}

	/*
	 * Return the group that should be used as the parent to a new group: the
	 * static group of the given treeitem, null if that item is not a static
	 * group, or the root group if no treeitem is given.
	 */
	AnGroup getStaticParent(Treeitem parentTI) {
		AnGroup ret =  null;
		if (parentTI != null) {
			if (parentTI.getValue() instanceof AnGroup && !(parentTI.getValue() instanceof AnDynamicGroup)) {
				ret = (AnGroup) parentTI.getValue();
			}
		} else {
			ret = groups.getRootGroup();
		}
		return ret;
	}

	// Create a new group menu option
	public void newGroup(Treeitem parentTI, boolean isStatic) throws SuspendNotAllowedException, InterruptedException {
		AnGroup parentGroup = null;
		// Creating from the unavailable header leaves the parent null, so the new group has no
		// parent and lands in the unavailable branch.
		if (parentTI != unavailableGroupsTI) {
			parentGroup = getStaticParent(parentTI);
		}
		Window w;
		if (isStatic) {
			Map<String,Object> args = new HashMap<String,Object>();
			args.put("parent", parentGroup);
			w = (Window) Executions.createComponents("static_group.zul", null, args);
		} else { 
			// There should only be one new group dialog open at a time
			try {
				Component existing = null;
				for (Iterator iterator = Executions.getCurrent().getDesktop().getPages().iterator(); iterator.hasNext();) {
					Page page = (Page) iterator.next();
					existing = page.getFellowIfAny("dynamicGroupsWin");
					if (existing != null) {
						existing.detach();
						break;
					}
				}
			} catch (Exception e) {
				logger.debug("Error detaching existing dynamicGroupsWin", e);
			}
			w = (Window) Executions.createComponents("dyn_group.zul", null, null);
		}

		ZKUtils.doModal(w);
		groupTree.focus();

		if (!ZKUtils.isCancelled(w, "name")) {

			String name = (String) w.getAttribute("name");
			String alias = (String) w.getAttribute("alias");
			ObjectType memberType = (ObjectType) w.getAttribute("memberType");
			AnGroup newGroup = null;
			if (isStatic) {
				newGroup = groups.addStaticGroup(name,alias, memberType, parentGroup,
						(Collection<AnObject>) w.getAttribute("members"), false);
			} else {
				newGroup = groups.addDynamicGroup(name,alias, memberType, (String) w.getAttribute("condition"),parentGroup, null);
			}
			// The returned group is replaced by the instance found among the parent's direct
			// sub-groups, which is the one that reports this parent.
			if (parentGroup != null) {
				newGroup = getParentedGroup(parentGroup, newGroup);
			}
			// For a nested parent, the new item goes under every occurrence of that parent, and
			// only the copy under the clicked item gets selected. For the root or the unavailable
			// header, a single item is appended to the clicked item.
			if (parentTI.getValue() != groups.getRootGroup() && parentTI != unavailableGroupsTI) {
				// add the new group under every occurrence of its parent
				for (Treeitem p : findTreeitemsForGroup(parentGroup, groupTree.getTreechildren())) {
					Treeitem newTI = createTreeitem(newGroup);
					p.getTreechildren().appendChild(newTI);
					if (p == parentTI) {
						groupTree.selectItem(newTI);
					}
				}
			} else {
				// adding top-level group or creating one in the unavailable groups list
				Treeitem newTI = createTreeitem(newGroup);
				parentTI.getTreechildren().appendChild(newTI);
				groupTree.selectItem(newTI);
			}
			showGroupPanel(newGroup);

			// inform other windows
			GroupEvent ev = new GroupEvent(newGroup, this);
			ev.setCreate(true);
			Events.throwEventAsynch(ev);

			if (isStatic) {
				ZKUtils.logUserAction("create static group", name);
			} else {
				ZKUtils.logUserAction("create dynamic group", name);
			}
		}
	}

	// Edit group menu option
	public void editDynamicGroup(Treeitem groupTI) throws InterruptedException {
		// There should only be one new group dialog open at a time
		try {
			// The same single-dialog rule as in newGroup.
			Component existing = null;
			for (Iterator iterator = Executions.getCurrent().getDesktop().getPages().iterator(); iterator.hasNext();) {
				Page page = (Page) iterator.next();
				existing = page.getFellowIfAny("dynamicGroupsWin");
				if (existing != null) {
					existing.detach();
					break;
				}
			}
		} catch (Exception e) {
			logger.debug("Error detaching existing dynamicGroupsWin", e);
		}
		Map<String,Object> args = new HashMap<String,Object>();
		AnDynamicGroup group = (AnDynamicGroup) groupTI.getValue();
		args.put("group", group);
		Window w = (Window) Executions.createComponents("dyn_group.zul", null, args);
		ZKUtils.doModal(w);

		if (!ZKUtils.isCancelled(w, "name")) {

			String newName = ((String) w.getAttribute("name")).trim();
			String oldName = group.getName();
			String newAlias = (String) w.getAttribute("alias");
			if (!newName.equals(group.getName()) || !Utils.equals(newAlias, group.getAlias())) {
				Roles.getInstance().groupRenamed(group.getName(), newName);
				groups.updateGroupReferences(group, newName, newAlias);
				Collection<Treeitem> groupTIs = findTreeitemsForGroup(group, groupTree.getTreechildren());
				for (Treeitem ti : groupTIs) {
					ti.setLabel(newName);
				}
			}
			// The condition is trimmed before the comparison, so edits that only add whitespace do
			// not trigger updateDynamicGroup.
			String newCondition = ((String) w.getAttribute("condition")).trim();
			if (!newCondition.equals(group.getCondition())) {
				groups.updateDynamicGroup(group, newCondition,null); // alias has already been handled
			}
			showGroupPanel(group); // refresh the right panel
			// inform other windows
			GroupEvent ev = new GroupEvent(group, this);
			ev.setUpdate(true);
			Events.throwEventAsynch(ev);
		}
	}

	// Delete group menu option
	public void deleteGroup(Treeitem ti) throws JDOMException, InterruptedException {
		AnGroup group = (AnGroup) ti.getValue();
		if (group.isExclusion()) {
			Messagebox.show("The Exclusion Group cannot be deleted.", "Delete Group", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		for (MetaGroup mg : App.getMetaGroups().getMetaGroups()) {
			if (Objects.equals(group.getId(), mg.getTargetParentID())) {
				Messagebox.show("The group cannot be deleted.\nIt is being referenced by the group builder '"+mg.getName()+ "'.", "Delete Group", 
						Messagebox.OK, Messagebox.ERROR);
				return;
			}
		}
		// Views that mention the group by name are listed in the confirmation and later have their
		// references removed.
		List< ? extends ViewInfo> views = App.getViews().findViewsContaining("group", "", group.getName(), false);
		Set<String> viewNames = new HashSet<String>(views.size());
		for (ViewInfo view : views) {
			viewNames.add(view.getName());
		}
		String foundIn = views.isEmpty() ? "" : "This group is used in the following views:\n" + viewNames + "\n";
		AnGroup parentGroup = (AnGroup) group.getParent();

		// If the parent appears only once in the tree, or is the root, this placement is the only
		// one, and a plain yes/no question is enough. Otherwise the other occurrences of the group
		// are shown so the user sees which other places lose it.
		Collection<Treeitem> occurrences = findTreeitemsForGroup(parentGroup, groupTree.getTreechildren());
		occurrences.remove(ti.getParentItem());
		if (parentGroup == groups.getRootGroup() || occurrences.isEmpty()) { // may only occur once
			if (Messagebox.show(foundIn + "This will permanently delete all occurrences of this group? Are you sure?",
					"Delete Group", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION) != Messagebox.YES) {
				return;
			}
		} else {
			occurrences = findTreeitemsForGroup(group, groupTree.getTreechildren());
			occurrences.remove(ti);
			if (askAboutOtherInstances(occurrences,
					"Delete Group",
					"This will permanently delete all occurrences of this group. Other groups will be affected by this.") == Messagebox.NO) {
				return;
			} 
		}

		String groupName = group.getName();
		ZKUtils.logUserAction("delete group", groupName);
		// View references are cleared before the group leaves the store.
		ZKUtils.deleteNamedReferences(12, group, views);
		// The tree items are collected before the store delete and all detached afterwards.
		Collection<Treeitem> groupTIs = findTreeitemsForGroup(group, groupTree.getTreechildren());
		groups.deleteGroup(group); // delete from the store

		Roles.getInstance().groupDeleted(groupName); // update roles.
		for (Treeitem ti2 : groupTIs) {
			ti2.setParent(null);
		}
		removeGroupPanel();

		// inform other windows
		GroupEvent ev = new GroupEvent(group, this);
		ev.setDelete(true);
		Events.throwEventAsynch(ev);

	}

	/**
	 * Builds a small modal Yes/No window that lists the path of each given occurrence. Each button
	 * stores Messagebox.YES or NO in the "response" attribute before detaching the window, and
	 * that value is returned.
	 */
	private int askAboutOtherInstances(Collection<Treeitem> occurrences, String title, String msg) throws SuspendNotAllowedException, InterruptedException {

		final Window w = new Window(title, "normal", false);
		w.setPosition("center");
		w.setWidth("350px");
		Vbox vbox = new Vbox();
		vbox.setParent(w);
		new Label(msg).setParent(vbox);
		Listbox lb = new Listbox();
		lb.setWidth("95%");
		lb.setHeight("100px");

		for (Treeitem groupTI : occurrences) {
			new Listitem(getPathToGroup(groupTI)).setParent(lb);
		}
		lb.setParent(vbox);
		new Label("Are you sure you wish to proceed?").setParent(vbox);
		// to enforce some whitespace.

		Separator space = new Separator();
		space.setHeight("5px");
		space.setWidth("100px");
		space.setParent(vbox);

		Hbox hbox = new Hbox();
		hbox.setParent(vbox);

		Button ok = new Button("Yes");
		Button cancel = new Button("No");
		ok.setParent(hbox);
		cancel.setParent(hbox);

		ok.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				w.setAttribute("response", Messagebox.YES);
				w.detach();
			}
		});

		cancel.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				w.setAttribute("response", Messagebox.NO);
				w.detach();
			}
		});

		// Parenting the window to this one before doModal places it in this window's page.
		w.setParent(this);
		ZKUtils.doModal(w);

		return (Integer) w.getAttribute("response");
	}

	// Remove group menu option
	public void removeGroup(Treeitem ti) throws InterruptedException {
		AnGroup group = (AnGroup) ti.getValue();
		if (group.isExclusion()) {
			Messagebox.show("The Exclusion Group cannot be removed.", "Remove Group", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		
		AnGroup parentGroup = (AnGroup) group.getParent();
		if (parentGroup == null) {
			Messagebox.show("This group has no parent - not possible to continue");
			return;
		}
		// For a nested parent that also appears elsewhere in the tree, removing the link changes
		// those places as well, so the user is asked first.
		if (parentGroup != groups.getRootGroup()) {//do not bother with this check for the top level groups
			Collection<Treeitem> occurrences = findTreeitemsForGroup(parentGroup, groupTree.getTreechildren());
			occurrences.remove(ti.getParentItem());
			int num = occurrences.size();
			if (num > 0) {
				occurrences = findTreeitemsForGroup(group, groupTree.getTreechildren());
				occurrences.remove(ti);
				if (askAboutOtherInstances(occurrences,
						"Remove Group",
						"Other groups will be affected by this.") == Messagebox.NO) {
					return;
				}
			} 
		}
		// The parent's new child set is its current children without this group; for example, {A,
		// B, C} minus B gives {A, C}.
		Collection<AnObject> newChildren = new HashSet<AnObject>(parentGroup.getChildren());
		newChildren.remove(group);

		groups.updateStaticGroup(parentGroup, newChildren);
		Collection<Treeitem> groupTIs = findTreeitemsForGroup(group, groupTree.getTreechildren());
		for (Treeitem ti2 : groupTIs) {
			// Only items whose group reports parentGroup as its parent are detached; occurrences
			// of the same group under other parents stay in the tree.
			if (((AnGroup) ti2.getValue()).getParent().equals(parentGroup)) {
				ti2.setParent(null);
			}
		}

		removeGroupPanel();

		// inform other windows
		GroupEvent ev = new GroupEvent(parentGroup, this);
		ev.setUpdate(true);
		Events.throwEventAsynch(ev);

		// If the group is now unreachable from the root, the user may delete it. If they decline,
		// or the delete does not succeed, the unavailable branch is rebuilt so the group shows up
		// there.
		Collection<AnObject>  referencedGroups = groups.getRootGroup().getDescendants(ObjectType.GROUP, true, false);
		if (!referencedGroups.contains(group)) {
			int response = Messagebox.show("This group is no longer referenced. Would you like to permanently delete it?",
					"Remove Group", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
			String groupName = group.getName();
			if (response == Messagebox.YES && groups.deleteGroup(group)) {
				Roles.getInstance().groupDeleted(groupName);
				GroupEvent ev1 = new GroupEvent(group, this);
				ev1.setDelete(true);
				Events.throwEventAsynch(ev1);
			} else {
				rebuildUnavailableGroups();
			}
		}
	}

	// Find the instance of the group that is a child of the given parent.
	AnGroup getParentedGroup(AnGroup parentGroup, AnGroup group) {
		if (!group.isExclusion()) {
			for (AnObject go : parentGroup.getDescendants(ObjectType.GROUP, false, false)) {
				AnGroup g = (AnGroup) go;
				if (g.equals(group)) {
					return g;
				}
			} 

		} else {
			for (AnObject child : parentGroup.getChildren()) {
				if (child instanceof AnGroup && ((AnGroup)child).isExclusion() && child.equals(group)) {
					return (AnGroup)child;
				}
			} 
		}
		return null;
	}

	@Override
	public void cleanup() {
		if (propsWindow != null) {
			propsWindow.setParent(null);
			propsWindow = null;
		}
		super.cleanup();
	}
	
	@Override
	public void destroy() {
		// After this window is destroyed, an onShutdown event is posted to the properties window
		// so it can release its own resources.
		super.destroy();
		if (propsWindow != null) {
			// Trigger the properties window to clean itself up
			org.zkoss.zk.ui.event.Events.postEvent("onShutdown", propsWindow, null);
		}
	}
	
	// Find system menu option
	public void findSystem() throws SuspendNotAllowedException, InterruptedException {

		Map<String,Object> args = new HashMap<String,Object>();
		Window w = (Window) Executions.createComponents("find_system_in_groups.zul", null, args);
		ZKUtils.doModal(w);

		groupTree.focus();
		AnGroup g = (AnGroup) w.getAttribute("group");
		if (g == null) // nothing found
		{
			return;
		}
		Collection<Treeitem> occurrences = findTreeitemsForGroup(g, groupTree.getTreechildren());
		if (!occurrences.isEmpty()) {
			// Select the first occurrence, open its parents and post a select event.
			Treeitem ti = occurrences.iterator().next();
			ti.setSelected(true);
			// Every ancestor is opened so the selected item is visible.
			while (ti.getParentItem() != null) {
				ti = ti.getParentItem();
				ti.setOpen(true);
			}
			// Setting the selection from code does not raise onSelect, so it is posted here so the
			// tree's select handling runs as if the user had clicked.
			org.zkoss.zk.ui.event.Events.postEvent("onSelect", groupTree, null);
		}
	}

	public void topLevelGroup(Treeitem ti) throws InterruptedException {

		makeTopLevelGroup(ti);
	}

	public void deleteUnavailableGroup() {
	}

	/** File menu "Clean Up Groups...": the unavailable groups chosen there become top-level or are deleted. */
	public void cleanupClicked() throws InterruptedException {
		Window w = (Window) Executions.createComponents("manage_groups_cleanup.zul", null, null);
		ZKUtils.doModal(w);
		@SuppressWarnings("unchecked")
		Collection<AnGroup> selGroups = (Collection<AnGroup>) w.getAttribute("groups");
		// No selection, or a cancelled dialog, leaves everything unchanged.
		if (selGroups == null || selGroups.isEmpty()) {
			return;
		}
		// "top-level" adds each chosen group to the root's children; any other action deletes each
		// group and removes it from the roles.
		if ("top-level".equals(w.getAttribute("action"))) {
			Collection<AnObject> topLevelGroups = new HashSet<AnObject>(groups.getRootGroup().getChildren());
			for (AnGroup group : selGroups) {
				topLevelGroups.add((AnObject) group);
			}
			groups.updateStaticGroup(groups.getRootGroup(), topLevelGroups);
		} else {
			for (AnGroup group : selGroups) {
				groups.deleteGroup(group);
				Roles.getInstance().groupDeleted(group.getName());
			}
		}
		// Both branches are rebuilt from the stores, because either action moves groups out of the
		// unavailable list.
		rebuildTopLevelGroups();
		rebuildUnavailableGroups();
	}

	/**
	 * Acts on the checked items of the unavailable-groups listbox: true adds them to the root's
	 * children, and false deletes them after confirmation. In both cases the items are then
	 * removed from the list and from the unavailable branch.
	 */
	public void processUnavailableListboxItems(boolean convertToTopLevel) {

		Listbox unavailableGroupsLB = (Listbox) unavailableGroupsMenuPopup.getAttribute("groupsLB");

		if (unavailableGroupsLB.getSelectedItems().isEmpty()) {
			return;
		}
		boolean delete = !convertToTopLevel;
		if (delete) {
			int response = Messagebox.show("Are you sure?",
					"Delete Unavailable Groups", Messagebox.YES | Messagebox.NO,
					Messagebox.QUESTION);
			if (response != Messagebox.YES) {
				return;
			}
		}
		// The selection is copied because detaching list items below changes the listbox's
		// selected items.
		Set<Listitem> selItems = new HashSet<Listitem>(unavailableGroupsLB.getSelectedItems());

		if (convertToTopLevel) {
			AnGroup root = groups.getRootGroup();
			Collection<AnObject> newTopLevelGroups = new HashSet<AnObject>(root.getChildren());
			for (Listitem li : selItems) {
				AnGroup group = (AnGroup) li.getValue();
				if (!newTopLevelGroups.contains(group)) {
					newTopLevelGroups.add((AnObject) group);
				}
			}
			// The root's children are stored once, with all chosen groups added together.
			groups.updateStaticGroup(root, newTopLevelGroups);

			for (Listitem li : selItems) {	
				AnGroup group = (AnGroup) li.getValue();
				// The tree item is built for the instance that now sits under the root, as
				// makeTopLevelGroup does.
				group = getParentedGroup(root, group);
				rootTI.getTreechildren().appendChild(createTreeitem(group));
			}

		} else if (delete) {
			for (Listitem li : selItems) {
				AnGroup group = (AnGroup) li.getValue();
				String groupName = group.getName();
				groups.deleteGroup(group);
				Roles.getInstance().groupDeleted(groupName);
			}
		}

		for (Listitem li : selItems) {
			AnGroup group = (AnGroup) li.getValue();
			li.setParent(null);
			// The children are copied before iterating, since detaching a matching item changes
			// the live child list.
			for (Component c : new HashSet<Component>(unavailableGroupsTI.getTreechildren().getChildren())) {
				Treeitem ti = (Treeitem) c;
				if (ti.getValue().equals(group)) {
					ti.setParent(null);
				}
			}
		}
	}

	/**
	 * Adds the group to the root's children and adds a top-level tree item for it; if it is
	 * already top-level, the user is told instead.
	 */
	public void makeTopLevelGroup(Treeitem ti) throws InterruptedException {

		AnGroup root = groups.getRootGroup();
		AnGroup group = (AnGroup) ti.getValue();
		if (!root.getChildren().contains(group)) {
			Collection<AnObject> topLevelGroups = new HashSet<AnObject>(root.getChildren());
			topLevelGroups.add((AnObject) group);
			groups.updateStaticGroup(root, topLevelGroups);
			group = getParentedGroup(root, group);
			rootTI.getTreechildren().appendChild(createTreeitem(group));
			// An item in the unavailable branch is removed because the group is now reachable;
			// items under other parents stay where they are.
			if (ti.getParentItem() == unavailableGroupsTI) {
				ti.setParent(null);
			}
		} else {
			Messagebox.show(group.getName() + " is already a top-level group.", "Convert to Top Level", Messagebox.OK, Messagebox.INFORMATION);
		}
	}

	/**
	 * Exports all groups as XML and offers a zip named groups.pkg for download. The zip holds
	 * groups.xml, encoded as UTF-8, and the version.properties bytes.
	 */
	public void exportClicked() throws IOException {
		StringWriter sw = new StringWriter();
		new GroupExportImport().exportAll(groups, sw);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bout);
		addZipEntry(zip, "groups.xml", sw.toString().getBytes("UTF-8"));
		addZipEntry(zip, "version.properties", CurrentVersion.getVersioning());
		// Closing the zip writes its central directory; the bytes taken before that would not form
		// a complete archive.
		zip.close();
		Filedownload.save(new ByteArrayInputStream(bout.toByteArray()), "application/zip", "groups.pkg");
		groupTree.focus();
	}

	/**
	 * Writes one complete entry; closeEntry must run before the next putNextEntry.
	 */
	void addZipEntry(ZipOutputStream out, String filename, byte[] bytes) throws IOException {
		out.putNextEntry(new ZipEntry(filename));
		out.write(bytes);
		out.closeEntry();
	}

	/**
	 * After an import, all three branches are rebuilt and other windows are told through an import
	 * event that carries no group.
	 */
	public void importClicked() throws InterruptedException {
		boolean groupsImported = ZKUtils.importGroups(null);
		groupTree.focus();
		if (groupsImported) {
			rebuildTopLevelGroups();
			rebuildUnavailableGroups();
			rebuildMetaGroups();
			GroupEvent ge = new GroupEvent(null, this);
			ge.setImport(true);
			Events.throwEventAsynch(ge);
		}
	}

	/**
	 * Opens the builder dialog under the selected static group. The member type is preset when the
	 * parent has a concrete type, meaning not GROUP or MIXED. A WrongValueException, with its
	 * message for the user, stops the action when the parent is the exclusion group or when no
	 * discovered top-level objects exist for the type.
	 */
	public void newMetaGroup(Treeitem parentTI) throws Exception {
		AnGroup parentGroup = getStaticParent(parentTI);
		ObjectType parentMemberType = parentGroup.getMemberType();
		ObjectType presetMemberType =  null;
		if (parentGroup.isExclusion()) {
			throw new WrongValueException("Unable to create a group builder with the exclusion group as its parent.");
		}
		if (!parentMemberType.equals(ObjectType.GROUP) && !parentMemberType.equals(ObjectType.MIXED)) {
			presetMemberType = parentMemberType;
		}
		// Without a preset type, any type with discovered top-level objects is enough; with a
		// preset, that specific type must have some.
		if (presetMemberType == null) {
			boolean discoveredObjsFound = false;
			for (ObjectType t : App.getData().getObjectTypes()) {
				if (!App.getData().getTopLevelObjects(t).isEmpty()) {
					discoveredObjsFound = true;
					break;
				}
			}
			if (!discoveredObjsFound) {
				throw new WrongValueException("Unable to create a group builder because there are no discovered top-level objects.");
			}
		} else if (App.getData().getTopLevelObjects(presetMemberType).isEmpty()) {
			throw new WrongValueException("Unable to create a group builder because there are no discovered " + presetMemberType.getPluralName() + ".");
		}
		Map<String,Object> args = new HashMap<String,Object>();
		args.put("parent", parentGroup); 
		if (presetMemberType != null) {
			args.put("presetMemberType", presetMemberType); 
		}
		Window w = (Window) Executions.createComponents("meta_group.zul", null, args);
		ZKUtils.doModal(w);

		groupTree.focus();
		Map<String, Object> m = w.getAttributes();
		// A non-null "name" attribute means the user confirmed the dialog; the builder is created
		// from the dialog's attributes, including the parent the user picked there.
		if (m.get("name") != null) {
			MetaGroup newGroup = App.getMetaGroups().addMetaGroup((String) m.get("name"),(ObjectType) m.get("memberType"), 
					(String) m.get("property"), (String) m.get("name-template"), ((AnGroup) m.get("parent")).getId(), (Boolean)m.get("scheduled"), 
					(String) m.get("condition-template"), (Collection<String>) m.get("excludes"));
			Treeitem newTI = createTreeitem(newGroup);
			metaTI.getTreechildren().appendChild(newTI);
			groupTree.selectItem(newTI);
			// With generate-on-ok set, runMetaGroups builds the groups and shows the panel itself;
			// otherwise only the panel is shown.
			if ((Boolean) m.get("generate-on-ok")) {
				runMetaGroups(newGroup);
			} else {
				showGroupPanel(newGroup);
			}
		}
	}

	/**
	 * Applies the builder dialog. A change of grouping property or name template changes the
	 * generated names, so the user is first offered a purge of the groups this builder generated.
	 */
	public void editMetaGroup(Treeitem groupTI) throws Exception {

		Map<String,Object> args = new HashMap<String,Object>();
		MetaGroup group = (MetaGroup) groupTI.getValue();
		args.put("group", group);
		Window w = (Window) Executions.createComponents("meta_group.zul", null, args);
		ZKUtils.doModal(w);
		Map<String, Object> m = w.getAttributes();
		if (m.get("name") != null) {
			boolean askPurge = !group.getPropertyName().equals(m.get("property"))
					|| !group.getCreationNameTemplate().equals(m.get("name-template"));
			if (askPurge) {
				int response = Messagebox.show("This will cause new names to be generated.\nWould you like to purge the group builder before making this change?",
						"Edit Group Builder", Messagebox.YES | Messagebox.NO,
						Messagebox.QUESTION);
				if (response == Messagebox.YES) {
					// Purging alters the group tree, so the top-level branch is rebuilt at once.
					App.getMetaGroups().purgeGroups(group);
					rebuildTopLevelGroups();
				}

			}
			String oldName = group.getName();
			String updatedName = (String) m.get("name");	
			App.getMetaGroups().updateMetaGroup(group, updatedName, (String) m.get("property"),
					(String) m.get("name-template"), ((AnGroup)m.get("parent")).getId(),(Boolean)m.get("scheduled"), 
					(String) m.get("condition-template"), (Collection<String>) m.get("excludes"));
			// Only the builder's own item is relabelled, because builders appear once in the tree.
			if (! oldName.equals(updatedName)) {
				groupTI.setLabel(updatedName);
			}
			// Generation ends the method early, because runMetaGroups already refreshes the panel.
			if ((Boolean) m.get("generate-on-ok")) {
				runMetaGroups(group);
				return;
			}
		}
		showGroupPanel(group);
	}

	/**
	 * The builder header runs every builder; any other item runs only its own builder.
	 */
	public void runMetaGroup(Treeitem ti) throws Exception {

		if (ti == metaTI) {
			runMetaGroups(null);	// all of them.
		} else {
			runMetaGroups((MetaGroup) ti.getValue());
		}
	}

	/**
	 * Builds groups for the given builder, or for all builders when mg is null, and reports the
	 * outcome.
	 */
	private void runMetaGroups(MetaGroup mg) throws Exception {

		Collection<MetaGroup> mgs = null;
		if (mg == null) {
			mgs = App.getMetaGroups().getMetaGroups();
		} else {
			mgs = Collections.singleton(mg);
		}

		List<EventMessage> errors = new ArrayList<EventMessage>();
		int count = App.getMetaGroups().buildGroups(mgs, errors);
		// A zero count or any reported error opens a message window listing the problems, with an
		// INFO line put first. Otherwise the top-level branch is rebuilt and the count is shown: 1
		// gives "1 group was generated.", and 3 gives "3 groups were generated.".
		if (count == 0 || errors.size() > 0) {
			errors.add(0, new EventMessage(EventMessage.Type.INFO, new Date(), "No groups have been generated."));
			Window emw = new EventMessageWindow("Generate Groups", "Problems Generating Groups:", errors);
			emw.setPage(getPage());

			emw.doOverlapped();
		} else {
			rebuildTopLevelGroups();
			Messagebox.show(count + " group" + (count == 1 ? " was" : "s were") + " generated.",
						"Generate", Messagebox.OK, Messagebox.INFORMATION);
		}

		// The panel is refreshed only for a single builder, since the header has no builder panel.
		if (mg != null) {
			showGroupPanel(mg);
		}
	}

	/**
	 * Purges the generated groups of one builder, or of every builder for the header, then
	 * rebuilds the top-level branch and clears the selection, whose item may be gone.
	 */
	public void purgeMetaGroup(Treeitem ti) throws Exception {

		if (ti == metaTI) {
			App.getMetaGroups().purgeGroups(App.getMetaGroups().getMetaGroups());	// all of them.
		} else {
			App.getMetaGroups().purgeGroups((MetaGroup) ti.getValue());
		}
		rebuildTopLevelGroups();
		groupTree.setSelectedItem(null);
	}

	/**
	 * After confirmation, removes the builder from the store and its item from the tree, and
	 * clears the panel that showed it.
	 */
	public void deleteMetaGroup(Treeitem ti) throws InterruptedException {

		int response = Messagebox.show("This will permanently delete this group builder? Are you sure?",
				"Delete Group Builder", Messagebox.YES | Messagebox.NO,
				Messagebox.QUESTION);
		if (response == Messagebox.YES) {
			App.getMetaGroups().deleteMetaGroup((MetaGroup) ti.getValue());
			ti.setParent(null);
			removeGroupPanel();
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		GroupEvent ev = (GroupEvent) arg;

		if (propsWindow != null) {
			org.zkoss.zk.ui.event.Events.postEvent("onGroupsChanged", propsWindow, ev);
		}

		// Changes started here have already been applied to the tree by the handler that raised
		// them.
		if (ev.getSource() == this) {
			return; // ignore event if  it was initiated by this class
		}

		// A new group goes to the unavailable branch when it has no parent, to the top level when
		// its parent is the root, and otherwise under every occurrence of its parent in both
		// branches.
		if (ev.isCreate()) {
			AnGroup parentGroup = (AnGroup) ev.getGroup().getParent();
			if (parentGroup == null) {
				Treeitem ti = createTreeitem(ev.getGroup());
				unavailableGroupsTI.getTreechildren().appendChild(ti);
			} else
				if (parentGroup == groups.getRootGroup()) {
					// at the top level. Root groups are never displayed in the unavailable group's list.
					Treeitem ti = createTreeitem(ev.getGroup());
					rootTI.getTreechildren().appendChild(ti);
				} else {
					for (Treeitem parentTI : findTreeitemsForGroup(parentGroup, rootTI.getTreechildren())) {
						createTreeitem(ev.getGroup()).setParent(parentTI.getTreechildren());
					}
					for (Treeitem parentTI : findTreeitemsForGroup(parentGroup, unavailableGroupsTI.getTreechildren())) {
						createTreeitem(ev.getGroup()).setParent(parentTI.getTreechildren());
					}
					// refresh the right panel if the parent is selected
					if (groupTree.getSelectedItem() != null && parentGroup.equals(groupTree.getSelectedItem().getValue())) {
						showGroupPanel(parentGroup);
					}
				}

		} else if (ev.isDelete()) {
			// Every occurrence in both branches is removed. If one of them is selected, the panel
			// is cleared; if its parent is selected, the parent's panel is rebuilt so its
			// sub-group list drops the group.
			Set<Treeitem> occurrences = findTreeitemsForGroup(ev.getGroup(), rootTI.getTreechildren());
			occurrences.addAll(findTreeitemsForGroup(ev.getGroup(), unavailableGroupsTI.getTreechildren()));
			for (Treeitem ti : occurrences) {
				if (groupTree.getSelectedItem() == ti) {
					removeGroupPanel();
				} else if (groupTree.getSelectedItem() != null && ti.getParentItem().getValue() != null 
						&& ti.getParentItem().getValue() == groupTree.getSelectedItem().getValue()) {
					showGroupPanel((AnGroup)ti.getParentItem().getValue());
				}
				ti.setParent(null);
			}
		} else if (ev.isUpdate()) {
			// Each occurrence is replaced by a freshly built item at the same index, so its
			// subtree shows the new children. For example, an item at index 2 among its siblings
			// is removed and the new item is inserted at index 2; the selection moves to the new
			// item if the old one was selected.
			Set<Treeitem> occurrences = findTreeitemsForGroup(ev.getGroup(), rootTI.getTreechildren());
			occurrences.addAll(findTreeitemsForGroup(ev.getGroup(), unavailableGroupsTI.getTreechildren()));

			for (Treeitem ti : occurrences) {

				int pos = ti.getParent().getChildren().indexOf(ti);
				Treeitem newTI = createTreeitem(ev.getGroup());

				boolean wasSelected = false;
				if (groupTree.getSelectedItem() == ti) {
					showGroupPanel(ev.getGroup()); // update right hand side
					wasSelected = true;
				} else if (groupTree.getSelectedItem() != null && ti.getParentItem().getValue() != null && ti.getParentItem().getValue() == groupTree.getSelectedItem().getValue()) {
					showGroupPanel((AnGroup)ti.getParentItem().getValue());
				}
				// Replace old treeitem at position by the new one.
				Treechildren parentsChildren = (Treechildren) ti.getParent();
				parentsChildren.getChildren().remove(pos);
				parentsChildren.getChildren().add(pos, newTI);
				if (wasSelected) {
					groupTree.selectItem(newTI);
				}
			}
		} else if (ev.isImport()) {
			// An import can change anything, so all three branches are rebuilt.
			rebuildTopLevelGroups();
			rebuildUnavailableGroups();
			rebuildMetaGroups();
		}
	}

	/**
	 * At most one properties window exists; the field is null whenever none is open.
	 */
	Window propsWindow = null;

	public void groupPropertiesClicked(Event e) {

		// The window is created only on the first click; its onClose listener clears the field so
		// a later click creates a new one.
		if (propsWindow == null) {
			propsWindow = (Window) Executions.createComponents("group_properties.zul", null, null);
			propsWindow.setPage(getPage());
			propsWindow.doOverlapped();
			propsWindow.addEventListener("onClose", new EventListener<Event>() {
				@Override
				public void onEvent(Event event) throws Exception {
					propsWindow = null;
				}
			});
		}
		propsWindow.focus();
	}
	/**
	 * Window attribute key holding SHOW_ALL or SHOW_DIRECT for the member list's radio choice.
	 */
	private static final String LAST_SELECTED_SHOW_ALL_BUTTON = "current-showall-button";

	/**
	 * Refills the member list from the radio choice and records that choice. Index 0 is "Show All
	 * Descendants", which requests all descendants; any other index, including -1 when none is
	 * checked, requests only direct members. The count label and the list model are both replaced
	 * with the new result.
	 */
	private void populateSystemsBydescendants(AnGroup group, ObjectType memberType, Label systemCountLabel,
			ListModelSet<AnObject> systemsLBModel, Radiogroup showAllGroup) {
		// Refresh the list by determining if the Show All radio button is checked or not
		int selectedIndex = showAllGroup.getSelectedIndex();
		if (selectedIndex == 0) {
			setAttribute(LAST_SELECTED_SHOW_ALL_BUTTON, SHOW_ALL);
		} else {
			setAttribute(LAST_SELECTED_SHOW_ALL_BUTTON, SHOW_DIRECT);
		}
		Collection<AnObject> groupSystems = group.getDescendants(memberType, selectedIndex == 0, false);
		systemCountLabel.setValue("Members: " + groupSystems.size());
		systemsLBModel.clear();
		systemsLBModel.addAll(groupSystems);
	}
}
