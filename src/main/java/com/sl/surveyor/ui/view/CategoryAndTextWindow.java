/*
 * Dialog that asks the user to pick a category and type a name, then passes both to an Observer.
 * The window cannot be closed from its title bar and starts hidden, so the creator must show it.
 * Pressing Enter in the text box or clicking OK runs the overridable validateTextInput, closes the
 * window and calls update with a map keyed "category" and "text". Cancel just detaches. Subclasses
 * apply their own name rules by overriding the validation.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.report.store.ViewCategory;
import com.sl.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

class CategoryAndTextWindow extends Window {

	public CategoryAndTextWindow(final Object selectedCategory, String title, String textLabel, final Observer o,
			Collection<ViewCategory> availableCats) throws JDOMException {

		super(title, "normal", false);

		this.setVisible(false);
		setWidth("235px");
		setPosition("center");

		Vbox vb = new Vbox();
		vb.setParent(this);

		(new Label("Select the Category:")).setParent(vb);
		final Listbox categoryLB = new Listbox();
		categoryLB.setParent(vb);
		categoryLB.setWidth("216px");
		categoryLB.setRows(1);
		categoryLB.setMold("select");

		// Preselects the item whose category is the same object (==) as selectedCategory. If none
		// matches, the first item is selected.
		for(ViewCategory cat : availableCats) {
			Listitem li = new Listitem(cat.getName(), cat);
			li.setParent(categoryLB);
			if(cat == selectedCategory)
				li.setSelected(true);
		}
		if(categoryLB.getSelectedItem() == null)
			categoryLB.setSelectedIndex(0);

		new Label(textLabel).setParent(vb);
		final Textbox newViewTB = new Textbox();
		newViewTB.setParent(vb);
		newViewTB.setWidth("216px");
		newViewTB.focus();
		newViewTB.setId("textTB");

		// Shared by Enter in the text box and the OK button. Validation runs before detach, so a
		// rejected name leaves the dialog open and shows the error in a message box. Text equal to
		// the chosen category's name closes the dialog without notifying the observer.
		EventListener okListener = new EventListener() {

			public void onEvent(Event event) throws UiException {
				try {
					ViewCategory c = (ViewCategory)categoryLB.getSelectedItem().getValue();
					String text = newViewTB.getValue();
					if(!Utils.equals(text, c.getName())) {
						validateTextInput(c, text);
						detach();

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("category", c);
						map.put("text", text);

						// The observer receives null as the Observable argument, and the data is
						// in the map.
						o.update(null, map);
					}
					else {
						detach();
					}
				}
				catch(Exception e) {
					logger.warn(e.getMessage());
					logger.debug("", e);
					try {
						Messagebox.show("Error: " + e.getMessage(),
								"Surveyor Admin", Messagebox.OK, Messagebox.ERROR);
					}
					catch (Exception e1) {
						logger.warn(e1.getMessage());
						logger.debug("", e1);
					}
				}
			}
		};

		Hbox buttonBox = new Hbox();
		buttonBox.setParent(vb);
		buttonBox.setStyle("margin-left:auto; margin-right:auto; margin-top:4px; margin-bottom:4px");

		Button okButton = new Button("OK");
		okButton.setWidth("60px");
		okButton.setParent(buttonBox);

		Button cancelButton = new Button("Cancel");
		cancelButton.setWidth("60px");
		cancelButton.setParent(buttonBox);

		cancelButton.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) throws UiException {
				detach();
			}
		});

		newViewTB.addEventListener("onOK", okListener);
		okButton.addEventListener("onClick", okListener);
	}

	/**
	 * Base rule: only the listed characters are rejected, and the first one found in list order is
	 * reported, with a tab shown as "<tab>". Empty or blank text passes here.
	 */
	public void validateTextInput(ViewCategory category, String text) throws Exception {
		final String[] invalidNameSpecialChars = {",", "/", ">", "<", ":", "\\", "\"", "?", "|", "*", "\t"};

		for(String s : invalidNameSpecialChars) {
			if(text.contains(s)) {
				if(s.equals("\t"))
					s = "<tab>";
				throw new Exception("Invalid character: " + s);
			}
		}
	}

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(CategoryAndTextWindow.class);

}
