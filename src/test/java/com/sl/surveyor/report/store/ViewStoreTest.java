package com.sl.surveyor.report.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.Events;

import java.util.Date;

import org.junit.Test;

/** Creating, saving, renaming, moving, copying and deleting views and categories (ManageViewsWindow). */
public class ViewStoreTest {

	@Test
	public void viewsAndCategoriesAreEditedAndReadBackFromTheStore() throws Exception {
		ViewStore vs = new ViewStore(InternalDBTestSupport.start());
		if (App.getIntervals() == null) {
			// function definitions read the intervals
			Events.initialize();
			App.initSchedulingService();
			App.initIntervals();
		}
		ViewCategory a = vs.createCategory("Daily");
		ViewCategory b = vs.createCategory("Weekly");
		ViewInfo vi = new ViewInfo("Load");
		vi.setEnabled(true);
		vi.setLastModified(new Date());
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
		vs.create(copy, vs.getCategory("Daily Reports", true));

		ViewInfo moved = vs.getView("Weekly", "CPU Load");
		vs.loadView(moved);
		assertEquals("7", moved.getInputs().get(0).getPropertyValue("value").toString());
		ViewInfo copied = vs.getView("Daily Reports", "CPU Load copy");
		vs.loadView(copied);
		assertEquals(1, copied.getInputs().size());
		assertNull(vs.getView("Daily Reports", "CPU Load"));

		vs.deleteView(moved);
		vs.deleteCategory(b);
		assertNull(vs.getCategory("Weekly", false));
		assertEquals(1, vs.getCategory("Daily Reports", true).getViews().size());
	}
}
