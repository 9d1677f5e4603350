package com.sl.surveyor.report;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class used to manage layouts.
 */
public class Layouts {
	/**
	 * "1xn" to "7xn" give that many columns, and the empty name gives one column.
	 */
	private static Map layouts = new HashMap();
	
	static { 
		layouts.put("", new ColumnLayout(1));
		layouts.put("1xn", new ColumnLayout(1));
		layouts.put("2xn", new ColumnLayout(2));
		layouts.put("3xn", new ColumnLayout(3));
		layouts.put("4xn", new ColumnLayout(4));
		layouts.put("5xn", new ColumnLayout(5));
		layouts.put("6xn", new ColumnLayout(6));
		layouts.put("7xn", new ColumnLayout(7));
	}
	
	/**
	 * Get the specified layout, or null if there is none with that name.
	 */
	public static Layout getLayout(String name) {
		// Unknown names return null, so callers must check the result.
		return (Layout)layouts.get(name);
	}
}
