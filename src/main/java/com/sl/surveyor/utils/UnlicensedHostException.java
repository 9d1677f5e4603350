/*
 * Unchecked exception raised for an unlicensed host, created with or without a message.
 */
package com.sl.surveyor.utils;

public class UnlicensedHostException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnlicensedHostException() {
		super();
	}
	
	public UnlicensedHostException(String message) {
		super(message);
	}
}
