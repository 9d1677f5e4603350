/*
 * A closable, centred, 450px-wide window for asking another window to hand over a view's lock. It
 * shows an optional note and a two-row text box with a Send Request button. Pressing Enter in the
 * box and clicking the button both call send(). send() builds a REQUEST LockEvent, hands it to
 * Events.throwEventAsynch and detaches the window. show() only moves focus to the text box, so the
 * caller still has to attach the window.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.store.ViewInfo;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Window for sending a lock transfer request, with an accompanying message
 */
class LockRequestWindow extends Window {

	private static final long serialVersionUID = 4663417510412847657L;
	private Textbox messageTB;
	private Window thisWindow;
	private Window otherWindow;
	private ViewInfo view;

	/**
	 * thisWindow becomes the event's sender and otherWindow its recipient.
	 */
	public LockRequestWindow(String subject, String note, ViewInfo v, Window thisWindow, Window otherWindow) {
		super(subject, "normal", true);

		this.thisWindow = thisWindow;
		this.otherWindow = otherWindow;
		this.view = v;

		setPosition("center");
		setWidth("450px");

		Vbox vb = new Vbox();
		vb.setParent(this);
		vb.setWidth("100%");

		// With a null note no label is added, and the text box row sits at the top.
		if (note != null) {
			Label label = new Label(note);
			label.setStyle("font-size:smaller");
			label.setHeight("50px");
			label.setWidth("100%");
			label.setParent(vb);
		}

		Hbox hb = new Hbox();
		hb.setParent(vb);

		// One shared listener makes Enter in the text box behave exactly like the button.
		EventListener el = new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				send();
			}
		};
		messageTB = new Textbox();
		messageTB.setWidth("300px");
		messageTB.setParent(hb);
		messageTB.setMultiline(true);
		messageTB.setRows(2);
		messageTB.addEventListener("onOK", el);

		Button sendB = new Button("Send Request");
		sendB.setParent(hb);
		sendB.setHeight("50px");
		sendB.setWidth("120px");
		sendB.addEventListener("onClick", el);
	}

	protected void send() {
		// The trimmed text is sent as is, so an empty box gives an empty string, not null.
		String msg = messageTB.getValue().trim();
		LockEvent e = LockEvent.getRequest(thisWindow, otherWindow, msg, view);
		Events.throwEventAsynch(e);
		// The window detaches itself once the event is handed off, so a second click cannot send
		// again.
		this.detach();
	}
	
	public void show() {
		messageTB.focus();
	}
}
