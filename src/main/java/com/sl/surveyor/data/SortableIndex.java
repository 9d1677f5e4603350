package com.sl.surveyor.data;

/** Pairs an index with a value so that indexes can be sorted by value
 * in descending order.
 */
public class SortableIndex implements Comparable {
	private int index;
	private double value;
	public SortableIndex(int i, double v) {
		this.index = i;
		this.value = v;
	}
	@Override
	public int compareTo(Object n) {
		// Higher values sort first, so 5.0 comes before 2.0. Equal values give 0, so a stable sort
		// keeps their original order.
		if (value > ((SortableIndex) n).getValue()) {
			return -1;
		} else if (value == ((SortableIndex) n).getValue()) {
			return 0;
		} else {
			return 1;
		}
	}
	public double getValue() {
		return value;
	}
	public int getIndex() {
		return index;
	}	
}
