/*
 * Holds chart drawing options (plot color, shape and line visibility, shape size, line width and
 * dash pattern) on top of the colors inherited from CommonStyle. Values go in and out through a
 * String-keyed map. putIntoMap writes every key, nulls included. setFromMap reads the keys back
 * through the setters, so the shape size check and the line pattern copy apply on that path too.
 */
package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChartStyle extends CommonStyle {
	private String plotColor;
	private Boolean showShapes;
	private Boolean showLines;
	private Double shapeSize;
	private Boolean drawSeriesLineAsPath;
	private Number lineWidth;
	private List<? extends Number> linePattern;

	public ChartStyle() {
	}

	/**
	 * Copies every field except the foreground color, which is reset to null after super copies
	 * it; the line pattern goes through setLinePattern so the copy gets its own list.
	 */
	public ChartStyle(final ChartStyle cs) {
		super(cs);
		this.setFgColor(null);
		this.plotColor = cs.plotColor;
		this.showShapes = cs.showShapes;
		this.showLines = cs.showLines;
		this.shapeSize = cs.shapeSize;
		this.drawSeriesLineAsPath = cs.drawSeriesLineAsPath;
		this.lineWidth = cs.lineWidth;
		this.setLinePattern(cs.linePattern);
	}
	
	public String getPlotColor() {
		return plotColor;
	}

	public void setPlotColor(String plotColor) {
		this.plotColor = plotColor;
	}

	public Boolean getShowShapes() {
		return showShapes;
	}

	public Boolean getShowLines() {
		return showLines;
	}

	public Double getShapeSize() {
		return shapeSize;
	}

	public void setShowShapes(Boolean showShapes) {
		this.showShapes = showShapes;
	}

	public void setShowLines(Boolean showLines) {
		this.showLines = showLines;
	}

	/**
	 * Accepts a String or a Number and stores it only if it lies in (0, 4]; otherwise the previous
	 * size, null included, is kept. For example "2.5" stores 2.5, while "abc" leaves the sentinel
	 * -1.0 and 5 exceeds the cap, so both are ignored.
	 */
	public void setShapeSize(Object shapeSize) {
		double size = -1.0;
		if(shapeSize instanceof String) {
			try {
				size = Double.valueOf((String)shapeSize);
			}
			catch (Exception x) {
				//Swallow, the size of this shape is unknown
			}
		}
		else if (shapeSize instanceof Number) {
			size = ((Number)shapeSize).doubleValue();
		}
		
		if (size > 0.0 && size <= 4.0) {
			this.shapeSize = size;
		}
	}

	public Boolean getDrawSeriesLineAsPath() {
		return drawSeriesLineAsPath;
	}

	public void setDrawSeriesLineAsPath(Boolean drawSeriesLineAsPath) {
		this.drawSeriesLineAsPath = drawSeriesLineAsPath;
	}

	public Number getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(Number lineWidth) {
		this.lineWidth = lineWidth;
	}

	public List<? extends Number> getLinePattern() {
		return linePattern;
	}

	/**
	 * A non-null list is copied, so later changes to the caller's list do not reach this style;
	 * null clears the pattern.
	 */
	public final void setLinePattern(List<? extends Number> linePattern) {
		if (linePattern != null) {
			this.linePattern = new ArrayList<Number>(linePattern);
		}
		else {
			this.linePattern = linePattern;
		}
		
	}

	/**
	 * Blank only when the common colors and all chart fields are unset.
	 */
	@Override
	public boolean isBlank() {
		return super.isBlank() &&
		     plotColor == null && showShapes == null && showLines == null && shapeSize == null &&
		     drawSeriesLineAsPath == null && lineWidth == null &&
		     linePattern == null;
	}
	
	@Override
	public void putIntoMap(final Map<String,Object> map) {
		super.putIntoMap(map);
		map.put("plotColor", plotColor);
		map.put("showShapes", showShapes);
		map.put("showLines", showLines);
		map.put("shapeSize", shapeSize);
		
		map.put("drawSeriesLineAsPath", drawSeriesLineAsPath);
		map.put("lineWidth", lineWidth);
		// A fresh copy is put so whoever reads the map cannot change this style's list through it.
		if (linePattern != null) {
			map.put("linePattern", new ArrayList<Number>(linePattern));
		}
		else {
			map.put("linePattern", null);
		}
	}

	@Override
	public void setFromMap(Map<String, Object> map) {
		// Values are cast directly, so a wrong type, e.g. a String under "showShapes", throws
		// ClassCastException; missing keys set fields to null, except shapeSize, which then keeps
		// its current value.
		super.setFromMap(map);
		setPlotColor((String)map.get("plotColor"));
		setShowShapes((Boolean)map.get("showShapes"));
		setShowLines((Boolean)map.get("showLines"));
		setShapeSize(map.get("shapeSize"));
		setDrawSeriesLineAsPath((Boolean)map.get("drawSeriesLineAsPath"));
		setLineWidth((Number)map.get("lineWidth"));
		setLinePattern((List<? extends Number>)map.get("linePattern"));
	}
	
	@Override
	public String toString() {
		return "ChartStyle ["
				+ super.toString()
				+ (this.plotColor != null ?	"plotColor=" + plotColor + ", " : "")
				+ (this.showShapes != null ? "showShapes=" + showShapes + ", " : "")
				+ (this.showLines != null ? "showLines=" + showLines + ", " : "")
				+ (this.shapeSize != null ? "shapeSize=" + shapeSize + ", " : "")
				+ (this.drawSeriesLineAsPath != null ? "drawSeriesLineAsPath=" + drawSeriesLineAsPath + ", " : "")
				+ (this.lineWidth != null ? "lineWidth=" + lineWidth + ", "	: "")
				+ (this.linePattern != null ? "linePattern=" + linePattern : "") + "]";
	}
}
