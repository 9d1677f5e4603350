/*
 * Data holding at most one double; size is 1 when a value is set and 0 otherwise.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;

public class NumberData extends Data {
	private static final long serialVersionUID = 1L;
	private Double number;
	
	public NumberData(String name) {
		super(name);
	}
	
	public NumberData(double number) {
		// The name is the number's text, so 2.5 gives the name '2.5'.
		this(Double.toString(number));
		this.number = number; 
	}
	
	public NumberData(NumberData data) {
		super(data);
		this.number = data.number;
	}
	
	@Override
	public NumberData copy() {
		return new NumberData(this);
	}

	@Override
	public int size() {
		return number!=null?1:0;
	}

	/**
	 * Unboxes the stored value, so calling this before a number is set throws a
	 * NullPointerException.
	 */
	public double getNumber() {
		return number;
	}

	public void setNumber(double number) {
		this.number = number;
	}

	public String toString(ViewLogger vl) {
		return toString();
	}

	public String toString() {
		// Prints 'null' when no number is set.
		return String.valueOf(number);
	}

	public TableData toTable() {
		return new TableData(getName());
	}

}
