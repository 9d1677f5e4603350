/*
 * Checks that the template function renders files kept under the templates directory of the app
 * home. It starts the application through ReportFunctionsTest.start, writes template files there
 * and points the reports directory at them. It then runs views through ReportFunctionsTest.run or
 * ViewStore. The second test shows that a stored view keeps only the file names, so its output
 * changes when a file's content changes.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.report.store.ViewVisitorAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A template kept by ManageHtmlTemplatesWindow (WEB-INF/templates) is what a view's template function shows. */
public class HtmlTemplateFileTest {

	@Test
	public void aTemplateFileIsRenderedInTheView() throws Exception {
		ReportFunctionsTest.start();
		File templates = new File(App.getAppHome(), "templates");
		new File(templates, "sub").mkdirs();
		Files.write(new File(templates, "sub/banner.html").toPath(), "<h1>Capacity banner</h1>".getBytes("UTF-8"));
		// The file attribute below is resolved against this directory, which lets a path with a
		// subdirectory such as sub/banner.html be found.
		App.setReportsDir(templates);

		Html report = ReportFunctionsTest.run("<template file='sub/banner.html'/>", ReportFunctionsTest.context(1));
		assertTrue(report.getBodySection(), report.getBodySection().contains("<h1>Capacity banner</h1>"));
	}

	/** A stored view names its template files (what the templates manager looks for), so later edits of a file reach it. */
	@Test
	public void aStoredViewKeepsItsTemplateFiles() throws Exception {
		ReportFunctionsTest.start();
		File templates = new File(App.getAppHome(), "templates");
		templates.mkdirs();
		App.setReportsDir(templates);
		Files.write(new File(templates, "t.html").toPath(), "old t".getBytes("UTF-8"));
		Files.write(new File(templates, "r.html").toPath(), "old r %0%".getBytes("UTF-8"));
		ViewInfo vi = new ViewInfo("v");
		// The outer report function takes r.html, and its input, the template function, takes
		// t.html.
		vi.getInputs().addAll(ViewStore.buildFunctions("<functions><report file='r.html'><template file='t.html'/></report></functions>",
				new ViewVisitorAdapter()));

		String stored = ViewStore.buildFunctionsXML(vi);
		// The stored XML must hold both file names but neither file's content, so "old" must not
		// appear in it.
		assertTrue(stored, stored.contains("file=\"r.html\"") && stored.contains("file=\"t.html\"") && !stored.contains("old"));
		assertEquals("t.html", vi.getInputs().get(0).getInputs().get(0).getPropertyValue("file"));
		Files.write(new File(templates, "t.html").toPath(), "new t".getBytes("UTF-8"));
		Files.write(new File(templates, "r.html").toPath(), "new r %0%".getBytes("UTF-8"));
		Html report = (Html) ViewStore.buildFunctions(stored, new ViewVisitorAdapter()).get(0).evaluate(ReportFunctionsTest.context(1), null);
		// The content is read when the view is evaluated, after both files were rewritten. The %0%
		// in r.html is expected to be replaced by its input's output, which gives "new r new t".
		assertEquals("new r new t", report.getBodySection().trim());
	}
}
