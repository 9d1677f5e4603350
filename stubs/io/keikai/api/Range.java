// Stand-in for io.keikai.api.Range (Keikai spreadsheet, served by no registry): a block of cells of a sheet, read
// and written through Apache POI.
package io.keikai.api;

import io.keikai.api.model.Book;
import io.keikai.api.model.CellData;
import io.keikai.api.model.CellStyle;
import io.keikai.api.model.Sheet;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.util.Units;

public class Range {
    private final Sheet sheet;
    private final int row, column, lastRow, lastColumn;

    Range(Sheet sheet, int row, int column, int lastRow, int lastColumn) {
        this.sheet = sheet;
        this.row = row;
        this.column = column;
        this.lastRow = lastRow;
        this.lastColumn = lastColumn;
    }

    public Sheet getSheet() {
        return sheet;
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

    /** True if the range spans every row of its columns. */
    public boolean isWholeColumn() {
        return row == 0 && lastRow >= maxRow();
    }

    private int maxRow() {
        return sheet.getBook().getPoiWorkbook().getSpreadsheetVersion().getLastRowIndex();
    }

    /** The same columns, every row. */
    public Range toColumnRange() {
        return new Range(sheet, 0, column, maxRow(), lastColumn);
    }

    /** The content of the top-left cell. */
    public CellData getCellData() {
        return new CellData(cell(row, column, false));
    }

    /** The style of the top-left cell, or the column's or the book's default style if it has none. */
    public CellStyle getCellStyle() {
        Cell c = cell(row, column, false);
        if (c != null)
            return new CellStyle(c.getCellStyle());
        org.apache.poi.ss.usermodel.CellStyle s = sheet.getPoiSheet().getColumnStyle(column);
        return new CellStyle(s != null ? s : sheet.getBook().getPoiWorkbook().getCellStyleAt(0));
    }

    /**
     * Puts the value in every cell of the range: a Number, Date, Calendar or Boolean as such, anything else as
     * text, null empties the cells. A date in a cell with no number format gets a date format.
     */
    public void setCellValue(Object value) {
        for (int r = row; r <= lastRow; r++) {
            for (int c = column; c <= lastColumn; c++) {
                Cell cell = cell(r, c, true);
                if (value == null)
                    cell.setBlank();
                else if (value instanceof Number)
                    cell.setCellValue(((Number) value).doubleValue());
                else if (value instanceof Boolean)
                    cell.setCellValue((Boolean) value);
                else if (value instanceof Date || value instanceof Calendar) {
                    if (value instanceof Date)
                        cell.setCellValue((Date) value);
                    else
                        cell.setCellValue((Calendar) value);
                    if (cell.getCellStyle().getDataFormat() == 0)
                        cell.setCellStyle(sheet.getBook().getFormattedStyle(cell.getCellStyle(), "m/d/yy h:mm"));
                } else
                    cell.setCellValue(value.toString());
            }
        }
    }

    /** Sets the width of the range's columns, in pixels. */
    public void setColumnWidth(int pixels) {
        for (int c = column; c <= lastColumn; c++)
            sheet.getPoiSheet().setColumnWidth(c, Math.min(255 * 256, Math.round(pixels * 256 / Units.DEFAULT_CHARACTER_WIDTH)));
    }

    /** Gives the range's cells the data format; a whole-column range also sets it for cells added later. */
    void applyDataFormat(String format) {
        Book book = sheet.getBook();
        org.apache.poi.ss.usermodel.Sheet s = sheet.getPoiSheet();
        if (isWholeColumn()) {
            for (int c = column; c <= lastColumn; c++) {
                s.setDefaultColumnStyle(c, book.getFormattedStyle(s.getColumnStyle(c), format));
                for (Row r : s) {
                    Cell cell = r.getCell(c);
                    if (cell != null)
                        cell.setCellStyle(book.getFormattedStyle(cell.getCellStyle(), format));
                }
            }
        } else {
            for (int r = row; r <= lastRow; r++) {
                for (int c = column; c <= lastColumn; c++) {
                    Cell cell = cell(r, c, true);
                    cell.setCellStyle(book.getFormattedStyle(cell.getCellStyle(), format));
                }
            }
        }
    }

    /** The POI cell; with create, made if missing, taking the row's or the column's style. */
    private Cell cell(int r, int c, boolean create) {
        org.apache.poi.ss.usermodel.Sheet s = sheet.getPoiSheet();
        if (r < 0 || c < 0)
            return null;
        Row poiRow = s.getRow(r);
        if (poiRow == null) {
            if (!create)
                return null;
            poiRow = s.createRow(r);
        }
        Cell cell = poiRow.getCell(c);
        if (cell == null && create) {
            cell = poiRow.createCell(c);
            if (poiRow.isFormatted())
                cell.setCellStyle(poiRow.getRowStyle());
            else if (s.getColumnStyle(c) != null)
                cell.setCellStyle(s.getColumnStyle(c));
        }
        return cell;
    }
}
