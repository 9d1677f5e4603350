// Stand-in for org.zefer.pd4ml.PD4ML (the pd4ml HTML-to-PDF library, served by no registry). The HTML is parsed
// with jsoup and laid out into PDF by openhtmltopdf (com.openhtmltopdf:openhtmltopdf-pdfbox). As in pd4ml, the
// HTML is laid out htmlWidth pixels wide and then scaled to fit the page inside its insets.
package org.zefer.pd4ml;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.util.Matrix;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

public class PD4ML {
    private static final Logger logger = Logger.getLogger(PD4ML.class.getName());
    /** openhtmltopdf lays out CSS pixels at 96 per inch: 0.75 point each. */
    private static final float POINTS_PER_PX = 0.75f;

    private Dimension pageSize = PD4Constants.LETTER;
    private Insets insetsMM = new Insets(0, 0, 0, 0);
    private int htmlWidth = 0;
    private boolean imgSplit = true;
    private boolean smartTableBreaks = false;
    private boolean outlines = false;
    private boolean debug = false;
    private Map<String, String> dynamicParams = new HashMap<>();

    public void setPageSize(Dimension pageSize) {
        this.pageSize = pageSize;
    }

    /** Returns the size turned by 90 degrees. */
    public Dimension changePageOrientation(Dimension d) {
        return new Dimension(d.height, d.width);
    }

    public void setPageInsetsMM(Insets insets) {
        this.insetsMM = insets;
    }

    public void setHtmlWidth(int htmlWidth) {
        this.htmlWidth = htmlWidth;
    }

    public void enableImgSplit(boolean split) {
        this.imgSplit = split;
    }

    public void enableSmartTableBreaks(boolean smart) {
        this.smartTableBreaks = smart;
    }

    public void generateOutlines(boolean outlines) {
        this.outlines = outlines;
    }

    public void enableDebugInfo() {
        this.debug = true;
    }

    /** Kept for the caller; openhtmltopdf has no use for pd4ml's tuning parameters. */
    public void setDynamicParams(Map<String, String> params) {
        this.dynamicParams = new HashMap<>(params);
    }

    /**
     * Reads the HTML from in and writes the PDF to out. The stream is not closed.
     */
    public void render(Reader in, OutputStream out) throws IOException {
        float mm = 72f / 25.4f;
        float top = insetsMM.top * mm, left = insetsMM.left * mm, bottom = insetsMM.bottom * mm, right = insetsMM.right * mm;
        float contentWidth = pageSize.width - left - right;
        // Layout happens on a page 1/scale times larger, so the HTML width fills the content width.
        float scale = htmlWidth > 0 && contentWidth > 0 ? contentWidth / (htmlWidth * POINTS_PER_PX) : 1f;

        Document doc = Jsoup.parse(IOUtils.toString(in));
        StringBuilder css = new StringBuilder();
        css.append(String.format(Locale.ROOT, "@page { size: %.2fpt %.2fpt; margin: %.2fpt %.2fpt %.2fpt %.2fpt; }\n",
                pageSize.width / scale, pageSize.height / scale, top / scale, right / scale, bottom / scale, left / scale));
        if (!imgSplit)
            css.append("img { page-break-inside: avoid; }\n");
        if (smartTableBreaks)
            css.append("table { -fs-table-paginate: paginate; } tr { page-break-inside: avoid; }\n");
        doc.head().prependElement("style").text(css.toString());
        if (outlines)
            addBookmarks(doc);

        PdfRendererBuilder builder = new PdfRendererBuilder();
        // As in pd4ml, relative links (chart images) resolve against the document's <base href>.
        Element base = doc.selectFirst("base[href]");
        builder.withW3cDocument(new W3CDom().fromJsoup(doc), base != null ? base.attr("href") : doc.location());
        if (debug)
            builder.withDiagnosticConsumer(d -> logger.info(d.toString()));
        try (PdfBoxRenderer renderer = builder.buildPdfRenderer()) {
            renderer.layout();
            renderer.createPDFWithoutClosing();
            PDDocument pdf = renderer.getPdfDocument();
            if (scale != 1f)
                scalePages(pdf, scale);
            pdf.save(out);
        }
    }

    /** A bookmark for each heading, which openhtmltopdf turns into the PDF outline. */
    private static void addBookmarks(Document doc) {
        Element bookmarks = doc.head().appendElement("bookmarks");
        int n = 0;
        for (Element h : doc.body().select("h1, h2, h3, h4, h5, h6")) {
            if (h.id().isEmpty())
                h.id("pd4ml-outline-" + (++n));
            bookmarks.appendElement("bookmark").attr("name", h.text()).attr("href", "#" + h.id());
        }
    }

    private static void scalePages(PDDocument pdf, float scale) throws IOException {
        for (PDPage page : pdf.getPages()) {
            PDRectangle box = page.getMediaBox();
            // The scale matrix is prepended so it applies to all content already on the page; the
            // media box, crop box, link rectangles and outline targets are scaled separately
            // because the matrix does not reach them.
            try (PDPageContentStream cs = new PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.PREPEND, false)) {
                cs.transform(Matrix.getScaleInstance(scale, scale));
            }
            PDRectangle scaled = new PDRectangle(box.getLowerLeftX() * scale, box.getLowerLeftY() * scale,
                    box.getWidth() * scale, box.getHeight() * scale);
            page.setMediaBox(scaled);
            page.setCropBox(scaled);
            for (PDAnnotation a : page.getAnnotations()) {
                PDRectangle r = a.getRectangle();
                a.setRectangle(new PDRectangle(r.getLowerLeftX() * scale, r.getLowerLeftY() * scale,
                        r.getWidth() * scale, r.getHeight() * scale));
            }
        }
        if (pdf.getDocumentCatalog().getDocumentOutline() != null)
            scaleOutline(pdf.getDocumentCatalog().getDocumentOutline(), scale);
    }

    private static void scaleOutline(PDOutlineNode node, float scale) throws IOException {
        for (PDOutlineItem item : node.children()) {
            PDDestination dest = item.getDestination();
            if (dest instanceof PDPageXYZDestination) {
                PDPageXYZDestination xyz = (PDPageXYZDestination) dest;
                xyz.setTop(Math.round(xyz.getTop() * scale));
                xyz.setLeft(Math.round(xyz.getLeft() * scale));
            }
            scaleOutline(item, scale);
        }
    }
}
