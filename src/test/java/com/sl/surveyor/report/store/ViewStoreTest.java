/*
 * Tests ViewStore over the internal database, with intervals set up first because function
 * definitions read them. The first test creates, edits, renames, moves, copies and deletes views
 * and categories, then reads them back by category and view name. The second validates a view with
 * a good top-level script and a broken nested script, saves it, and checks that the one message
 * survives a reload. The third checks that a prompted get-sql-data property becomes the view's
 * only required input and takes the value from a request.
 */
package com.sl.surveyor.report.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.servlets.ServletUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

/** Creating, saving, renaming, moving, copying and deleting views and categories (ManageViewsWindow). */
public class ViewStoreTest {

	/**
	 * The database is started on every call. Events, scheduling and intervals are set up only
	 * while App has no intervals, so later calls reuse them.
	 */
	private static ViewStore store() throws Exception {
		ViewStore vs = new ViewStore(InternalDBTestSupport.start());
		if (App.getIntervals() == null) {
			// function definitions read the intervals
			Events.initialize();
			App.initSchedulingService();
			App.initIntervals();
		}
		return vs;
	}

	@Test
	public void viewsAndCategoriesAreEditedAndReadBackFromTheStore() throws Exception {
		ViewStore vs = store();
		ViewCategory a = vs.createCategory("Daily");
		ViewCategory b = vs.createCategory("Weekly");
		ViewInfo vi = new ViewInfo("Load");
		vi.setEnabled(true);
		vi.setLastModified(new Date());
		// The view is created empty, and its functions are added and saved afterwards.
		vs.create(vi, a);

		// save: the XML of the editor becomes the body
		vi.getInputs().addAll(ViewStore.buildFunctions("<functions><static-value value='7'/></functions>", new ViewVisitorAdapter()));
		vs.updateView(vi);
		// rename the view and the category
		a.renameView("Load", "CPU Load");
		vs.updateView(vi);
		a.setName("Daily Reports");
		vs.updateCategory(a);
		// move to the other category, then copy back
		a.remove(vi);
		b.add(vi);
		vs.updateView(vi);
		ViewInfo copy = vi.copy(false, false);
		copy.setName("CPU Load copy");
		// The copy gets a new name and goes into the renamed category, which is looked up by its
		// new name.
		vs.create(copy, vs.getCategory("Daily Reports", true));

		ViewInfo moved = vs.getView("Weekly", "CPU Load");
		vs.loadView(moved);
		assertEquals("7", moved.getInputs().get(0).getPropertyValue("value").toString());
		ViewInfo copied = vs.getView("Daily Reports", "CPU Load copy");
		vs.loadView(copied);
		assertEquals(1, copied.getInputs().size());
		// After the move, the old category no longer holds a view with that name.
		assertNull(vs.getView("Daily Reports", "CPU Load"));

		vs.deleteView(moved);
		vs.deleteCategory(b);
		assertNull(vs.getCategory("Weekly", false));
		// Once the moved view and its category are deleted, only the copy is left in Daily
		// Reports.
		assertEquals(1, vs.getCategory("Daily Reports", true).getViews().size());
	}

	/** Save (ManageViewsWindow.onClick$saveB validates first) and load of views holding scripts, top level and nested. */
	@Test
	public void viewsWithScriptsAreValidatedSavedAndLoaded() throws Exception {
		ViewStore vs = store();
		ViewInfo vi = new ViewInfo("Scripted");
		vi.setLastModified(new Date());
		vs.create(vi, vs.createCategory("Scripts"));
		vi.getInputs().addAll(ViewStore.buildFunctions("<functions><scripting code='class A extends ScriptingFunctionAdapter {}'/>"
				+ "<template template='t'><scripting code='class B extends ScriptingFunctionAdapter {'/></template></functions>",
				new ViewVisitorAdapter()));
		// Validation runs before updateView. The map keys are the functions that have messages.
		Map<Function, Collection<ValidationMessage>> msgs = vi.validate();
		vs.updateView(vi);
		// the nested script does not compile, and that is its only message
		assertEquals(1, msgs.size());
		// Input 1 is the template, and its first input is the script with the unclosed brace.
		Function broken = vi.getInputs().get(1).getInputs().get(0);
		assertTrue(msgs.get(broken).toString(), msgs.get(broken).iterator().next().getMessage().contains("Unexpected input"));

		vi.unload();
		vs.loadView(vi);
		assertEquals(2, vi.getInputs().size());
		// After unload and reload, the view again has two top-level functions and one validation
		// result.
		assertEquals(1, vi.getValidationResults().size());
		assertTrue(ViewStore.buildFunctionsXML(vi).contains("class A extends ScriptingFunctionAdapter"));
	}

	/** A get-sql-data query property in prompt mode is an input of the stored view, and a deep link's value reaches it. */
	@Test
	public void promptedQueryPropertiesAreViewInputs() throws Exception {
		ViewStore vs = store();
		ViewInfo vi = new ViewInfo("Query");
		vi.setLastModified(new Date());
		// $x and $y are query properties. x has the value 'prompt:50' and y has the fixed value 7.
		vi.getInputs().addAll(ViewStore.buildFunctions("<functions><get-sql-data sql='select * from t where v &gt; $x and w = $y'>"
				+ "<property name='x' value='prompt:50'/><property name='y' value='7'/></get-sql-data></functions>", new ViewVisitorAdapter()));
		vs.create(vi, vs.createCategory("Queries"));

		// Only the prompted property x is a required input.
		assertEquals("[x]", vi.getRequiredProperties().keySet().toString());
		// as ZKUtils.loadRequestedView does for ?category=Queries&view=Query&x=100
		assertEquals("100", ServletUtils.buildEvalContext(vi.getRequiredProperties(), Collections.singletonMap("x", "100")).get("x"));
	}
}
