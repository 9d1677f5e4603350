package com.sl.surveyor.report;

/**
 * Layouts are looked up by name through Layouts.getLayout.
 */
public interface Layout {
	/**
	 * Get the number of columns in this layout.
	 */
	int getNumColumns();
}
