/*
 * Edits property definitions and the per-group values of those properties in two linked panes. The
 * definitions grid (defsGrid) shows one row per PropertyDef with its type and an editable default,
 * and it ends with an Add row for creating new definitions. The group list (groupLB) holds the
 * non-root, non-exclusion groups matching the optional regex filter, and it allows multiple
 * selection. Every change to groups or definitions calls rebuildGroups or posts onSelect to
 * groupLB, and onSelect$groupLB then redraws the values grid for the current selection. Import and
 * export move definitions and values in bulk, and an import is followed by a rebuild of both
 * panes.
 */
package com.sl.surveyor.ui.group;

import com.sl.surveyor.App;
import com.sl.surveyor.functions.InvalidPropertyException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.ui.ConflictMessageWindow;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.West;
import org.zkoss.zul.Window;

public class GroupPropertiesWindow extends SurveyorForwardComposer {
  private static final long serialVersionUID = 1L;
  /**
   * Posting this event to the window makes it rebuild the group list, so other windows can ask for
   * a refresh.
   */
  public static final String ON_GROUPS_CHANGED = "onGroupsChanged";
  private Listbox  groupLB;

  private Center content;
  private Textbox filterTB;
  private Grid defsGrid;
  /**
   * A null filter means no filtering; onClick$filterB stores a pattern only after it compiles.
   */
  private String filter = null;
  private West west;
  private Tabpanel valuesPanels;
  private Tab defsTab;
  
  @Override
  public void doAfterCompose(Component comp) throws Exception {
    super.doAfterCompose(comp);
    // Each item shows the group's name and keeps the AnGroup itself as its value.
    groupLB.setItemRenderer(new ListitemRenderer() {

      public void render(Listitem item, Object data, int index) throws Exception {
        item.setLabel(((AnGroup) data).getName());
        item.setValue(data);
      }
    });
    
    rebuildDefinitions();
    rebuildGroups();
    
    window.addEventListener(ON_GROUPS_CHANGED, new EventListener(){
      public void onEvent(Event event) throws Exception {
        rebuildGroups();
      }
    });

    // With no definitions yet, the definitions tab opens first, since values cannot be set until a
    // property exists.
    if (App.getGroups().getAllPropertyPrefs().isEmpty()){
      defsTab.setSelected(true);
    }
  }

  private void rebuildDefinitions() {
    // Removes every row, the trailing Add row included, so the Add row can be appended again at
    // the end.
    defsGrid.getRows().getChildren().clear();
    for (final PropertyDef pd : App.getGroups().getAllPropertyPrefs()){
      createPropertyDefRow(pd).setParent(defsGrid.getRows());
    }
    
    // The Add row always stays last; the three empty labels pad it to the four cells of a
    // definition row (name, type, default, buttons).
    Row newPropRow = new Row(); newPropRow.setParent(defsGrid.getRows());
    Button newPropB = new Button("Add"); newPropB.setTooltiptext("Create a New Property"); newPropB.setParent(newPropRow);
    
    new Label("").setParent(newPropRow);
    new Label("").setParent(newPropRow);
    new Label("").setParent(newPropRow);
    
    newPropB.addEventListener("onClick", new EventListener() {
      public void onEvent(Event event) throws Exception {
        final Row row = new Row();
        // The editing row goes at index size-1, just above the Add row.
        defsGrid.getRows().getChildren().add(defsGrid.getRows().getChildren().size()-1, row);
        
        final Textbox nameTB = new Textbox(); nameTB.setParent(row); nameTB.setHflex("true"); nameTB.setMaxlength(100);
        final Listbox typeLB = createPropertyTypeListbox(0); typeLB.setParent(row);
        final Textbox defaultTB = new Textbox(); defaultTB.setHflex("true"); defaultTB.setParent(row);
        // Built up front but attached only when the type list selects type 8.
        final Listbox defaultLB = new Listbox(); defaultLB.setMold("select");
        
        Listitem li = new Listitem("true", Boolean.TRUE); li.setParent(defaultLB);
        li = new Listitem("false", Boolean.FALSE); li.setParent(defaultLB);
        defaultLB.setSelectedIndex(0);
        
        typeLB.addEventListener("onSelect", new EventListener(){
          public void onEvent(Event event) throws Exception {
            int type = (Integer) typeLB.getSelectedItem().getValue();
            // type 8 is boolean: swap the text default for a true/false list
            if (type == 8){
              row.insertBefore(defaultLB, defaultTB);
              defaultTB.setParent(null);
            } else {
              // Swaps back only if the list is attached; otherwise the text box is already in
              // place.
              if (defaultLB.getParent() != null){
                row.insertBefore(defaultTB, defaultLB);
                defaultLB.setParent(null);
              }
            }
          }
        });
       
        final Hbox hb = new Hbox(); hb.setParent(row);
        final Button saveB = new Button("Save"); saveB.setParent(hb);
        final Button cancelB = new Button("Cancel"); cancelB.setParent(hb);
        cancelB.addEventListener("onClick", new EventListener(){
          public void onEvent(Event event) throws Exception {
            row.setParent(null);
          }
        });
        
        // Pressing Enter in the default box acts like clicking Save.
        defaultTB.addForward("onOK", saveB, "onClick");
        saveB.addEventListener("onClick", new EventListener() {
          public void onEvent(Event event) throws Exception {
            // Names are stored trimmed and lower-cased, the same normalisation the name constraint
            // validates.
            String propName = nameTB.getValue().toString().toLowerCase().trim();
            int type = (Integer) typeLB.getSelectedItem().getValue();
            String defStr = null;
            // The default is read from whichever input is attached; for the list, Boolean.toString
            // yields "true" or "false".
            if (defaultTB.getParent() != null){
              defStr = defaultTB.getValue().trim();
            } else {
              Object o = defaultLB.getSelectedItem().getValue();
              defStr = o.toString();
            }
            try {
              Object defValue = PropertyUtils.toObject(propName, type, defStr, false);
              PropertyDef pd = new PropertyDef(propName, type, defValue);
              App.getGroups().addProperty(pd);
              // Replaces the editing row with a normal definition row in the same place, then
              // rebuilds the groups so the values pane shows the new property.
              row.getParent().insertBefore(createPropertyDefRow(pd), row);
              row.setParent(null);
              rebuildGroups();
            }
            catch (InvalidPropertyException ipe){
              // The error is attached to whichever default input is currently visible.
              throw new WrongValueException(defaultTB.getParent() != null ? defaultTB : defaultLB, ipe.getMessage());
            }
          }
        });
        
        // Rejects empty names, names over 100 characters, duplicates
        // (checkForDuplicatePropertyName) and names that fail identifier validation with "_"
        // allowed. Every failure, the WrongValueExceptions included, is caught below and re-thrown
        // against the name box itself.
        nameTB.setConstraint(new Constraint(){
          public void validate(Component comp, Object value) throws WrongValueException {
            String s = value.toString().trim().toLowerCase(); 
            try {
              if (s.length() == 0){
                throw new WrongValueException(defaultTB, "Enter a valid property name");
              }
              if (s.length() > 100){
                throw new WrongValueException(defaultTB, "Property name is too long. It should be less than 100 characters.");
              }
              s = s.toLowerCase();
              App.getGroups().checkForDuplicatePropertyName(s);
              if (s.length() == 0){
                throw new Exception("You must supply a valid name");
              }
              try {
                StringUtils.validateIdentifier(s, "_");
              }
              catch (Exception ee){
                throw new Exception("'" + s + "' is not a valid property name");
              }
            } catch (Exception e){
              throw new WrongValueException(comp, e.getMessage());
            }
          }
        });
        
        nameTB.setFocus(true);
      }
    });
  }


  private Row createPropertyDefRow(final PropertyDef pd) {
    // The row is appended to the grid at once; callers that want it elsewhere move it with
    // insertBefore, which re-parents it.
    final Row row = new Row(); row.setParent(defsGrid.getRows());
    row.setAttribute("prop", pd);
    
    Label nameL = new Label(pd.getName()); nameL.setParent(row);
    // PropertyDef.DOUBLE is shown as "numeric"; all other types use PropertyDef.getString.
    String labelStr = pd.getType() == PropertyDef.DOUBLE ? "numeric" : PropertyDef.getString(pd.getType());
    
    Label typeL = new Label(labelStr); typeL.setParent(row);
    
    Component comp;
    // Boolean defaults use a true/false list: index 0 is true and index 1 is false, matching the
    // stored default.
    if (pd.getType() == PropertyDef.BOOLEAN){
      final Listbox defaultLB = new Listbox(); defaultLB.setMold("select");
      
      Listitem li = new Listitem("true", Boolean.TRUE); li.setParent(defaultLB);
      li = new Listitem("false", Boolean.FALSE); li.setParent(defaultLB);
      Boolean b = (Boolean) pd.getDefaultValue();
      if (b){
        defaultLB.setSelectedIndex(0);
      } else {
        defaultLB.setSelectedIndex(1);
      }
      defaultLB.setParent(row);
      // onSelect is forwarded to onChange, and the text box forwards onChanging and onOK, so both
      // editor kinds reach the one onChange listener below.
      defaultLB.addForward("onSelect", defaultLB, "onChange");
      comp = defaultLB;
    }
    else {
      final Textbox defaultTB = createDefaultTextbox(pd.getType());
      if (pd.getDefaultValue() != null){
        defaultTB.setValue(pd.getDefaultValue().toString());
      }
      defaultTB.setParent(row);
      comp = defaultTB;
      defaultTB.addForward("onChanging", defaultTB, "onChange");
      defaultTB.addForward("onOK", defaultTB, "onChange");
    }
    
    Hlayout buttonBox = new Hlayout(); buttonBox.setParent(row);
    final Button removeB = new Button("", "/images/delete.gif"); removeB.setParent(buttonBox); removeB.setTooltiptext("Delete This Property For All Groups"); removeB.setSclass("imageButton");
    final Button setB = new Button("Set"); setB.setParent(buttonBox); setB.setVisible(false);
    final Button cancelB = new Button("Cancel"); cancelB.setParent(buttonBox); cancelB.setVisible(false);
    
    // Any edit hides the delete button and offers Set and Cancel instead.
    comp.addEventListener("onChange", new EventListener(){
      public void onEvent(Event event) throws Exception {
        setB.setVisible(true);
        cancelB.setVisible(true);
        removeB.setVisible(false);
      }
    });
    
    // Text is parsed for the definition's type while the list supplies a Boolean directly. The row
    // is then rebuilt so the buttons reset, and the groups are rebuilt because defaults show up in
    // the values grid.
    setB.addEventListener("onClick", new EventListener(){
      public void onEvent(Event event) throws Exception {
        try
        {
          Object o = null;
          if (comp instanceof Textbox){
            o = PropertyUtils.toObject(pd.getName(), pd.getType(), ((Textbox)comp).getValue().trim(), false);
          } else {
            o = ((Listbox)comp).getSelectedItem().getValue();
          }
          App.getGroups().updateDefaultValue(pd, o);
          row.getParent().insertBefore(createPropertyDefRow(pd), row);
          row.setParent(null);
          rebuildGroups();
        }
        catch (InvalidPropertyException ipe){
          throw new WrongValueException(comp, ipe.getMessage());
        }
      }
    });
    
    
    // Drops the edit by rebuilding the row from the unchanged PropertyDef.
    cancelB.addEventListener("onClick", new EventListener(){
      public void onEvent(Event event) throws Exception {
        row.getParent().insertBefore(createPropertyDefRow(pd), row);
        row.setParent(null);
      }
    });
    
    // Only this row is removed from the grid; the values pane is refreshed through rebuildGroups.
    removeB.addEventListener("onClick", new EventListener(){
      public void onEvent(Event event) throws Exception {
        App.getGroups().removeProperty(pd);
        row.setParent(null);
        rebuildGroups();
      }
    });
    
    return row;
  }

  /**
   * Only types 0, 2 and 8 are offered, and the one equal to selectedType starts out selected.
   */
  private Listbox createPropertyTypeListbox(int selectedType) {
    Listbox typeLB = new Listbox(); typeLB.setMold("select");
 
    addTypeListitem(0, typeLB, selectedType);
    addTypeListitem(2, typeLB, selectedType);
    addTypeListitem(8, typeLB, selectedType);
    
    return typeLB;
  }

  private void rebuildGroups() {
    // find() matches anywhere in the name, case-insensitively, so the filter "net" keeps both
    // "Network" and "Subnet".
    Pattern p = filter == null ? null : Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
    // Groups are added in HashSet iteration order, so the list is not sorted.
    Collection<AnGroup> groupsToShow = new HashSet<AnGroup>(App.getGroups().getGroups());
    ListModelList model = new ListModelList();
    model.setMultiple(true);
    for (AnGroup g : groupsToShow){
      if (g.isExclusion()){
        continue;
      }
      if (g == App.getGroups().getRootGroup()){
        continue;
      }
      if (p != null){
        Matcher matcher = p.matcher(g.getName());
        if (!matcher.find()){
          continue;
        }
      }
      model.add(g);
    }
    // A new model starts with nothing selected, so the posted onSelect clears the values pane.
    groupLB.setModel(model);
    Events.postEvent("onSelect", groupLB, null);
  }
  
  public void onSelect$groupLB(Event e){
    // Clears the old grid first; when nothing is selected the pane stays empty.
    valuesPanels.invalidate();
    content.getChildren().clear();
    int selectedCount = groupLB.getSelectedCount();
    if (selectedCount == 0){
      return;
    }
    
    Vlayout vb = new Vlayout(); vb.setParent(content); vb.setSpacing("0");
    Toolbar toolbar = new Toolbar(); toolbar.setParent(vb); toolbar.setHflex("true");
    
    // With one group selected the label uses the group's toString; with more it shows the count,
    // as in "Properties for 3 Groups".
    Label toolbarLabel = new Label("Properties for " + (selectedCount == 1 ? groupLB.getSelectedItem().getValue() + "" : (selectedCount + " Groups")));
    toolbarLabel.setParent(toolbar);
    
    final Grid grid = new Grid(); 
    new Rows().setParent(grid);
    grid.setParent(vb);
    
    new Columns().setParent(grid);
    Column nameCol = new Column(""); nameCol.setHflex("1"); nameCol.setParent(grid.getColumns());
    Column valCol = new Column(""); valCol.setHflex("2");  valCol.setParent(grid.getColumns());
    Column actCol = new Column(""); actCol.setHflex("1");  actCol.setParent(grid.getColumns());
    
    // Holds one map per selected group, containing only the values that group sets explicitly.
    Collection<Map<String, Object>> selectedProps = new ArrayList<Map<String, Object>>();
    for (AnGroup g : getSelectedGroups()){
      selectedProps.add(App.getGroups().getNonDefaultProperties(g));
    }
    
    for (final PropertyDef pd : App.getGroups().getAllPropertyPrefs()){
      boolean allAreSet = true;
      boolean noneAreSet = true;
      Collection<Object> allValues = new HashSet<Object>();
     // For each property, allAreSet turns false if any group lacks a value, noneAreSet turns false
     // if any group has one, and allValues collects the distinct values.
     for (Map<String, Object> groupProps :  selectedProps){
        if (groupProps.isEmpty()){
          allAreSet = false;
          continue;
        }
        Object propValue = groupProps.get(pd.getName());
        if (propValue == null){
          allAreSet = false;
          continue;
        }
        allValues.add(propValue);
        noneAreSet = false;
      }
      
      final Row row = new Row();
      
      Label nameL = new Label(pd.getName());
      nameL.setParent(row);
      
      Hbox valueHB = new Hbox();
      valueHB.setParent(row);
      valueHB.setHflex("true");
      
      Textbox tb = new Textbox();
      tb.setHflex("true");
      tb.setParent(valueHB);
      
      // No explicit values shows the default. One shared value held by every group shows that
      // value. Otherwise an info icon marks mixed values and the box stays empty. For example,
      // with three groups where two hold "a" and one holds nothing, allValues is {a} and its size
      // 1 is not 3, so the icon appears.
      if (allValues.isEmpty()){
        tb.setValue(pd.getDefaultValue().toString());
      }
      else if (allValues.size() ==1 && allAreSet)
      {
        tb.setValue(allValues.iterator().next().toString());
      }
      else if (((allValues.size() > 1) && (selectedCount > 1)) || (allValues.size() != selectedCount))
      {
        Image infoI = new Image("/images/Info Round Blue 16 n p.png");
        infoI.setParent(valueHB);
        String tooltip = "There are mixed values for this field.";
        if (allValues.size() > 10){
          // The distinct values are added to the tooltip only when there are more than ten of
          // them.
          tooltip += "\n" + allValues;
        }
        infoI.setTooltiptext(tooltip);
      }
      
      final Button setB = new Button("Set"); setB.setVisible(false);
      final Button cancelB = new Button("Cancel"); cancelB.setVisible(false);
      final Button resetB = new Button("Reset");
      
      setB.setTooltiptext("Set This Property");
      resetB.setTooltiptext("Reset This Property To The Default");
      
      Hbox actionHB = new Hbox(); actionHB.setParent(row); actionHB.setWidth("100px");
      resetB.setParent(actionHB);
      setB.setParent(actionHB);
      cancelB.setParent(actionHB);
      
      // Reset is offered only when at least one selected group holds an explicit value.
      if (noneAreSet){
        resetB.setParent(null);
      }
      
      if (tb.getValue().length() > 20){
        tb.setTooltiptext(tb.getValue()); //let the user see the whole value if there is a lot of it
      }
      
      tb.addForward("onOK", setB, "onClick");
      tb.addEventListener("onChanging", new EventListener(){
        public void onEvent(Event event) throws Exception {
          setB.setVisible(true);
          cancelB.setVisible(true);
          resetB.setVisible(false);
        }
      });
      
      // Cancel redraws the grid from the stored values, which discards the typed text.
      cancelB.addEventListener("onClick", new EventListener(){
        public void onEvent(Event event) throws Exception {
          Events.postEvent("onSelect", groupLB, null);
        }
      });
      
      setB.addEventListener("onClick", new EventListener(){
        public void onEvent(Event event) throws Exception {
          try
          {
            // The text is converted once, and the same object is written to every selected group;
            // the confirmation message appears only when more than one group was updated.
            Object o = PropertyUtils.toObject(pd, tb.getValue().toString().trim());
            Collection<AnGroup> selGroups = getSelectedGroups();
            for (AnGroup group : selGroups){
              group.setProperty(pd.getName(), o);
            }
            Events.postEvent("onSelect", groupLB, null);
            int n = selGroups.size();
            if (n > 1){
              Messagebox.show("The property was set to '" + o + "' for " + n + " groups.", "Update Property", Messagebox.OK, Messagebox.INFORMATION);
            }
          }
          catch (InvalidPropertyException ipe){
            throw new WrongValueException(tb, ipe.getMessage());
          }
        }
      });

      resetB.addEventListener("onClick", new EventListener(){
        public void onEvent(Event event) throws Exception {
          int resp = Messagebox.YES;
          // Confirmation is asked only when several groups are selected; a single group is reset
          // immediately.
          if (groupLB.getSelectedCount() > 1){
            resp = Messagebox.show("Reset this property for all selected groups?", "Reset Property", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
          }
          if (resp == Messagebox.YES){
            // Removes the stored value from the selected groups, then redraws the grid.
            App.getGroups().removeProperty(getSelectedGroups(), pd.getName());
            Events.postEvent("onSelect", groupLB, null);
          }
        }
      });

      row.setParent(grid.getRows());
    }
  }

  /**
   * Reads the selection from the ListModelList rather than from the list items, and copies it into
   * a new set.
   */
  protected Collection<AnGroup> getSelectedGroups() {
    @SuppressWarnings("unchecked")
    Collection<AnGroup> groups = new HashSet<AnGroup>((Collection<? extends AnGroup>) ((ListModelList)groupLB.getModel()).getSelection());
    return groups;
  }

  private Textbox createDefaultTextbox(final int type) {
    Textbox defaultTB = new Textbox(); defaultTB.setHflex("true");
    // A blank default passes; anything else must convert for the given type, using an empty
    // property name for the conversion.
    defaultTB.setConstraint(new Constraint(){
      public void validate(Component comp, Object value) throws WrongValueException {
        String defStr = value.toString().trim();
        try
        {
          if (defStr.length() > 0){
            PropertyUtils.toObject("", type, defStr, false);
          }
        }
        catch (Exception e){
          throw new WrongValueException(comp, "Invalid default: " + e.getMessage());
        }
      }
    });
    return defaultTB;
  }
  

  private void addTypeListitem(int type, Listbox typeLB, int selectedType) {
    Listitem li = new Listitem(PropertyDef.getString(type), type);
    // Type 2 is listed under the label "numeric" instead of its getString name.
    if (type == 2){
      li.setLabel("numeric");
    }
    li.setSelected(type == selectedType);
    li.setParent(typeLB);
  }

  
  public void onClick$filterB(Event e){
    // A blank filter clears filtering; any other text is stored only if Pattern.compile accepts
    // it.
    String s = filterTB.getValue().trim();
    if (s.length() == 0) {
      filter = null;
    } else {
      try
      {
        Pattern.compile(s);
        filter = s;
      }
      catch (PatternSyntaxException pse){
        throw new WrongValueException(filterTB, "Invalid Filter: " + pse.getMessage());
      }
    }
    rebuildGroups();
  }
  
  public void onOK$filterTB(Event ev){
    onClick$filterB(ev);
  }
  
  public void onChanging$filterTB(Event ev){
  }

  /**
   * Selects through the listbox and through each item, then posts onSelect so the values pane is
   * rebuilt for the new selection.
   */
  public void onClick$selectAllMI(Event e){
    groupLB.selectAll();
    for (Listitem li : groupLB.getItems()){
      li.setSelected(true);
    }
    Events.postEvent("onSelect", groupLB, null);
  }
  
  public void onClick$deselectAllMI(Event e){
    // Index -1 clears the selection.
    groupLB.setSelectedIndex(-1);
    Events.postEvent("onSelect", groupLB, null);
  }
  
  public void onClick$importMI(Event e) throws InterruptedException{
    // Opens the import dialog modally; the dialog returns its results as the attributes "def-in",
    // "props-in" and "version".
    Window w = (Window)Executions.createComponents("group_props_import.zul", null, null);
    ZKUtils.doModal(w);
    if (ZKUtils.isCancelled(w, "def-in")){
      return;
    }
    
    byte[] defBytes = (byte[]) w.getAttribute("def-in");
    byte[] propsBytes = (byte[]) w.getAttribute("props-in");
    String exportVersion = (String) w.getAttribute("version");
    
    // Definitions are required for an import and property values are optional; importProperties
    // receives null when no values were supplied.
    if (defBytes != null){
      List<String> messages = new ArrayList<String>();
      InputStream defIS = new ByteArrayInputStream(defBytes);
      // InputStreamReader without a charset decodes with the platform default.
      Reader defIn = new InputStreamReader(defIS);
      if (propsBytes != null){
        InputStream propsIS = new ByteArrayInputStream(propsBytes);
        Reader propsIn = new InputStreamReader(propsIS);
        App.getGroups().importProperties(defIn, propsIn, messages);
      } else {
        App.getGroups().importProperties(defIn, null, messages);
      }
      // An empty message list means a clean import; otherwise the messages are shown in an
      // overlapped ConflictMessageWindow.
      if (messages.isEmpty()){
        Messagebox.show("Import was successful.", "Import Group Properties", Messagebox.OK, Messagebox.INFORMATION);
      } else {
        Window emw = new ConflictMessageWindow("Import Group Properties", "The group properties were imported with the following messages:", messages);
        emw.setPage(self.getPage());
        emw.doOverlapped();
      }
      // Both panes are rebuilt, since the import can change definitions as well as values.
      rebuildDefinitions();
      rebuildGroups();

    }
  }
  
  public void onClick$exportMI(Event e){
    try
    {
      // Downloads the zipped definitions and values as group_properties.pkg; an IOException is
      // only printed.
      Filedownload.save(App.getGroups().exportPropertiesInZip(), "application/zip", "group_properties.pkg");
    }
    catch (IOException e1){
      e1.printStackTrace();
    }
  }


}
