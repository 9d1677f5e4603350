/*
 * Contract for a group that accepts doubles through contains, keeps the added values and describes
 * itself by name, key and ranges.
 */
package com.sl.surveyor.data.buckets;

import java.util.List;

public interface Bucket {
	public Object getName();
	public String getKey();

	public void add(double value);
	public double[] getValues();
	public int getCount();
	public boolean contains(double value);
	public boolean isEmpty();
	public List getRange();
	
}
