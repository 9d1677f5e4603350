/*
 * Holds one pick list entry: a fixed display name and a value that can be replaced later through
 * setValue.
 */
package com.sl.surveyor.ui;

/**
 * One entry of a pick list as shown in the pick list manager: its display name and its value.
 */
public class EnumRenderData {

	private final String displayName;
	private Object value;

	public EnumRenderData(String displayName, Object value) {
		this.displayName = displayName;
		this.value = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
