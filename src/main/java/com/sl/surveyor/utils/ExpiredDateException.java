/*
 * Unchecked exception carrying an expiry date that stays null until its setter is called.
 */
package com.sl.surveyor.utils;

import java.util.Date;

public class ExpiredDateException extends RuntimeException {
	private static final long serialVersionUID = -7302596310326737016L;
	
	Date expiryDate;

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
}
