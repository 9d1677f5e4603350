// Stand-in for io.keikai.api.CellOperationUtil (Keikai spreadsheet, served by no registry).
package io.keikai.api;

public final class CellOperationUtil {

    private CellOperationUtil() {
    }

    /** Formats the cells of the range with a spreadsheet format code such as "0.00" or "m/d/yyyy hh:mm". */
    public static void applyDataFormat(Range range, String format) {
        range.applyDataFormat(format);
    }

    /** Sets the width of the range's columns, in pixels. */
    public static void setColumnWidth(Range range, int pixels) {
        range.setColumnWidth(pixels);
    }
}
