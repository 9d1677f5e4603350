// Stand-in for io.keikai.api.model.Book (Keikai spreadsheet, served by no registry): a workbook held by Apache POI.
package io.keikai.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Workbook;

public class Book {
    private final Workbook workbook;
    private final String bookName;
    private final List<Sheet> sheets = new ArrayList<>();
    /** Cell styles made by applying a data format to another style, so formatting does not add a style per cell. */
    private final Map<String, org.apache.poi.ss.usermodel.CellStyle> formattedStyles = new HashMap<>();

    public Book(Workbook workbook, String bookName) {
        this.workbook = workbook;
        this.bookName = bookName;
    }

    public String getBookName() {
        return bookName;
    }

    public Workbook getPoiWorkbook() {
        return workbook;
    }

    public int getNumberOfSheets() {
        return workbook.getNumberOfSheets();
    }

    public Sheet getSheetAt(int index) {
        while (sheets.size() < workbook.getNumberOfSheets())
            sheets.add(null);
        Sheet s = sheets.get(index);
        if (s == null || s.getPoiSheet() != workbook.getSheetAt(index)) {
            s = new Sheet(this, workbook.getSheetAt(index));
            sheets.set(index, s);
        }
        return s;
    }

    /** Rows in use: one past the last used row of the longest sheet. */
    public int getMaxRows() {
        int max = 0;
        for (int i = 0; i < getNumberOfSheets(); i++)
            max = Math.max(max, getSheetAt(i).getLastRow() + 1);
        return max;
    }

    /** Columns in use: one past the last used column of the widest row in any sheet. */
    public int getMaxColumns() {
        int max = 0;
        for (int i = 0; i < getNumberOfSheets(); i++) {
            Sheet s = getSheetAt(i);
            for (int r = s.getFirstRow(); r <= s.getLastRow(); r++)
                max = Math.max(max, s.getLastColumn(r) + 1);
        }
        return max;
    }

    /** A style like base but with the given data format. */
    public org.apache.poi.ss.usermodel.CellStyle getFormattedStyle(org.apache.poi.ss.usermodel.CellStyle base, String format) {
        String key = (base == null ? -1 : base.getIndex()) + "|" + format;
        org.apache.poi.ss.usermodel.CellStyle style = formattedStyles.get(key);
        if (style == null) {
            style = workbook.createCellStyle();
            if (base != null)
                style.cloneStyleFrom(base);
            DataFormat df = workbook.createDataFormat();
            style.setDataFormat(df.getFormat(format));
            formattedStyles.put(key, style);
        }
        return style;
    }
}
