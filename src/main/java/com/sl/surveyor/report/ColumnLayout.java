/*
 * Holds a fixed column count for a layout, set at construction.
 */
package com.sl.surveyor.report;

public class ColumnLayout implements Layout {

	int numColumns;

	public ColumnLayout(int numCols) {
		numColumns = numCols;
	}

	public int getNumColumns() {
		return numColumns;
	}

}
