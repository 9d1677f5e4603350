/*
 * Parses each listed .zul page under src/main/webapp and checks it against the class named by the
 * first element that carries apply= or use=. Ids are collected with their tag names, and
 * duplicates are reported. For an apply= composer, the test walks up its class chain and hands
 * each component field and onEvent$id handler to PagesTest.check. A use= window goes through
 * checkWindow, which reads the class's source under src/main/java. Problems from all pages are
 * gathered and fail the test together, so one run lists every mismatch.
 */
package com.sl.surveyor.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Window;

/**
 * The group, library, module, data and settings dialogs against their composers. An apply=
 * composer needs every component field it wires and every onEvent$id handler's component on the
 * page, with a fitting type, and a public onXxx method for each forward= target. A use= window
 * needs a component for each getFellow("id") of its source and a public method for each
 * spaceOwner.method( call of the page.
 */
public class PagesATest {

	private static final String[] PAGES = { "admin/static_group.zul", "admin/static_group_list.zul",
			"admin/dyn_group.zul", "admin/meta_group.zul", "admin/find_system_in_groups.zul",
			"admin/group_properties.zul", "admin/group_props_import.zul", "admin/manage_groups.zul",
			"admin/manage_groups_import.zul", "admin/manage_groups_cleanup.zul", "admin/manage_libraries.zul",
			"admin/library_properties.zul", "admin/library_references.zul", "admin/manage_libraries_new.zul",
			"admin/manage_libraries_move.zul", "admin/manage_libraries_export.zul",
			"admin/manage_libraries_import.zul", "admin/groovy_editor.zul", "admin/module_functions.zul",
			"admin/module_macros.zul", "admin/import_types.zul", "admin/export_types.zul",
			"admin/import_metrics.zul", "admin/export_metrics.zul", "admin/condition_editor.zul",
			"admin/manage_data_new.zul", "admin/datasource_query.zul", "admin/internal_db_query.zul",
			"admin/remote_data.zul", "admin/model_load.zul", "admin/manage_spreadsheets.zul",
			"admin/edit_spreadsheet.zul", "admin/users.zul", "admin/manage_preferences.zul",
			"admin/system_mode.zul", "admin/backup.zul", "admin/license.zul", "admin/hardware_id.zul",
			"admin/logging.zul", "admin/dynamic_logging.zul", "admin/log_export.zul", "admin/jobs.zul",
			"admin/import_package.zul", "admin/data_service.zul", "admin/manage_intervals.zul",
			"admin/manage_intervals_edit.zul", "admin/manage_intervals_rename.zul",
			"admin/manage_holidays_import.zul", "admin/manage_enums.zul", "admin/manage_enums_edit.zul",
			"admin/view_changes.zul" };

	/** Component fields and handlers the composers build or fill in themselves ("Class.name"). */
	private static final Set<String> MADE_IN_CODE = new HashSet<String>(Arrays.asList("QueryWindow.exportMP",
			"QueryWindow.exportMI", "QueryWindow.resultsText", "RemoteDataWindow.batchTimer", "RemoteDataWindow.batchLB",
			"ModelLoadWindow.timer", "ManageFilesystemComposer.rootTI", "EditSpreadsheetWindow.ss",
			"UsersWindow.viewTree", "UsersWindow.rootViewTI", "UsersWindow.rootCB", "JobWindow.resultsL",
			"JobWindow.pageRowIB", "JobWindow.maxRowIB", "JobWindow.rightClickItem",
			"ManageEnumsEditWindow.predefinedRadio", "ManageEnumsEditWindow.adhocRadio",
			"ManageEnumsEditWindow.existingLB", "ManageEnumsEditWindow.valueTB",
			"ManageEnumsEditWindow.availableMP", "ManageEnumsEditWindow.unusedMP", "ManageIntervalsWindow.fiscalBox",
			"ManageGroupsWindow.convertTopLevelMI"));

	/**
	 * The lookbehind rejects a dot or a word character before getFellow, so win.getFellow("x") is
	 * skipped; only calls on the window itself with a literal id match.
	 */
	private static final Pattern FELLOW = Pattern.compile("(?<![.\\w])getFellow\\(\"(\\w+)\"\\)");
	private static final Pattern CALL = Pattern.compile("spaceOwner\\.(\\w+)\\(");
	/**
	 * A forward value such as onClick=onSave yields onSave.
	 */
	private static final Pattern FORWARD = Pattern.compile("=\\s*(on\\w+)");

	@Test
	public void pagesHoldWhatTheirComposersUse() throws Exception {
		List<String> problems = new ArrayList<String>();
		for (String page : PAGES) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("src/main/webapp", page)).getDocumentElement();
			Map<String, String> ids = new HashMap<String, String>();
			List<String> forwards = new ArrayList<String>();
			Element composed = null;
			NodeList all = root.getOwnerDocument().getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				// Map.put returns the earlier tag when the id was already seen, which marks the
				// duplicate; the later tag replaces it.
				if (e.hasAttribute("id") && ids.put(e.getAttribute("id"), e.getTagName()) != null) {
					problems.add(page + ": id " + e.getAttribute("id") + " twice");
				}
				if (e.hasAttribute("forward")) {
					forwards.add(e.getAttribute("forward"));
				}
				// Only the first element in document order that names a composer counts.
				if (composed == null && (e.hasAttribute("apply") || e.hasAttribute("use"))) {
					composed = e;
				}
			}
			assertTrue(page + " names no composer", composed != null);
			boolean use = composed.hasAttribute("use");
			// Loads the class without running its static initializers.
			Class<?> composer = Class.forName(composed.getAttribute(use ? "use" : "apply"), false,
					PagesATest.class.getClassLoader());
			if (use) {
				checkWindow(page, ids, composer, problems);
			}
			// Runs only for apply= pages and stops below GenericForwardComposer or
			// SurveyorForwardComposer, so subclasses in between are checked too.
			for (Class<?> c = composer; !use && c != GenericForwardComposer.class
					&& c != SurveyorForwardComposer.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					// Leaves out static fields and those listed in MADE_IN_CODE as Class.field.
					if (!Modifier.isStatic(f.getModifiers()) && Component.class.isAssignableFrom(f.getType())
							&& !MADE_IN_CODE.contains(c.getSimpleName() + "." + f.getName())) {
						PagesTest.check(page, ids, f.getName(), f.getType(), problems);
					}
				}
				for (Method m : c.getDeclaredMethods()) {
					// For onClick$okBtn the text after the dollar, okBtn, must name a component on
					// the page; dollar > 0 leaves out names that have no dollar.
					int dollar = m.getName().indexOf('$');
					String id = m.getName().substring(dollar + 1);
					if (m.getName().startsWith("on") && dollar > 0 && !MADE_IN_CODE.contains(c.getSimpleName() + "." + id)) {
						PagesTest.check(page, ids, id, Component.class, problems);
					}
				}
			}
			for (String fw : forwards) {
				// A bare onSave gets an = put in front so it matches the same way.
				Matcher m = FORWARD.matcher(fw.contains("=") ? fw : "=" + fw);
				while (m.find()) {
					// onClose is never looked up on the composer.
					if (!m.group(1).equals("onClose") && !hasPublicMethod(composer, m.group(1))) {
						problems.add(page + ": " + composer.getSimpleName() + " has no " + m.group(1));
					}
				}
			}
		}
		if (!problems.isEmpty()) {
			fail(problems.toString());
		}
	}

	/** A use= window: a Window, its getFellow ids on the page, its zscript calls existing. */
	private static void checkWindow(String page, Map<String, String> ids, Class<?> c, List<String> problems)
			throws Exception {
		if (!Window.class.isAssignableFrom(c)) {
			problems.add(page + ": " + c.getName() + " is no Window");
			return;
		}
		// The source path comes from the class name, e.g. com.sl.surveyor.ui.X becomes
		// src/main/java/com/sl/surveyor/ui/X.java.
		String src = new String(Files.readAllBytes(new File("src/main/java", c.getName().replace('.', '/') + ".java")
				.toPath()), StandardCharsets.UTF_8);
		Matcher fellow = FELLOW.matcher(src);
		while (fellow.find()) {
			if (MADE_IN_CODE.contains(c.getSimpleName() + "." + fellow.group(1))) {
				continue;
			}
			// a cast in front of the lookup gives the type, by the import that names it
			Matcher cast = Pattern.compile("\\((\\w+)\\)\\s*$").matcher(src.substring(Math.max(0, fellow.start() - 40), fellow.start()));
			// With no cast the class part is -, which no import line matches, so the expected type
			// falls back to Component; a cast to a class that is not imported falls back the same
			// way.
			Matcher imp = Pattern.compile("import ([\\w.]+\\." + (cast.find() ? cast.group(1) : "-") + ");").matcher(src);
			PagesTest.check(page, ids, fellow.group(1), imp.find() ? Class.forName(imp.group(1)) : Component.class, problems);
		}
		String text = new String(Files.readAllBytes(new File("src/main/webapp", page).toPath()), StandardCharsets.UTF_8);
		// Every spaceOwner.name( in the page text needs a public method of that name on the
		// window.
		Matcher call = CALL.matcher(text);
		while (call.find()) {
			if (!hasPublicMethod(c, call.group(1))) {
				problems.add(page + ": " + c.getSimpleName() + " has no " + call.group(1));
			}
		}
	}

	/**
	 * Matches by name only, whatever the parameters; getMethods includes inherited public methods.
	 */
	private static boolean hasPublicMethod(Class<?> c, String name) {
		for (Method m : c.getMethods()) {
			if (m.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
