/*
 * Four independent flags saying which kinds of content (user properties, modules, groups, views)
 * an update package covers. All start false and can be set one by one, all at once, or copied from
 * another instance. atLeastOnePackageType reports whether any of them is set.
 */
package com.sl.surveyor.pdr;

public class ServiceHandlerPackageType {

	private boolean userPropertiesPackage = false;
	private boolean modulesPackage = false;
	private boolean groupsPackage = false;
	private boolean viewsPackage = false;
	
	/**
	 * The flags are copied as primitive booleans, so later changes to either object do not affect
	 * the other.
	 */
	public ServiceHandlerPackageType(ServiceHandlerPackageType serviceHandlerPackageType) {
		this.userPropertiesPackage = serviceHandlerPackageType.isUserPropertiesPackage();
		this.modulesPackage = serviceHandlerPackageType.isModulesPackage();
		this.groupsPackage = serviceHandlerPackageType.isGroupsPackage();
		this.viewsPackage = serviceHandlerPackageType.isViewsPackage();
	}

	public ServiceHandlerPackageType() {
	}

	/**
	 * True when any one of the four flags is set; false for a new instance or after setAllAsFalse.
	 */
	public boolean atLeastOnePackageType()
	{
		if(isUserPropertiesPackage() || isModulesPackage() || isGroupsPackage() || isViewsPackage()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isUserPropertiesPackage() {
		return userPropertiesPackage;
	}
	
	public void setAllAsTrue() {
		userPropertiesPackage = true;
		modulesPackage = true;
		groupsPackage = true;
		viewsPackage = true;
	}

	public void setAllAsFalse() {
		userPropertiesPackage = false;
		modulesPackage = false;
		groupsPackage = false;
		viewsPackage = false;
	}
	
	public void setUserPropertiesPackage(boolean userPropertiesPackage) {
		this.userPropertiesPackage = userPropertiesPackage;
	}

	public boolean isModulesPackage() {
		return modulesPackage;
	}

	public void setModulesPackage(boolean modulesPackage) {
		this.modulesPackage = modulesPackage;
	}

	public boolean isGroupsPackage() {
		return groupsPackage;
	}

	public void setGroupsPackage(boolean groupsPackage) {
		this.groupsPackage = groupsPackage;
	}

	public boolean isViewsPackage() {
		return viewsPackage;
	}

	public void setViewsPackage(boolean viewsPackage) {
		this.viewsPackage = viewsPackage;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() 
				+ ": userPropertiesPackage=" + userPropertiesPackage
				+ ", modulesPackage=" + modulesPackage
				+ ", groupsPackage=" + groupsPackage
				+ ", viewsPackage=" + viewsPackage;
	}
}
