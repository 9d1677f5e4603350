/*
 * Checks that a stored interval survives an edit and a rename. The test adds a day interval
 * through App's Intervals, gives its start properties a skip entry, and renames the interval after
 * a stored view refers to it. It then rereads user.properties through a fresh Config and counts
 * the view XML nodes that carry the new name. The test replaces global App state (config, views,
 * intervals), so the rule field and the @After method return it for later tests.
 */
package com.sl.surveyor.interval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.KeepAppSettings;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.report.store.ViewVisitorAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * What ManageIntervalsWindow does with the values of its edit and rename dialogs: a new interval,
 * an edit (start/end properties with "skip", skip only at the endpoint), and a rename that follows
 * into the views using it; all kept in user.properties.
 */
public class StoredIntervalsTest {

	@Rule
	public final KeepAppSettings keep = new KeepAppSettings();
	/**
	 * Read when the test instance is built, before the test installs its own store, so
	 * restoreViews can put the previous global view store back.
	 */
	private final ViewStore oldViews = App.getViews();

	@After
	public void restoreViews() {
		App.setViews(oldViews);
	}


	@Test
	public void editedAndRenamedIntervalsAreKeptAndFollowedByViews() throws Exception {
		// The views live in the internal test database, and both properties files sit in a new
		// temporary directory. The config is installed before the init calls that follow, so they
		// run against it.
		ViewStore views = new ViewStore(InternalDBTestSupport.start());
		File dir = Files.createTempDirectory("ivl").toFile();
		File app = new File(dir, "application.properties");
		File user = new File(dir, "user.properties");
		App.setConfig(new Config(app, user));
		Events.initialize();
		App.initSchedulingService();
		App.initIntervals();
		App.setViews(views);
		Intervals intervals = App.getIntervals();

		// The same map serves as both start and end properties. The start copy gets the skip
		// entry, so the two differ only by it.
		Map<String, String> day = new HashMap<String, String>();
		day.put("day of month", "-1");
		IntervalDefinition def = intervals.addStoredInterval(new IntervalDefinition(null, "Day Before", day, day));
		Map<String, String> start = new HashMap<String, String>(day);
		start.put(IntervalDefinition.SKIP, "weekends");
		// The name is passed unchanged, so this call edits only the properties. The true argument
		// is what isOnlySkipWhenEndpointNonBusiness reports after the reread.
		intervals.updateStoredInterval(def, def.getName(), true, start, day);

		ViewInfo vi = new ViewInfo("Uses interval");
		vi.setLastModified(new Date());
		// The view's function XML refers to the interval by its current name, which the rename
		// must rewrite.
		vi.getInputs().addAll(ViewStore.buildFunctions("<functions><static-value value='1' interval='Day Before'/></functions>",
				new ViewVisitorAdapter()));
		views.create(vi, views.createCategory("Intervals"));
		intervals.renameIntervalReferences(def, "The Day Before");

		// A new Config over the same two files reads them from disk, so the assertions see what
		// was saved rather than objects held in memory.
		IntervalDefinition read = new Config(app, user).getIntervalDefs().get(def.getId());
		assertEquals("The Day Before", read.getName());
		assertEquals(start, read.getStartProperties());
		assertEquals(day, read.getEndProperties());
		assertTrue(read.isOnlySkipWhenEndpointNonBusiness());
		assertEquals(1, views.countMatches("//static-value[@interval=\"The Day Before\"]"));
	}
}
