/*
 * Event carrying either a single EventMessage or a request and its response. msg2 stays null in
 * the single-message form, and setSource sets the inherited source.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.event.Event;
import com.sl.surveyor.log.EventMessage;

public class MQMessageEvent extends Event<Object>{

	public EventMessage msg1;
	public EventMessage msg2;

	public MQMessageEvent(EventMessage event){
		msg1=event;
	}

	public MQMessageEvent(EventMessage request,EventMessage response){
		msg1=request;
		msg2=response;
	}
	//setter
	public void setSource(Object s) {
		source=s;
	}

}
