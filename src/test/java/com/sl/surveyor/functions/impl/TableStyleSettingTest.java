/*
 * Checks that the saved global header style script decides how report tables are coloured. The
 * test sets the script, runs a one-value report and looks for the background colour in the body
 * HTML.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;

import org.junit.Test;

/** The global table style TableStyleWindow saves (global.*.style.script) is what reports are drawn with. */
public class TableStyleSettingTest {

	@Test
	public void theSavedHeaderStyleColoursTheReportTable() throws Exception {
		ReportFunctionsTest.start();
		App.getConfig().setPropValue("global.header.style.script", "bgColor='#123456'; fgColor='#FEDCBA'; ");
		try {
			Html report = ReportFunctionsTest.run("<report><static-value value='42' metric-name='limit'/></report>",
					ReportFunctionsTest.context(1));
			String html = report.getBodySection();
			// Upper-cased before the search, so the colour matches however the page writes its hex
			// digits.
			assertTrue(html, html.toUpperCase().contains("#123456"));
		} finally {
			// Cleared in finally so later tests in the same JVM draw with the default style.
			App.getConfig().setPropValue("global.header.style.script", null);
		}
	}
}
