/*
 * Holds a column's name, which never changes, and the class of its cells, which setType can
 * replace.
 */
package com.sl.surveyor.data;

/**
 * The definition of one TableData column: its name and the class of its cells.
 */
public class TableColumn {
	private final String name;
	/**
	 * Not final, unlike name, so setType can change it later; it may be null.
	 */
	private Class type;

	public TableColumn(String name, Class type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Class getType() {
		return type;
	}

	public void setType(Class type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// A null type prints as the text null, giving "id[null]"; a Long type gives "id[Long]".
		return name + "[" + (type == null ? null : type.getSimpleName()) + "]";
	}
}
