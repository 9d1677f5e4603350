/*
 * Records one update package: its type, a UTC date that defaults to creation time, and whether it
 * has been applied.
 */
package com.sl.surveyor.pdr;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ServiceHandlerPackage {

	private DateTime date = new DateTime(DateTimeZone.UTC);
	private boolean applied = false;
	private ServiceHandlerPackageType serviceHandlerPackageType;
	
	public ServiceHandlerPackage(ServiceHandlerPackageType serviceHandlerPackageType) {
		this.serviceHandlerPackageType = serviceHandlerPackageType;
	}

	/**
	 * There is no setter back to false, so once applied a package stays applied.
	 */
	public void setApplied() {
		this.applied = true;
	}
	
	public boolean isApplied() {
		return this.applied;
	}
	
	public DateTime getDate() {
		return this.date;
	}
	
	public void setDate(DateTime date) {
		this.date = date;
	}
	
	public ServiceHandlerPackageType getServiceHandlerPackageType() {
		return serviceHandlerPackageType;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() 
				+ ": date=" + date
				+ ", applied=" + applied;
	}
}
