/*
 * Shows a value as a label beside an edit icon and turns it into a textbox with save and cancel
 * icons when clicked. setMode swaps between the two by clearing the box and re-adding the same
 * component instances. Save or Enter runs checkValid. It converts the text with
 * PropertyUtils.toObject according to the type, sends onChange with the converted object, and
 * updates the label. A null value shows a red placeholder that checkValid rejects. Type 24 shows
 * only a read-only label, truncated when long.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.Unavailable;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;

public class LabelEditor extends Hbox {
	private static final String NULL_LABEL = "This is required input.";
	private static final long serialVersionUID = 1L;
	private Label label;
	private Image editImage;
	private Image saveImage;
	private Image cancelImage;
	private Space space;
	private Textbox tb;
	private int type;

	public LabelEditor(String value, int type) {
		this.type = type;
		// type 24: read-only display without editing controls
		if (this.type == 24) {
			space = new Space();
			space.setWidth("40px");
			space.setParent(this);
			if(value == null) {
				label = new Label(NULL_LABEL);
				label.setStyle("color:red; font-style:italic");
			} else if (value.length() > 200) {
				// Values over 200 characters keep their first 199 characters, followed by " ...".
				label = new Label(value.substring(0, 199) + " ...");
			} else {
				label = new Label(value);
			}
			label.setParent(this);
		} else {
			editImage = new Image("/images/Edit 16 n p8.png");
			editImage.setTooltiptext("edit");
			editImage.setStyle("padding:1px");
			if(value == null) {
				label = new Label(NULL_LABEL);
				label.setStyle("color:red; font-style:italic");
			} else {
				label = new Label(value);
			}
			space = new Space();
			space.setWidth("17px");
			// Display mode uses only space, editImage and label, so it can be entered before the
			// edit-mode components are created.
			setMode(false);
	
			saveImage = new Image("/images/Checkbox Checked 16 n p.png");
			saveImage.setTooltiptext("Apply Change");
			saveImage.setWidth("16px");
	
			cancelImage = new Image("/images/Checkbox Crossed 16 n p.png");
			cancelImage.setWidth("16px");
			cancelImage.setTooltiptext("Cancel");
	
			tb = new Textbox();
			tb.setHflex("1");
			tb.setStyle("padding:1px");
			// The "actual" attribute starts as the initial value and is updated on every keystroke
			// by the onChanging listener.
			tb.setAttribute("actual", value);
	
			label.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) throws Exception {
					setMode(true);
					tb.clearErrorMessage();
					// When the placeholder is shown, the textbox starts empty.
					tb.setValue(NULL_LABEL.equals(label.getValue()) ? "" : label.getValue());
				}
			});
	
			saveImage.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) throws Exception {
					checkValid();
					setMode(false);
				}
			});
	
			// Clicking the edit icon is forwarded so it behaves exactly like clicking the label.
			editImage.addForward("onClick", label, "onClick");
	
			tb.addEventListener("onOK", new EventListener() {
				public void onEvent(Event event) throws Exception {
					// On Enter, a successful checkValid switches back to display mode itself; on
					// failure edit mode stays open with the error shown.
					checkValid();
				}
			});
	
			tb.addEventListener("onChanging", new EventListener() {
				public void onEvent(Event event) throws Exception {
					InputEvent ie = (InputEvent) event;
					ie.getTarget().setAttribute("actual", ie.getValue());
				}
			});
	
			cancelImage.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) throws Exception {
					setMode(false);
				}
			});
		}
	}

	public void checkValid() throws WrongValueException {
		//to handle null label
		if(label.getParent() != null && label.getValue().equals(NULL_LABEL)) {
			if (type != 24) {
				setMode(true);
			}
			throw new WrongValueException(type == 24 ? label : tb, NULL_LABEL);
		}
		
		// The textbox is a child only in edit mode, so in display mode a real value passes
		// unchecked.
		if (getChildren().contains(tb)) { // only check it on edit mode
			try {
				// A conversion failure, an Unavailable result or an exception from the onChange
				// handlers all become a WrongValueException on the textbox. The label then keeps
				// its old text.
				Object objval = PropertyUtils.toObject("", type, tb.getValue(), false);
				if (objval instanceof Unavailable) {
					throw new Exception(tb.getValue() + " is not available");
				}
				Events.sendEvent("onChange", this, objval); 
				label.setValue(tb.getValue().trim());
				label.setStyle("default");
				setMode(false);
				
			} catch (Exception e) {
				throw new WrongValueException(tb, e.getMessage());
			}
		}
	}

	private void setMode(boolean editing) {
		// mode == true : edit : display cancel and save icon, text box
		// mode == false : display : display label
		getChildren().clear();
		if (editing) {
			cancelImage.setParent(this);
			saveImage.setParent(this);
			tb.setParent(this);
			// Entering edit mode moves keyboard focus into the textbox.
			tb.setFocus(true);
		} else {
			space.setParent(this);
			editImage.setParent(this);
			label.setParent(this);
		}
	}

}
