/*
 * Carries two flags about the license state, licensed and expired, which stay false until their
 * setters are called.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.event.Event;

public class LicenseEvent extends Event<Object> {

	boolean licensed;
	boolean expired;
	 
	public boolean isLicensed() {
		return licensed;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}	
	
}
