/*
 * Runs report schedules end to end against the publisher test app and a GreenMail SMTP server on a
 * free loopback port. Each test stores a schedule for a new view through schedule, attaches
 * ReportTargets that write files, a PDF or e-mail, calls generateReport(null), and then checks the
 * files under the publisher reports folder, the stored event instances and the messages GreenMail
 * received. start runs before every test with a new mail server and points the app's mail settings
 * at its port, so each test sees only its own mail.
 */
package com.sl.surveyor.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.repgen.SurveyorInstanceReportGenerator;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScheduleRunTest {

	/**
	 * A new SMTP server per test, started in start and stopped in stop.
	 */
	private GreenMail greenMail;

	@Before
	public void start() throws Exception {
		PublisherTestApp.start();
		// dynamicPort picks a free port; useMailServer then gets the port actually bound.
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		PublisherTestApp.useMailServer(greenMail.getSmtp().getPort());
	}

	@After
	public void stop() {
		greenMail.stop();
	}

	@Test
	public void aRunPublishesHtmlAndCsvAndMailsTheCsv() throws Exception {
		ScheduleStore ss = App.getScheduleStore();
		// A view with a single static value, 42.5, which every output below is checked for.
		ReportSchedule s = schedule("Limit", "limit", "<static-value value='42.5' metric-name='limit'/>");

		// Two targets share the daily folder: one left at its default format, checked below as
		// index.html, and one in CSV named limit, written as limit.csv.
		ReportTarget html = new ReportTarget("daily");
		ReportTarget csv = new ReportTarget("daily");
		csv.setFormat(ReportTarget.Format.csv);
		csv.setFileName("limit");
		// A CSV report e-mailed instead of written to a folder; its file name becomes the
		// attachment's name, limit.csv.
		ReportTarget mail = new ReportTarget("ops@example.test");
		mail.setFormat(ReportTarget.Format.csv);
		mail.setRepOption(ReportTarget.ReportOption.email);
		mail.setFileName("limit");
		for (ReportTarget t : Arrays.asList(html, csv, mail)) {
			// Start and end in epoch milliseconds joined by a URL-encoded comma (%2C); they differ
			// by 86400000 ms, one day.
			t.setInputs("interval=1704067200000%2C1704153600000");
		}
		ss.addTargets(Arrays.asList(html, csv, mail), s.getId());

		// The files are read right after this call returns, while the mail is awaited below.
		s.generateReport(null);

		File dir = new File(App.getPublisherReportsDir(), "daily");
		String page = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), Charset.defaultCharset());
		assertTrue(page, page.contains("42.5"));
		String csvText = new String(Files.readAllBytes(new File(dir, "limit.csv").toPath()), Charset.defaultCharset());
		assertTrue(csvText, csvText.contains("42.5"));

		List<ReportEvent> events = ss.getReportEvents(s.getId());
		assertEquals(1, events.size());
		for (ReportEventInstance rei : events.get(0).getInstances()) {
			assertEquals(rei.toString(), ReportEventInstanceStatus.completed, rei.getStatus());
		}

		// Mail is awaited for up to 20 s; body part 1 is the attachment, after the message text in
		// part 0.
		assertTrue("no mail arrived", greenMail.waitForIncomingEmail(20000, 1));
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("ops@example.test", ((InternetAddress) received.getAllRecipients()[0]).getAddress());
		BodyPart attachment = ((Multipart) received.getContent()).getBodyPart(1);
		assertEquals("limit.csv", attachment.getFileName());
		assertTrue(GreenMailUtil.getBody(attachment), GreenMailUtil.getBody(attachment).contains("42.5"));
	}

	@Test
	public void anEmailedReportKeepsNonLatinText() throws Exception {
		ScheduleStore ss = App.getScheduleStore();
		// A Groovy scripting function returning a Text of non-Latin characters written as Unicode
		// escapes; the mailed body must hold the same characters.
		ReportSchedule s = schedule("Greek", "greek", "<scripting code=\"class G extends ScriptingFunctionAdapter {"
				+ " Data evaluate(Map ctx) { return new Text('t', '\u03a9\u03bc\u03ad\u03b3\u03b1') } }\"/>");
		// No format set on this mail target; the report is read back as the string content of body
		// part 0.
		ReportTarget mail = new ReportTarget("greek@example.test");
		mail.setRepOption(ReportTarget.ReportOption.email);
		mail.setInputs("interval=1704067200000%2C1704153600000");
		ss.addTargets(Arrays.asList(mail), s.getId());

		s.generateReport(null);

		assertTrue("no mail arrived", greenMail.waitForIncomingEmail(20000, 1));
		String body = (String) ((Multipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(0).getContent();
		assertTrue(body, body.contains("\u03a9\u03bc\u03ad\u03b3\u03b1"));
	}

	@Test
	public void anInteractiveChartIsPublishedAsAnImageToPdfAndEmail() throws Exception {
		// The exporter is installed and the line width default set before the chart view runs.
		PublisherTestApp.installChartExporter();
		// the chart style default that application.properties ships
		App.getConfig().setPropValue("global.chart.style.lineWidth.default", "1");
		// The PDF renderer reads chart images from the server (servlet/DisplayChart, which serves
		// them from the temp directory); here a plain one on loopback.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/surveyor/servlet/DisplayChart", x -> {
			byte[] png = Files.readAllBytes(new File(System.getProperty("java.io.tmpdir"),
					x.getRequestURI().getQuery().replace("filename=", "")).toPath());
			x.sendResponseHeaders(200, png.length);
			x.getResponseBody().write(png);
			x.close();
		});
		server.start();
		// The app's port points at this server during the run and is restored in finally.
		int port = App.getConfig().getPort();
		App.getConfig().setPort(server.getAddress().getPort());
		try {
			ScheduleStore ss = App.getScheduleStore();
			// A line chart of two static series, cpu 5 and mem 8.
			ReportSchedule s = schedule("Charts", "charts", "<ichart chart-type='line' title='Two series'>"
					+ "<static-value value='5' metric-name='cpu'/><static-value value='8' metric-name='mem'/></ichart>");
			ReportTarget pdf = new ReportTarget("charts");
			pdf.setFormat(ReportTarget.Format.pdf);
			pdf.setFileName("charts");
			pdf.setInputs("interval=1704067200000%2C1704153600000");
			ReportTarget mail = new ReportTarget("charts@example.test");
			mail.setRepOption(ReportTarget.ReportOption.email);
			// The mail target spans 172800000 ms, two days; the PDF target spans one day.
			mail.setInputs("interval=1704067200000%2C1704240000000");
			ss.addTargets(Arrays.asList(pdf, mail), s.getId());

			s.generateReport(null);

			for (ReportEventInstance rei : ss.getReportEvents(s.getId()).get(0).getInstances()) {
				assertEquals(rei.toString(), ReportEventInstanceStatus.completed, rei.getStatus());
			}
			// The first PDF page must hold at least one image XObject, the rendered chart.
			try (PDDocument doc = PDDocument.load(new File(App.getPublisherReportsDir(), "charts/charts.pdf"))) {
				PDResources res = doc.getPage(0).getResources();
				boolean image = false;
				for (COSName name : res.getXObjectNames()) {
					image |= res.getXObject(name) instanceof PDImageXObject;
				}
				assertTrue("no chart image in the PDF", image);
			}
			assertTrue("no mail arrived", greenMail.waitForIncomingEmail(20000, 1));
			Multipart parts = (Multipart) greenMail.getReceivedMessages()[0].getContent();
			// The mail text refers to the chart as cid:image0, and part 1 carries it as an image
			// 600 pixels wide.
			assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("cid:image0"));
			BufferedImage chart = ImageIO.read(parts.getBodyPart(1).getInputStream());
			assertEquals(600, chart.getWidth());
		} finally {
			App.getConfig().setPort(port);
			server.stop(0);
		}
	}

	/** An HTML target given as a full file path is written under that name, where its location points. */
	@Test
	public void anHtmlReportIsWrittenToTheFileItsLocationNames() throws Exception {
		ReportSchedule s = schedule("Named", "named", "<static-value value='8.5' metric-name='named'/>");
		// The location is a path with a file name rather than a folder; the instance keeps it
		// unchanged and the page is written at that path under the web root.
		ReportTarget html = new ReportTarget("reports/named/Sales_index.html");
		html.setInputs("interval=1704067200000%2C1704153600000");
		App.getScheduleStore().addTargets(Arrays.asList(html), s.getId());

		// generateReport returns the run's event; its first instance belongs to this single
		// target.
		ReportEventInstance rei = s.generateReport(null).getFirst();

		assertEquals("reports/named/Sales_index.html", rei.getLocation());
		File page = new File(App.getWebRoot(), rei.getLocation());
		assertTrue(page.isFile() && new String(Files.readAllBytes(page.toPath()), Charset.defaultCharset()).contains("8.5"));
	}

	/** An instance whose generation throws is stored as failed, with its messages, not left running. */
	@Test
	public void anInstanceWhoseGenerationThrowsIsStoredAsFailed() throws Exception {
		ScheduleStore ss = App.getScheduleStore();
		ReportSchedule s = schedule("Lost", "lost", "<static-value value='7' metric-name='lost'/>");
		ReportTarget html = new ReportTarget("lost");
		html.setInputs("interval=1704067200000%2C1704153600000");
		ss.addTargets(Arrays.asList(html), s.getId());
		// Instances are generated and stored as separate steps here, so one can be changed before
		// generation runs.
		SurveyorInstanceReportGenerator generator = new SurveyorInstanceReportGenerator();
		ReportEvent event = generator.generateReportInstances(s, null);
		ss.addReportEvents(Collections.singletonList(event), s.getId());
		// with no location left, the HTML generator cannot start
		ReportEventInstance rei = event.getFirst();
		rei.setLocation("");
		// Written back to the store, so both the generator and the reload below see the changed
		// location.
		ss.update(rei);

		generator.generateReport(s, event, null);

		// Reloaded from the store rather than read from rei, so the test checks what
		// generateReport saved.
		ReportEventInstance stored = ss.getEventInstance(rei.getId());
		assertEquals(ReportEventInstanceStatus.error, stored.getStatus());
		assertEquals(EventMessage.Type.ERROR, stored.getMessages().get(stored.getMessages().size() - 1).getType());
	}

	/** Stores a schedule in the "Run" category for a new view of the given body. */
	private static ReportSchedule schedule(String name, String viewName, String body) throws Exception {
		ReportSchedule s = new ReportSchedule();
		s.setCategory(PublisherTestApp.category("Run"));
		s.setName(name);
		// The view is added under viewName and referred to by id; add stores the schedule, so
		// targets can then be attached by the schedule's id.
		s.setViewId(PublisherTestApp.addView(viewName, body));
		App.getScheduleStore().add(s);
		return s;
	}
}
