/*
 * A window for answering a lock-transfer request. It shows the requester's message, a text box and
 * buttons labelled Save, Revert and Reject. Any button click, or Enter in the text box, goes to
 * processClick, and Enter counts as Save. processClick puts the button label under "action", the
 * view under "view" and the trimmed message under "message" into a map. It passes the map to the
 * Observer given through setActionHandler, then detaches. The handler therefore has to be set
 * before the user responds.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.report.store.ViewInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Window for responding to a lock transfer request, with an accompanying message
 */
class LockResponseWindow extends Window {
	
	/**
	 * These strings are both the button labels and the "action" values the handler receives, so
	 * the handler can compare against them.
	 */
	public static final String REJECT = "Reject";
	public static final String SAVE = "Save";
	public static final String REVERT = "Revert";

	private static final long serialVersionUID = 4663417510412847657L;
	private Textbox messageTB;
	private Window thisWindow;
	private Window requestor;
	private ViewInfo view;
	private Observer actionHandler;

	/**
	 * The parameter order differs from LockRequestWindow: the requester comes before thisWindow.
	 */
	public LockResponseWindow(String subject, String requestMsg, ViewInfo v, Window requestor, Window thisWindow) {
		super(subject, "normal", true);

		this.thisWindow = thisWindow;
		this.requestor = requestor;
		this.view = v;

		setPosition("center");
		setWidth("450px");

		Vbox vb = new Vbox();
		vb.setParent(this);
		vb.setWidth("100%");

		if (requestMsg != null) {
			Label label = new Label(requestMsg);
			label.setStyle("font-size:smaller");
			label.setHeight("50px");
			label.setWidth("100%");
			label.setParent(vb);
		}

		Hbox hb = new Hbox();
		hb.setParent(vb);

		// saveB is created before the listener so the listener can capture it as the default for
		// Enter.
		final Button saveB = new Button(SAVE);

		EventListener el = new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				// For Enter the event target is the text box, not a Button, so the click is
				// treated as Save.
				processClick(event.getTarget() instanceof Button ? (Button)event.getTarget() : saveB);
			}
		};
		
		messageTB = new Textbox();
		messageTB.setWidth("300px");
		messageTB.setParent(hb);
		messageTB.setMultiline(true);
		messageTB.setRows(2);
		messageTB.addEventListener("onOK", el);

		Vbox buttonBox = new Vbox();
		buttonBox.setParent(hb);
		
		saveB.setParent(buttonBox);
		
		Button revertB = new Button(REVERT);
		revertB.setParent(buttonBox);

		Button rejectB = new Button(REJECT);
		rejectB.setParent(buttonBox);
		
		saveB.setWidth("100px");
		revertB.setWidth("100px");
		rejectB.setWidth("100px");
		saveB.addEventListener("onClick", el);
		rejectB.addEventListener("onClick", el);
		revertB.addEventListener("onClick", el);
	}

	protected void processClick(Button b) {
		String msg = messageTB.getValue().trim();
		// A blank or whitespace-only message is passed on as null.
		if (msg.length()==0) {
			msg = null;
		}
		Map<String, Object> response = new HashMap<String, Object>();
		// The action is taken from the label, so relabelling a button changes the value the
		// handler sees.
		response.put("action", b.getLabel());
		response.put("view", view);
		response.put("message", msg);
		
		// The Observable argument is null; the handler gets only the map.
		actionHandler.update(null, response);
		this.detach();
	}

	public Observer getActionHandler() {
		return actionHandler;
	}

	public void setActionHandler(Observer actionHandler) {
		this.actionHandler = actionHandler;
	}

	public void show() {
		messageTB.focus();
	}

	/**
	 * Returns the requester window stored by the constructor; nothing in this class reads it.
	 */
	public Window getRequestor() {
		return requestor;
	}

}
