package com.sl.surveyor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetPanel;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;

import io.keikai.api.Ranges;
import io.keikai.api.model.Book;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Test;

/** The end-user spreadsheet edits a copy of the book it is given and hands the edited book back on save. */
public class EndUserSpreadsheetTest {

	/** Other tests in this JVM keep the application settings they started with. */
	private final java.io.File oldHome = App.getAppHome();
	private final Config oldConfig = App.getConfig();

	@After
	public void restore() {
		App.setAppHome(oldHome);
		App.setConfig(oldConfig);
	}


	@Test
	public void editsACopyAndReturnsItOnlyWhenChanged() throws Exception {
		File home = Files.createTempDirectory("eus").toFile();
		App.setAppHome(home);
		try (HSSFWorkbook empty = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(home, "empty.xls"))) {
			empty.createSheet("Sheet1");
			empty.write(out);
		}
		Book original = SpreadsheetUtils.createNew(SpreadsheetUtils.TABLE).getBook();

		EndUserSpreadsheetWindow unchanged = new EndUserSpreadsheetWindow(original);
		unchanged.doSaveAndClose();
		assertNull(unchanged.getAttribute(EndUserSpreadsheetWindow.RETURN_ATTR));

		EndUserSpreadsheetWindow w = new EndUserSpreadsheetWindow(original);
		SpreadsheetPanel panel = (SpreadsheetPanel) w.getSpreadsheet();
		Ranges.range(panel.getBook().getSheetAt(0), 2, 0).setCellValue("edited");
		panel.setModified(true);
		w.doSaveAndClose();
		Book back = (Book) w.getAttribute(EndUserSpreadsheetWindow.RETURN_ATTR);
		assertEquals("edited", Ranges.range(back.getSheetAt(0), 2, 0).getCellData().getValue());
		assertEquals("d:", Ranges.range(original.getSheetAt(0), 2, 0).getCellData().getValue());
	}
}
