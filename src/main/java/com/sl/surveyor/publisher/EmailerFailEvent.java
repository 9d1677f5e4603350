/*
 * Emailer raises this when a new message fails to send and has been saved to disk.
 */
package com.sl.surveyor.publisher;

public class EmailerFailEvent extends EmailerEvent {
	public EmailerFailEvent(EmailRecord er) {
		super(er);
	}
}
