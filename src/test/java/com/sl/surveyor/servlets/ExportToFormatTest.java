/*
 * Initialises Velocity in a fresh home, then exports one Html result that holds a table and a
 * relative chart image. The CSV export takes only the table, quotes a cell containing a comma and
 * ends rows with the platform line separator. A fragment without a table yields a message instead.
 * The Excel export keeps the cells and makes the image source absolute against the given base.
 */
package com.sl.surveyor.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.Html;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ExportToFormatTest {

	/** A view result exported the way the dashboards export it: CSV from its tables, Excel as HTML. */
	@Test
	public void viewOutputExportsToCsvAndExcel() throws Exception {
		File home = new File(Files.createTempDirectory("export").toFile(), "WEB-INF");
		home.mkdirs();
		Files.copy(new File("src/main/webapp/WEB-INF/velocity.properties").toPath(), new File(home, "velocity.properties").toPath());
		App.setAppHome(home);
		App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
		App.initVelocity();
		Html result = new Html("report");
		result.setBodySection("<p>CPU</p><table><tr><th>host</th><th>cpu</th></tr><tr><td>web, 1</td><td>42.5</td></tr></table>"
				+ "<img src=\"servlet/DisplayChart?filename=public-1.png\">");

		String nl = System.lineSeparator();
		// 'web, 1' is quoted because it contains a comma; 42.5 is written as is.
		assertEquals("host,cpu" + nl + "\"web, 1\",42.5" + nl, ExportToFormat.getCsvOutput(new Html(result)).getText());
		assertEquals("The CSV export only supports HTML tables", ExportToFormat.getCsvOutput("<p>chart only</p>").getText());

		String excel = ExportToFormat.getExcelOutput(new Html(result), "http://host:8080/surveyor/").getText();
		assertTrue(excel, excel.contains("<td>42.5</td>") || excel.contains(">42.5<"));
		// The relative servlet/DisplayChart source becomes absolute by prefixing the base passed
		// to getExcelOutput.
		assertTrue(excel, excel.contains("src=\"http://host:8080/surveyor/servlet/DisplayChart?filename=public-1.png\""));
	}
}
