/*
 * Drives EndUserSpreadsheetWindow and PreviewWindow directly against a temporary app home. The
 * first test saves one window untouched and another after a cell edit, then compares the returned
 * book with the book that was passed in. The second builds the preview of a view whose spreadsheet
 * input is prompted and checks which value the execution context passes on for that input.
 */
package com.sl.surveyor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sl.surveyor.App;
import com.sl.surveyor.KeepAppSettings;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetPanel;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;
import com.sl.surveyor.utils.FunctionUtils;

import io.keikai.api.Ranges;
import io.keikai.api.model.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.zkoss.zul.Button;
import org.zkoss.zul.Textbox;

/** The end-user spreadsheet edits a copy of the book it is given and hands the edited book back on save. */
public class EndUserSpreadsheetTest {

	@Rule
	public final KeepAppSettings keep = new KeepAppSettings();


	@Test
	public void editsACopyAndReturnsItOnlyWhenChanged() throws Exception {
		// Each test points App at a fresh temporary home that holds an empty.xls with one sheet
		// named Sheet1, written before any book is made.
		File home = Files.createTempDirectory("eus").toFile();
		App.setAppHome(home);
		try (HSSFWorkbook empty = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(home, "empty.xls"))) {
			empty.createSheet("Sheet1");
			empty.write(out);
		}
		// Both windows get this same book, so the last assertion on it shows whether either window
		// wrote into it.
		Book original = SpreadsheetUtils.createNew(SpreadsheetUtils.TABLE).getBook();

		EndUserSpreadsheetWindow unchanged = new EndUserSpreadsheetWindow(original);
		unchanged.doSaveAndClose();
		// Saving when nothing is marked modified sets no return attribute.
		assertNull(unchanged.getAttribute(EndUserSpreadsheetWindow.RETURN_ATTR));

		EndUserSpreadsheetWindow w = new EndUserSpreadsheetWindow(original);
		SpreadsheetPanel panel = (SpreadsheetPanel) w.getSpreadsheet();
		// Keikai counts rows and columns from zero, so this is the first cell of the third row of
		// the panel's book.
		Ranges.range(panel.getBook().getSheetAt(0), 2, 0).setCellValue("edited");
		panel.setModified(true);
		w.doSaveAndClose();
		Book back = (Book) w.getAttribute(EndUserSpreadsheetWindow.RETURN_ATTR);
		assertEquals("edited", Ranges.range(back.getSheetAt(0), 2, 0).getCellData().getValue());
		// The book that was passed in still holds its own value in that cell, so the edit went
		// into a copy.
		assertEquals("d:", Ranges.range(original.getSheetAt(0), 2, 0).getCellData().getValue());
	}

	/** A prompted spreadsheet input of a view gets an Edit... button in the preview; the book edited there is the input. */
	@Test
	public void theEditedBookIsTheSpreadsheetInputOfTheView() throws Exception {
		InternalDBTestSupport.start();
		// Skips this setup when an earlier test in the same JVM already made the intervals.
		if (App.getIntervals() == null) {
			// function definitions read the intervals
			Events.initialize();
			App.initSchedulingService();
			App.initIntervals();
		}
		File home = Files.createTempDirectory("eus").toFile();
		App.setAppHome(home);
		try (HSSFWorkbook empty = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(home, "empty.xls"))) {
			empty.createSheet("Sheet1");
			empty.write(out);
		}
		ViewInfo vi = new ViewInfo("Sheet input");
		vi.getInputs().add(FunctionUtils.getOuterFunction("<get-spreadsheet-data spreadsheet='prompt:'/>"));
		PreviewWindow pw = new PreviewWindow();
		pw.setAttribute("view", vi);
		pw.onCreate();

		// The preview gives the prompted input an hbox with an Edit... button next to a textbox
		// for the path.
		assertEquals("Edit...", ((Button) pw.query("hbox > button")).getLabel());
		Textbox path = (Textbox) pw.query("hbox > textbox");
		path.setValue("in.xls");
		assertEquals("in.xls", pw.prepareViewExecutionContext().get("spreadsheet"));
		Book edited = SpreadsheetUtils.createNew(null).getBook();
		// Once a book sits under RETURN_ATTR on the textbox, the context passes on that very Book
		// instead of the typed path.
		path.setAttribute(EndUserSpreadsheetWindow.RETURN_ATTR, edited);
		assertSame(edited, pw.prepareViewExecutionContext().get("spreadsheet"));
	}
}
