/*
 * Lets the user choose one of the included systems and lists every non-root group whose children
 * contain it. doAfterCompose fills searchLB with the systems in sorted order, behind a "< Select
 * >" placeholder. The find button then looks the chosen system up again by name and rebuilds
 * resultsLB and the count label. Double-clicking a result stores that group as the "group"
 * attribute on the composed component and detaches it, so whoever opened the window can read the
 * choice.
 */
package com.sl.surveyor.ui.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.JDOMException;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;

public class FindSystemInGroupsWindow  extends GenericForwardComposer  {
  
  private static final long serialVersionUID = 1L;
  private Label resultCountL;
  private Listbox resultsLB;
  private Listbox searchLB;
  
  @SuppressWarnings("unchecked")
  @Override
  public void doAfterCompose(Component comp) throws Exception {
    super.doAfterCompose(comp);
    List<AnObject> includedSystems = new ArrayList<AnObject>( DataUtils.getIncludedObjects(ObjectType.SYSTEM));
    // Collections.sort uses AnObject's natural ordering, so the list follows whatever compareTo
    // defines.
    Collections.sort(includedSystems);
    // The placeholder carries a null value, and onClick$findB relies on that null to detect that
    // no system was chosen.
    new Listitem("< Select >", null).setParent(searchLB);
    for (AnObject o : includedSystems){
      new Listitem(o.getName(), o).setParent(searchLB);
    }
    searchLB.setSelectedIndex(0);
  }
  
  public void onSize$findObjectsWin(Event e){
    // Forces resultsLB to re-render so its layout follows the window's new size.
    resultsLB.invalidate();
  }
  
  public void onClick$findB(Event e) throws JDOMException, InterruptedException{
    // Clears earlier results first so repeated searches never accumulate rows.
    resultsLB.getItems().clear();
    if (searchLB.getSelectedItem().getValue() == null){
      throw new WrongValueException(searchLB, "Select a System");
    }
    // The system is fetched again by its label rather than taken from the item's value, so a
    // system removed since the window opened yields null and is reported.
    String compName = searchLB.getSelectedItem().getLabel();
    AnObject comp =  App.getData().getObject(ObjectType.SYSTEM, compName);
    if (comp == null){
      throw new WrongValueException(searchLB, "The system " +compName + " no longer exists.");
    }
    
    for (final AnGroup group : App.getGroups().getGroups()){
      if (group == App.getGroups().getRootGroup()){
        continue;
      }
      // contains compares with equals, so only groups that hold this system object directly as a
      // child are listed.
      if (!group.getChildren().contains(comp)){
        continue;
      }
      Listitem li = new Listitem(group.getName(), group);
      li.setParent(resultsLB);
      final AnGroup g = group;
      li.addEventListener("onDoubleClick", new EventListener(){
        public void onEvent(Event event) throws Exception {
          // self is the composed window; the caller reads the "group" attribute after the window
          // has been detached.
          self.setAttribute("group", g);
          self.detach(); 
        } 
      });
    }
    resultCountL.setValue(resultsLB.getItemCount() + " items");
  }
  

}
