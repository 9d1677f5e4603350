package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table row that provides access to the table column information,
 * making it easier to pull values out of specific columns.
 */
public class TableRow extends ArrayList<Object> implements List<Object> {
	private static final long serialVersionUID = 1L;        
	private List<String> columnNames;
	private Map<String,Integer> colMap = null;
	public TableRow(List<String> colNames, List<Object> row) {
		super(row);
		this.columnNames = colNames;
	}
	
	/**
	 * Returns a specific column value by column name.
	 * @param col
	 * @return
	 */
	public Object getAt(String col) {
		// Lookup ignores case. An unknown name gives null.
		Integer index = getColMap().get(col.toLowerCase());
		return index != null ? get(index) : null;
	}
	
	private Map<String,Integer> getColMap() {
		// Built once on first use. When two names differ only in case, the later column wins.
		if (colMap == null) {
			colMap = new HashMap<String, Integer>(columnNames.size());
			for (int i=0; i<columnNames.size(); i++) {
				colMap.put(columnNames.get(i).toLowerCase(), i);
			}
		}
		return colMap;
	}
}
