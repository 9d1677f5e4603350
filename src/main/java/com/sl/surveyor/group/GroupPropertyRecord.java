package com.sl.surveyor.group;

/**
 * A row of group_properties: the value (as text) of one property definition for one group.
 */
public class GroupPropertyRecord {
	private Integer id;
	private int groupId;
	private int propertyId;
	private String propertyValue;

	GroupPropertyRecord() {
	}

	public GroupPropertyRecord(int groupId, int propertyId, String propertyValue) {
		this.groupId = groupId;
		this.propertyId = propertyId;
		this.propertyValue = propertyValue;
	}

	public Integer getId() {
		return id;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getPropertyId() {
		return propertyId;
	}

	public String getPropertyValue() {
		return propertyValue;
	}
}
