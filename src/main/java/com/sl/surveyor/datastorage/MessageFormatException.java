/*
 * A checked exception for a data-service request with wrong parameters, carrying the reply status
 * and error text.
 */
package com.sl.surveyor.datastorage;

import java.util.List;

/**
 * A data-service request whose params are wrong. Carries the reply status, the error text and
 * optional detail messages.
 */
public class MessageFormatException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String status;
	private final String error;
	private List<String> messages;

	public MessageFormatException(String status, String error) {
		// The error is also the detail message, so getMessage and getError return the same text.
		super(error);
		this.status = status;
		this.error = error;
	}

	public String getStatus() {
		return status;
	}

	public String getError() {
		return error;
	}

	public List<String> getMessages() {
		return messages;
	}
}
