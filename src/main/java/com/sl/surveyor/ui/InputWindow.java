/*
 * Prompts for one value in a modal window. getResponse builds the window around a caller-supplied
 * input element, waits for it to close, and returns what OK stored under the "value" attribute.
 */
package com.sl.surveyor.ui;

import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.InputElement;

public class InputWindow extends Window {
	private static final String ATTRIBUTE_VALUE = "value";
	private static final long serialVersionUID = 1L;

	public static Object getResponse(String title, String label, final InputElement ib, Page page) {
		InputWindow w = new InputWindow(title, label, ib, page);
		Object response = null;
		try {
			ZKUtils.doModal(w);
			// Cancel closes without setting the attribute, so it yields null, as does an
			// interrupted wait.
			response = w.getAttribute(ATTRIBUTE_VALUE);
		} catch (InterruptedException e) {
			// ignore
		}
		return response;
	}

	private InputWindow(String title, String label, final InputElement ib, Page page) {
		super(title, "normal", false);
		setPage(page);

		Vbox vb = new Vbox();
		vb.setParent(this);
		vb.setHflex("true");
		new Label(label).setParent(vb);
		ib.setParent(vb);
		ib.setWidth("95%");

		Hbox buttonBox = new Hbox();
		buttonBox.setParent(vb);
		Button okB = new Button("OK");
		okB.setParent(buttonBox);
		Button cancelB = new Button("Cancel");
		cancelB.setParent(buttonBox);

		okB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				ib.getText();
				// The raw value is stored before detaching so getResponse can read it once the
				// modal returns.
				InputWindow.this.setAttribute(ATTRIBUTE_VALUE, ib.getRawValue());
				InputWindow.this.detach();
			}
		});
		// Pressing Enter in the input acts like clicking OK.
		ib.addForward("onOK", okB, "onClick");
		cancelB.addForward("onClick", this, "onClose");
	}
}
