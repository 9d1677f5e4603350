/*
 * Declares bit-flag constants for summary value types, each a distinct power of two, so several
 * can be combined with bitwise OR and tested with AND, together with name arrays for those types.
 */
package com.sl.surveyor.data;

public abstract class StandardValueTypes {
	public static final int MINIMUM = 0x1;
	public static final int MAXIMUM = 0x2;
	public static final int AVERAGE = 0x4;
	public static final int COUNT = 0x8;
	public static final int SUM = 0x10;
	public static final int POT = 0x20;
	public static final int PERCENTILE = 0x40;
	public static final int CUMULATIVE = 0x80;
	public static final int MEDIAN = 0x100;
	public static final int STDDEV = 0x200;
	public static final int CUMUPOT = 0x400;
	public static final int GROWTH = 0x800;
	public static final int ELAPSED = 0x1000;
    public static final int RSQ = 0x2000;
	public static final int INTERCEPT = 0x4000;
	
	/**
	 * Parallel to types: both arrays hold 15 entries in the same order, so types[i] is the name of
	 * the flag typevals[i].
	 */
	public static final int[] typevals = {MINIMUM, MAXIMUM, AVERAGE, COUNT, SUM, POT, PERCENTILE, CUMULATIVE, MEDIAN, STDDEV, CUMUPOT, GROWTH, ELAPSED, RSQ, INTERCEPT};


	public static final String[] types = {"minimum","maximum","average","count","sum","pot","percentile","cumulative","median","stddev", "cumupot","growth","elapsed","r-squared","intercept"};
	
	/**
	 * Subset of 11 names from types, leaving out pot, percentile, cumulative and cumupot.
	 */
	public static final String[] statsSummaryTypes = {"minimum","maximum","average","count","sum","median","stddev","growth","elapsed","r-squared","intercept"};
}
