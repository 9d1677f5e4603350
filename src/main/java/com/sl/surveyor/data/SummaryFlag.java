/*
 * Declares an empty class with no fields or methods.
 */
package com.sl.surveyor.data;

public class SummaryFlag {
	
	
}
