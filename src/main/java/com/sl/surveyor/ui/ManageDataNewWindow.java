/*
 * Builds a form for creating a datasource of the DatasourceType passed in the "datasource-type"
 * argument. doAfterCompose titles the window and constrains the name box. It then adds one grid
 * row for each property that has no preset value; each row holds its PropertyDef as value, a label
 * and an input chosen by the property's type. The OK and connect buttons both call
 * createDatasource, which reads each row back and builds and tests the datasource. On acceptance
 * it stores the result as the "datasource" attribute, plus "connect" for the connect button, and
 * then detaches the window.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.impl.InputElement;

public class ManageDataNewWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 6567554037629249726L;
	
	private static final Logger logger = LoggerFactory.getLogger(ManageDataNewWindow.class);
	
	private Vbox panel;
	
	Textbox nameTB;
	
	/**
	 * Set in doAfterCompose and used again by createDatasource, so the handlers rely on
	 * composition having finished.
	 */
	DatasourceType dsType;
	
	private Hbox buttons;
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_DATASOURCES);
		dsType = (DatasourceType)arg.get("datasource-type");

		String vowels = "aeiou";
		String moduleName = dsType.getModule().getFullName();
		String createPrefix = "Create a ";
		// Picks the article from the first letter of the module name. A module named "Archive"
		// gives "Create an Archive Datasource", and one named "Log" gives "Create a Log
		// Datasource".
		if (vowels.indexOf(Character.toLowerCase(moduleName.charAt(0))) != -1) {
			createPrefix = "Create an ";
		}
		window.setTitle(createPrefix + moduleName + " Datasource");
		
		// Collects the names of all existing datasources. NameConstraint receives them along with
		// a list of separator and quote characters and the number 50.
		Collection<String> existingDatasourceNames = new HashSet<String>();
		for (Datasource ds : App.getData().getDatasources().values()) {
			existingDatasourceNames.add(ds.getName());
		}
		
		nameTB.setConstraint(new NameConstraint(existingDatasourceNames, 
				Arrays.asList(":", "\\","=",";",",", "\'", "\t", "<", ">"), 50));
		
		Collection<Listbox> listboxes = new HashSet<Listbox>();
		
		Grid grid = new Grid();
		grid.setWidth("99%");
		Columns cols = new Columns();
		cols.setParent(grid);
		cols.setSizable(true);
		Column nameCol = new Column("Property");
		nameCol.setParent(cols);
		Column valCol = new Column("Value");
		valCol.setParent(cols);
		
		final Rows rows = new Rows();
		rows.setParent(grid);
		rows.setId("rows");
		// now add a row for each property
		for (Map.Entry<String,PropertyDef> entry : dsType.getProperties().entrySet()) {
			PropertyDef pd = entry.getValue();
			String pdName = pd.getName();

			// Properties with a preset value need no input, and "name" is skipped because nameTB
			// supplies it.
			if (pd.getPropertyValue() == null && !pdName.equals("name")) {
				Row row = new Row();
				row.setValue(pd);
				row.setParent(rows);
				new Label(pdName).setParent(row);
				HtmlBasedComponent widget = null;
				// property types: 1 = integer, 34 = time zone, 13 = option list, 20 = password
				if (pd.getType() == PropertyDef.INTEGER) {
					// The default value is cast to Integer, so an integer property's default must
					// be one.
					Intbox ibox = (Intbox)Executions.createComponents("/intbox.zul", null, null);
					if (pd.getDefaultValue() != null) {
						ibox.setValue((Integer)pd.getDefaultValue());
					}
					widget = ibox;
				} else if (pd.getType() == PropertyDef.TIMEZONE) {
					Listbox lb = new Listbox();
					lb.setMold("select");
					lb.setWidth("200px");
					// A blank first item is selected, so no zone is chosen unless the user picks
					// one. The IDs then follow in String order, e.g. "Africa/Abidjan" before
					// "America/Chicago".
					new Listitem("", null).setParent(lb);
					lb.setSelectedIndex(0);
					List<Listitem> tzs = new ArrayList<Listitem>();
					for (String id : TimeZone.getAvailableIDs()) {
						tzs.add(new Listitem(id, id));
					}
					Collections.sort(tzs, new Comparator<Listitem>() {
						public int compare(Listitem o1, Listitem o2) {
							return o1.getLabel().compareTo(o2.getLabel());
						}
					});
					for (Listitem li : tzs) {
						li.setParent(lb);
					}
					widget = lb;
				} else if (pd.getType() == PropertyDef.SELECT) {
					Listbox lb = new Listbox();
					lb.setMold("select");
					lb.setRows(1);
					Object defaultValue = pd.getDefaultValue();
					// Each item's value is the pair parsed from the option's extra attributes. The
					// item equal to the default is selected, otherwise the first one.
					for (String option : (Set<String>) (Set) pd.getOptions()) {
						Pair<Map<String,String>, Collection<String>> optionPair = ZKUtils.parseOptions(dsType.getExtraAttributes(pdName, option));
						Listitem li = new Listitem(option, optionPair);
						li.setParent(lb);
						if (option.equals(defaultValue)) {
							lb.setSelectedItem(li);
						}
					}
					if (lb.getSelectedItem() == null) {
						lb.setSelectedIndex(0);
					}
					lb.addEventListener("onSelect", new EventListener<SelectEvent<Listitem,?>>() {
						public void onEvent(SelectEvent<Listitem, ?> event) throws Exception {
							// Only the first selected item is passed on, which is the single
							// choice of a select-mold listbox.
							ZKUtils.reactToNewOptionPair(event.getSelectedItems().iterator().next(), rows, false);
						}
					});
					listboxes.add(lb);
					widget = lb;
				} else {
					Textbox tb = new Textbox("");
					tb.setWidth("200px");
					if (pd.getType() == PropertyDef.PASSWORD) {
						tb.setType("password");
					}
					if (pd.getDefaultValue() != null) {
						// The default is cast to String, covering both plain and password text.
						tb.setValue((String)pd.getDefaultValue());
					}
					widget = tb;
				}

				widget.setId(pd.getId());
				widget.setParent(row);
				// Only input elements such as the Intbox and Textbox get the required-field
				// constraint. The listboxes are not InputElements and never get it.
				if (widget instanceof InputElement) {
					InputElement inputElem = (InputElement)widget;
					if (pd.isRequired()) {
						inputElem.setConstraint("no empty:This is a required field");
					}
				}
			}
		}
		panel.insertBefore(grid, buttons);
		
		// now simulate the onSelect for all listboxes so that we can disable/hide any
		// items
		for (Listbox lb : listboxes) {
			ZKUtils.reactToNewOptionPair(lb.getSelectedItem(), rows, false);
		}		
	}
	
	public void onClick$okB() throws InterruptedException {
		createDatasource(false);
	}

	
	public void onClick$connectB() throws InterruptedException {
		createDatasource(true);
	}

	private void createDatasource(boolean okToConnect) throws InterruptedException {
		
		if (!nameTB.isValid()) {
			return;
		}
		
		Map<String,Object> createProps = new HashMap<String,Object>();
		
		for (Component c : self.getFellow("rows").getChildren()) {
			Row r = (Row)c;
			// Each row's widget sits at child index 1, after the label at index 0, and the
			// PropertyDef stored on the row decides how to read it.
			PropertyDef pd = (PropertyDef)r.getValue();
			String propName = pd.getName();
			Object propValue = null;
			// property types: 13 = option list, 34 = time zone, 0 = string, 20 = password, 1 = integer
			if (pd.getType() == PropertyDef.SELECT || pd.getType() == PropertyDef.TIMEZONE) {
				// Listboxes yield the chosen item's label, so the blank time zone item gives an
				// empty string.
				propValue = ((Listbox)r.getChildren().get(1)).getSelectedItem().getLabel();
			} else {
				if (pd.getType() != PropertyDef.INTEGER) {
					propValue = ((Textbox)r.getChildren().get(1)).getValue();
				} else if (pd.getType() == PropertyDef.INTEGER) {
					propValue = ((Intbox)r.getChildren().get(1)).getValue();	
				}
				
			}
			createProps.put(propName, propValue);	
		}
		// The name is added last from nameTB, since no row exists for it.
		createProps.put("name", nameTB.getValue());
		
		// now create the Datasource
		boolean okToCreateIt = false;
		Datasource ds = null;
		try {
			// A create failure leaves ds null. A test failure keeps ds, so the user is asked
			// whether to keep it, with No as the default button.
			ds = dsType.createDatasource(null, createProps);
			ds.test();
			okToCreateIt = true;
		} catch (Exception ex) {
			// either couldn't create or couldn't test the Datasource. If we have a datasource
			// then we can ask the user if this is ok to create
			logger.info(ex.getMessage());
			logger.debug("", ex);
			if (ds != null) {
				int response = Messagebox.show("Invalid datasource detected:\n" + ex.getMessage() 
						+ " Would you like to create this datasource anyway?", "New Datasource", Messagebox.YES | Messagebox.NO, 
						"z-messagebox-icon z-messagebox-question", Messagebox.NO);
				if (response == Messagebox.YES) {
					okToCreateIt = true;
				}
			}
		}
		if (ds == null) {
			// couldn't even create the Datasource, so there's not much to do except
			// notify the user
			Messagebox.show("Could not create datasource with those properties.");
		} else {
			// return the datasource if it's ok to create, otherwise do nothing
			if (okToCreateIt) {
				self.setAttribute("datasource", ds);
				if (okToConnect) {
					self.setAttribute("connect", true);
				}
				// Detaching happens only when the datasource is accepted. Otherwise the window
				// stays open with the entered values.
				self.detach();
			}
		}
		
	}
	

}
