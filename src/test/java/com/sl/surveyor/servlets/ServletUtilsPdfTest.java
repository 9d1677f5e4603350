/*
 * Builds the PD4ML engine from a report's page-width, size and orientation properties, renders a
 * small HTML page into memory and reads the result back with PDFBox. The PDF must be one A4
 * landscape page that holds the text, with the heading as the first outline entry.
 */
package com.sl.surveyor.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.data.Html;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.zefer.pd4ml.PD4ML;

public class ServletUtilsPdfTest {

    /** A report's HTML becomes a PDF on the page size and orientation the report asks for. */
    @Test
    public void reportHtmlRendersToLandscapePdf() throws Exception {
        Html report = new Html("report");
        report.setProperty("page-html-width", 800);
        report.setProperty("page-size", "A4");
        report.setProperty("page-orientation", "landscape");
        PD4ML pd4ml = ServletUtils.buildPDFEngine(report);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pd4ml.render(new StringReader("<html><body><h1>CPU report</h1><table><tr><td>host1</td><td>42.5</td></tr></table></body></html>"), out);

        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            assertEquals(1, pdf.getNumberOfPages());
            PDRectangle box = pdf.getPage(0).getMediaBox();
            // A4 is 595 × 842 points; landscape gives a width of 842 and a height of 595, within
            // one point.
            assertEquals(842, box.getWidth(), 1);
            assertEquals(595, box.getHeight(), 1);
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text, text.contains("CPU report") && text.contains("host1") && text.contains("42.5"));
            // The h1 heading becomes the first outline entry.
            assertEquals("CPU report", pdf.getDocumentCatalog().getDocumentOutline().getFirstChild().getTitle());
        }
    }
}
