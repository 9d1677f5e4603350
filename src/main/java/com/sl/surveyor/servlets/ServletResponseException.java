/*
 * Unchecked exception that carries an HTTP status code along with its message. The constructors
 * without a code default to 500, so getErrorCode returns 500 for them.
 */
package com.sl.surveyor.servlets;

public class ServletResponseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private int errorCode;

	public ServletResponseException(final String message) {
		this(500, message);
	}
	
	public ServletResponseException(final String message, final Throwable cause) {
		this(500, message, cause);
	}

	public ServletResponseException(final int errorCode, final String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ServletResponseException(final int errorCode, final String message, final Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
