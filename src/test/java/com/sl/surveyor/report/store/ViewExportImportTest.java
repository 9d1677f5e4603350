/*
 * Builds a fresh application home with the Derby init script, a config, events, scheduling,
 * intervals, the database and a view store. It then imports a view whose static-value refers to a
 * stored interval, exports that view and reads the export back. The export must report the stored
 * interval the view uses and must not load the unloaded view. The view read back must keep its
 * two-line description and resolve its interval to the stored one. A view holding an unknown
 * function element must yield a message that names the element.
 */
package com.sl.surveyor.report.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.junit.Test;

public class ViewExportImportTest {

	@Test
	public void exportedViewsReadBackWithTheStoredIntervalsTheyUse() throws Exception {
		// Each run gets a new home, with the Derby init script from the test class path copied to
		// classes/derbyInit.sql.
		File home = new File(Files.createTempDirectory("views").toFile(), "test_files");
		new File(home, "classes").mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/derbyInit.sql")) {
			Files.copy(in, new File(home, "classes/derbyInit.sql").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		App.setAppHome(home);
		App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
		Events.initialize();
		App.initSchedulingService();
		// Intervals are set up before any view is imported, because the static-value names the
		// interval 'Prior Day'.
		App.initIntervals();
		App.initSqlSessionFactory(App.getInternalDataSource(false, false));
		App.setViews(new ViewStore(App.getSqlSessionFactory()));
		// Both ends of the interval use a day-of-month offset of -1. It is added as a stored
		// interval so that the export has to list it.
		HashMap<String, String> lastDay = new HashMap<String, String>(Collections.singletonMap("day of month", "-1"));
		IntervalDefinition stored = App.getIntervals().addStoredInterval(new IntervalDefinition(null, "Prior Day", lastDay, lastDay));

		ViewExportImport vei = new ViewExportImport();
		// description='@inline' puts the CDATA text, two lines, into the description, as the
		// read-back assertion shows.
		vei.loadViewCategoriesFromReader(new StringReader("<views><category name='Exp'><view name='v' enabled='true' description='@inline'>"
				+ "<![CDATA[two\nlines]]><static-value value='3' interval='Prior Day'/></view></category></views>"),
				new ImportViewVisitor(App.getViews(), vei, false));
		ViewInfo vi = App.getViews().getView("Exp", "v");
		vi.unload();

		Set<IntervalDefinition> intervals = new HashSet<IntervalDefinition>();
		StringWriter out = new StringWriter();
		// The export fills the intervals set with the stored intervals the exported views use. The
		// other three sets receive groups, properties and libraries the same way.
		vei.writeAsXMLAndClose(Collections.singletonList(vi.getCategory()), out, true, new HashSet<AnGroup>(), new HashSet<PropEnum>(),
				intervals, new HashSet<SurveyorLibrary>());
		assertEquals(Collections.singleton(stored), intervals);
		assertTrue(!vi.isLoaded());

		final List<ViewInfo> read = new ArrayList<ViewInfo>();
		// Collects every view the reader visits while keeping the adapter's own handling and
		// messages.
		ViewVisitorAdapter visitor = new ViewVisitorAdapter() {
			@Override
			public void visit(ViewInfo v, ViewCategory vc, Element viewElem) {
				super.visit(v, vc, viewElem);
				read.add(v);
			}
		};
		vei.loadViewCategoriesFromReader(new StringReader(out.toString()), visitor);
		// The visitor's messages serve as the failure text, so an import error shows up if the
		// count is wrong.
		assertEquals(visitor.getMessages().toString(), 1, read.size());
		assertEquals("two\nlines", read.get(0).getDescription());
		Function f = read.get(0).getInputs().get(0);
		assertEquals(stored, f.getPropertyValue("interval"));

		// an unknown function makes the view fail to load, with an error
		ViewVisitorAdapter failing = new ViewVisitorAdapter();
		vei.loadViewCategoriesFromReader(new StringReader("<views><category name='Exp'><view name='w'><no-such-function/></view></category></views>"),
				failing);
		assertTrue(failing.getMessages().toString().contains("no-such-function"));
	}
}
