/*
 * Emailer raises this when a previously failed, stored message is finally sent.
 */
package com.sl.surveyor.publisher;

public class EmailerSuccessEvent extends EmailerEvent {
	public EmailerSuccessEvent(EmailRecord er) {
		super(er);
	}
}
