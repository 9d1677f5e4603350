/*
 * Describes one value axis of a chart: the function supplying its data, its rendering type, scale
 * limits, tick override, label, a list of target bands and a free-form Properties bag.
 * AnChart.setInputs creates one per non-annotation input and sets only the input, so every other
 * setting starts at the defaults declared here. Scaling is controlled by the public flags together
 * with min, max and tick, and setMin also turns auto scaling off.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 
 * This class represents an axis. A chart can have multiple axes.
 *
 */
public class AxisProperties {
	
	public static final String TYPE_LINE = "line";
	public static final String TYPE_BAR = "bar";
	public static final String TYPE_STACKED_BAR = "stacked-bar";
	public static final String TYPE_AREA = "area";
	public static final String TYPE_STACKED_AREA = "stacked-area";
	public static final String TYPE_SCATTER = "scatter";
	public static final String TYPE_CORRELATION = "correlation";
	public static final String TYPE_MIN_MAX_AVERAGE = "min-max-average";
	public static final String TYPE_SPARKLINE = "sparkline";
	public static final String TYPE_3D_BAR = "3dbar";
	public static final String TYPE_3D_STACKED_BAR = "3dstacked-bar";
	
	/**
	 * Starts true and is cleared by setMin; no setter turns it back on, though the field is public
	 * and can be written directly.
	 */
	public boolean auto_scale = true;
	public boolean lower_bound = true;
	public boolean data_scale = false;
	private double min = 0;
	/**
	 * Unlike setMin, setMax leaves auto_scale unchanged.
	 */
	private double max = Double.MAX_VALUE;
	private double tick = -1; //by default -1 which means no override
	private String label;
	private String type = AxisProperties.TYPE_LINE;
	private boolean stacked = true;
	private Properties otherProperties = new Properties();
	private List<AxisTarget> targets = new ArrayList<AxisTarget>();

	private Function input;		// The function that's used for the raw data to process
	/**
	 * Not initialised, so a new axis reports false from isVisible until setVisible(true) is
	 * called.
	 */
	private boolean visible;
	private String itemName = "$data.name";

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isStacked() {
		return stacked;
	}

	public void setStacked(boolean stacked) {
		this.stacked = stacked;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	public double getTick() {
		return this.tick;
	}
	
	public void setLowerbound(boolean lb) {
		this.lower_bound = lb;
	}

	public boolean hasLowerbound() {
		return this.lower_bound;
	}
	
	public void setTick(double val) {
		this.tick = val;
	}
	
	public Properties getOtherProperties() {
		return otherProperties;
	}
	
	/**
	 * Raw list type: setTargets replaces the whole list with whatever it is given, so its elements
	 * are not checked to be AxisTarget.
	 */
	public List getTargets() {
		return targets;
	}

	public void setTargets(List targets) {
		this.targets = targets;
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
		// Any call disables auto scaling, even setMin(0), which keeps the default minimum.
		this.auto_scale = false;
		this.min = min;
	}

	public boolean autoScale() {
		return this.auto_scale;
	}

	public Function getInput() {
		return input;
	}

	public void setInput(Function input) {
		this.input = input;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public boolean isDataScale() {
		return this.data_scale;
	}
	
	public void setDataScale(boolean dataScale) {
		this.data_scale = dataScale;
	}
	
}
