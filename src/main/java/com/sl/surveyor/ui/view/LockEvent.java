/*
 * Carries a lock-transfer message between two windows: one of three actions (request, accept or
 * decline), the sending and receiving windows, a text message, the view concerned and the current
 * user's name. The three static factories each delegate to getEvent. Fields have getters but no
 * setters, so an event built by the factories keeps its values.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.ZKUtils;

import org.zkoss.zul.Window;

class LockEvent extends Event<Object> {

	public enum Action {
		REQUEST,ACCEPT,DECLINE
	};

	private Window from;
	private Window to;

	//The action being performed
	private Action action;

	//The associated message
	private String message;
	private ViewInfo view;
	private String user;

	public static LockEvent getRequest(Window from, Window to, String msg, ViewInfo v) {
		return getEvent(from, to,msg, Action.REQUEST, v);
	}

	public static LockEvent getAccept(Window from, Window to, String msg, ViewInfo v) {
		return getEvent(from, to, msg, Action.ACCEPT, v);
	}

	public static LockEvent getDecline(Window from, Window to, String msg, ViewInfo v) {
		return getEvent(from, to,msg, Action.DECLINE, v);
	}

	private static LockEvent getEvent(Window from, Window to, String msg, Action a, ViewInfo v) {
		LockEvent le = new LockEvent();

		// The user name is read from ZKUtils when the event is built; callers do not pass it in.
		le.user = ZKUtils.getUserName();
		le.action = a;
		le.from = from;
		le.to = to;
		le.message = msg;
		le.view = v;
		return le;
	}

	public Window getFrom() {
		return from;
	}

	public Window getTo() {
		return to;
	}

	public Action getAction() {
		return action;
	}

	public String getMessage() {
		return message;
	}

	public ViewInfo getView() {
		return view;
	}

	public String getUser() {
		return user;
	}

	@Override
	public String toString() {
		// Produces text such as "LockEvent: REQUEST for Sales : please release" from the action,
		// the view name and the message.
		return "LockEvent: "+action.toString()+" for "+view.getName()+" : "+getMessage();
	}
}
