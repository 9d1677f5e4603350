// Stand-in for io.keikai.api.AreaRef (Keikai spreadsheet, served by no registry): a block of cells, 0-based.
package io.keikai.api;

public class AreaRef {
    private final int row, column, lastRow, lastColumn;

    public AreaRef(int row, int column, int lastRow, int lastColumn) {
        this.row = row;
        this.column = column;
        this.lastRow = lastRow;
        this.lastColumn = lastColumn;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getLastColumn() {
        return lastColumn;
    }
}
