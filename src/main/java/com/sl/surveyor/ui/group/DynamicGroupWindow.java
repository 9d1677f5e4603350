/*
 * A composer for a window where the user builds a JavaScript condition over object properties,
 * either to define a dynamic group or to pick objects. doAfterCompose chooses the mode from its
 * arguments. setMemberType then loads the candidate objects with their property names and possible
 * values, and selectProp fills the value combobox and operator list for the chosen property. The
 * add button appends a clause to the condition text. refreshCondition evaluates that text with the
 * script engine into objs, and refreshPreview lists the result. okB stores the outcome as
 * attributes on the window and then detaches it.
 */
package com.sl.surveyor.ui.group;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.group.AnDynamicGroup;
import com.sl.surveyor.ui.AnObjectPropComparator;
import com.sl.surveyor.ui.NameConstraint;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.script.ScriptEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

/**
 * The window where dynamic criteria can be specified.
 */
public class DynamicGroupWindow extends GenericForwardComposer {
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(DynamicGroupWindow.class);
  /**
   * Candidate objects: in select mode the caller supplies them; otherwise setMemberType reloads
   * them for each member type.
   */
  public Collection<AnObject> allObjs;
  public AnDynamicGroup group;
  private ObjectType memberType;
  private boolean isEdit;
  private boolean isSelect;
  private boolean isCreate;
  /**
   * Objects that match the current condition; the set is empty when the condition text is blank.
   */
  private Set<AnObject> objs = new HashSet<AnObject>();
  /**
   * selectProp sets this, and it decides which condition syntax onClick$buttonAfterCombo
   * generates.
   */
  private Class<?> propClass = String.class;
  /**
   * Maps each property name to its set of possible values, with names kept in sorted order.
   */
  private Map<String, Set<?>> props;
  private Window dynamicGroupsWin;
  private Hlayout namesBox;
  private Hbox previewHB;
  private Label nameL;
  private Label creatorValueL;
  private Vlayout creatorBox;
  private Textbox groupNameTB;
  private Textbox conditionTB;
  private Textbox aliasTB;
  private Listbox propLB;
  private Listbox visiblePropsLB;
  private Listbox operandLB;
  private Listbox memberTypeLB;
  private Checkbox previewEnabled;
  private Checkbox previewAll;
  private Radiogroup andOrRG;
  private Button buttonAfterCombo;
  private Combobox valueCB;
  /**
   * Only whether this is null matters: it decides which source setMemberType loads objects from.
   */
  private Collection<AnObject> adhocGroups;

  @Override
  public void doAfterCompose(Component comp) throws Exception {
    super.doAfterCompose(comp);
    ZKUtils.addPrivilegeCheck(dynamicGroupsWin, UserPrivileges.Privilege.EDIT_GROUPS);
    group = (AnDynamicGroup) arg.get("group");
    allObjs = (Collection<AnObject>) arg.get("select");
    adhocGroups = (Collection<AnObject>) arg.get("adhoc");
    // isCreate holds only when neither "group" nor "select" is given; if both are given, isEdit
    // and isSelect are both true.
    isEdit = group != null;
    isSelect = allObjs != null;
    isCreate = !isEdit && !isSelect;
    
    boolean hasCreatorName = (group != null && group.getCreatorName() != null);
    if (isCreate) {
      dynamicGroupsWin.setTitle("Create New Dynamic Group");
    } else {
      String title = (String) arg.get("title");
      if (title != null) dynamicGroupsWin.setTitle(title);
    }
    ObjectType systemType = App.getData().getObjectTypes().get("system"); 
    if (isSelect) {
      namesBox.setParent(null);
      try {
        // The member type comes from the first supplied object; an empty collection falls back to
        // the "system" type.
        memberType = allObjs.iterator().next().getType();
      } catch (NoSuchElementException e) {
        memberType = systemType;
      }
    } else { // create new, or edit
      if (!hasCreatorName) {
        creatorBox.setParent(null);
      } else {
        creatorValueL.setValue(group.getCreatorName());
      }
      // A new group defaults to the "system" type; an edited group keeps its own.
      memberType = isCreate ? systemType
          : group.getMemberType();
      for (ObjectType t : App.getData().getObjectTypes()) {
        Listitem typeItem = new Listitem(t.getName(), t);
        typeItem.setParent(memberTypeLB);
        if (t.equals(memberType)) typeItem.setSelected(true);
      }
    }

    if (isCreate) {
      nameL.setValue("New Group Name:");
    } else if (isEdit) {
      nameL.setValue("Group Name:");
      // An existing group's member type cannot be changed.
      memberTypeLB.setDisabled(true);
    }
    setMemberType(memberType);

    dynamicGroupsWin.addEventListener("onClientInfo", new EventListener() {
      public void onEvent(Event event) throws Exception {
        // Clears the window's set position each time the client reports its info.
        dynamicGroupsWin.setPosition(null);
      }
    });
  }

  public void onSelect$memberTypeLB(Event ev) throws Exception {
    // Picking another type reloads the objects, properties and value lists for that type.
    memberType = (ObjectType) memberTypeLB.getSelectedItem().getValue();
    setMemberType(memberType);
  }

  private void setMemberType(ObjectType memberType) throws Exception {
    // Select mode keeps the caller's objects; the other modes load them for the type.
    if (!isSelect) {
      if (adhocGroups == null) {
        allObjs = DataUtils.getIncludedObjects(memberType);
      } else allObjs = ZKUtils.getPermittedObjects(ZKUtils.getUserName(), memberType);
    }
    // The TreeMap copy keeps the property names sorted for both listboxes.
    props = new TreeMap<String, Set<?>>(DataUtils.getProps(allObjs));
    previewAll.setLabel("All "+StringUtils.capitalize(memberType.getPluralName()));
    TreeSet<Object> allPlatforms = new TreeSet<Object>();
    String memberTypePath = memberType.getPath();
    for (Module m : App.getData().getModules().values()) {
      for (String platformName : m.getQueryFile().getAllPlatformNames(memberTypePath)) {
        Platform p = m.getQueryFile().getPlatform(memberTypePath, platformName);
        if (p != null) allPlatforms.add(p);
      }
    }
    // UNKNOWN is always added, so it can be chosen even when no module defines platforms for this
    // type.
    allPlatforms.add(Platform.UNKNOWN);
    // These entries replace any "platformType" or "name" values from DataUtils.getProps with
    // platforms from every module and the names of the loaded objects.
    props.put("platformType", allPlatforms);
    Set<String> nameSet = new HashSet<String>();
    for (AnObject o : allObjs) {
      nameSet.add(o.getName());
    }
    props.put("name", nameSet);
    // The name textbox may be missing from the page, for example after namesBox is removed in
    // select mode.
    if (groupNameTB != null) {
      groupNameTB.setConstraint(new NameConstraint(null,Arrays.asList(":","/","\\","=",";",",","'","\t","\"",">","<","?","|","*"),100));
    }

    // In edit mode the stored condition is evaluated at once, so objs and the preview reflect the
    // existing group.
    if (isEdit) {
      groupNameTB.setValue(group.getName());
      conditionTB.setValue(group.getCondition());
      refreshCondition();
      aliasTB.setValue(group.getAlias());
    }

    // build prop names
    propLB.getChildren().clear();
    visiblePropsLB.getChildren().clear();
    for (String name : props.keySet()) {
      new Listitem(name).setParent(propLB);
      // Name is left out of the column choices because the preview always shows it as its first
      // column.
      if (!name.equalsIgnoreCase("name")) new Listitem(name).setParent(visiblePropsLB);
    }
    logger.trace("props: {}", props);
    // The first property is selected so the value and operator controls are never left empty.
    if (!props.isEmpty()) {
      propLB.setSelectedIndex(0);
      selectProp(props.keySet().iterator().next());
    }
  }

  private void selectProp(String prop) {
    // set up the combobox for values for this prop
    Combobox newCombo = new Combobox();
    newCombo.setWidth("200px");
    newCombo.setAutodrop(true);
    // Numbers sort numerically, so 9 comes before 10; everything else sorts by its name or string
    // form.
    Set<Object> comboValues = new TreeSet<Object>(new PossibleValueComparator());
    comboValues.addAll(props.get(prop));
    Object firstVal = null;
    // The smallest value decides how the property is treated below; with no values, firstVal stays
    // null.
    if (comboValues.size()>0) firstVal = comboValues.iterator().next();
    // Collection-valued properties are flattened into the distinct string elements of all
    // collections; for example [a,b] and [b,c] give a, b, c.
    if (firstVal instanceof Collection) {
      // the propVal is a collection so we want all possible values in all of them
      Set<Object> pv = comboValues;
      comboValues = new TreeSet<Object>();
      for (Object coll : pv) {
        for (Object o : ((Collection<?>) coll)) {
          comboValues.add(o.toString());
        }
      }
    } 
    int count = 0;
    Object val = null;
    for (Object propVal : comboValues) {
      count++;
      val = propVal;
      Comboitem newItem = null;
      if (val instanceof Platform) {
        newItem = new Comboitem(((Platform) propVal).getName());
      } else {
        newItem = new Comboitem(val.toString());
      }
      newItem.setValue(val);
      newItem.setParent(newCombo);
      // The check runs after the item is added, so at most 1001 values are offered.
      if (count > 1000) break;
    }
    Component comboParent = valueCB.getParent();
    valueCB.setParent(null);
    comboParent.insertBefore(newCombo, buttonAfterCombo);
    valueCB = newCombo;

    // Old operators are removed one at a time until the list is empty.
    while (operandLB.getChildren().size() > 0) {
      operandLB.getChildren().get(0).setParent(null);
    }
    String[] ops = null;
    // Only platformType gets the extra "is a" operator.
    if (prop.equals("platformType")) {
      ops = new String[] { "equals", "does not equal", "is a", "contains", "does not contain",
          "starts with", "does not start with", "ends with", "does not end with", "greater-than", "less-than"};
      propClass = Platform.class;
    } else if (firstVal instanceof String) {
      ops = new String[] { "equals", "does not equal", "contains", "does not contain", "starts with",
          "does not start with", "ends with", "does not end with", "greater-than", "less-than"};
      propClass = String.class;
    } else if (firstVal instanceof Collection) {
      ops = new String[] { "contains", "does not contain", "contains only", "has size of" };
      propClass = Collection.class;
    } else {
      ops = new String[] { "<", "<=", ">", ">=", "==", "!=" };
      propClass = Number.class;
    }
    for (int i = 0; i < ops.length; i++) {
      new Listitem(ops[i]).setParent(operandLB);
    }
    operandLB.setSelectedIndex(0);
  }

  private void refreshCondition() throws Exception {
    // A blank condition clears the matches without running the script engine.
    String cond = conditionTB.getValue().trim();
    if (cond.length()>0) {
      ScriptEngine engine = App.getJSEngine();
      // The matches go into a TreeSet, so they follow AnObject's natural ordering.
      objs = new TreeSet<AnObject>(DataUtils.filterSystems(allObjs, cond, props.keySet(), engine));
    } else objs = new TreeSet<AnObject>();
    refreshPreview();
  }

  private void refreshPreview() throws ClassNotFoundException, InstantiationException,
      IllegalAccessException {
    // With preview turned off, the previous preview stays unchanged.
    if (!previewEnabled.isChecked()) return;
    previewHB.getChildren().clear();
    // More than 7 visible columns switch every header to a fixed 90px width instead of flexible
    // widths.
    final boolean isNumberOfColummsBig = visiblePropsLB.getSelectedItems().size() > 7;
    Listbox previewLB = rebuildPreviewListbox(isNumberOfColummsBig);
    previewLB.setParent(previewHB);

    // Columns follow their order in visiblePropsLB, not the order in which they were selected.
    final List<String> orderedColumns = new ArrayList<String>();
    for (Listitem li : visiblePropsLB.getItems()) {
      if (li.isSelected()) orderedColumns.add(li.getLabel());
    }
    for (String colName : orderedColumns) {
      Listheader lh = new Listheader(colName);
      lh.setSort("auto");
      lh.setSortAscending(new AnObjectPropComparator(true, colName));
      lh.setSortDescending(new AnObjectPropComparator(false, colName));
      if (isNumberOfColummsBig) {
        lh.setWidth("90px");
      } else lh.setHflex("true");
      previewLB.getListhead().appendChild(lh);
    }
    ListModelList model = null;
    // The previewAll checkbox switches between all candidates and only the matches.
    if (previewAll.isChecked()) model = new ListModelList(allObjs);
    else model = new ListModelList(objs);
    previewLB.setModel(model);
    previewLB.setItemRenderer(new ListitemRenderer() {
      public void render(Listitem li, Object data, int index) throws Exception {
        AnObject sys = (AnObject) data;
        new Listcell(sys.getName()).setParent(li);
        for (String colName : orderedColumns) {
          Object propValue = sys.getProperties().get(colName);
          // Platforms display by name, and missing values show as empty cells.
          if (propValue instanceof Platform) propValue = ((Platform) propValue).getName();
          if (propValue == null) propValue = "";
          li.appendChild(new Listcell(propValue.toString()));
        }
      }
    });
  }


  private Listbox rebuildPreviewListbox(boolean isNumberOfColummsBig) {
    Listbox ret = new Listbox();
    ret.setHeight("200px");
    ret.setWidth("770px");
    Listhead listhead = new Listhead();
    listhead.setSizable(true);
    listhead.setParent(ret);
    Listheader nameHdr = new Listheader("Name");
    if (isNumberOfColummsBig) {
      nameHdr.setWidth("90px");
    } else nameHdr.setHflex("true");
    nameHdr.setSort("auto");
    nameHdr.setParent(listhead);
    // Pages hold 500 rows, and the pager stays visible even when there is only one page.
    ret.setMold("paging");
    ret.setPageSize(500);
    ret.getPagingChild().setAutohide(false);
    return ret;
  }

  /**
   * Events from the name textbox arrive as ForwardEvents. The typed text is read from the original
   * InputEvent, so the name is checked while the user types.
   */
  private void handleNestedInputEvent(Event ev) {
    if (ev instanceof ForwardEvent) {
      Event origin = ((ForwardEvent) ev).getOrigin();
      if (origin instanceof InputEvent) {
        String value = ((InputEvent) origin).getValue();
        ZKUtils.checkGroupName(value,group,groupNameTB);
      }
    }
  }

  public void onClick$resetB() throws Exception {
    // Restores the edited group's values, or clears the condition for a new one, and also
    // deselects every preview column.
    if (group != null) {
      conditionTB.setValue(group.getCondition());
      if (groupNameTB!=null) groupNameTB.setValue(group.getName());
      if (aliasTB!=null) aliasTB.setValue(group.getAlias());
    } else conditionTB.setValue("");
    for (Object obj : visiblePropsLB.getItems()) {
      ((Listitem) obj).setSelected(false);
    }
    refreshCondition();
  }

  public void onClick$buttonAfterCombo() throws Exception {
    String prop = propLB.getSelectedItem().getLabel();
    String op = operandLB.getSelectedItem().getLabel();
    String value = valueCB.getValue();
    if (value.equals("")) {
      Messagebox.show("Error: A value must be specified");
      return;
    }
    // The radio group chooses whether the new clause is joined with && or ||.
    String and = ((andOrRG.getSelectedItem().getLabel().equals("AND")) ? "&&" : "||");

    String cond = "";
    conditionTB.clearErrorMessage();
    // The connective is added only when text already exists. For example, "a>1" with AND, property
    // os, "starts with" and Win becomes "a>1 && /^Win/.test(os)".
    if (conditionTB.getValue().length() > 0) cond = " " + and + " ";
    if (propClass == String.class || propClass == Platform.class) {
      String pname = prop;
      // Platform clauses test the platform's name field rather than the platform object.
      if (propClass == Platform.class) pname = "platformType.name";
      if (op.equals("contains")) {
        cond += "/" + StringUtils.escapeJsRegex(value) + "/.test(" + pname + ")";
      } else if (op.equals("does not contain")) {
        cond += "!/" + StringUtils.escapeJsRegex(value) + "/.test(" + pname + ")";
      } else if (op.equals("starts with")) {
        cond += "/^" + StringUtils.escapeJsRegex(value) + "/.test(" + pname + ")";
      } else if (op.equals("does not start with")) {
        cond += "!/^" + StringUtils.escapeJsRegex(value) + "/.test(" + pname + ")";
      } else if (op.equals("ends with")) {
        cond += "/" + StringUtils.escapeJsRegex(value) + "$/.test(" + pname + ")";
      } else if (op.equals("does not end with")) {
        cond += "!/" + StringUtils.escapeJsRegex(value) + "$/.test(" + pname + ")";
      } else if (op.equals("equals")) {
        // String literals pass through jsStringEscape so quotes and backslashes in the value stay
        // inside the literal.
        cond += pname+"==\"" + jsStringEscape(value) + "\"";
      } else if (op.equals("does not equal")) {
        cond += pname+"!=\"" + jsStringEscape(value) + "\"";
      } else if (op.equals("greater-than")) {
        cond += pname+">\"" + jsStringEscape(value) + "\"";
      } else if (op.equals("less-than")) {
        cond += pname+"<\"" + jsStringEscape(value) + "\"";
      } else if (op.equals("is a")) {
        cond += "platformType.isA(\"" + jsStringEscape(value) + "\")";
      }
    } else if (propClass == Collection.class) {
      if (op.equals("contains")) {
        cond += prop + ".contains('" + jsStringEscape(value) + "')"; 
      } else if (op.equals("does not contain")) {
        cond += "!" + prop + ".contains('" + jsStringEscape(value) + "')";
      } else if (op.equals("contains only")) {
        // "contains only" means the value is present and the collection has exactly one element.
        cond += prop + ".contains('" + jsStringEscape(value) + "') && " + prop + ".size()==1";
      } else if (op.equals("has size of")) {
        cond += prop + ".size()==" + value;
      }
    } else cond += prop + " " + op + " " + value;
    conditionTB.setValue((conditionTB.getValue() + cond).trim());
    // The property used in the new clause becomes a visible preview column.
    for (Object obj : visiblePropsLB.getItems()) {
      Listitem li = (Listitem)obj;
      if (li.getLabel().equals(prop)) {
        li.setSelected(true);
        break;
      }
    }
    refreshCondition();
  }

  public void onClick$okB() throws InterruptedException {
    // In select mode only the matched objects are handed back, in the "objects" attribute.
    if (isSelect) {
      self.setAttribute("objects", objs);
    } else {
      if (!groupNameTB.isValid()) return;
      if (!conditionTB.isValid()) return;
      String condition = conditionTB.getValue().trim();
      if (condition.length()==0) {
        // The WrongValueException is shown on the condition box, and the window stays open.
        throw new WrongValueException(conditionTB,"No condition has been supplied.");
      }
      if (condition.length()>1024) {
        throw new WrongValueException(conditionTB,"The condition cannot longer than 1024 characters.");
      }
      self.setAttribute("condition", condition);
      String name = groupNameTB.getValue();
      ZKUtils.checkGroupName(name, group, groupNameTB);
      self.setAttribute("name", name);
      String alias = aliasTB.getValue();
      if (alias!=null) alias=alias.trim();
      // A blank alias is stored as null.
      if (alias.length()==0) alias=null;
      self.setAttribute("alias", alias);
      self.setAttribute("memberType", memberType);
    }
    // Detaching closes the window; the caller reads the attributes set above.
    self.detach();
  }

  public void onChange$groupNameTB(Event ev) {
    handleNestedInputEvent(ev);
  }

  /**
   * Names are checked both on each keystroke and on the final change.
   */
  public void onChanging$groupNameTB(Event ev) {
    handleNestedInputEvent(ev);
  }

  @SuppressWarnings("unused")
  public void onSelect$propLB() {
    selectProp(propLB.getSelectedItem().getLabel());
  }

  @SuppressWarnings("unused")
  public void onSelect$visiblePropsLB() throws Exception {
    refreshPreview();
  }

  @SuppressWarnings("unused")
  public void onClick$previewAll() throws Exception {
    refreshPreview(); // switches between all objects and the current selection
  }

  @SuppressWarnings("unused")
  public void onClick$refreshB() throws Exception {
    refreshCondition();
  }

  /**
   * Backslashes are escaped first so the backslashes added for quotes are not doubled; a"b becomes
   * a\"b.
   */
  private static String jsStringEscape(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
  }

  /**
   * A comparator for possible values for a property. The possible values can be strings, numbers
   * and platforms.
   */
  static class PossibleValueComparator implements Comparator<Object> {
    /**
     * Two numbers compare numerically; any other pair compares by string, with platforms using
     * their names, so 2 and "10" order as "10" before "2".
     */
    @Override
    public int compare(Object o1, Object o2) {
      if (o1 instanceof Number && o2 instanceof Number) {
        return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
      }
      String str1 = o1 instanceof Platform ? ((Platform) o1).getName() : o1.toString();
      String str2 = o2 instanceof Platform ? ((Platform) o2).getName() : o2.toString();
      return str1.compareTo(str2);
    }
  }
}
