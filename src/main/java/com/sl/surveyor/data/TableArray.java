/*
 * Holds TableData items and turns them into one table in two ways: collapseContents appends each
 * item into a new table, while toTable merges them through DataUtils.merge. toString first gives
 * each table that has data a name column if it lacks one, then renders the merged table as HTML;
 * getMultiSeries derives series from that merged table.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.HtmlRenderer;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/** a table array contains an array of tabledata objects.
 */
public class TableArray extends Array {
	private static final long serialVersionUID = 1L;

	/** constructor
	 * @param name the name of the array
	 */
	public TableArray(String name) {
		super(name);
	}
	public TableArray(TableArray other) {
		super(other);
	}
	
	@Override
	public TableArray copy() {
		return new TableArray(this);
	}

	@Override
	public Array newInstance() {
		return new TableArray(getName());
	}

	@Override
	public TableArray collapse() {
		return this;
	}

	@Override
	public TableData collapseContents() {
		TableData result = new TableData(getName());
		for (Data table : items) {
			result.add((TableData) table);
			result.addStyles(table);
		}
		// The array's attributes are applied after all items and styles have been added.
		result.setAttributes(this);
		return result;
	}
	
	@Override
    public String toString(ViewLogger vl) {
	    // The name column header comes from the contained object type in proper case; when there
	    // is none it stays "Name".
	    ObjectType ot = DataUtils.getContainedObjectType(this);
	    String nameCol = "Name";
	    if (ot != null) {
	        nameCol = StringUtils.properCase(ot.getName());
	    }
	    return toString(nameCol, vl);
	}
	
	public String toString(String props,ViewLogger vl) {
		TableArray newObject = new TableArray(getName());
		newObject.setAttributes(this);

		if (items.size() == 0) {
			return "<b>No Data Found</b>";
		}
		
		for (int i=0; i<items.size(); i++) {
			TableData t = (TableData) items.get(i);
			// Tables without data, or that already have the column, are added unchanged.
			if (t.hasData() && t.findCol(props) == null) {
				t = t.copy();
				t.addColumn(props, String.class, 0, t.getNamedPropertyString(props));
			}
			newObject.addItem( t);
		}
		TableData merged = newObject.toTable();
		String ret  = "";
		// A rendering failure is logged to the ViewLogger, and an empty string is returned.
		try {
		    ret = HtmlRenderer.render(merged, vl);
		} catch (Exception e) {
		    vl.error(e.getMessage());
		}
		return ret;
	}
	

	public SeriesArray getMultiSeries() {
		return toTable().getMultiSeries();
	}
	
    @Override
    public TableData toTable() {
	    List<TableData> tables = new ArrayList<TableData>();
	    for (Data d : items) {
	        tables.add((TableData) d);
	    }
	    TableData ret = DataUtils.merge(tables);
	    // When merge returns null, a table named "empty" stands in, so this method never returns
	    // null.
	    if (ret == null) {
	        ret = new TableData("empty");
	    }
	    ret.setAttributes(this);
	    return ret;
	}	
}
