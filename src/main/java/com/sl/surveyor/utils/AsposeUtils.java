/*
 * Converts report HTML into a Word document. jsoup parses the text, the section properties set an
 * A4 page in portrait or landscape, and a private Writer walks the body's nodes depth first. The
 * Writer adds runs to a current paragraph, and block elements end that paragraph by setting it
 * back to null. Bold, italic, underline and font size pass down the recursion as arguments, not as
 * shared state. Tables become POI tables while the Writer's cell field sends paragraphs into the
 * current cell. The document is built in memory, written to the stream in one go, and then the
 * stream is flushed but left open.
 */
package com.sl.surveyor.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

import com.sl.surveyor.data.Text;

/**
 * Turns the HTML of a report into a Word document (Office Open XML, written with Apache POI):
 * headings, paragraphs, line breaks, lists, bold/italic/underlined text and tables. Images and
 * styles are not carried over.
 */
public final class AsposeUtils {

	/** A4 in twentieths of a point. */
	private static final long PAGE_SHORT = 11906;
	private static final long PAGE_LONG = 16838;

	private AsposeUtils() {
	}

	/**
	 * Writes the HTML text of content to out as a Word document.
	 *
	 * @param orientation "landscape" for a landscape page; anything else (or null) portrait
	 */
	public static void convertHTMLToWord(Text content, OutputStream out, String orientation) throws IOException {
		// Null text parses as an empty page, so an empty Word document is still written.
		Document html = Jsoup.parse(content.getText() == null ? "" : content.getText());
		// Try-with-resources closes only the POI document after it is written; the caller still
		// owns out.
		try (XWPFDocument doc = new XWPFDocument()) {
			setOrientation(doc, "landscape".equalsIgnoreCase(orientation));
			Writer w = new Writer(doc);
			w.block(html.body());
			doc.write(out);
		}
		out.flush();
	}

	private static void setOrientation(XWPFDocument doc, boolean landscape) {
		// Reuses the body's section properties when they exist, so the page size goes on the
		// section that is already there rather than on a second one.
		CTSectPr sect = doc.getDocument().getBody().isSetSectPr() ? doc.getDocument().getBody().getSectPr()
				: doc.getDocument().getBody().addNewSectPr();
		CTPageSz size = sect.isSetPgSz() ? sect.getPgSz() : sect.addNewPgSz();
		// The orientation flag is always set together with the matching width and height, so in
		// landscape the width is the long side (16838 wide, 11906 high).
		if (landscape) {
			size.setOrient(STPageOrientation.LANDSCAPE);
			size.setW(BigInteger.valueOf(PAGE_LONG));
			size.setH(BigInteger.valueOf(PAGE_SHORT));
		} else {
			size.setOrient(STPageOrientation.PORTRAIT);
			size.setW(BigInteger.valueOf(PAGE_SHORT));
			size.setH(BigInteger.valueOf(PAGE_LONG));
		}
	}

	/** Walks the HTML, adding paragraphs to the document (or to a table cell). */
	private static final class Writer {
		private final XWPFDocument doc;
		/**
		 * Non-null only while a top-level table cell is being filled; newParagraph then adds to
		 * the cell instead of the document body.
		 */
		private XWPFTableCell cell;
		/**
		 * The paragraph that new runs join; null means the next text or break opens a new
		 * paragraph.
		 */
		private XWPFParagraph para;

		Writer(XWPFDocument doc) {
			this.doc = doc;
		}

		private XWPFParagraph newParagraph() {
			if (cell != null) {
				// a new cell holds one empty paragraph: use it first
				if (para == null && cell.getParagraphs().size() == 1 && cell.getParagraphs().get(0).getRuns().isEmpty())
					para = cell.getParagraphs().get(0);
				else
					para = cell.addParagraph();
			} else {
				para = doc.createParagraph();
			}
			return para;
		}

		private XWPFParagraph current() {
			return para != null ? para : newParagraph();
		}

		void block(Element e) {
			for (Node n : e.childNodes())
				node(n, false, false, false, 0);
		}

		private void node(Node n, boolean bold, boolean italic, boolean underline, int fontSize) {
			if (n instanceof TextNode) {
				String text = ((TextNode) n).text();
				// Whitespace-only text is dropped while no paragraph is open, so the indentation
				// between block tags makes no empty paragraphs. Inside an open paragraph it is
				// kept as the space between words.
				if (text.trim().isEmpty() && para == null)
					return;
				XWPFRun run = current().createRun();
				run.setText(text);
				run.setBold(bold);
				run.setItalic(italic);
				if (underline)
					run.setUnderline(org.apache.poi.xwpf.usermodel.UnderlinePatterns.SINGLE);
				if (fontSize > 0)
					run.setFontSize(fontSize);
				return;
			}
			if (!(n instanceof Element))
				return;
			Element e = (Element) n;
			String tag = e.tagName().toLowerCase();
			switch (tag) {
			case "script":
			case "style":
			case "head":
			case "title":
				return;
			case "br":
				// A line break stays inside the current paragraph, and opens one if none is open.
				current().createRun().addBreak();
				return;
			case "table":
				table(e);
				return;
			case "b":
			case "strong":
			// Header cells are treated as bold text.
			case "th":
				children(e, true, italic, underline, fontSize);
				return;
			case "i":
			case "em":
				children(e, bold, true, underline, fontSize);
				return;
			case "u":
				children(e, bold, italic, true, fontSize);
				return;
			case "h1":
			case "h2":
			case "h3":
			case "h4":
			case "h5":
			case "h6":
				newParagraph();
				// The size falls by 2 points per heading level: h1 gives 20, h3 gives 20 - 2*2 =
				// 16, h6 gives 10.
				children(e, true, italic, underline, 20 - 2 * (tag.charAt(1) - '1'));
				// Clearing the paragraph keeps the text after a heading out of the heading's
				// paragraph.
				para = null;
				return;
			case "li":
				// Items of ul and ol alike begin their own paragraph with the same bullet sign; no
				// numbers are written.
				newParagraph().createRun().setText("\u2022 ");
				children(e, bold, italic, underline, fontSize);
				para = null;
				return;
			case "p":
			case "div":
			case "tr":
			case "ul":
			case "ol":
			case "center":
			case "blockquote":
			case "pre":
				// The paragraph is cleared before and after the element, so block content neither
				// joins the inline text before it nor is joined by the text after it.
				para = null;
				children(e, bold, italic, underline, fontSize);
				para = null;
				return;
			// Any other tag, such as span or a, passes its children through unchanged; an element
			// with no children adds nothing.
			default:
				children(e, bold, italic, underline, fontSize);
			}
		}

		private void children(Element e, boolean bold, boolean italic, boolean underline, int fontSize) {
			for (Node c : e.childNodes())
				node(c, bold, italic, underline, fontSize);
		}

		/**
		 * Only direct td and th children count, so cells of nested tables are not counted.
		 */
		private static java.util.List<Element> cells(Element tr) {
			java.util.List<Element> ret = new java.util.ArrayList<Element>();
			for (Element c : tr.children()) {
				if ("td".equalsIgnoreCase(c.tagName()) || "th".equalsIgnoreCase(c.tagName()))
					ret.add(c);
			}
			return ret;
		}

		private void table(Element t) {
			int cols = 0;
			for (Element tr : t.select("tr")) {
				// select("tr") also finds rows of nested tables; the closest-table check keeps
				// only this table's own rows. Rows inside a tbody still count.
				if (tr.closest("table") == t)
					cols = Math.max(cols, cells(tr).size());
			}
			// A table with no td or th cells produces nothing at all.
			if (cols == 0)
				return;
			// POI tables are not nested here: a table inside a cell becomes one paragraph per row,
			// with its cells separated by tabs.
			if (cell != null) {
				// a table inside a cell: one line per row, cells separated by tabs
				for (Element tr : t.select("tr")) {
					if (tr.closest("table") != t)
						continue;
					para = null;
					boolean firstCell = true;
					for (Element td : cells(tr)) {
						if (!firstCell)
							current().createRun().addTab();
						firstCell = false;
						// Cells start with fresh formatting, so bold or italic from around the
						// table does not carry into it.
						children(td, "th".equalsIgnoreCase(td.tagName()), false, false, 0);
					}
				}
				para = null;
				return;
			}
			XWPFTable table = doc.createTable();
			boolean first = true;
			for (Element tr : t.select("tr")) {
				if (tr.closest("table") != t)
					continue;
				XWPFTableRow row;
				// The first HTML row takes any row the new table already holds, so no empty row is
				// left at the top.
				if (first && table.getRows().size() > 0)
					row = table.getRow(0);
				else
					row = table.createRow();
				first = false;
				int c = 0;
				for (Element td : cells(tr)) {
					XWPFTableCell tc = row.getCell(c);
					// A row with more cells than the POI row gets new cells added; a row with
					// fewer leaves the remaining cells empty.
					if (tc == null)
						tc = row.addNewTableCell();
					// Setting the cell makes every paragraph of the td's content, including any
					// nested table, go into this cell.
					cell = tc;
					para = null;
					children(td, "th".equalsIgnoreCase(td.tagName()), false, false, 0);
					c++;
				}
			}
			// Resetting both fields sends the content after the table back into the document body.
			cell = null;
			para = null;
		}
	}
}
