package com.sl.surveyor.utils;

/**
 * This exception is thrown when a user tries to access a section of the application
 * for which you have not purchased a license.
 * 
 */
public class UnlicensedException extends RuntimeException {

	private static final long serialVersionUID = 1950048077678948616L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public UnlicensedException(String msg) {
		super(msg);
	}
}
