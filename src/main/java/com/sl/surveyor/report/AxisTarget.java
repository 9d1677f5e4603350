/*
 * Describes a labelled range band on an axis: lower and upper bounds, a label, a color name that
 * ColorUtils resolves on every getColor call, an alpha, a font size and a horizontal alignment
 * that is mapped to JFreeChart text and rectangle anchors.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.utils.ColorUtils;

import java.awt.Color;

import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class AxisTarget {
	/**
	 * Every constructor assigns min and max, so these initial values are replaced during
	 * construction.
	 */
	private double min = 100.0;
	private double max = 80.0;
	private String label = "";
	private String color = "yellow";
	private float alpha = 0.4f;
	
	private String align = "left";
	private String valign = "center";
	
	private float fontSize = 9.0f;
	
	/**
	 * Converts both bounds with doubleValue, so a null argument throws NullPointerException.
	 */
	public AxisTarget(Number _min,Number _max) {
		this.min = _min.doubleValue();
		this.max = _max.doubleValue();
	}

	public AxisTarget(double _min,double _max) {
		this.min = _min;
		this.max = _max;
	}

	public AxisTarget(double _min,double _max,String _label) {
		this.min = _min;
		this.max = _max;
		this.label = _label;
	}

	public AxisTarget(double _min,double _max,String _label,String _color) {
		this.min = _min;
		this.max = _max;
		this.label = _label;
		this.color = _color;
	}

	public Color getColor() {
		return ColorUtils.get(color);
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public double getMax() {
		return max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public double getMin() {
		return min;
	}

	public void setMin(double min) {
		this.min = min;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	/**
	 * Reads the horizontal alignment: only "right" gives CENTER_RIGHT, so "center" gives
	 * CENTER_LEFT here, although getAlignment maps it to RectangleAnchor.CENTER.
	 */
	public TextAnchor getVerticalAlignment() {
		if (this.align.equals("right")) {
			return TextAnchor.CENTER_RIGHT;
		} else {
			return TextAnchor.CENTER_LEFT;
		}
	}

	public RectangleAnchor getAlignment() {
		if (this.align.equals("right")) {
			return RectangleAnchor.RIGHT;
		} else if (this.align.equals("center")) {
			return RectangleAnchor.CENTER;
		} else {
			return RectangleAnchor.LEFT;
		}
	}

	public void setVerticalAlignment(String valign) {
		this.valign = valign.toLowerCase();
	}

	public void setAlignment(String align) {
		// Lower-casing lets "RIGHT" or "Center" match the comparisons in getAlignment and
		// getVerticalAlignment; a null argument throws NullPointerException.
		this.align = align.toLowerCase();
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}
	
	
	
}
