/*
 * Holds one parsed column and its direction from a sort specification. toString writes it back in
 * the form getSortOrder reads, such as "2d".
 */
package com.sl.util.data;

import java.io.Serializable;

/**
 * One column of a sort specification: the zero-based column and the order (1 ascending, -1
 * descending).
 */
public class ColumnSortItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int ASCENDING = 1;
	public static final int DESCENDING = -1;

	private final int column;
	private final int order;

	public ColumnSortItem(int column, int order) {
		this.column = column;
		this.order = order;
	}

	public int getColumn() {
		return column;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public String toString() {
		// Any order other than ASCENDING prints as "d".
		return column + (order == ASCENDING ? "a" : "d");
	}
}
