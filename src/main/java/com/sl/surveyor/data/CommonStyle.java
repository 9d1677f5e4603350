/*
 * Base for style objects that hold a background and a foreground color as strings, with map
 * writing and reading that subclasses extend by calling super first.
 */
package com.sl.surveyor.data;

import java.util.Map;

public abstract class CommonStyle {
	private String bgColor;
	private String fgColor;
	
	public CommonStyle() {
	}
	
	public CommonStyle(final CommonStyle cs) {
		this.bgColor = cs.bgColor;
		this.fgColor = cs.fgColor;
	}

	public boolean isBlank() {
		return bgColor == null && fgColor == null;
	}
	
	/**
	 * Both keys are written even when null, so the map always contains them.
	 */
	public void putIntoMap(final Map<String,Object> map) {
		map.put("bgColor", bgColor);
		map.put("fgColor", fgColor);
	}
	
	public void setFromMap(final Map<String,Object> map) {
		this.bgColor = (String)map.get("bgColor");
		this.fgColor = (String)map.get("fgColor");
		
		//If the 'fgColor' was not found use 'color' just in case an old format occurs
		if (this.fgColor == null) {
			this.fgColor = (String)map.get("color");
		}
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getFgColor() {
		return fgColor;
	}

	public void setFgColor(String fgColor) {
		this.fgColor = fgColor;
	}
	
	@Override
	public String toString() {
		return (this.bgColor != null ? "bgColor=" + bgColor + ", " : "") +
		       (this.fgColor != null ? "fgColor=" + fgColor + ", " : ""); 
	}
}
