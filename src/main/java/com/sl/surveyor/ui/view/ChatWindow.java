/*
 * Modal chat dialog. Typed text is posted asynchronously as a ChatEvent that carries this window's
 * title as the subject and both endpoint windows. Incoming lines are added through addMessage, and
 * the Enter key and the Send button share one listener.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.event.Events;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

class ChatWindow extends Window {

	public ChatWindow(String subject, String note, final Window thisWindow, final Window otherWindow) {
	    super(subject, "normal", true);
	    this.thisWindow = thisWindow;
	    this.otherWindow = otherWindow;
        setPosition("center");
	    setWidth("450px");

		Vbox vb = new Vbox();
		vb.setParent(this);
		vb.setWidth("100%");

		// The message area is 300px high, or 250px when the 50px note banner is shown above it.
		int messagesHeight = 300;
		if(note != null) {
			Label label = new Label(note);
			label.setStyle("font-size:smaller; color:white; background-color:darkblue");
			label.setHeight("50px");
			label.setParent(vb);
			messagesHeight = 250;
		}
		messagesDiv = new Div();
		messagesDiv.setWidth("100%");
		messagesDiv.setParent(vb);
		messagesDiv.setStyle("height: " + messagesHeight + "px; overflow:auto; background-color: AliceBlue");

		messagesVB = new Vbox();
		messagesVB.setStyle("background-color: AliceBlue");
		messagesVB.setParent(messagesDiv);

		Hbox hb = new Hbox();
		hb.setParent(vb);

		EventListener el = new EventListener() {
		      public void onEvent(Event ev) throws Exception {
		    	  send();
		      }
		};
		messageTB = new Textbox();
		messageTB.setWidth("350px");
		messageTB.setParent(hb);
		messageTB.addEventListener("onOK", el);

		Vbox buttonBox = new Vbox();
		buttonBox.setParent(hb);

		Button sendB = new Button("Send");
		sendB.setParent(hb);
		sendB.addEventListener("onClick", el);
	}

	protected void send() {
		// Blank input is ignored and left in the box. The trimmed value is only used for this
		// check, and the event carries the untrimmed text.
		String msg = messageTB.getValue().trim();
		if(msg.length() > 0) {
			ChatEvent ce = new ChatEvent(getTitle(), messageTB.getText(), thisWindow, otherWindow);
			// The box is cleared only after the event has been posted.
			Events.throwEventAsynch(ce);
			messageTB.setValue("");
		}
    }

	/**
	 * Each line is prefixed with the sender window's UUID and added as a new label at the bottom,
	 * with no limit on how many are kept.
	 */
	public void addMessage(Window from, String msg) {
		Label message = new Label();
		message.setValue((from.getUuid() + ":" + msg));
		message.setParent(messagesVB);
	}

	private Div messagesDiv;
	private Vbox messagesVB;
	private Textbox messageTB;
	private Window thisWindow;
	private Window otherWindow;

	private static final long serialVersionUID = 4663417510412846657L;
}
