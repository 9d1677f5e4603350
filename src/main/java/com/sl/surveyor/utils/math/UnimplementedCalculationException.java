/*
 * Checked exception with a fixed message, thrown where no future-date calculation exists.
 */
package com.sl.surveyor.utils.math;

public class UnimplementedCalculationException extends Exception {
	public UnimplementedCalculationException() {
		super("Calculation not implemented by this library");
	}	
}
