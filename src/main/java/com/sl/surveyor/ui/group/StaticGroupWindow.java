/*
 * Runs a ZK dialog that creates or edits a static group, or a temporary group when an
 * "adhocGroups" argument is passed. doAfterCompose reads the arguments, fills the three type
 * listboxes and posts an onSelect to memberTypeLB. That handler forwards onSelect events to
 * availableTypeLB and availableGroupTypeLB, which rebuild the sets of objects and groups that can
 * be added. The add and remove buttons move entries between those lists and the member models,
 * keeping the backing sets in step. okB checks the input, stores the result as attributes on the
 * window and detaches it so the caller can read them.
 */
package com.sl.surveyor.ui.group;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.group.AnDynamicGroup;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.ui.AnObjectPropComparator;
import com.sl.surveyor.ui.NameConstraint;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Constraint;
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
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class StaticGroupWindow extends SurveyorForwardComposer{
	private final static Logger logger=LoggerFactory.getLogger(StaticGroupWindow.class);
	
	/**
	 * Desktop attribute key for the cut buffer, so objects cut in one dialog can be pasted in
	 * another opened on the same desktop.
	 */
	private static final String STATIC_OBJECT_BUFFER="static object buffer";
	/**
	 * NAME, ALIAS, MEMBER_TYPE and MEMBERS are window attribute keys that onClick$okB fills for
	 * the caller; TYPE tags a listbox with the object type it shows.
	 */
	public static final String NAME="name";
	public static final String ALIAS="alias";
	public static final String MEMBER_TYPE="memberType";
	public static final String MEMBERS="members";
	public static final String TYPE="type";
	
	/**
	 * Group being edited, or null when a new group is being created.
	 */
	private AnGroup group;
	//The parent where this group will be a child, used to test for circularities
	private AnGroup parentGroup;
	private static final long serialVersionUID = 8634560223758764070L;
	private Groups groups=App.getGroups();
	/**
	 * Non-group members shown in objectsLB; subgroup members are kept apart in subgroups.
	 */
	private ListModelSet<AnObject> objects=new ListModelSet<AnObject>();
	//Contains all objects of the selected type that aren't already in the group
	private Set<AnObject> availableObjects;
	//filteredObjects contains all available objects that match the filter
	private ListModelSet filteredObjects;
	private ListModelSet subgroups=new ListModelSet();
	/**
	 * Groups of the selected type that are not yet members; filteredSubgroups is the part of it
	 * matching filterGroupsTB and is the model of availableGroupsLB.
	 */
	private Set<AnGroup> availableSubgroups;
	private ListModelSet filteredSubgroups;
	/**
	 * Property names shown as extra columns in objectsLB, in the order they were switched on; the
	 * renderer and the rebuilt headers both follow this order.
	 */
	private List<String> visibleProps=new ArrayList<String>();
	private Textbox groupNameTB;
	private Textbox aliasTB;
	
	private Textbox filterObjectsTB;
	private Textbox filterGroupsTB;
	
	private Listbox objectsLB;
	private Listbox availableObjectsLB;
	private Listbox groupsLB;
	private Listbox availableGroupsLB;
	private Listbox memberTypeLB;
	private Listbox availableTypeLB;
	private Listbox availableGroupTypeLB;
	private Menupopup columnPopup;

	private Hbox filterHB;
	private Hbox subGroupHB;
	
	private Label nameLB;
	private Label adhocWarningL;
	private Button cutB;
	private Button pasteB;
	private Button addAllObjectsB;
	private Button addObjectsB;
	private Button removeObjectsB;
	private Button removeAllObjectsB;
	private Button filterObjectsB;
	private Button addByPropertyB;
	private Button addByListB;
	private Button addGroupsB;
	private Button removeGroupsB;
	private Button filterGroupsB;
	private Button okB;
	private Listhead objectsLH;
	
	/**
	 * Sets the item value to the object itself, because the move and cut code reads members back
	 * through Listitem.getValue().
	 */
	private ListitemRenderer<Object> nameItemRenderer=new ListitemRenderer<Object>() {
		
		public void render(Listitem li, Object o, int index) {
			AnObject obj=(AnObject) o;
			li.setLabel(obj.getName());
			li.setValue(o);
			if(obj instanceof AnDynamicGroup)
				li.setImage("/images/SearchFolder.png");
			else if(obj instanceof AnGroup)
				li.setImage("/images/Folder Open Flat 16 n p.png");
			else
				li.setImage(obj.getType().getIconPath());
		}

	};
	
	/**
	 * Non-null switches the dialog to temporary-group mode; it holds the existing temporary groups
	 * so that names can be checked against them.
	 */
	private Collection<AnGroup> adhocGroups;
	/**
	 * Type passed in by the caller; it preselects the member type, and in temporary mode okB
	 * requires at least one member of it unless it is MIXED.
	 */
	private ObjectType objectType;
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		
		parentGroup=(AnGroup)arg.get("parent");
		group=(AnGroup)arg.get("group");
		
		adhocGroups=(Collection<AnGroup>)arg.get("adhocGroups");
		objectType=(ObjectType)arg.get("object-type");
		
		// Only permanent groups need the EDIT_GROUPS privilege; temporary groups hide the subgroup
		// area instead.
		if(adhocGroups==null)
			ZKUtils.addPrivilegeCheck((Window)comp,UserPrivileges.Privilege.EDIT_GROUPS);
		else{
			subGroupHB.setVisible(false);
			adhocWarningL.setVisible(true);
		}
		
		groupNameTB.setConstraint(new Constraint() {
			
			// Blank values skip NameConstraint here, so this constraint itself lets an empty name
			// through.
			public void validate(Component comp, Object value)throws WrongValueException {
				String s=(String)value;
				if(s.trim().length()>0)
					new NameConstraint(null,Arrays.asList("\""),100).validate(comp,value);
			}
		});
		
		availableObjectsLB.setItemRenderer(nameItemRenderer);
		availableObjectsLB.getPaginal().setDetailed(false);
		availableGroupsLB.setItemRenderer(nameItemRenderer);
		groupsLB.setItemRenderer(nameItemRenderer);
		groupsLB.setModel(subgroups);
		objectsLB.getPagingChild().setAutohide(false);
		// Writes one cell for the name and then one cell per entry of visibleProps, matching the
		// headers built in toggleVisibleProperty; null property values become empty cells and
		// Platform values show their name.
		objectsLB.setItemRenderer(new ListitemRenderer<AnObject>(){

			@Override
			public void render(Listitem li, AnObject obj, int index) {
				li.setValue(obj);
				li.appendChild(new Listcell(obj.getName(),obj.getType().getIconPath()));
				if(obj instanceof UnavailableAnObject){
					((Listcell)li.getFirstChild()).setStyle("font-style:italic");
					li.setTooltiptext("This item is currently unavailable");
				}
				for(String propName:visibleProps){
					Object propValue=obj.getProperties().get(propName);
					if(propValue==null)
						propValue="";
					if(propValue instanceof Platform)
						propValue=((Platform)propValue).getName();
					Listcell cell=new Listcell(propValue.toString());
					li.appendChild(cell);
				}
			}
		});
		
		objects.setMultiple(true);
		objectsLB.setModel(objects);
		
		//Adjusts the default width of the selectedObject listheaders based on content size
		objectsLH.addEventListener("onColSize",new EventListener<Event>() {

			@Override
			public void onEvent(Event event) throws Exception {
				for(Component c:objectsLH.getChildren()){
					Listheader ll=(Listheader)c;
					if("0px".equals(ll.getWidth()))
						ll.setWidth("100px");
					else if(ll.getWidth()!=null && Double.parseDouble(ll.getWidth().replaceAll("px", ""))>250){
						ll.setWidth("250px");
						objectsLB.invalidate();
					}

				}
			}
		});
		
		ObjectType memberType;
		if(group==null){
			memberType=null;
			if(adhocGroups!=null)
				window.setTitle("Create New Temporary Group");
			else
				window.setTitle("Create New Static Group");

			nameLB.setValue("New Group Name:");
		}
		else{
			memberType=group.getMemberType();
			if(adhocGroups!=null)
				window.setTitle("Edit Temporary Group");
			// Existing members are loaded with two calls: plain objects of the group's member type
			// and, separately, subgroups.
			objects.addAll(group.getDescendants(memberType,false,false));
			subgroups.addAll(group.getDescendants(ObjectType.GROUP,false,false));
			
			// Editing fixes the member type: it is added as the only choice at this point,
			// selected and disabled.
			new Listitem(memberType.getName(),memberType).setParent(memberTypeLB);
			memberTypeLB.setSelectedIndex(0);
			memberTypeLB.setDisabled(true);
			groupNameTB.setValue(group.getName());
			if(group.getAlias()!=null)
				aliasTB.setValue(group.getAlias());
		}
		
			
		if(group!=null){
			ObjectType t=group.getMemberType();
			new Listitem(t.getName(),t).setParent(memberTypeLB);
			// With adhocGroups non-null this reduces to a temporary group whose member type is not
			// MIXED; then only that type is offered for objects, otherwise every persistent type
			// is added to all three lists.
			if(adhocGroups!=null && (adhocGroups==null || memberType!=ObjectType.MIXED)){
				new Listitem(t.getName(),t).setParent(availableTypeLB);
			}
			else{
				new Listitem(t.getName(),t).setParent(availableGroupTypeLB);
				for(ObjectType type:App.getData().getObjectTypes()){
					if(type.isPersistent()){
						new Listitem(type.getName(),type).setParent(memberTypeLB);
						new Listitem(type.getName(),type).setParent(availableTypeLB);
						new Listitem(type.getName(),type).setParent(availableGroupTypeLB);
						if(objectType!=ObjectType.MIXED)
						if(type.getName().equals("system"))
							memberTypeLB.setSelectedIndex(memberTypeLB.getItemCount()-1);
					}
				}
			}
				
			// Index 0 holds the group's own member type, added before the loop.
			memberTypeLB.setSelectedIndex(0);
		}
		else{
			// A new group offers MIXED first for members and subgroups, but not in
			// availableTypeLB, so objects are always chosen by a concrete type.
			new Listitem(ObjectType.MIXED.getName(),ObjectType.MIXED).setParent(memberTypeLB);
			new Listitem(ObjectType.MIXED.getName(),ObjectType.MIXED).setParent(availableGroupTypeLB);
			for(ObjectType type:App.getData().getObjectTypes()){
				if(type.isPersistent()){
					// In temporary mode the member type list gets only the caller's objectType
					// (when not MIXED), and no types are offered for subgroups beyond MIXED.
					if(adhocGroups!=null){
						if(objectType!=ObjectType.MIXED && type.equals(objectType))
							new Listitem(type.getName(),type).setParent(memberTypeLB);
						new Listitem(type.getName(),type).setParent(availableTypeLB);
					}
					else{
						new Listitem(type.getName(),type).setParent(memberTypeLB);
						new Listitem(type.getName(),type).setParent(availableTypeLB);
						new Listitem(type.getName(),type).setParent(availableGroupTypeLB);
					}
					
					if(objectType!=null && objectType.equals(type))
						memberTypeLB.setSelectedIndex(memberTypeLB.getItemCount()-1);
				}
			}
			// Falls back to the first entry (MIXED) when no type matched objectType.
			if(memberTypeLB.getItemCount()>0 && memberTypeLB.getSelectedIndex()==-1)
				memberTypeLB.setSelectedIndex(0);
		}
		
		// The posted event runs onSelect$memberTypeLB after composing, which in turn builds the
		// available object and group lists.
		if(memberTypeLB.getSelectedIndex()>=0)
			Events.postEvent(Events.ON_SELECT,memberTypeLB,null);
	}

	public void onClick$cutB(){
		// Rendering ensures each selected item has its value set before it is read below.
		objectsLB.renderItems(objectsLB.getSelectedItems());
		HashSet buffer=new HashSet();
		// The selection is copied first because removing values from the model changes the listbox
		// selection while it is being read.
		for(Listitem li:new HashSet<Listitem>(objectsLB.getSelectedItems())){
			buffer.add(li.getValue());
			objects.remove(li.getValue());
			availableObjects.add((AnObject)li.getValue());
		}
		// Cut objects go back to the available side, but are shown only if they match the current
		// filter text.
		filteredObjects.addAll(findMatches(filterObjectsTB.getValue(),buffer));
		desktop.setAttribute(STATIC_OBJECT_BUFFER,buffer);
	}
	
	/**
	 * The buffer is left on the desktop after pasting, so the same objects can be pasted again in
	 * a later dialog.
	 */
	public void onClick$pasteB(){
		Collection<AnObject> buffer=(Collection<AnObject>)desktop.getAttribute(STATIC_OBJECT_BUFFER);
		if(buffer==null)
			return;
		
		for(AnObject obj:buffer){
			objects.add(obj);
			availableObjects.remove(obj);
			filteredObjects.remove(obj);
		}
		filteredObjects.removeAll(buffer);
	}
	
	/**
	 * Rebuilds the extra columns of objectsLB after a column menu item is toggled; the model is
	 * emptied and refilled so every row is rendered again with the new number of cells.
	 */
	private void toggleVisibleProperty(Event e) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		MouseEvent me=(MouseEvent)e;
		List<AnObject> oldObjects=new ArrayList<AnObject>(objects);
		objects.clear();
		// Removes all headers except the first one, the name column.
		while(objectsLB.getListhead().getChildren().size()>1)
			objectsLB.getListhead().getChildren().get(1).setParent(null);
		Menuitem mi=(Menuitem)me.getTarget();
		if(mi.isChecked())
			visibleProps.add(mi.getLabel());
		else{
			visibleProps.remove(mi.getLabel());
			mi.setCheckmark(false);			
		}
		
		for(String propName:visibleProps){
			Listheader lh=new Listheader(propName);
			lh.setSort("auto");
			// Each property column sorts through AnObjectPropComparator on that property, in
			// either direction.
			lh.setSortAscending(new AnObjectPropComparator(true,propName));
			lh.setSortDescending(new AnObjectPropComparator(false,propName));
			objectsLB.getListhead().appendChild(lh);
		}
		
		objectsLB.invalidate();
		objects.addAll(oldObjects);
	}

	public void onClick$addByPropertyB() throws SuspendNotAllowedException, InterruptedException{
		Map<String,Object> vars=new HashMap(2);
		// The property dialog gets a copy of the objects currently shown as available; the objects
		// it returns are moved into the group.
		vars.put("select",new HashSet(filteredObjects));
		vars.put("title","Add Objects By Property");
		vars.put("adhoc",adhocGroups);
		final Window w=(Window)Executions.createComponents("/admin/dyn_group.zul",null,vars);
		w.setPage(page);
		ZKUtils.doModal(w);
		if(ZKUtils.isCancelled(w,"objects"))
			return;
		Set<AnObject> objectsToAdd=(Set<AnObject>)w.getAttribute("objects");
		for(AnObject sys:objectsToAdd){
			availableObjects.remove(sys);
			filteredObjects.remove(sys);
			objects.add(sys);
		}
	}
	
	public void onClick$addByListB() throws SuspendNotAllowedException, InterruptedException{
		Map<String,Object> vars=new HashMap();
		vars.put(TYPE,availableObjectsLB.getAttribute(TYPE));
		// The live availableObjects set is passed on, not a copy.
		vars.put("availableObjects",availableObjects);
		Window w=(Window)Executions.createComponents("/admin/static_group_list.zul",null,vars);
		w.setPage(page);
		ZKUtils.doModal(w);
		if(ZKUtils.isCancelled(w,"objects"))
			return;
		Set<AnObject> objectsToAdd=(Set<AnObject>)w.getAttribute("objects");
		for(AnObject sys:objectsToAdd){
			availableObjects.remove(sys);
			filteredObjects.remove(sys);
			objects.add(sys);
		}
	}

	/**
	 * Adds the selected groups as subgroups unless doing so would create a cycle; when creating a
	 * new group the check runs against the parent group instead. Rejected groups are reported
	 * together in one message.
	 */
	public void onClick$addGroupsB() throws InterruptedException{
		Collection<AnGroup> circSet=new HashSet<AnGroup>();
		// The selection is copied because setSelected(false) inside the loop changes it.
		Set<Listitem> items=new HashSet(availableGroupsLB.getSelectedItems());
		for(Listitem li:items){
			availableGroupsLB.renderItem(li);
			li.setSelected(false);
			AnGroup groupToAdd=(AnGroup)li.getValue();
			boolean circ=false;
			if(group!=null)
				circ=groups.checkForCircularity(group,groupToAdd);
			else
				circ=groups.checkForCircularity(parentGroup,groupToAdd);
			if(circ){
				circSet.add(groupToAdd);
				continue;
			}
			filteredSubgroups.remove(groupToAdd);
			availableSubgroups.remove(groupToAdd);
			subgroups.add(groupToAdd);
			
		}
		if(!circSet.isEmpty())
			Messagebox.show(circSet.toString()+" could not be added due to circularities.", "Surveyor Admin",Messagebox.OK, Messagebox.EXCLAMATION);
	}

	/**
	 * Matches names against a wildcard pattern in which '*' becomes ".*", and the whole name must
	 * match: "web*" matches "web01" but not "myweb". Other regex characters keep their regex
	 * meaning, and an invalid pattern makes Pattern.compile throw PatternSyntaxException. A blank
	 * pattern returns every entry.
	 */
	private ListModelSet findMatches(String pat,Set<? extends AnObjectInterface> searchSet){
		ListModelSet ret=new ListModelSet();
		pat=StringUtils.strReplace(pat,"*",".*");
		//No need to search if there's no pattern
		if(pat.trim().length()==0)
			ret.addAll(searchSet);
		else{
			Pattern p=Pattern.compile(pat);
			for(AnObjectInterface o:searchSet){
				Matcher m=p.matcher(o.getName());
				if(m.matches())
					ret.add(o);
			}
				
		}
		return ret;
	}
	
	private void filterGroups(){
		this.filteredSubgroups=findMatches(filterGroupsTB.getValue(),availableSubgroups);
		availableGroupsLB.setModel(filteredSubgroups);
	}

	/**
	 * Filters the available objects by replacing availableObjectsLB with a newly built paging
	 * listbox on a fresh filteredObjects model, placed where the old one was, just before
	 * filterHB. The field then points to the new listbox, so later moves use it.
	 */
	private void filterObjects() throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		this.filteredObjects=findMatches(filterObjectsTB.getValue(),availableObjects);
		
		Vbox vb=(Vbox)availableObjectsLB.getParent();
		Listbox lb=new Listbox();
		lb.setMold("paging");
		lb.getPaginal().setDetailed(false);
		lb.setPageSize(1000);
		lb.setHeight("160px");
		lb.setWidth("170px");
		lb.setMultiple(true);
		lb.setItemRenderer(nameItemRenderer);
		filteredObjects.setMultiple(true);
		lb.setModel(filteredObjects);
		
		Listitem typeItem=availableTypeLB.getSelectedItem();
		//Shouldn't happen, but just in case
		if(typeItem==null){
			typeItem=new Listitem();
			typeItem.setValue(ObjectType.UNKNOWN);
		}
		ObjectType type=(ObjectType)typeItem.getValue();
		// move() reads this attribute to decide which objects may return to this list, so the new
		// listbox must carry it.
		lb.setAttribute(TYPE,type);
		
		Listhead lh=new Listhead();
		Listheader col=new Listheader("Name");
		col.setSort("auto");
		
		col.setParent(lh);
		lh.setParent(lb);
		availableObjectsLB.setParent(null);
		availableObjectsLB=lb;
		vb.insertBefore(lb,filterHB);
	}

	/**
	 * Name-box events arrive as ForwardEvents; the typed text comes from the InputEvent they wrap.
	 * In temporary mode a case-insensitive match with an existing temporary group, such as "Temp"
	 * against "temp", raises a WrongValueException on the name box.
	 */
	private void handleNestedInputEvent(Event ev){
		if(ev instanceof ForwardEvent){
			Event origin=((ForwardEvent)ev).getOrigin();
			if(origin instanceof InputEvent){
				String value=((InputEvent)origin).getValue().trim();
				
				ZKUtils.checkGroupName(value,group,groupNameTB);
				if(adhocGroups!=null)
					for(AnGroup g:adhocGroups)
						if(g.getName().equalsIgnoreCase(value)){
							throw new WrongValueException(groupNameTB,"A group of that name already exists");
						}
			}
		}
	}
	
	/**
	 * Choosing a concrete member type locks both available-type lists to it and drops current
	 * objects and subgroups of any other type; MIXED unlocks both lists. Both lists are then
	 * re-selected so their available sets are rebuilt.
	 */
	public void onSelect$memberTypeLB(Event ev){
		Listitem typeItem=memberTypeLB.getSelectedItem();
		if(typeItem==null)
			return;
		final ObjectType memberType=(ObjectType)typeItem.getValue();
		okB.setDisabled(false);
		if(memberType.equals(ObjectType.MIXED)){
			if(availableTypeLB.getItemCount()>0)
			availableTypeLB.setSelectedIndex(0);
			availableTypeLB.setDisabled(false);
			availableGroupTypeLB.setSelectedIndex(0);
			availableGroupTypeLB.setDisabled(false);
		}
		else{
			ZKUtils.selectItemWithValue(availableTypeLB,memberType);
			availableTypeLB.setDisabled(true);
			ZKUtils.selectItemWithValue(availableGroupTypeLB,memberType);
			availableGroupTypeLB.setDisabled(true);
			objects.removeAll(Collections2.filter(objects, new Predicate<AnObject>() {

				public boolean apply(AnObject input) {
					return !input.getType().equals(memberType);
				}
			}));
			subgroups.removeAll(Collections2.filter(subgroups, new Predicate<AnGroup>() {
				public boolean apply(AnGroup input) {
					return !input.getMemberType().equals(memberType);
				}
			}));
		}
		Events.postEvent(Events.ON_SELECT,availableTypeLB,null);
		Events.postEvent(Events.ON_SELECT,availableGroupTypeLB,null);
	}

	/**
	 * Rebuilds the available objects for the chosen type as a sorted TreeSet of top-level objects,
	 * minus current members. It also rebuilds the column menu from that type's property keys, and
	 * resets the filter so filteredObjects again holds every available object.
	 */
	public void onSelect$availableTypeLB(Event ev){
		Listitem typeItem=availableTypeLB.getSelectedItem();
		if(typeItem==null)
			return;
		ObjectType type=(ObjectType)typeItem.getValue();
		availableObjectsLB.setAttribute(TYPE,type);
		availableObjects=new TreeSet<AnObject>(App.getData().getTopLevelObjects(type));
		
		if(adhocGroups!=null)
			//restrict the available objects to those visible to the current user
			availableObjects.retainAll(ZKUtils.getPermittedObjects(ZKUtils.getUserName(),type));

		availableObjects.removeAll(objects);
		filteredObjects=new ListModelSet(availableObjects);
		columnPopup.getChildren().clear();
		for(String key:App.getData().getPropKeys(type)){
			// Names are always shown in the first column, so they get no menu item.
			if(key.equalsIgnoreCase("name"))
				continue;
			Menuitem mi=new Menuitem(key);
			mi.setAutocheck(true);
			mi.setChecked(visibleProps.contains(key));
			mi.setParent(columnPopup);
			mi.addEventListener("onClick",new EventListener() {
				public void onEvent(Event e) throws Exception {
					toggleVisibleProperty(e);
				}
			});
			
		}
		filteredObjects.setMultiple(true);
		availableObjectsLB.setModel(filteredObjects);
		filterObjectsTB.setValue(null);
		filterObjectsTB.setDisabled(false);
		cutB.setDisabled(false);
		pasteB.setDisabled(false);
		addAllObjectsB.setDisabled(false);
		addObjectsB.setDisabled(false);
		removeObjectsB.setDisabled(false);
		removeAllObjectsB.setDisabled(false);
		filterObjectsB.setDisabled(false);
		addByPropertyB.setDisabled(false);
		addByListB.setDisabled(false);
	}
	
	/**
	 * Rebuilds the groups that can be added for the chosen type. The root group, the exclusion
	 * group, the current subgroups and the edited group itself are all left out, so a group cannot
	 * be offered as its own member.
	 */
	public void onSelect$availableGroupTypeLB(Event ev){
		Listitem typeItem=availableGroupTypeLB.getSelectedItem();
		if(typeItem==null)
			return;
		ObjectType type=(ObjectType)typeItem.getValue();
		availableGroupsLB.setAttribute(TYPE,type);
		availableSubgroups=new TreeSet<AnGroup>(groups.getGroups(type));
		availableSubgroups.remove(groups.getRootGroup());
		AnGroup exclusionGroup=groups.getExclusionGroup();
		if(exclusionGroup!=null)
			availableSubgroups.remove(exclusionGroup);
		filteredSubgroups=new ListModelSet(availableSubgroups);
		// filteredSubgroups was copied before this line, so current subgroups have to be removed
		// from both sets.
		availableSubgroups.removeAll(subgroups);
		filteredSubgroups.removeAll(subgroups);
		if(group!=null){
			availableSubgroups.remove(group);
			filteredSubgroups.remove(group);
		}
		availableGroupsLB.setModel(filteredSubgroups);
		filterGroupsTB.setValue(null);
		filterGroupsTB.setDisabled(false);
		addGroupsB.setDisabled(false);
		removeGroupsB.setDisabled(false);
		filterGroupsB.setDisabled(false);
	}
	
	public void onChange$groupNameTB(Event ev){
		handleNestedInputEvent(ev);
	}

	/**
	 * The name is checked on every keystroke as well as on change.
	 */
	public void onChanging$groupNameTB(Event ev){
		handleNestedInputEvent(ev);
	}

	public void onOK$filterGroupsTB() throws Exception{
		filterGroups();
	}
	
	public void onClick$filterGroupsB()throws Exception{
		filterGroups();
	}
	
	public void onOK$filterObjectsTB() throws Exception{
		filterObjects();
	}
	
	public void onClick$filterObjectsB()throws Exception{
		filterObjects();
	}
	
	/**
	 * Checks the input, then publishes the result through window attributes and detaches the
	 * window.
	 */
	public void onClick$okB() throws InterruptedException{		
		if(!groupNameTB.isValid())
			return;
		
		if (adhocGroups!=null){
			// Temporary groups must have at least one plain object and, unless objectType is
			// MIXED, at least one object of that type.
			if (objects.isEmpty()){
				Messagebox.show("Temporary groups cannot be empty for view execution","Temporary Group Error", Messagebox.OK, Messagebox.ERROR);
				return;
			}
			if(objectType!=ObjectType.MIXED){
				boolean containsAtLeastOneObjectOfTheRequiredType=false;
				for(Object o:objects){
					AnObject obj=(AnObject)o;
					if (objectType.equals(obj.getType())){
						containsAtLeastOneObjectOfTheRequiredType=true;
						break;
					}
				}
				if (!containsAtLeastOneObjectOfTheRequiredType){
					Messagebox.show("This group must contain at least one "+objectType.getName()+" to be valid for view execution","Temporary Group Error", Messagebox.OK, Messagebox.ERROR);
					return;
				}
			}
		}
		String name=groupNameTB.getValue().trim();
		ZKUtils.checkGroupName(name,group,groupNameTB);
		
		self.setAttribute(NAME,name);
		self.setAttribute(MEMBER_TYPE,memberTypeLB.getSelectedItem().getValue());
		// Circularity is checked again at commit time, because the group structure can change
		// between adding a subgroup and pressing OK.
		try{
			if(group!=null)
				groups.checkForCircularityException(group, subgroups);
			else
				groups.checkForCircularityException(parentGroup, subgroups);
		}
		catch(Exception e){
			Messagebox.show("The changes cannot be committed. Another user has created a circularity with those sub-groups.", "Surveyor Admin",Messagebox.OK, Messagebox.EXCLAMATION);
			return;
		}

		// MEMBERS holds objects and subgroups together in one set.
		Set<AnObject> members=new HashSet<AnObject>(objects);
		members.addAll(subgroups);
		self.setAttribute(MEMBERS,members);
		String alias=aliasTB.getValue().trim();
		// A blank alias is stored as null.
		if(alias.length()==0)
			alias=null;
		self.setAttribute(ALIAS,alias);
		
		self.detach();
	}

	/**
	 * Moves every item of src; items not yet rendered get rendered first so that getValue()
	 * returns the object.
	 */
	private void moveAll(Listbox src,Listbox dst){
		LinkedList<AnObject> items=new LinkedList<AnObject>();
		for(Listitem li:src.getItems()){
			if(li.getValue()==null)
				src.renderItem(li);
			li.setSelected(false);
			items.add((AnObject)li.getValue());
		}
		move(src,dst,items);
	}

	private void moveSelected(Listbox src, Listbox dst){
		LinkedList<AnObject> items=new LinkedList<AnObject>();
		for(Listitem li:src.getSelectedItems()){
			if(li.getValue()==null)
				src.renderItem(li);
			items.add((AnObject)li.getValue());
		}
		// Selection is cleared before moving so no removed value stays selected.
		src.clearSelection();
		move(src,dst,items);
	}
	
	/**
	 * Moves objects between two listbox models and keeps availableObjects and availableSubgroups
	 * in step with the filtered lists. An object goes into dst only if dst has no TYPE attribute,
	 * if the types match, or if it is a group whose member type matches; objectsLB and groupsLB
	 * carry no TYPE, so they take everything. An object of another type is removed from src but
	 * not added anywhere.
	 */
	private void move(Listbox src,Listbox dst,Collection<AnObject> objs){
		ObjectType type=(ObjectType)dst.getAttribute(TYPE);

		for(AnObject obj:objs){
			((ListModelSet)src.getModel()).remove(obj);
			if(type == null || type.equals(obj.getType()) || obj instanceof AnGroup && type.equals(((AnGroup)obj).getMemberType()) )
				((ListModelSet)dst.getModel()).add(obj);
			if(src.getModel()==filteredSubgroups)
				availableSubgroups.remove(obj);
			// A group returned to the available list rejoins availableSubgroups, but stays visible
			// only if it matches the group filter.
			if(dst.getModel()==filteredSubgroups){
				AnGroup group=(AnGroup)obj;
				if(type == null || type.equals(group.getMemberType())){
					availableSubgroups.add(group);
					if(findMatches(filterGroupsTB.getValue(),Collections.singleton(group)).isEmpty()){
						((ListModelSet)dst.getModel()).remove(obj);
					}
				}
			}
			if(src.getModel()==filteredObjects)
				availableObjects.remove(obj);
			// Likewise for objects: with filter "db*", moving "web01" back puts it in
			// availableObjects but not in the visible list.
			if(dst.getModel()==filteredObjects && (type == null || type.equals(obj.getType()))){
				availableObjects.add(obj);
				if(findMatches(filterObjectsTB.getValue(),Collections.singleton(obj)).isEmpty())
					((ListModelSet)dst.getModel()).remove(obj);
			}
		}
		
		//Sorts the new list, IFF there is an active sort
		for(Object o:dst.getListhead().getChildren()){
			Listheader lh=(Listheader)o;
			
			// Only the first header with an active sort direction is reapplied, so new entries
			// land in sorted order.
			if(!lh.getSortDirection().equalsIgnoreCase("natural")){
				lh.sort("ascending".equals(lh.getSortDirection()),true);
				break;
			}
		}
	}
	
	/**
	 * Removing subgroups needs no circularity check, so it uses the generic move, unlike
	 * onClick$addGroupsB.
	 */
	public void onClick$removeGroupsB(){
		moveSelected(groupsLB,availableGroupsLB);
	}
	
	public void onClick$addObjectsB(){
		moveSelected(availableObjectsLB,objectsLB);
	}
	
	public void onClick$addAllObjectsB(){
		moveAll(availableObjectsLB,objectsLB);
	}
	
	public void onClick$removeObjectsB(){
		moveSelected(objectsLB,availableObjectsLB);
	}	
	
	public void onClick$removeAllObjectsB(){
		moveAll(objectsLB,availableObjectsLB);
	}	
}
