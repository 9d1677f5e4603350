/*
 * Lists the groups that hang nowhere under the root group, so a user with the EDIT_GROUPS
 * privilege can move them to top level or delete them. onCreate builds the list and ties the list
 * selection to the state of the two buttons. actionClicked records the chosen action and the
 * selected groups as window attributes and detaches, leaving the work to whoever opened the
 * window.
 */
package com.sl.surveyor.ui.group;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.group.AnDynamicGroup;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.ui.ZKUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Window;

public class ManageGroupsCleanupWindow extends Window {
	private static final long serialVersionUID = 6205367511484516419L;
	
	private Listbox groupsLB;
	private Button topLevelB, deleteB;
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void onCreate() {
		ZKUtils.addPrivilegeCheck(this, UserPrivileges.Privilege.EDIT_GROUPS);

		Groups groups = App.getGroups();

		groupsLB = (Listbox) getFellow("groupsLB");
		topLevelB = (Button) getFellow("topLevelB");
		deleteB = (Button) getFellow("deleteB");
		
		// Copying into a new TreeSet sorts the groups by their natural ordering and keeps the
		// removals below off the collection that Groups returned.
		Collection allGroups = new TreeSet(groups.getGroups());
		// Everything reachable from the root counts as referenced; removing it, along with the
		// exclusion and root groups, leaves only the unattached groups.
		Collection referencedGroups = groups.getRootGroup().getDescendants(ObjectType.GROUP, true, false);
		
		allGroups.removeAll(referencedGroups);
		allGroups.remove(groups.getExclusionGroup());
		allGroups.remove(groups.getRootGroup());
		
		for (Iterator itr = allGroups.iterator(); itr.hasNext();) {
			AnGroup group = (AnGroup) itr.next();
			
			Listitem li = new Listitem(group.getName(), group);
			// Dynamic groups show their condition as the tooltip, and static groups show their
			// children.
			if (group instanceof AnDynamicGroup) {
				li.setImage("/images/SearchFolder.png");
				li.setTooltiptext(((AnDynamicGroup) group).getCondition());
			}
			else {
				li.setImage("/images/Folder Open Flat 16 n g.gif");
				li.setTooltiptext("" + group.getChildren());
			}
			li.setParent(groupsLB);
		}
		
		groupsLB.addEventListener("onSelect", new EventListener() {
			public void onEvent(Event event) throws Exception {
				SelectEvent selectE = (SelectEvent) event;
				
				Set<Listitem> items = selectE.getSelectedItems();
				boolean noItems = items.isEmpty();
				topLevelB.setDisabled(noItems);
				// Delete stays disabled when nothing is selected or when any selected group is an
				// exclusion group; top level only needs a non-empty selection.
				if (noItems)
					deleteB.setDisabled(true);
				else {
					for (Listitem item : items) {
						AnGroup value = (AnGroup) item.getValue();
						if (value.isExclusion()) {
							deleteB.setDisabled(true);
							return;
						}
					}
					
					deleteB.setDisabled(false);
				}				
			}
		});
	}
	
	public void actionClicked(boolean topLevel) {
		Set<Object> selGroups = new HashSet<Object>();
		for (Listitem li : groupsLB.getSelectedItems())
			selGroups.add(li.getValue());
		// The action is stored as "top-level" or "delete", together with a set of the selected
		// AnGroup values.
		getAttributes().put("action", topLevel ? "top-level" : "delete");
		getAttributes().put("groups", selGroups);
		detach();
	}
}
