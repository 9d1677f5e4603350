/*
 * Window that asks for a new item's name and, optionally, a metric type. Each shorter constructor
 * passes null for the options it lacks to the full one. The full constructor builds a name textbox
 * with a validating constraint, the type listbox, and OK and Cancel buttons. OK or Enter stores
 * the trimmed name, and the chosen type if shown, as window attributes and detaches the window.
 * Cancel detaches without setting them, so a caller can tell the two outcomes apart by whether the
 * name attribute is present.
 */
package com.sl.surveyor.ui.module;

import com.sl.surveyor.ui.NameConstraint;

import java.util.Arrays;
import java.util.Collection;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

class NewItemWindow extends Window{

	private static final long serialVersionUID = 1L;
	private Textbox nameTB;
	private Listbox lb;
	boolean showType;

	public NewItemWindow(String title, Collection<String> invalidNames, boolean showType, Integer maxLen){
		this(title, invalidNames, showType, null, maxLen, null, null);
	}
	public NewItemWindow(String title, Collection<String> invalidNames, boolean showType){
		this(title, invalidNames, showType, null, null, null, null);
	}
	
	public NewItemWindow(String title, Collection<String> invalidNames, boolean showType, Integer maxLen, Collection<String> invalidChar){
		this(title, invalidNames, showType, null, maxLen, invalidChar, null);
	}

	public NewItemWindow(String title, Collection<String> invalidNames, boolean showType, String defaultName, Integer maxLen, Collection<String> invalidChar, Constraint constraint) {
		super(title, "normal", false);
		setWidth("250px");
		this.showType = showType;
		
		Vlayout vb = new Vlayout();
		vb.setParent(this);
		vb.setWidth("100%");
		
		new Label("Name:").setParent(vb);
		nameTB = new Textbox();
		nameTB.setWidth("100%");
		nameTB.setParent(vb);
		if(defaultName != null){
			nameTB.setValue(defaultName);
		}
		// When invalid characters are given, they win over any custom constraint. The built-in
		// list of forbidden characters is used only when neither invalid characters nor a
		// constraint is supplied.
		if(invalidChar != null){
			nameTB.setConstraint(new NameConstraint(invalidNames, invalidChar, maxLen));
		}
		else if(constraint == null){
			nameTB.setConstraint(new NameConstraint(invalidNames, Arrays.asList(":", "/", "\\", "=", "'", "\""), maxLen));
		}
		else{
			nameTB.setConstraint(constraint);
		}
		
		// Pressing Enter in the box takes the same path as clicking OK.
		nameTB.addEventListener("onOK", new EventListener(){
			@Override
			public void onEvent(Event event) throws Exception {
				okClicked();	
			}});
		
		// The listbox is always created, but it is attached and given a first selection only when
		// the type is shown.
		lb = ManageMetricsWindow.createMetricTypeListbox();
		
		
		if(showType){
			new Label("Type").setParent(vb);
			lb.setSelectedIndex(0);
			lb.setParent(vb);
		}
		
		Hbox hb = new Hbox();
		hb.setStyle("margin-left:auto; margin-right:auto; margin-top:4px; margin-bottom:4px");
		hb.setParent(vb);
		
		Button ok = new Button("OK");
		ok.setWidth("60px");
		ok.setParent(hb);
		Button cancel = new Button("Cancel");
		cancel.setWidth("60px");
		cancel.setParent(hb);
		cancel.addEventListener("onClick", new EventListener(){
			@Override
			public void onEvent(Event event) throws Exception {
				detach();
			}});
		ok.addEventListener("onClick", new EventListener(){
			@Override
			public void onEvent(Event event) throws Exception {
				okClicked();	
			}});
	}

	public void init() {
		init(null);
	}
	
	public void init(String value){
		if(value != null){
			// setRawValue puts the text in without running the constraint; validity is checked
			// only when OK is triggered.
			nameTB.setRawValue(value);
		}
		nameTB.setFocus(true);
	}
	
	private void okClicked() {
		// An invalid name leaves the window open. A valid entry such as "  report " is stored as
		// "report".
		if(!nameTB.isValid()) return;
		setAttribute("name", nameTB.getValue().trim());
		if(showType){
			setAttribute("type", lb.getSelectedItem().getValue());
		}
		detach();
	}
}
