/*
 * Checked exception carrying only a reason message for a rejected key.
 */
package com.sl.surveyor.utils;

public class InvalidKeyException extends Exception {

	private static final long serialVersionUID = -6894282654216422040L;

	public InvalidKeyException(String reason) {
		super(reason);
	}
}
