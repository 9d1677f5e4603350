/*
 * Shows a window with one name textbox and OK and Cancel buttons, and returns the entered name
 * through the window's own "name" attribute. The textbox carries a NameConstraint built from the
 * caller's taken names, length limit and forbidden characters. OK, or Enter in the box, validates
 * the text. Only when it is valid does the window store the trimmed text and detach itself. Cancel
 * detaches without setting the attribute, so a caller can tell a confirmed name from a cancel by
 * whether "name" is set; init puts focus in the box.
 */
package com.sl.surveyor.ui;

import java.util.Arrays;
import java.util.Collection;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class NameWindow extends Window {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default forbidden substrings, used whenever a constructor gets a null character collection;
	 * it is public and static, so reassigning it changes every window built afterwards.
	 */
	public static Collection<String> invalidChars = Arrays.asList(":", "/", "\\", "=", ";", ",", "'", "\t", "\"", ">", "<", "?", "|", "*");
	
	private Textbox nameTB;

	/**
	 * Constructor
	 * 
	 * @param title   The title for the window
	 * @param invalidNames Collection of strings, which are not allowed as names
	 * @param maxLen  Maximum length of the name, or null for no limit
	 */
	public NameWindow(String title, Collection<String> invalidNames, Integer maxLen) {
		this(title, invalidNames, null, maxLen, null);
	}

	public NameWindow(String title, Collection<String> invalidNames) {
		this(title, invalidNames, null, null, null);
	}

	public NameWindow(String title, Collection<String> invalidNames, Integer maxLen, Collection<String> invalidChar) {
		this(title, invalidNames, null, maxLen, invalidChar);
	}

	/**
	 * The shorter constructors all end up here with null for what they omit; a null maxLen means
	 * no length limit and a null invalidChar falls back to the default list.
	 */
	public NameWindow(String title, Collection<String> invalidNames, String defaultName, Integer maxLen, Collection<String> invalidChar) {
		super(title, "normal", false);
		setWidth("250px");

		// Name
		Vbox vb = new Vbox();
		vb.setParent(this);
		vb.setHflex("true");
		new Label("Name:").setParent(vb);
		nameTB = new Textbox();
		nameTB.setParent(vb);
		nameTB.setHflex("true");
		if (defaultName!=null)
			nameTB.setValue(defaultName);
		if (invalidChar!=null)
			nameTB.setConstraint(new NameConstraint(invalidNames, invalidChar, maxLen));
		else
			nameTB.setConstraint(new NameConstraint(invalidNames, NameWindow.invalidChars, maxLen));
		// Enter in the textbox takes the same path as the OK button.
		nameTB.addEventListener("onOK", new EventListener(){public void onEvent(Event event) throws Exception{okClicked();}});

		// Buttons
		new Separator().setParent(vb);
		Hbox hb = new Hbox();
		hb.setParent(vb);
		hb.setStyle("margin-left:auto; margin-right:auto; margin-top:0px; margin-bottom:0px");
		Button ok = new Button("OK");
		ok.setWidth("60px");
		ok.setParent(hb);
		Button cancel = new Button("Cancel");
		cancel.setWidth("60px");
		cancel.setParent(hb);
		cancel.addEventListener("onClick", new EventListener(){public void onEvent(Event event) throws Exception{detach();}});
		ok.addEventListener("onClick", new EventListener(){public void onEvent(Event event) throws Exception{okClicked();}});
	}	

	public void init() {
		nameTB.setFocus(true);
	}
	
	private void okClicked() {
		// isValid runs the NameConstraint; on failure the window stays open and no name is stored.
		if (!nameTB.isValid())
			return;
		// The trimmed value is stored, matching exactly what the constraint checked.
		setAttribute("name", nameTB.getValue().trim());
		detach();
	}
}
