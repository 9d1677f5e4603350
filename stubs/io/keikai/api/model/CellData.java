// Stand-in for io.keikai.api.model.CellData (Keikai spreadsheet, served by no registry): the content of one cell,
// read from POI. A cell that does not exist is BLANK.
package io.keikai.api.model;

import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;

public class CellData {

    public enum CellType {
        NUMERIC, STRING, FORMULA, BLANK, BOOLEAN, ERROR
    }

    private final Cell cell;

    public CellData(Cell cell) {
        this.cell = cell;
    }

    private static CellType toType(org.apache.poi.ss.usermodel.CellType t) {
        switch (t) {
        case NUMERIC:
            return CellType.NUMERIC;
        case STRING:
            return CellType.STRING;
        case FORMULA:
            return CellType.FORMULA;
        case BOOLEAN:
            return CellType.BOOLEAN;
        case ERROR:
            return CellType.ERROR;
        default:
            return CellType.BLANK;
        }
    }

    public CellType getType() {
        return cell == null ? CellType.BLANK : toType(cell.getCellType());
    }

    /** The type of the value: for a formula, the type of its last computed result. */
    public CellType getResultType() {
        if (cell == null)
            return CellType.BLANK;
        org.apache.poi.ss.usermodel.CellType t = cell.getCellType();
        return toType(t == org.apache.poi.ss.usermodel.CellType.FORMULA ? cell.getCachedFormulaResultType() : t);
    }

    /** A String, Double or Boolean; null for a blank or error cell. */
    public Object getValue() {
        switch (getResultType()) {
        case STRING:
            return cell.getStringCellValue();
        case NUMERIC:
            return cell.getNumericCellValue();
        case BOOLEAN:
            return cell.getBooleanCellValue();
        default:
            return null;
        }
    }

    /** The text of a text cell (or text formula result); null otherwise. */
    public String getStringValue() {
        return getResultType() == CellType.STRING ? cell.getStringCellValue() : null;
    }

    /** The number of a numeric cell (or numeric formula result); fails on other cells. */
    public double getDoubleValue() {
        if (getResultType() != CellType.NUMERIC)
            throw new IllegalStateException("Not a numeric cell: " + getType());
        return cell.getNumericCellValue();
    }

    /** The date a numeric cell holds as a spreadsheet serial date; fails on other cells. */
    public Date getDateValue() {
        if (getResultType() != CellType.NUMERIC)
            throw new IllegalStateException("Not a numeric cell: " + getType());
        return cell.getDateCellValue();
    }
}
