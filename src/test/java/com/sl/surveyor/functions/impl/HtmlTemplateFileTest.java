package com.sl.surveyor.functions.impl;

import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;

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
		App.setReportsDir(templates);

		Html report = ReportFunctionsTest.run("<template file='sub/banner.html'/>", ReportFunctionsTest.context(1));
		assertTrue(report.getBodySection(), report.getBodySection().contains("<h1>Capacity banner</h1>"));
	}
}
