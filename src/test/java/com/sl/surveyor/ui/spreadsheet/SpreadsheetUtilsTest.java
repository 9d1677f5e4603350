/*
 * Tests SpreadsheetUtils through the Keikai import and export API, with a temporary folder set as
 * application home for each test. The tests build SERIES and TABLE sheets, write them to files or
 * byte buffers, and read them back to check cells, types and formats. One test passes exported
 * bytes to FileValidationService's Excel upload check. Another drives the editor window's New
 * action on injected fields. KeepAppSettings runs as a rule around each test.
 */
package com.sl.surveyor.ui.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.KeepAppSettings;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.utils.FileValidationService;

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
import java.lang.reflect.Field;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zkoss.util.media.AMedia;
import org.zkoss.zul.Center;
import org.zkoss.zul.Window;

public class SpreadsheetUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public KeepAppSettings keep = new KeepAppSettings();

    @Before
    public void setUp() throws IOException {
        App.setAppHome(tmp.getRoot());
        // Before each test an empty workbook with one sheet named Sheet1 is written as empty.xls
        // into the application home.
        try (HSSFWorkbook empty = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "empty.xls"))) {
            empty.createSheet("Sheet1");
            empty.write(out);
        }
    }

    /** A new series spreadsheet is built from the xls template, saved as xlsx and reads back the same. */
    @Test
    public void newSeriesSpreadsheetIsWrittenAndReadBack() throws IOException {
        File f = new File(tmp.newFolder("xls"), "new.xlsx");
        // The timestamp is allowed to be up to a second older than the call to createNewFile.
        long before = System.currentTimeMillis() - 1000;
        SpreadsheetUtils.createNewFile(f, SpreadsheetUtils.SERIES);

        Book book = Importers.getImporter().imports(f, f.getName());
        Sheet sheet = book.getSheetAt(0);
        // Last row 1 and last column 1 mean a header row and one data row, each two cells wide.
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
        // The TABLE book is exported in xls form into memory and imported back from those bytes.
        Exporters.getExporter("xls").export(book, bout);

        Book back = Importers.getImporter().imports(new ByteArrayInputStream(bout.toByteArray()), "t.xls");
        Sheet sheet = back.getSheetAt(0);
        // Row 2 holds the template's label and amount, while cell (5,5) lies outside the filled
        // area.
        assertEquals("d:", Ranges.range(sheet, 2, 0).getCellData().getValue());
        assertEquals(16012.99, (Double) Ranges.range(sheet, 2, 2).getCellData().getValue(), 0);
        assertEquals(CellData.CellType.BLANK, Ranges.range(sheet, 5, 5).getCellData().getType());
    }

    /** Spreadsheets the application writes, .xls (an OLE2 container) and .xlsx, pass the upload check; a text named .xls does not. */
    @Test
    public void xlsAndXlsxPassTheUploadCheck() throws IOException {
        // Builds a Config from application.properties and user.properties in the temporary folder
        // before the validation service is used.
        App.setConfig(new Config(new File(tmp.getRoot(), "application.properties"), new File(tmp.getRoot(), "user.properties")));
        Book book = SpreadsheetUtils.createNew(SpreadsheetUtils.SERIES).getBook();
        for (String ext : new String[] { "xls", "xlsx" }) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            Exporters.getExporter(ext).export(book, bout);
            // Both real exports, xls and xlsx, must be accepted.
            assertTrue(FileValidationService.getInstance().validateFileUploadForExcel(new AMedia("s." + ext, ext, null, bout.toByteArray())));
        }
        try {
            FileValidationService.getInstance().validateFileUploadForExcel(new AMedia("s.xls", "xls", null, "host,cpu".getBytes()));
            // fail throws an AssertionError, which the SecurityException catch below does not
            // intercept.
            fail("a text is no spreadsheet");
        } catch (SecurityException e) {
            assertEquals("Invalid file type", e.getMessage());
        }
    }

    /** File > New in the editor puts a blank sheet in its panel in place of the loaded one. */
    @Test
    public void newInTheEditorGivesABlankSheet() throws Exception {
        File loaded = new File(tmp.newFolder("xls"), "t.xls");
        SpreadsheetUtils.createNewFile(loaded, SpreadsheetUtils.TABLE);
        Center panel = new Center();
        SpreadsheetPanel ss = new SpreadsheetPanel();
        ss.setSrc(loaded.getAbsolutePath());
        ss.setParent(panel);
        EditSpreadsheetWindow editor = new EditSpreadsheetWindow();
        // Each row gives the declaring class, the private field name and the value; window is
        // declared in SurveyorForwardComposer, not in EditSpreadsheetWindow.
        Object[][] fields = { { EditSpreadsheetWindow.class, "ss", ss }, { EditSpreadsheetWindow.class, "panel", panel },
                { EditSpreadsheetWindow.class, "loadedFile", loaded },
                { SurveyorForwardComposer.class, "window", new Window() } };
        for (Object[] field : fields) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(editor, field[2]);
        }
        editor.onClick$newMI();
        // Exactly one child means the loaded SpreadsheetPanel was replaced, not joined by a second
        // one.
        assertEquals(1, panel.getChildren().size());
        Sheet sheet = ((SpreadsheetPanel) panel.getFirstChild()).getBook().getSheetAt(0);
        // Cell (2,0) holds "d:" in the TABLE sheet that was loaded, so a blank cell there shows
        // the new sheet is not the loaded one.
        assertEquals(CellData.CellType.BLANK, Ranges.range(sheet, 2, 0).getCellData().getType());
    }
}
