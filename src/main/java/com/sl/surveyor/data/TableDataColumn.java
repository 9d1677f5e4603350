package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** This is a reference to a table column that makes it behave like a number collection.
 */
public class TableDataColumn extends AbstractStats implements NumberCollection {
    TableColumn col;
    TableData table;
    private int colIndex;
    
    public TableDataColumn(TableColumn col, TableData table) {
        this.col = col;
        this.table = table;
        // The index is fixed here; columns added or removed in the table later leave it pointing
        // at another column.
        this.colIndex = table.columnDefs.indexOf(col);
    }
    
    public Series getSeries() {
        return series("units");
    }
    
    /**
     * Returns an object at the specified row.
     * @param row
     * @return
     */
    public Object getAt(int row) {
        return table.getCell(row, colIndex);
    }
    
    /**
     * Returns a series where each value comes from this column
     * and the x values come from the first Date column in the parent table.
     */
    public Series series(String units) {
        int dateCol = -1;
        // Only the first Date-typed column is used for x values.
        for (int i=0; i<table.columnDefs.size(); i++) {
            if (table.getColumnsDefs().get(i).getType() == Date.class) {
                dateCol = i;
                break;
            }
        }
        // Returns a series named with the reason instead of throwing.
        if (dateCol == -1) {
            return new Series("Cannot create series from a table with no date column");
        }
        Series ret = new Series(col.getName());
        for (int i=0; i<table.getRowCount(); i++) {
            Object dateCell = table.getCell(i, dateCol);
            Object valCell = table.getCell(i, colIndex);
            // Rows with a non-Date date or a non-numeric value are skipped.
            if (dateCell instanceof Date && valCell instanceof Number) {
                ret.addOrUpdate((Date)dateCell, ((Number)valCell).doubleValue());
            }
        }
        ret.setAttributes(table);        
        return ret;
    }

    @Override
    public List<Double> getNumbers() {
        List<Double> ret = new ArrayList<Double>(table.getRowCount());
        for (List<Object> row : table.rows) {
            Object cell = row.get(colIndex);
            if (cell instanceof Number) {
                ret.add(((Number)cell).doubleValue());
            } else {
                // Non-numeric cells become null, so list positions stay equal to row numbers.
                ret.add(null);
            }
        }
        return ret;
    }

}
