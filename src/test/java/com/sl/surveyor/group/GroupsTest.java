/*
 * Integration tests for Groups, MetaGroups, group export and import, domain import and the dynamic
 * group dialog, all over the internal DB. setUp fills an in-memory Derby table with two hosts and
 * points the shipped "sql" module at it. It waits for that datasource to connect so systems web1
 * and db1 are discovered, then loads groups and meta groups into App. Tests share the App-wide
 * Groups and delete what they add. reload() reads a Groups built from new stores, to show a change
 * was persisted and not only held in memory.
 */
package com.sl.surveyor.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ShippedModules;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.ui.group.DynamicGroupWindow;
import com.sl.surveyor.utils.FileUtils;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Textbox;

/** Groups over the internal DB, with members discovered by the shipped "sql" module from a Derby table. */
public class GroupsTest {
	private static SqlSessionFactory factory;
	/**
	 * The two discovered systems, looked up once in setUp and used as group members by every test.
	 */
	private static AnObject web1;
	private static AnObject db1;

	@BeforeClass
	public static void setUp() throws Exception {
		// Started first, since both group stores below read and write through this factory.
		factory = InternalDBTestSupport.start();
		// its own home and settings, whatever tests ran before in this JVM
		File modules = new File(ShippedModules.newAppHome(), "modules");
		App.setScriptEngineManager(new javax.script.ScriptEngineManager());
		App.setJSEngine(App.getNewJSEngine());
		// create=true makes the named in-memory database on first connect; the datasource's
		// "database" property below uses the same name, so both see this table.
		Connection db = DriverManager.getConnection("jdbc:derby:memory:grpsamples;create=true");
		try (Statement st = db.createStatement()) {
			st.executeUpdate("create table samples (host varchar(64), ts timestamp, cpu double)");
			// One row per host, so discovery has systems named web1 and db1 to find.
			st.executeUpdate("insert into samples values ('web1', current_timestamp, 1), ('db1', current_timestamp, 2)");
		}
		SurveyorDataLayer dl = new SurveyorDataLayer(modules, App.getConfig());
		App.setDataLayer(dl);
		dl.start();
		Module module = dl.getModules().get("sql");
		DatasourceType type = module.getDatasourceType();
		// Starts from the module type's defaults and overrides only name, dbType and database.
		Map<String, Object> props = ShippedModules.defaultProperties(type);
		props.put("name", "grp");
		props.put("dbType", "Derby");
		props.put("database", "memory:grpsamples");
		Datasource ds = type.createDatasource(null, props);
		dl.addDatasource(ds);
		ds.connect(false);
		// Polls at most 300 times at 100 ms, about 30 seconds; a timeout is not failed here but
		// shows up in the assertions that follow.
		for (int i = 0; i < 300 && !ds.isConnected(); i++) {
			Thread.sleep(100);
		}
		File stateCache = new File(App.getAppHome(), "cache/datasource" + ds.getId() + ".ser");
		assertTrue("the datasource's state is cached under target/: " + stateCache,
				stateCache.exists() && stateCache.getPath().startsWith(new File("target").getAbsolutePath()));
		// Looked up by type and name; a failed connection or discovery leaves these null.
		web1 = dl.getObject(ObjectType.SYSTEM, "web1");
		db1 = dl.getObject(ObjectType.SYSTEM, "db1");
		assertNotNull(web1);
		// loadGroups reads every stored group and returns the Groups it was called on, which
		// becomes the app-wide instance.
		App.setGroups(new Groups(new GroupStore(factory), new GroupPropertyStore(factory)).loadGroups());
		// Set up only after App has its Groups; the groups meta groups build are later found
		// through App.getGroups().
		App.initMetaGroups(false, false, false);
		App.getMetaGroups().loadMetaGroups();
	}

	/**
	 * Uses new GroupStore and GroupPropertyStore instances, so a lookup here reflects what was
	 * written to the database.
	 */
	private static Groups reload() {
		return new Groups(new GroupStore(factory), new GroupPropertyStore(factory)).loadGroups();
	}

	@Test
	public void staticAndDynamicGroupsAreStoredFoundAndDeleted() {
		Groups groups = App.getGroups();
		AnGroup root = groups.getRootGroup();
		assertNotNull("a fresh internal DB has the root group", root);
		assertFalse("the exclusion group cannot be deleted", groups.deleteGroup(groups.getExclusionGroup()));

		AnGroup web = groups.addStaticGroup("Web", "w", ObjectType.SYSTEM, root, List.of(web1), false);
		// Members come from the condition over discovered systems: of web1 and db1, only db1
		// matches.
		AnGroup dbs = groups.addDynamicGroup("DBs", null, ObjectType.SYSTEM, "name == \"db1\"", root, null);
		assertEquals(Collections.singleton(db1), dbs.getChildren());

		Groups stored = reload();
		AnGroup webAgain = stored.getGroup(web.getId());
		assertTrue("find in groups: the member is read back", webAgain.getChildren().contains(web1));
		// The reloaded root lists the static group among its descendant groups, so the parent link
		// was persisted too.
		assertTrue(stored.getRootGroup().getDescendants(ObjectType.GROUP, false, false).contains(webAgain));

		// an unreferenced group is made top-level (clean up), then deleted
		AnGroup orphan = groups.addStaticGroup("Orphan", null, ObjectType.SYSTEM, null, List.of(), false);
		assertFalse(reload().getRootGroup().getDescendants(ObjectType.GROUP, true, false).contains(orphan));
		// The root's current children are copied and the orphan appended; updateStaticGroup is
		// given the full member list, so leaving them out would drop them.
		List<AnObject> top = new ArrayList<AnObject>(root.getChildren());
		top.add((AnObject) orphan);
		groups.updateStaticGroup(root, top);
		assertTrue(reload().getRootGroup().getDescendants(ObjectType.GROUP, true, false).contains(orphan));

		assertTrue(groups.deleteGroup(web));
		assertTrue(groups.deleteGroup(dbs));
		assertTrue(groups.deleteGroup(orphan));
		// Each lookup uses a fresh reload, so a name still found would mean the delete never
		// reached the database.
		assertNull(reload().getGroupByName("Web"));
		assertNull(reload().getGroupByName("DBs"));
	}

	@Test
	public void exportedGroupsReplaceAllOnImport() {
		Groups groups = App.getGroups();
		groups.addStaticGroup("Exported", null, ObjectType.SYSTEM, groups.getRootGroup(), List.of(web1, db1), false);
		StringWriter xml = new StringWriter();
		GroupExportImport gei = new GroupExportImport();
		// exportAll writes every group as XML into the writer and returns true on success.
		assertTrue(gei.exportAll(groups, xml));

		assertTrue(groups.deleteAllGroups());
		assertNull(reload().getGroupByName("Exported"));
		// With true, every group read from the XML replaces what is stored; the emptied store gets
		// "Exported" back with both members.
		gei.populateAll(groups, gei.getGroups(new StringReader(xml.toString())), true);
		AnGroup imported = (AnGroup) reload().getGroupByName("Exported");
		assertEquals(2, imported.getChildren().size());
		// Cleanup goes through App's Groups, which populateAll has just filled.
		groups.deleteGroup((AnGroup) groups.getGroupByName("Exported"));
	}

	@Test
	public void importWithoutReplacingMembersCombinesThem() {
		Groups groups = App.getGroups();
		AnGroup merged = groups.addStaticGroup("Merged", null, ObjectType.SYSTEM, groups.getRootGroup(), List.of(web1), false);
		StringWriter xml = new StringWriter();
		GroupExportImport gei = new GroupExportImport();
		// The XML now holds this group with web1 only; the update after it leaves db1 as the
		// stored member, so file and store differ.
		assertTrue(gei.export(List.of(merged), xml, true));
		groups.updateStaticGroup(merged, List.of(db1));

		AnGroup imported = gei.getGroups(new StringReader(xml.toString())).getGroup("Merged");
		// With these flags the imported web1 is added to the stored db1 rather than replacing it,
		// which gives 2 members.
		gei.populate(groups, List.of(imported), groups.getRootGroup(), true, false);
		assertEquals(2, ((AnGroup) reload().getGroupByName("Merged")).getChildren().size());
		assertTrue(groups.deleteGroup(merged));
	}

	@Test
	public void metaGroupBuildsAndPurgesOneGroupPerValue() throws Exception {
		MetaGroups metaGroups = App.getMetaGroups();
		// One group per value of platformType, named from "Platform $value"; the condition leaves
		// out db1, so web1's value alone names the group, here "Platform all".
		MetaGroup mg = metaGroups.addMetaGroup("ByPlatform", ObjectType.SYSTEM, "platformType", "Platform $value", null,
				false, "name != \"db1\"", new ArrayList<String>());
		List<EventMessage> errors = new ArrayList<EventMessage>();
		// Problems go into the errors list instead of being thrown; the count returned is the
		// groups built, one for the single value.
		assertEquals(1, metaGroups.buildGroups(List.of(mg), errors));
		assertTrue(errors.toString(), errors.isEmpty());
		AnGroup built = (AnGroup) App.getGroups().getGroupByName("Platform all");
		assertEquals(Collections.singleton(web1), built.getChildren());
		// The built group is dynamic and records the meta group that made it, which is how
		// purgeGroups finds it.
		assertEquals("ByPlatform", ((AnDynamicGroup) built).getCreatorName());

		metaGroups.purgeGroups(mg);
		assertNull(App.getGroups().getGroupByName("Platform all"));
		// The built groups are purged before the meta group itself is deleted.
		assertTrue(metaGroups.deleteMetaGroup(mg));
		assertNull(metaGroups.getMetaGroup("ByPlatform"));
	}

	@Test
	public void groupPropertiesAreExportedAndImportedAgain() throws Exception {
		Groups groups = App.getGroups();
		AnGroup owned = groups.addStaticGroup("Owned", null, ObjectType.SYSTEM, groups.getRootGroup(), List.of(web1), false);
		// A string-typed definition whose default value is "none".
		PropertyDef site = new PropertyDef("site", PropertyDef.getType("string"), "none");
		groups.addProperty(site);
		groups.setProperty(owned, "site", "lab");
		// The exported zip stream is read whole and unzipped into a map of entry name to bytes;
		// its two text entries are used below.
		Map<String, byte[]> zip = FileUtils.unzipToMap(groups.exportPropertiesInZip().readAllBytes());

		groups.removeProperty(site);
		// Removing the definition also removes its values, so the reloaded store has none for the
		// group.
		assertNull(reload().getPropertyValue(owned, "site"));
		List<String> messages = new ArrayList<String>();
		// Definitions come first and values second, both decoded as UTF-8; the list collects the
		// importer's messages.
		groups.importProperties(new StringReader(new String(zip.get("group-property-defs.txt"), "UTF-8")),
				new StringReader(new String(zip.get("group-properties.txt"), "UTF-8")), messages);
		assertEquals("lab", reload().getPropertyValue(owned, "site"));
		assertTrue(groups.deleteGroup(owned));
	}

	@Test
	public void domainsFileIsImportedIntoGroupsAndTheExclusionGroup() {
		Groups groups = App.getGroups();
		// "Hosts" lists web1 and a node that was never discovered; only web1 is expected to become
		// a member. db1 goes to the exclusion group by that domain's name.
		DomainsImporter di = new DomainsImporter(new StringReader("<domains><domain name=\"Hosts\"><node id=\"web1\"/><node id=\"not-discovered\"/></domain>"
				+ "<domain name=\"Exclusion Group\"><node id=\"db1\"/></domain></domains>"));
		di.processFile();
		List<AnGroup> domains = new ArrayList<AnGroup>(di.getStaticGroups());
		domains.add(di.getExclusionGroup());
		// The exclusion group is passed along with the static groups so the same call fills it.
		DomainsImporter.addGroupsToSurveyor(groups, domains, "replace");

		Groups stored = reload();
		assertEquals(Collections.singleton(web1), ((AnGroup) stored.getGroupByName("Hosts")).getChildren());
		assertEquals(Collections.singleton(db1), stored.getExclusionGroup().getChildren());
		// Emptied rather than deleted, since the exclusion group cannot be deleted.
		groups.updateStaticGroup(groups.getExclusionGroup(), List.of());
		assertTrue(groups.deleteGroup((AnGroup) groups.getGroupByName("Hosts")));
	}

	/** The dynamic group dialog's "name contains ." finds names with a dot in them, not every name. */
	@Test
	public void dynamicGroupDialogTakesTheValueAsText() throws Exception {
		DynamicGroupWindow w = new DynamicGroupWindow();
		Textbox condition = new Textbox();
		Radiogroup andOr = new Radiogroup();
		new Radio("AND").setParent(andOr);
		andOr.setSelectedIndex(0);
		// Pairs of private field name and value, set by the loop below that steps by two.
		Object[] fields = { "propLB", choice("name"), "operandLB", choice("contains"), "valueCB", new Combobox("."),
				"andOrRG", andOr, "conditionTB", condition, "visiblePropsLB", new Listbox(), "previewEnabled",
				new Checkbox(), "props", Map.of() };
		for (int i = 0; i < fields.length; i += 2) {
			Field f = DynamicGroupWindow.class.getDeclaredField((String) fields[i]);
			f.setAccessible(true);
			f.set(w, fields[i + 1]);
		}
		// An empty object list, so the dialog has nothing to preview against.
		w.allObjs = List.of();
		// Runs the button handler that builds a condition from the chosen property, operator and
		// value and writes it into conditionTB.
		w.onClick$buttonAfterCombo();

		Groups groups = App.getGroups();
		AnGroup dotted = groups.addDynamicGroup("Dotted", null, ObjectType.SYSTEM, condition.getValue(), groups.getRootGroup(), null);
		// Neither web1 nor db1 contains a dot, so the group must be empty; the group's members are
		// printed if it is not.
		assertTrue(dotted.getChildren().toString(), dotted.getChildren().isEmpty());
		assertTrue(groups.deleteGroup(dotted));
	}

	/**
	 * A one-item Listbox with that item selected, standing in for a user's choice in the dialog.
	 */
	private static Listbox choice(String label) {
		Listbox lb = new Listbox();
		new Listitem(label).setParent(lb);
		lb.setSelectedIndex(0);
		return lb;
	}
}
