/*
 * Checks that the admin dialog pages and the Java code behind them agree, and that a few dialogs
 * behave as expected once built in memory. The main test reads the project's lang-addon to map
 * custom tags to classes, then indexes each page's id'd elements by component class. Pages whose
 * root has use= are checked against the getFellow casts found in that class's source. The other
 * pages are checked against the component fields and onX$id handlers of their apply= composer
 * chain. Every mismatch is collected first and reported in one failure, so a single run lists all
 * broken pages.
 */
package com.sl.surveyor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zkforge.ckez.CKeditor;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.sys.WebAppsCtrl;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Center;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.West;
import org.zkoss.zul.Window;

import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.ui.publisher.ScheduleSummary;

/**
 * The view and publisher dialog pages against their composers, like PagesTest: every component a
 * composer (or its own base classes) wires by id must be on the page with a fitting type, and
 * every id a use= window looks up with getFellow must be there. Tags of the stand-in components
 * (codemirror, ckeditor, colorbox) resolve through the project's lang-addon.
 */
public class PagesBTest {

	/**
	 * Page names under src/main/webapp/admin, without the .zul suffix.
	 */
	private static final String[] PAGES = { "manage_views_new_category", "manage_views_export",
			"manage_views_import", "move_view", "delete_view", "delete_category", "save_referenced_view",
			"insert_xml", "raw_text_editor", "rich_text_editor", "chart_style", "table_style", "edit_css",
			"manage_html_templates", "schedule", "schedule_instance", "edit_schedule_instance_inputs",
			"edit_schedule_new_instances", "reassign_view", "move_schedule", "delete_schedule",
			"schedule_summary", "schedule_detail", "manage_schedules_export", "manage_schedules_import",
			"manage_email", "email_server" };

	/** Component fields the composers build themselves rather than take from the page. */
	private static final List<String> BUILT_IN_CODE = Arrays.asList("ManageFilesystemComposer.rootTI",
			"ManageHtmlTemplatesWindow.editor", "ManageHtmlTemplatesWindow.editorBox", "ManageEmailWindow.mp");

	/**
	 * Matches a cast call such as (Textbox) getFellow("nameTB", capturing the class simple name in
	 * group 1 and the id in group 2.
	 */
	private static final Pattern GET_FELLOW = Pattern.compile("\\((\\w+)\\)\\s*getFellow\\(\\s*\"(\\w+)\"");

	@Test
	public void pagesHoldWhatTheirComposersWire() throws Exception {
		// Maps each addon tag name to its fully qualified component class; tags missing from this
		// map fall back to the org.zkoss.zul naming rule below.
		Map<String, String> addon = new HashMap<String, String>();
		NodeList comps = parse(new File("src/main/resources/metainfo/zk/lang-addon.xml")).getElementsByTagName("component");
		for (int i = 0; i < comps.getLength(); i++) {
			Element c = (Element) comps.item(i);
			addon.put(text(c, "component-name"), text(c, "component-class"));
		}
		List<String> problems = new ArrayList<String>();
		for (String name : PAGES) {
			String page = "admin/" + name + ".zul";
			Element root = parse(new File("src/main/webapp", page)).getDocumentElement();
			Map<String, Class<?>> ids = new HashMap<String, Class<?>>();
			// Walks every element of the page in document order, nested ones included, so ids
			// inside included panels are indexed too.
			NodeList all = root.getOwnerDocument().getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (e.hasAttribute("id")) {
					String tag = e.getTagName();
					// Built-in tags become their zul class by capitalising the first letter, e.g.
					// listbox gives org.zkoss.zul.Listbox.
					String cls = addon.containsKey(tag) ? addon.get(tag)
							: "org.zkoss.zul." + Character.toUpperCase(tag.charAt(0)) + tag.substring(1);
					ids.put(e.getAttribute("id"), Class.forName(cls));
				}
			}
			// A use= root names a Window subclass that finds its children by getFellow in its own
			// source, so only those lookups are checked here.
			if (root.hasAttribute("use")) {
				Class<?> c = load(root.getAttribute("use"));
				assertTrue(page, Window.class.isAssignableFrom(c));
				String src = new String(Files.readAllBytes(new File("src/main/java",
						c.getName().replace('.', '/') + ".java").toPath()), StandardCharsets.UTF_8);
				Matcher m = GET_FELLOW.matcher(src);
				while (m.find()) {
					// Each cast must fit the page's component, so (Listbox) getFellow("x") fails
					// if x is declared as a textbox.
					check(page, ids, m.group(2), load("org.zkoss.zul." + m.group(1)), problems);
				}
				// use= pages carry no apply= composer, so the composer walk below is skipped.
				continue;
			}
			assertEquals(page + " root", "window", root.getTagName());
			// Climbs from the applied composer to its superclasses and stops before
			// SurveyorForwardComposer or GenericForwardComposer, so fields declared in those two
			// bases are not checked.
			for (Class<?> c = load(root.getAttribute("apply")); c != SurveyorForwardComposer.class
					&& c != GenericForwardComposer.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// The window field and fields listed in BUILT_IN_CODE are set in code, not
					// wired from the page.
					if (Component.class.isAssignableFrom(f.getType()) && !f.getName().equals("window")
							&& !BUILT_IN_CODE.contains(c.getSimpleName() + "." + f.getName())) {
						check(page, ids, f.getName(), f.getType(), problems);
					}
				}
				for (Method m : c.getDeclaredMethods()) {
					int dollar = m.getName().indexOf('$');
					// A handler such as onClick$okB is bound to the component with id okB; only
					// that id's existence is checked, since any component type may fire the event.
					if (m.getName().startsWith("on") && dollar > 0) {
						check(page, ids, m.getName().substring(dollar + 1), Component.class, problems);
					}
				}
			}
		}
		if (!problems.isEmpty()) {
			fail(problems.toString());
		}
	}

	/**
	 * The schedule forms hand radio and list values to the publisher's enums, and ScheduleWindow
	 * selects the keep unit by MaxAgeUnit ordinal and writes the day boxes' values as day codes.
	 */
	@Test
	public void scheduleFormValuesMatchThePublisher() throws Exception {
		Document instance = parse(new File("src/main/webapp/admin/schedule_instance.zul"));
		// Only this radio's enum is compared; the others below just have to be accepted by
		// getEnum.
		assertEquals(ReportTarget.ReportOption.file_and_email,
				ReportTarget.ReportOption.getEnum(byId(instance, "reportAndWebR").getAttribute("value")));
		for (String id : new String[] { "fileR", "emailR", "webLinkOnlyR" }) {
			ReportTarget.ReportOption.getEnum(byId(instance, id).getAttribute("value"));
		}
		for (String id : new String[] { "htmlR", "pdfR", "wordR", "csvR" }) {
			// valueOf throws IllegalArgumentException on any value that is not a Format constant
			// name, which fails the test.
			ReportTarget.Format.valueOf(byId(instance, id).getAttribute("value"));
		}
		assertEquals("true", byId(instance, "enableR").getAttribute("value"));

		Document schedule = parse(new File("src/main/webapp/admin/schedule.zul"));
		NodeList units = byId(schedule, "persistanceUnitsLB").getElementsByTagName("listitem");
		assertEquals(ReportSchedule.MaxAgeUnit.values().length, units.getLength());
		for (ReportSchedule.MaxAgeUnit u : ReportSchedule.MaxAgeUnit.values()) {
			// The list item at position ordinal must carry that constant's name, so reordering
			// either the enum or the listbox breaks the match.
			assertEquals(u.name(), ((Element) units.item(u.ordinal())).getAttribute("value"));
		}
		String[] days = { "sunCB", "monCB", "tueCB", "wedCB", "thuCB", "friCB", "satCB" };
		for (int i = 0; i < days.length; i++) {
			// Day codes run from 1 for sunCB to 7 for satCB.
			assertEquals(String.valueOf(i + 1), byId(schedule, days[i]).getAttribute("value"));
		}
	}

	/** Selecting a template shows it in an editor sized to the templates window less its left panel. */
	@Test
	public void aTemplateOpensInAnEditorSizedToTheWindow() throws Exception {
		File f = File.createTempFile("invoice", ".html");
		Files.writeString(f.toPath(), "<p>Total</p>");
		ManageHtmlTemplatesWindow templates = new ManageHtmlTemplatesWindow();
		templates.window = new Window();
		templates.window.setWidth("1000px");
		templates.window.setHeight("650px");
		West left = new West();
		left.setSize("250px");
		Center content = new Center();
		// leftPanel and mainPanel are private in the ManageFilesystemComposer base, so they are
		// injected by reflection.
		for (Object[] field : new Object[][] { { "leftPanel", left }, { "mainPanel", content } }) {
			Field panel = ManageFilesystemComposer.class.getDeclaredField((String) field[0]);
			panel.setAccessible(true);
			panel.set(templates, field[1]);
		}
		// detaching a component asks the web application's configuration
		final Configuration config = new Configuration();
		// The proxy answers getConfiguration with the real Configuration and returns null for
		// every other WebApp method.
		WebAppsCtrl.setCurrent((WebApp) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebApp.class },
				(proxy, method, args) -> method.getName().equals("getConfiguration") ? config : null));
		try {
			templates.show(new Treeitem(f.getName(), f));
		} finally {
			// Clears the current web app so later tests do not see the proxy.
			WebAppsCtrl.setCurrent(null);
		}
		// The editor sits one level below the centre panel, inside the box that show places there.
		CKeditor editor = (CKeditor) content.getFirstChild().getFirstChild();
		assertEquals("<p>Total</p>", editor.getValue());
		// The expected size follows from the 1000x650 window and the 250px left panel set above.
		assertEquals("734px", editor.getWidth());
		assertEquals("378px", editor.getHeight());
	}

	/** The summary's ascending date sort puts the earlier next run first. */
	@Test
	public void theSummarySortsDatesAscending() {
		Listitem early = summaryRow(new Date(1000));
		Listitem late = summaryRow(new Date(2000));
		// Column 5 is the last cell, where summaryRow puts the next-run date; ascending puts 1000
		// ms before 2000 ms and descending reverses the order.
		assertTrue(ScheduleSummary.getComparator(true, 5).compare(early, late) < 0);
		assertTrue(ScheduleSummary.getComparator(false, 5).compare(early, late) > 0);
	}

	/**
	 * Builds a six-cell row whose only value is the date in the last cell.
	 */
	private static Listitem summaryRow(Date nextRun) {
		Listitem li = new Listitem();
		for (int i = 0; i < 6; i++) {
			new Listcell().setParent(li);
		}
		((Listcell) li.getLastChild()).setValue(nextRun);
		return li;
	}

	/**
	 * Records a missing id or a component whose class is not the wanted type or a subtype of it.
	 */
	private static void check(String page, Map<String, Class<?>> ids, String id, Class<?> type, List<String> problems) {
		Class<?> c = ids.get(id);
		if (c == null) {
			problems.add(page + ": no component with id " + id);
		} else if (!type.isAssignableFrom(c)) {
			problems.add(page + ": " + id + " is a " + c.getSimpleName() + ", the code wants " + type.getSimpleName());
		}
	}

	/**
	 * Returns the first element in document order with that id; getAttribute gives an empty string
	 * when there is no id, so unmatched elements are passed over.
	 */
	private static Element byId(Document d, String id) {
		NodeList all = d.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (id.equals(((Element) all.item(i)).getAttribute("id"))) {
				return (Element) all.item(i);
			}
		}
		throw new AssertionError("no " + id);
	}

	/**
	 * Takes the first descendant with the given tag and trims its text.
	 */
	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static Document parse(File f) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
	}

	/**
	 * Loads without initialising, so static initialisers of the pages' classes do not run.
	 */
	private Class<?> load(String name) throws ClassNotFoundException {
		return Class.forName(name, false, getClass().getClassLoader());
	}
}
