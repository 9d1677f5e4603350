// Stand-in for io.keikai.api.Exporter (Keikai spreadsheet, served by no registry): writes a book through POI as
// .xlsx or .xls, copying it to the other format first when it was read in the other one.
package io.keikai.api;

import io.keikai.api.model.Book;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Exporter {
    private final boolean xls;

    Exporter(boolean xls) {
        this.xls = xls;
    }

    /** Writes the book to out, which is left open. */
    public void export(Book book, OutputStream out) throws IOException {
        Workbook wb = book.getPoiWorkbook();
        if ((wb instanceof HSSFWorkbook) == xls) {
            wb.write(out);
        } else {
            // When the book was read in the other format, this stub copies only values, formulas,
            // number formats, alignment, wrapping, column widths and column styles into a new
            // workbook, so fonts, fills, borders and merged cells are lost, whereas Keikai's
            // exporter writes those as well.
            try (Workbook copy = xls ? new HSSFWorkbook() : new XSSFWorkbook()) {
                copy(wb, copy);
                copy.write(out);
            }
        }
    }

    /** Copies sheets, values, formulas, number formats and column widths. */
    private static void copy(Workbook from, Workbook to) {
        Map<Short, CellStyle> styles = new HashMap<>();
        for (int i = 0; i < from.getNumberOfSheets(); i++) {
            Sheet src = from.getSheetAt(i);
            Sheet dst = to.createSheet(src.getSheetName());
            int lastCol = 0;
            for (Row r : src) {
                Row nr = dst.createRow(r.getRowNum());
                for (Cell c : r) {
                    Cell nc = nr.createCell(c.getColumnIndex());
                    switch (c.getCellType()) {
                    case NUMERIC:
                        nc.setCellValue(c.getNumericCellValue());
                        break;
                    case STRING:
                        nc.setCellValue(c.getStringCellValue());
                        break;
                    case BOOLEAN:
                        nc.setCellValue(c.getBooleanCellValue());
                        break;
                    case FORMULA:
                        nc.setCellFormula(c.getCellFormula());
                        break;
                    case ERROR:
                        nc.setCellErrorValue(c.getErrorCellValue());
                        break;
                    default:
                        break;
                    }
                    nc.setCellStyle(style(c.getCellStyle(), to, styles));
                    lastCol = Math.max(lastCol, c.getColumnIndex());
                }
            }
            for (int c = 0; c <= lastCol; c++) {
                dst.setColumnWidth(c, src.getColumnWidth(c));
                if (src.getColumnStyle(c) != null)
                    dst.setDefaultColumnStyle(c, style(src.getColumnStyle(c), to, styles));
            }
        }
    }

    private static CellStyle style(CellStyle s, Workbook to, Map<Short, CellStyle> styles) {
        CellStyle ns = styles.get(s.getIndex());
        if (ns == null) {
            ns = to.createCellStyle();
            ns.setDataFormat(to.createDataFormat().getFormat(s.getDataFormatString()));
            ns.setAlignment(s.getAlignment());
            ns.setWrapText(s.getWrapText());
            styles.put(s.getIndex(), ns);
        }
        return ns;
    }
}
