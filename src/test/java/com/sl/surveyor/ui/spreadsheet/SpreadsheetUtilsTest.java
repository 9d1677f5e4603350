package com.sl.surveyor.ui.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;

import io.keikai.api.Exporters;
import io.keikai.api.Importers;
import io.keikai.api.Ranges;
import io.keikai.api.model.Book;
import io.keikai.api.model.CellData;
import io.keikai.api.model.Sheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpreadsheetUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws IOException {
        App.setAppHome(tmp.getRoot());
        try (HSSFWorkbook empty = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "empty.xls"))) {
            empty.createSheet("Sheet1");
            empty.write(out);
        }
    }

    /** A new series spreadsheet is built from the xls template, saved as xlsx and reads back the same. */
    @Test
    public void newSeriesSpreadsheetIsWrittenAndReadBack() throws IOException {
        File f = new File(tmp.newFolder("xls"), "new.xlsx");
        long before = System.currentTimeMillis() - 1000;
        SpreadsheetUtils.createNewFile(f, SpreadsheetUtils.SERIES);

        Book book = Importers.getImporter().imports(f, f.getName());
        Sheet sheet = book.getSheetAt(0);
        assertEquals(1, sheet.getLastRow());
        assertEquals(1, sheet.getLastColumn(0));
        assertEquals("TS", Ranges.range(sheet, 0, 0).getCellData().getStringValue());
        assertEquals("V", Ranges.range(sheet, 0, 1).getCellData().getStringValue());
        CellData ts = Ranges.range(sheet, 1, 0).getCellData();
        assertEquals(CellData.CellType.NUMERIC, ts.getType());
        assertTrue(ts.getDateValue().getTime() >= before);
        assertEquals(SpreadsheetUtils.getSpreadsheetDateFormat(), Ranges.range(sheet, 1, 0).getCellStyle().getDataFormat());
        assertEquals(5.0, Ranges.range(sheet, 1, 1).getCellData().getDoubleValue(), 0);
        // a value column is numeric-formatted
        assertEquals(SpreadsheetUtils.NUMBER_FORMAT, Ranges.range(sheet, 1, 1).getCellStyle().getDataFormat());
    }

    /** The xls exporter (EditSpreadsheetWindow.onExport) writes a workbook the importer reads back. */
    @Test
    public void tableSpreadsheetExportsAsXls() throws IOException {
        Book book = SpreadsheetUtils.createNew(SpreadsheetUtils.TABLE).getBook();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Exporters.getExporter("xls").export(book, bout);

        Book back = Importers.getImporter().imports(new ByteArrayInputStream(bout.toByteArray()), "t.xls");
        Sheet sheet = back.getSheetAt(0);
        assertEquals("d:", Ranges.range(sheet, 2, 0).getCellData().getValue());
        assertEquals(16012.99, (Double) Ranges.range(sheet, 2, 2).getCellData().getValue(), 0);
        assertEquals(CellData.CellType.BLANK, Ranges.range(sheet, 5, 5).getCellData().getType());
    }
}
