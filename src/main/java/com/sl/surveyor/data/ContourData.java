/*
 * Wraps a JFreeChart DefaultContourDataset with a start and end date, x/y/z value arrays and a
 * period type that defaults to "hours". size counts the items of the dataset's first series,
 * getRowCount returns 1, and toTable yields a TableData built from only the name. An "inverted"
 * flag lives in the inherited property map and survives setAttributes.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

import java.util.Date;

import org.jfree.data.contour.DefaultContourDataset;

public class ContourData extends Data {
	private static final long serialVersionUID = 1L;
	private DefaultContourDataset data = new DefaultContourDataset();
	private Date sd;
	private Date ed;
	private Integer[] x;
	private Double[] y;
	private Double[] z;
	private String type = "hours";
	
	public static final String TYPE_HOURS = "hours";
	public static final String TYPE_DAYS = "days";
	public static final String TYPE_WEEKS = "weeks";
	
	private final static String invertedProperty = "inverted";

	

	public ContourData(final String name) {
		super(name);
	}
	
	/**
	 * Start and end dates are copied into new Date objects, so both must be non-null; the dataset
	 * object itself is shared with the source, not cloned.
	 */
	public ContourData(ContourData cd) {
		super(cd);
		sd = new Date(cd.sd.getTime());
		ed = new Date(cd.ed.getTime());
		data = cd.getData();
		if (cd.getProperty("invert") != null){
			this.setProperty("invert", cd.getProperty("invert"));
		}
	}
	
	@Override
	public ContourData copy() {
		return new ContourData(this);
	}

	public DefaultContourDataset getCategory() {
		return data;
	}

	public void set(DefaultContourDataset cd) {
		this.data = cd;
	}

	public DefaultContourDataset getData() {
		return data;
	}

	public int getRowCount(boolean transposed) {
		return 1;
	}

	public void setSD(Date sd) {
		this.sd = sd;
	}
	
	public Date getSD() {
		return sd;
	}
	
	public void setED(Date ed) {
		this.ed = ed;
	}
	
	public Date getED() {
		return ed;
	}
	
	public void setX(Integer[] xValues){
		this.x = xValues;
	}
	
	public Integer[] getX(){
		return x;
	}
	
	public void setY(Double[] yValues) {
		this.y = yValues;
	}
	
	public Double[] getY() {
		return y;
	}
	
	public void setZ(Double[] zValues) {
		this.z = zValues;
	}
	
	public Double[] getZ() {
		return z;
	}
	
	public void setType(String contourType) {
		this.type = contourType;
	}
	
	public String getType() {
		return this.type;
	}
	
	@Override
	public int size() {
		// Counts the items of series 0 in the dataset; a null dataset gives 0.
		return data != null ? data.getItemCount(0) : 0;
	}

	@Override
	public String toString(ViewLogger vl) {
		return "start=" + sd + ", end=" + ed + ", data=" + data;
	}

	@Override
	public TableData toTable() {
		return new TableData(getName());
	}

	// convenience method for getting inverted property
	public boolean isInverted() {
		// A missing property reads as false; a non-Boolean value fails with ClassCastException.
		Boolean inverted = (Boolean)getProperty(invertedProperty);
		if (getProperty(invertedProperty) == null) {
			return false;
		}
		else {
			return inverted;
		}
	}
	
	// convenience method for setting the inverted property
	public void invert() {
		setProperty(invertedProperty, Boolean.TRUE);
	}
	
	// override to keep this data's inverted property when taking over other attributes
	@Override
	public void setAttributes(Data data){
		// The flag is saved before super replaces the property map and is then restored. For
		// example, an inverted contour taking attributes from uninverted data stays inverted;
		// without its own flag, the other data's properties apply unchanged.
		Boolean inverted = (Boolean)getProperty(invertedProperty);
		super.setAttributes(data);
		if (inverted != null) {
			setProperty(invertedProperty, inverted);
		}
			
	}
}
