/*
 * Event that carries one chat line from one window to another, with subject, text, sender and
 * receiver all fixed when it is built.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.event.Event;

import org.zkoss.zul.Window;

class ChatEvent extends Event<Object> {

	public ChatEvent(String subject, String message, Window from, Window to) {
		this.subject = subject;
		this.message = message;
		this.from = from;
		this.to = to;
	}

	public String getMessage() {
	    return message;
    }
	public Window getSourceWindow() {
	    return from;
    }
	public Window getDestinationWindow() {
	    return to;
    }

	public String getSubject() {
	    return subject;
    }
	private String message;
	private Window from;
	private Window to;
	private String subject;
}
