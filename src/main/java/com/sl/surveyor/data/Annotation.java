package com.sl.surveyor.data;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * An Annotation contains a date at which it applies, and some text to display.
 * @see Text
 */
public class Annotation extends Text {
	private static final long serialVersionUID = 1L;
	
	private Date date;
	private double orientation;
	private int fontsize;
	private boolean hasVerticalMarker = false;
	private Color color = Color.BLUE;
	private int lineWidth = 1;
	private double offsetLimit = 0;
	private Number yvalue = null;
	
	/**
	 * Create a new Annotation.
	 * @param _date Date for the annotation 
	 * @param _text String of the annotation.
	 * @param _orientation String orientation that will be encoded on construction.
	 */
	public Annotation(Date _date, String _text, String _orientation, int _fontsize) {
		super("annotation");
		setText(_text);
		date = new Date(_date.getTime()); // In case given date is Timestamp object...
		orientation = encodeOrientation(_orientation);
		fontsize = _fontsize;
	}
	
	/**
	 * Create a new Annotation.
	 * @param _date Date for the annotation 
	 * @param _text String of the annotation.
	 * @param _orientation String orientation that will be encoded on construction.
	 * @param _yvalue location of the annotation
	 */
	public Annotation(Date _date, String _text, String _orientation, int _fontsize, Number _yvalue) {
		// A null _yvalue is kept as null, meaning no y-position.
		this(_date, _text, _orientation, _fontsize);
		this.yvalue = _yvalue;
	}
	
	/**
	 * Create a new Annotation.
	 * @param _date Date for the annotation 
	 * @param _text String of the annotation.
	 * @param _orientation String orientation that will be encoded on construction.
	 * @param _yvalue location of the annotation
	 */
	public Annotation(Date _date, String _text, String _orientation, int _fontsize, double _yvalue) {
		// The double is boxed, so the y-value is always set here.
		this(_date, _text, _orientation, _fontsize);
		this.yvalue = _yvalue;
	}
	
	/**
	 * Date, orientation, font size, colour, line width, vertical marker, offset limit and
	 * y-value are all carried over.
	 */
	public Annotation(Annotation annotation) {
		super(annotation);
		this.date = new Date(annotation.date.getTime());
		this.orientation = annotation.orientation;
		this.fontsize = annotation.fontsize;
		this.hasVerticalMarker = annotation.hasVerticalMarker;
		this.color = annotation.color;
		this.lineWidth = annotation.lineWidth;
		this.offsetLimit = annotation.offsetLimit;
		this.yvalue = annotation.yvalue;
	}
	
	
	/**
	 * Return an encoded, predefined orientation as a double value.
	 * @param _orientation String described orientation. One of the predefined text representation. 
	 * @return Double orientation to use when creating the annotation. If the orientation string is not recognized, a
	 * default orientation will be assumed. The text will be plotted east. 
	 */
	private static double encodeOrientation(String _orientation) {
		// Only "east" is matched ignoring case; the other names must be lower-case exactly.
		// Unknown names give 0 (east). Steps are π/4, for example "south-west" gives 3π/4 ≈ 2.356.
		// A null name throws NullPointerException.
		if( _orientation.equalsIgnoreCase("east") )
			return 0*Math.PI/4.0;
		else if( _orientation.equals("south-east") )
			return 1*Math.PI/4.0;
		else if(_orientation.equals("south") )
			return 2*Math.PI/4.0;
		else if(_orientation.equals("south-west") )
			return 3*Math.PI/4.0;
		else if(_orientation.equals("west") )
			return 4*Math.PI/4.0;
		else if(_orientation.equals("north-west") )
			return 5*Math.PI/4.0;
		else if(_orientation.equals("north") )
			return 6*Math.PI/4.0;
		else if(_orientation.equals("north-east") )
			return 7*Math.PI/4.0;
		else 
			return 0*Math.PI/4.0;
	}
	/**
	 * Return the text representation of an orientation, given a double value.
	 * @param orientation double orientation in radians.
	 * @return String text representation of the value. If the value does not have a text representation, a
	 * default orientation is returned. The text will be plotted east. 
	 */
	private static String decodeOrientation(double orientation) {
		// Uses exact double equality, so only values produced by encodeOrientation round-trip. For
		// example, 0.785 is not π/4 and decodes as "east".
		if( orientation == 0*Math.PI/4.0 )
			return "east";
		else if( orientation == 1*Math.PI/4.0 )
			return "south-east";
		else if(orientation == 2*Math.PI/4.0 )
			return "south";
		else if(orientation == 3*Math.PI/4.0 )
			return "south-west";
		else if( orientation == 4*Math.PI/4.0 )
			return "west";
		else if( orientation == 5*Math.PI/4.0 )
			return "north-west";
		else if( orientation == 6*Math.PI/4.0 )
			return "north";
		else if( orientation == 7*Math.PI/4.0 )
			return "north-east";
		else
			return "east";
	}
	
	/**
	 * Set the color for drawing the annotation.
	 * @param c color to use
	 */
	public void setColor(Color c) {
		this.color = c;
	}
	
	/**
	 * Set the colour for the annotation, used by serialisation.
	 * @param colorString name of a constant field of java.awt.Color (e.g. "RED"); unknown names are ignored.
	 */
	public void setColour(String colorString) {
		Color c = null;
		try
		{
			// Looks up a public static field by exact name. Unknown names and fields that are not
			// Colors are swallowed and leave the current colour unchanged.
			Field field = Class.forName("java.awt.Color").getField(colorString);
			c = (Color)field.get(null);
			this.color = c;
		} catch (Exception e)
		{
			// Do nothing
		}
	}
	
	/**
	 * Get the color for drawing the annotation.
	 * @return java.awt.Color the java awt color object that represents the color to use when drawing the annotation.  
	 */
	public Color getColor() {
		return this.color;
	}
	
	/**
	 * Set the line width.
	 * @param w integer which will be displayed as the dotted line width in pixels. 
	 */
	public void setWidth(Integer w) {
		// A null width leaves the current width unchanged.
		if(w!=null) this.lineWidth = w;
	}
	
	/** 
	 * Set the line width.
	 * @param w integer which will be displayed as the dotted line width in pixels. 
	 */
	public void setWidth(int w) {
		this.lineWidth = w;
	}
	
	/**
	 * Get the line width
	 * @return integer line width in pixels to use when drawing the line.  
	 */
	public int getWidth() {
		return this.lineWidth;
	}
	
	/** 
	 * Set whether vertical markers will be displayed at this annotation's location.
	 * @param isv boolean that is true if markers will be displayed; false otherwise.
	 */
	public void setVerticalMarker(boolean isv) {
		this.hasVerticalMarker = isv;
	}
	
	/**
	 *
	 * Check if a vertical marker will be displayed.
	 * @return boolean true if markers should be displayed; false otherwise.  
	 */
	public boolean getVerticalMarker() {
		return this.hasVerticalMarker;
	}
	
	/**
	 * Set max distance from marker at which marker would be applied.
	 */
	public void setOffsetLimit(double l) { this.offsetLimit = Math.abs(l); }	
	 
	/**
	 * Returns max distance from marker at which marker would be applied.
	 */
	public double getOffsetLimit() { return offsetLimit; }
	
	/** 
	 * Return the font size to use when displaying the annotation. 
	 */
	public int getFontSize() {
		return fontsize;
	}

	/**
	 * Set the text orientation. To be easier for serialisation, this takes the same
	 * text used by the constructor. 
	 * @param name String orientation. One of the predefined orientation descriptions. 
	 */
	public void setOrientation(String name) {
		this.orientation = encodeOrientation(name);
	}
	/**
	 * Return the orientation of the annotation. 
	 * @return double orientation in radians of the text. 
	 */
	
	public double getOrientation() {
		return orientation;
	}
	/**
	 * Return a string representation of the angle
	 * @return String name of the orientation. One of the predefined strings.  
	 */
	
	public String getOrientationName() {
		return decodeOrientation(orientation);
	}
	
	/**
	 * Return the date of the annotation. 
	 * @return Date at which the annotation will be displayed.  
	 */
	public Date getDate() {
		return this.date;
	}
	
	/**
	 * @return boolean true if a date has been assigned; false otherwise.  
	 */
	@Override
	public boolean hasData() {
		// Every constructor dereferences its source date, so any constructed instance returns true
		// here.
		if(this.date==null) return false;
		else return true;
	}

	/**
	 * Set the datavalue location for the annotation
	 * @param _yvalue
	 */
	public void setYValue(double _yvalue) { this.yvalue = _yvalue; }
	
	/**
	 * Get the data value location for the annotation
	 * @return yValue if set
	 */
	public Number getYValue() { return this.yvalue; }

	@Override
	public Annotation copy() {
		return new Annotation(this);
	}

}
