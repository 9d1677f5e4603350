/*
 * Extends ViewInfo with three package-private accessor pairs that hold a category id, a body
 * string and a required-properties string; the fields carry no checks or defaults.
 */
package com.sl.surveyor.report.store;

/**
 * POJO cover class for view info
 */

public class DBViewInfo extends ViewInfo {
		
	private Integer categoryId;
	private String body;
	private String requiredPropsStr;
	
	Integer getCategoryId() {
		return categoryId;
	}

	void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	String getBody() {
		return body;
	}
	void setBody(String body) {
		this.body = body;
	}
	
	String getRequiredPropsStr() {
		return requiredPropsStr;
	}
	
	void setRequiredPropsStr(String requiredPropsStr) {
		this.requiredPropsStr = requiredPropsStr;
	}

}
