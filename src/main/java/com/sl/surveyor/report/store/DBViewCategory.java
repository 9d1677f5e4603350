package com.sl.surveyor.report.store;

/**
 * POJO cover class for view category
 */

public class DBViewCategory extends ViewCategory {
	
	/**
	 * The accessors are package-private, so only classes in this package can read this.
	 */
	private Integer parentId;
	
	DBViewCategory(String name, boolean enabled) {
		super(name, enabled);
	}
	
	Integer getParentId() {
		return parentId;
	}
}
