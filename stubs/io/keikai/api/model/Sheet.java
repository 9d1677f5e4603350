// Stand-in for io.keikai.api.model.Sheet (Keikai spreadsheet, served by no registry): a sheet of a POI workbook.
package io.keikai.api.model;

import org.apache.poi.ss.usermodel.Row;

public class Sheet {
    private final Book book;
    private final org.apache.poi.ss.usermodel.Sheet sheet;

    Sheet(Book book, org.apache.poi.ss.usermodel.Sheet sheet) {
        this.book = book;
        this.sheet = sheet;
    }

    public Book getBook() {
        return book;
    }

    public org.apache.poi.ss.usermodel.Sheet getPoiSheet() {
        return sheet;
    }

    public String getSheetName() {
        return sheet.getSheetName();
    }

    /** First used row; 0 on an empty sheet. */
    public int getFirstRow() {
        return sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getFirstRowNum();
    }

    /** Last used row; -1 on an empty sheet. */
    public int getLastRow() {
        return sheet.getPhysicalNumberOfRows() == 0 ? -1 : sheet.getLastRowNum();
    }

    /** First used column of the row; 0 if the row is empty. */
    public int getFirstColumn(int row) {
        Row r = sheet.getRow(row);
        return r == null || r.getFirstCellNum() < 0 ? 0 : r.getFirstCellNum();
    }

    /** Last used column of the row; -1 if the row is empty. */
    public int getLastColumn(int row) {
        Row r = sheet.getRow(row);
        return r == null || r.getLastCellNum() < 0 ? -1 : r.getLastCellNum() - 1;
    }
}
