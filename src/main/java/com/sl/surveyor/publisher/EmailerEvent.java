/*
 * Event that carries a single EmailRecord; the shared parent of the emailer's success and failure
 * events.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

public class EmailerEvent extends Event<EmailRecord> {
	public EmailerEvent(EmailRecord er) {
		super(er);
	}
}
