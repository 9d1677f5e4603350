// Stand-in for io.keikai.api.Ranges (Keikai spreadsheet, served by no registry).
package io.keikai.api;

import io.keikai.api.model.Sheet;

public final class Ranges {

    private Ranges() {
    }

    public static Range range(Sheet sheet, int row, int column) {
        return new Range(sheet, row, column, row, column);
    }

    public static Range range(Sheet sheet, int row, int column, int lastRow, int lastColumn) {
        return new Range(sheet, row, column, lastRow, lastColumn);
    }

    public static Range range(Sheet sheet, AreaRef area) {
        return new Range(sheet, area.getRow(), area.getColumn(), area.getLastRow(), area.getLastColumn());
    }
}
