/*
 * Builds PreviewWindow outside a running server: the view and any preset inputs are given as
 * attributes, and onCreate is called directly. The input-row tests need the internal database plus
 * events, scheduling and intervals, which are initialised once per JVM. The export test points the
 * app home at a temp WEB-INF holding the velocity settings. It installs proxy Session and
 * Execution objects as the current ones, so that exported content lands in a map, and then clicks
 * each export menu item by calling its listeners.
 */
package com.sl.surveyor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.OutputServlet;
import com.sl.surveyor.utils.FunctionUtils;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;
import org.zkoss.zk.ui.sys.SessionsCtrl;
import org.zkoss.zul.Button;
import org.zkoss.zul.Iframe;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;

/** The preview window (also the dashboards' tab): its input rows and the export of a result. */
public class PreviewWindowTest {

	/** The input rows start from the defaults the view gives its prompts and pick lists. */
	@Test
	public void inputRowsShowThePromptDefaults() throws Exception {
		InternalDBTestSupport.start();
		// Intervals left over from an earlier test mean the services are already up, so they are
		// not initialised a second time.
		if (App.getIntervals() == null) {
			Events.initialize();
			App.initSchedulingService();
			App.initIntervals();
		}
		ViewInfo vi = new ViewInfo("Defaults");
		// The test expects prompt:42 to default to "42", the enum with below marked by the
		// trailing * to default to "below", and prompt:All Data to give "All Data".
		vi.getInputs().add(FunctionUtils.getOuterFunction("<threshold-filter limit='prompt:42' include='enum:above,below*'>"
				+ "<static-value value='1' interval='prompt:All Data'/></threshold-filter>"));
		PreviewWindow pw = new PreviewWindow();
		pw.setAttribute("view", vi);
		pw.onCreate();

		// limit and interval are compared through toString because the context holds them as
		// objects rather than plain strings.
		Map<String, Object> inputs = pw.prepareViewExecutionContext();
		assertEquals("42", inputs.get("limit").toString());
		assertEquals("below", inputs.get("include"));
		assertEquals("All Data", inputs.get("interval").toString());
		// With every input filled from a default, the run button is expected to be enabled.
		assertFalse(((Button) pw.getFellow("runB")).isDisabled());
	}

	/** A preset list value that is among the choices is selected there, not listed a second time. */
	@Test
	public void presetListValuesAreNotListedTwice() throws Exception {
		InternalDBTestSupport.start();
		if (App.getIntervals() == null) {
			Events.initialize();
			App.initSchedulingService();
			App.initIntervals();
		}
		ViewInfo vi = new ViewInfo("Presets");
		vi.getInputs().add(FunctionUtils.getOuterFunction("<threshold-filter limit='1' include='enum:above,below*'>"
				+ "<static-value value='1' interval='All Data'/></threshold-filter>"));
		PreviewWindow pw = new PreviewWindow();
		pw.setAttribute("view", vi);
		// The preset uses the same shape as query parameters: a name mapped to a String array.
		pw.setAttribute("inputs", Map.of("include", new String[] { "above" }));
		pw.onCreate();

		List<String> labels = new ArrayList<String>();
		for (Listitem li : ((Listbox) pw.query("listbox")).getItems()) {
			labels.add(li.getLabel());
		}
		// The expected list is an empty first entry followed by each choice once; the preset
		// "above" is selected, not added again.
		assertEquals("[, above, below]", labels.toString());
	}

	/**
	 * Each export menu item, and a report's export property, leaves the result in the session for the
	 * OutputServlet and points the hidden frame at it.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void resultsExportThroughTheOutputServlet() throws Exception {
		// Only velocity.properties is copied; the two property files given to Config do not exist
		// in this directory.
		File home = new File(Files.createTempDirectory("export").toFile(), "WEB-INF");
		home.mkdirs();
		Files.copy(new File("src/main/webapp/WEB-INF/velocity.properties").toPath(), new File(home, "velocity.properties").toPath());
		App.setAppHome(home);
		App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
		App.initVelocity();
		PreviewWindow pw = new PreviewWindow();
		pw.onCreate();
		Html result = new Html("report");
		result.setBodySection("<h1>CPU report</h1><table><tr><th>host</th><th>cpu</th></tr><tr><td>web1</td><td>42.5</td></tr></table>");
		result.setProperty("export", "csv");

		Map<String, Object> session = new HashMap<String, Object>();
		// The session proxy answers setAttribute by storing into session and returns null for
		// every other method, so the test can read whatever the window stores.
		SessionsCtrl.setCurrent((Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
				(p, m, a) -> "setAttribute".equals(m.getName()) ? session.put((String) a[0], a[1]) : null));
		Map<String, Object> request = Map.of("getScheme", "http", "getServerName", "localhost", "getServerPort", 8080, "getContextPath", "/surveyor");
		ExecutionsCtrl.setCurrent((Execution) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Execution.class },
				(p, m, a) -> request.get(m.getName())));
		// createExportHtml clears old files out of the temp directory
		String tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", home.getPath());
		try {
			// Because the result carries export=csv, showResult is expected to export at once
			// instead of only displaying the result.
			pw.showResult(result);
			Iframe frame = (Iframe) pw.query("hbox > iframe");
			// The content type appears URL-encoded in the frame source, with text/csv as
			// text%2Fcsv.
			assertTrue(frame.getSrc(), frame.getSrc().startsWith("/servlet/Output?contentType=text%2Fcsv") && frame.getSrc().contains("filename=view.csv"));
			assertTrue(session.get(OutputServlet.OUTPUT_CONTENT).toString().startsWith("host,cpu"));

			assertFalse(((Button) pw.getFellow("exportB")).isDisabled());
			Map<String, String> files = new HashMap<String, String>(Map.of("PDF", "view.pdf", "Word", "view.doc",
					"HTML", "view.html", "Excel", "view.xls", "CSV", "view.csv"));
			// Each label is removed from files when it is matched, so each format is checked once
			// and any format without a menu item is left in the map for the final assertion.
			for (Component c : pw.queryAll("menuitem")) {
				Menuitem b = (Menuitem) c;
				String file = files.remove(b.getLabel());
				if (file != null) {
					// The onClick listeners are called directly, in place of ZK event dispatch.
					for (EventListener<? extends Event> l : b.getEventListeners("onClick")) {
						((EventListener<Event>) l).onEvent(new Event("onClick", b));
					}
					String content = (String) session.get(OutputServlet.OUTPUT_CONTENT);
					if (b.getLabel().equals("PDF")) {
						// The PDF bytes are held as a String; ISO-8859-1 turns each char from 0 to
						// 255 back into one byte, so PDFBox can load the document and extract its
						// text.
						try (PDDocument pdf = PDDocument.load(content.getBytes(StandardCharsets.ISO_8859_1))) {
							content = new PDFTextStripper().getText(pdf);
						}
					}
					// The document formats have to contain the report heading, and CSV has to
					// begin with the table header.
					assertTrue(b.getLabel() + ": " + content, content.contains("CPU report") || content.startsWith("host,cpu"));
					assertTrue(frame.getSrc(), frame.getSrc().contains("filename=" + file));
				}
			}
			assertTrue(files.toString(), files.isEmpty());
		} finally {
			// The system temp directory, the current execution and the current session are all
			// restored, so later tests do not run against the proxies or the test home.
			System.setProperty("java.io.tmpdir", tmp);
			ExecutionsCtrl.setCurrent(null);
			SessionsCtrl.setCurrent((Session) null);
		}
	}
}
