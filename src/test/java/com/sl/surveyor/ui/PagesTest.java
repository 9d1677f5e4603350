/*
 * Parses each listed ZUL page as plain XML, maps every id to its tag, and then checks each element
 * that carries apply or use against the class it names. A use class must extend Window. For an
 * apply composer, every component-typed field and every on…$id handler must find an element with
 * that id, and the element's ZK class must fit the field type. Mismatches from all pages are
 * gathered and reported in one failure. The other two tests check how launch-link query parameters
 * are parsed and that every admin menu page exists on disk.
 */
package com.sl.surveyor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.metainfo.LanguageDefinition;
import org.zkoss.zul.Window;

/**
 * The desktop and manager pages against their composers: every component a composer wires (a
 * field typed as a component, or an onEvent$id handler) must be on the page with a fitting type,
 * and every use= class must be a Window.
 */
public class PagesTest {

	/**
	 * The paths are relative to src/main/webapp under the working directory, so the test has to
	 * run from the project root.
	 */
	private static final String[] PAGES = { "index.zul", "dashboard.zul", "admin/index.zul", "das/index.zul",
			"reports/index.zul", "admin/about.zul", "admin/update_password.zul", "admin/preview.zul",
			"admin/manage_views.zul", "admin/manage_schedules.zul", "admin/manage_metrics.zul",
			"admin/manage_datasources.zul" };

	@Test
	public void pagesHoldWhatTheirComposersWire() throws Exception {
		// Problems are collected instead of asserted one at a time, so a single run lists every
		// mismatch on every page.
		List<String> problems = new ArrayList<String>();
		for (String page : PAGES) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("src/main/webapp", page)).getDocumentElement();
			Map<String, String> ids = new HashMap<String, String>();
			// The "*" query returns every element, the root included, in document order; if an id
			// appears twice, the later tag overwrites the earlier one in ids.
			NodeList all = root.getOwnerDocument().getElementsByTagName("*");
			List<Element> composed = new ArrayList<Element>();
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				if (e.hasAttribute("id")) {
					ids.put(e.getAttribute("id"), e.getTagName());
				}
				// An element with both attributes is handled as use only, because the use branch
				// ends with continue and never reaches the apply check.
				if (e.hasAttribute("apply") || e.hasAttribute("use")) {
					composed.add(e);
				}
			}
			// Unlike the collected problems, a page without any composer fails the test at once.
			assertTrue(page + " names no composer", !composed.isEmpty());
			for (Element e : composed) {
				if (e.hasAttribute("use")) {
					// Passing false loads the class without running its static initializers; a
					// class name that does not resolve throws ClassNotFoundException and fails the
					// test directly.
					Class<?> c = Class.forName(e.getAttribute("use"), false, getClass().getClassLoader());
					if (!Window.class.isAssignableFrom(c)) {
						problems.add(page + ": " + c.getName() + " is no Window");
					}
					continue;
				}
				Class<?> composer = Class.forName(e.getAttribute("apply"), false, getClass().getClassLoader());
				for (Field f : composer.getDeclaredFields()) {
					// Only fields declared on the composer class itself are examined, not
					// inherited ones; a field named window is exempt from the id lookup.
					if (!Component.class.isAssignableFrom(f.getType()) || f.getName().equals("window")) {
						continue;
					}
					check(page, ids, f.getName(), f.getType(), problems);
				}
				for (Method m : composer.getDeclaredMethods()) {
					// For onClick$runB, dollar is 7 and the id checked is runB; requiring dollar >
					// 0 ignores names that begin with $.
					int dollar = m.getName().indexOf('$');
					if (m.getName().startsWith("on") && dollar > 0) {
						// Any component satisfies a handler, so for handlers only the presence of
						// the id is checked.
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
	 * For a Button field runB whose id belongs to a listbox tag, this records "runB is a listbox,
	 * the composer wants Button".
	 */
	static void check(String page, Map<String, String> ids, String id, Class<?> type, List<String> problems)
			throws ClassNotFoundException {
		String tag = ids.get(id);
		if (tag == null) {
			problems.add(page + ": no component with id " + id);
			return;
		}
		Class<?> c = tagClass(tag);
		if (!type.isAssignableFrom(c)) {
			problems.add(page + ": " + id + " is a " + tag + ", the composer wants " + type.getSimpleName());
		}
	}

	/**
	 * The class of a page tag, as ZK resolves it (add-on tags such as codemirror included); a
	 * prefixed tag (h:div) is taken from the xhtml language.
	 */
	static Class<?> tagClass(String tag) throws ClassNotFoundException {
		// For "listbox", colon is -1 and substring(0) keeps the whole tag for xul/html; for
		// "h:div", colon is 1 and "div" is looked up in xhtml, whatever the prefix is.
		int colon = tag.indexOf(':');
		return LanguageDefinition.lookup(colon < 0 ? "xul/html" : "xhtml").getComponentDefinition(tag.substring(colon + 1))
				.resolveImplementationClass(null, null);
	}

	@Test
	public void launchLinkGivesViewAndInputs() {
		// The parameters are separated by semicolons, and both %20 and + are expected to decode to
		// a space.
		Event origin = new Event("onLaunch", null,
				"http://host:8080/surveyor/index.zul?category=Capacity;view=CPU%20Use;interval=Last+Week;run=true");
		// The launch event reaches the parser wrapped in a ForwardEvent, whose origin carries the
		// URL as its data.
		Map<String, String[]> params = ZKUtils.getQueryParamsFromLaunchRequest(new ForwardEvent("onLaunch", null, origin));
		assertNotNull(params);
		assertArrayEquals(new String[] { "Capacity" }, params.get("category"));
		assertArrayEquals(new String[] { "CPU Use" }, params.get("view"));
		assertEquals("Last Week", params.get("interval")[0]);
		assertEquals("true", params.get("run")[0]);
		// A URL without a query string yields null rather than an empty map.
		assertNull(ZKUtils.getQueryParamsFromLaunchRequest(new Event("onLaunch", null, "http://host/surveyor/index.zul")));
	}

	/** Every manager of the admin desktop's menus has its page; the Data menu opens the data-service console and its load test. */
	@Test
	public void adminMenusOpenPagesThatExist() {
		// Every entry in MANAGERS is checked, so a new manager whose page file is missing fails
		// here.
		for (AdminDesktopWindow.Manager m : AdminDesktopWindow.MANAGERS.values()) {
			assertTrue(m.page, new File("src/main/webapp", m.page).isFile());
		}
		assertEquals("Data", AdminDesktopWindow.MANAGERS.get("RemoteData").menu);
		assertEquals("/admin/model_load.zul", AdminDesktopWindow.MANAGERS.get("ModelLoad").page);
		assertEquals("Data", AdminDesktopWindow.MANAGERS.get("ModelLoad").menu);
	}
}
