/*
 * Checked exception carrying a status string alongside the error text, which is kept both as the
 * exception message and in the error field; messages starts null and the constructor does not set
 * it.
 */
package com.sl.surveyor.pdr;

import java.util.List;

public class DataServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataServiceException(String status, String errorMsg) {
		super(errorMsg);
		this.status = status;
		error = errorMsg;
	}

	String status;
	List<String> messages = null;
	String error = null;
}
