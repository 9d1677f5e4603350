/*
 * Drives the module manager page as a ZK composer: each handler is bound by its name to the
 * component field of the same name, as in onSelect$moduleLB. The selections in moduleLB, typeLB,
 * metricTree, queryKindLB and queryLB are the only state, and every action reads them again when
 * it runs. Choosing a module fills the types and queries, choosing a type fills the metric tree,
 * the queries and the filter row, and choosing a metric loads its filter. Each edit goes through
 * the Module or its SqlQueryFile, then throws an event, logs the user action and redraws.
 * Redrawing ends in updateButtons, which enables each button from the current selections.
 */
package com.sl.surveyor.ui.module;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleFilterUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.data.source.IntegrationFile;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.data.source.SqlQueryFile.QueryType;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.ui.EventMessageWindow;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.TreeNodeTreeModel;
import com.sl.surveyor.ui.ZKUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Div;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

/**
 * The module manager (/admin/manage_metrics.zul): the modules, the object types of the chosen
 * module and the metric tree of the chosen type; new and delete metric, and the module's
 * functions and macros editors. Object types and metrics are imported and exported as zips, the
 * type's discovery queries are tested against a datasource, and a metric's filter (a datasource
 * and an object condition) is edited with the condition editor. Object types are created, renamed
 * and deleted, their integrations viewed; the module's queries of each kind (discovery, metric,
 * schema, platform discovery and property, interval discovery, summary type) are added, edited,
 * removed, moved and reverted. In a predefined module the user's changes are marked
 * ([created], [modified], [deleted]) and metrics and queries can be reverted.
 */
public class ManageMetricsWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	private Listbox moduleLB;
	private Listbox typeLB;
	private Tree metricTree;
	private Button newMetricB;
	private Button deleteMetricB;
	private Button renameMetricB;
	private Button functionsB;
	private Button macrosB;
	private Button exportTypesB;
	private Button importMetricsB;
	private Button exportMetricsB;
	private Listbox queryLB;
	private Button testQueryB;
	/**
	 * Holds the datasource and object condition editors followed by saveFilterB; conditionEditor
	 * finds the editors by their position in this box.
	 */
	private Hbox filterHB;
	private Button saveFilterB;
	private Checkbox platformDiscoveryCB;
	private Checkbox persistentCB;
	private Button newTypeB;
	private Button renameTypeB;
	private Button deleteTypeB;
	private Button integrationsB;
	private Listbox queryKindLB;
	private Button addQueryB;
	private Button editSqlB;
	private Button descriptionB;
	private Button removeQueryB;
	private Button upQueryB;
	private Button downQueryB;
	private Button revertQueryB;
	/**
	 * Gets a ColumnProcessorBox inserted as its first child by mappingsBox, ahead of whatever the
	 * page puts there.
	 */
	private Div mappingsDiv;
	private Button saveMappingsB;
	private Button revertMetricB;

	/** A select list of the metric data types, labelled as in the metrics files. */
	public static Listbox createMetricTypeListbox() {
		// Each item's value is the Data class itself, so whoever reads the selected item gets the
		// class to store as a metric's data type; the select mold with one row shows a single-line
		// drop-down.
		Listbox lb = new Listbox();
		lb.setMold("select");
		lb.setRows(1);
		lb.appendItem("series", null).setValue(Series.class);
		lb.appendItem("table", null).setValue(TableData.class);
		lb.appendItem("multi-series", null).setValue(SeriesArray.class);
		lb.appendItem("properties", null).setValue(PropertyData.class);
		return lb;
	}

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		// The privilege check is registered on the window before the lists are filled; copying the
		// modules into a TreeMap lists them sorted by name, whatever order App.getData() keeps.
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_MODULES);
		Map<String, Module> modules = new TreeMap<String, Module>(App.getData().getModules());
		for (Map.Entry<String, Module> e : modules.entrySet()) {
			moduleLB.appendItem(e.getKey(), null).setValue(e.getValue());
		}
		// No module is selected yet, so most buttons start disabled; getQueryKind inside
		// updateButtons relies on queryKindLB already having a selected item.
		updateButtons();
	}

	/**
	 * The item values are the Module objects set in doAfterCompose, so the cast holds; null means
	 * no module is chosen.
	 */
	private Module getModule() {
		Listitem li = moduleLB.getSelectedItem();
		return li == null ? null : (Module) li.getValue();
	}

	private ObjectType getObjectType() {
		Listitem li = typeLB.getSelectedItem();
		return li == null ? null : (ObjectType) li.getValue();
	}

	/**
	 * Recomputes every button from scratch, so callers only need to change a selection and then
	 * call it. For example, with a module chosen but no type and the kind METRICS, addQueryB stays
	 * disabled because typed queries need a type path; with the kind SCHEMAS it is enabled. Moving
	 * a query is offered only for typed kinds, testing only for discoveries, and reverting only in
	 * a predefined module.
	 */
	private void updateButtons() {
		boolean module = getModule() != null;
		boolean predefined = module && getModule().isPredefined();
		boolean query = queryLB.getSelectedItem() != null;
		QueryType qt = getQueryKind();
		functionsB.setDisabled(!module);
		macrosB.setDisabled(!module);
		platformDiscoveryCB.setDisabled(!module);
		newTypeB.setDisabled(!module);
		renameTypeB.setDisabled(getObjectType() == null);
		deleteTypeB.setDisabled(getObjectType() == null);
		integrationsB.setDisabled(getObjectType() == null);
		persistentCB.setDisabled(getObjectType() == null);
		newMetricB.setDisabled(getObjectType() == null);
		deleteMetricB.setDisabled(metricTree.getSelectedItem() == null);
		renameMetricB.setDisabled(metricTree.getSelectedItem() == null);
		revertMetricB.setDisabled(!predefined || metricTree.getSelectedItem() == null);
		exportTypesB.setDisabled(!module);
		importMetricsB.setDisabled(!module);
		exportMetricsB.setDisabled(getObjectType() == null);
		addQueryB.setDisabled(!module || (isTyped(qt) && getObjectType() == null));
		editSqlB.setDisabled(!query);
		descriptionB.setDisabled(!query);
		removeQueryB.setDisabled(!query);
		upQueryB.setDisabled(!query || !isTyped(qt));
		downQueryB.setDisabled(!query || !isTyped(qt));
		revertQueryB.setDisabled(!query || !predefined);
		testQueryB.setDisabled(!query || qt != QueryType.DISCOVERIES);
		saveMappingsB.setDisabled(!query);
		saveFilterB.setDisabled(metricTree.getSelectedItem() == null);
	}

	/** Discovery and metric queries are kept per object type (and grouped by name); the others per module. */
	private static boolean isTyped(QueryType qt) {
		return qt == QueryType.DISCOVERIES || qt == QueryType.METRICS;
	}

	/**
	 * The item value must be the exact name of a QueryType constant; valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	private QueryType getQueryKind() {
		return QueryType.valueOf((String) queryKindLB.getSelectedItem().getValue());
	}

	/** The type path the queries of the chosen kind are kept under (null for the module's own). */
	private String getQueryTypePath() {
		// For example, DISCOVERIES with a type chosen gives that type's path, while SCHEMAS, or a
		// typed kind with no type chosen, gives null; every query call below passes this value as
		// the type key.
		return isTyped(getQueryKind()) && getObjectType() != null ? getObjectType().getPath() : null;
	}

	private SqlQuery getQuery() {
		Listitem li = queryLB.getSelectedItem();
		return li == null ? null : (SqlQuery) li.getValue();
	}

	/** What the user changed in a predefined module, as a mark after the item's label. */
	private static String mark(boolean created, boolean deleted, boolean modified) {
		// The first true flag wins: created and modified together give " [created]"; only the
		// metric tree renderer ever passes deleted as true.
		return created ? " [created]" : deleted ? " [deleted]" : modified ? " [modified]" : "";
	}

	/** The module's queries or metrics changed: its connected datasources refresh (objects and metric support). */
	private void throwMetricsUpdate() {
		// The event takes whichever module is selected at the time of the call, so every caller
		// throws it before the module selection can change.
		ModuleEvent me = new ModuleEvent(getModule());
		me.setMetricsUpdate(true);
		Events.throwEvent(me);
	}

	/**
	 * Clears the types and the metric tree first, so an old type's metrics never stay visible
	 * under a newly chosen module. The filter row is left as it is until a type is chosen.
	 */
	public void onSelect$moduleLB(Event e) {
		typeLB.getItems().clear();
		metricTree.setModel(null);
		Module m = getModule();
		if (m != null && m.getObjectHierarchy() != null) {
			platformDiscoveryCB.setChecked(m.isPlatformDiscoveryMode());
			List<ObjectType> types = new ArrayList<ObjectType>(m.getObjectHierarchy().getAllNodes());
			for (ObjectType t : types) {
				// The root node is the hierarchy itself and is the parent that newTypeB uses for
				// top-level types, so it is not listed as a type.
				if (!t.isRoot()) {
					typeLB.appendItem(t.getPath() + mark(m.isUserCreated(t), false, m.isUserModified(t)), null).setValue(t);
				}
			}
		}
		// showQueries ends in onSelect$queryLB, which calls updateButtons, so the buttons are
		// refreshed for the new module here.
		showQueries();
	}

	public void onSelect$typeLB(Event e) {
		showMetrics();
		showQueries();
		ObjectType t = getObjectType();
		persistentCB.setChecked(t != null && t.isPersistent());
		// Detaches every child before saveFilterB, which removes the previous type's two editors
		// and keeps the button as the last child.
		while (filterHB.getFirstChild() != saveFilterB) {
			filterHB.getFirstChild().detach();
		}
		// The datasource editor, built with no type, goes in first and the type's object editor
		// second; conditionEditor(0) and conditionEditor(1) depend on this order.
		filterHB.insertBefore(new JSConditionEditor(getModule(), null).init(), saveFilterB);
		filterHB.insertBefore(new JSConditionEditor(getModule(), t).init(), saveFilterB);
		updateButtons();
	}

	/** The column mappings box of the chosen query, put before the Save Mappings button on first use. */
	private ColumnProcessorBox mappingsBox() {
		// Built only once; later calls find the box as the first child and reuse it, so edits in
		// progress stay until the mappings are set again.
		if (!(mappingsDiv.getFirstChild() instanceof ColumnProcessorBox)) {
			mappingsDiv.insertBefore(new ColumnProcessorBox(), mappingsDiv.getFirstChild());
		}
		return (ColumnProcessorBox) mappingsDiv.getFirstChild();
	}

	/** The mappings box shows the chosen query's column mappings. */
	public void onSelect$queryLB(Event e) {
		// A null query hands null to setMappings, which is how a cleared list empties the box.
		mappingsBox().setMappings(getQuery() == null ? null : getQuery().getProcessors());
		updateButtons();
	}

	public void onSelect$queryKindLB(Event e) {
		showQueries();
	}

	/** The queries of the chosen kind: schema, platform and name before the SQL, and what the user changed; the chosen one stays chosen. */
	private void showQueries() {
		// The chosen query is remembered before the list is cleared and chosen again by object
		// identity. It stays selected only if the query file returns the same SqlQuery object, so
		// after a removal nothing is selected.
		SqlQuery chosen = getQuery();
		queryLB.getItems().clear();
		Module m = getModule();
		if (m != null) {
			SqlQueryFile qf = m.getQueryFile();
			QueryType qt = getQueryKind();
			String type = getQueryTypePath();
			for (SqlQuery q : qf.getQueries(type, qt)) {
				StringBuilder label = new StringBuilder();
				// Each non-null part is followed by ": ". For example, schema s1, no platform,
				// metric path cpu/load and SQL "select 1" give "s1: cpu/load: select 1", followed
				// by any mark.
				for (String part : new String[] { q.getSchema(), q.getPlatform(), q.getMetricPath() }) {
					if (part != null) {
						label.append(part).append(": ");
					}
				}
				label.append(q.getSql()).append(mark(qf.isUserCreated(q, qt, type), false, qf.isUserModified(q, qt, type)));
				Listitem li = queryLB.appendItem(label.toString(), null);
				li.setValue(q);
				li.setSelected(q == chosen);
			}
		}
		// Called with a null event to reload the mappings box and the buttons for whatever is
		// still selected.
		onSelect$queryLB(null);
	}

	/** The name entered in a NewItemWindow, or null when cancelled. */
	private String prompt(NewItemWindow w) throws InterruptedException {
		// The window needs a page before it is shown, and init must run before doModal. doModal
		// returns only after the window closes, so the "name" attribute has been set (or left
		// null) by then.
		w.setPage(self.getPage());
		w.init();
		ZKUtils.doModal(w);
		return (String) w.getAttribute("name");
	}

	/**
	 * Adds a query of the chosen kind, below the chosen query if any: its schema (a new one for
	 * Schemas; one of the module's, or none, where it has schemas), platform, name (discovery) and
	 * SQL are asked for; a metric query is added to the metric chosen in the tree. A query that
	 * already exists is refused with the query file's message.
	 */
	public void onClick$addQueryB(Event e) throws InterruptedException {
		Module m = getModule();
		SqlQueryFile qf = m.getQueryFile();
		QueryType qt = getQueryKind();
		String type = getQueryTypePath();
		Treeitem ti = metricTree.getSelectedItem();
		// Metric queries belong to a metric, so a folder or no selection is refused before any
		// prompt appears.
		if (qt == QueryType.METRICS && (ti == null || ((Metric) ti.getValue()).isFolder())) {
			Messagebox.show("Choose the metric of the query in the metric tree.", "Add Query", Messagebox.OK, Messagebox.EXCLAMATION);
			return;
		}
		// Final so that the validator lambda below can read it.
		final List<String> schemas = qf.getSchemaNames();
		String schema = null;
		if (qt == QueryType.SCHEMAS) {
			schema = prompt(new NewItemWindow("New Schema", schemas, false));
		} else if (!schemas.isEmpty()) {
			// Offers the first schema as the default. The validator trims the entry and accepts it
			// if it is blank or one of the module's schemas: with schemas [a, b], " b " passes and
			// "c" raises WrongValueException on the field.
			schema = prompt(new NewItemWindow("Schema (blank for any)", null, false, schemas.get(0), null, null, (comp, value) -> {
				String v = ((String) value).trim();
				if (v.length() > 0 && !schemas.contains(v)) {
					throw new WrongValueException(comp, "The module has no schema " + v);
				}
			}));
		}
		// A blank entry means any schema and becomes null. A null from a cancelled prompt aborts,
		// but only when a schema prompt was shown; a module without schemas carries on with a null
		// schema.
		if (schema != null && schema.isEmpty()) {
			schema = null;
		} else if (schema == null && (qt == QueryType.SCHEMAS || !schemas.isEmpty())) {
			return;
		}
		// The assignment inside the condition both asks for the platform and detects a cancel.
		// Schemas, interval discovery and summary type queries take no platform, so for them the
		// value stays null.
		String platform = null;
		if (qt != QueryType.SCHEMAS && qt != QueryType.INTERVALS && qt != QueryType.SUMMARY_TYPES
				&& (platform = prompt(new NewItemWindow("Platform", null, false, "all", null, null, null))) == null) {
			return;
		}
		String name = null;
		if (qt == QueryType.DISCOVERIES && (name = prompt(new NewItemWindow("Discovery Name", null, false))) == null) {
			return;
		}
		// Starts from empty text; null means the editor was cancelled, and nothing has been
		// changed by this point.
		String sql = ZKUtils.buildTextEditor("");
		if (sql == null) {
			return;
		}
		SqlQuery q;
		try {
			// Each kind has its own add method. Platform discovery and property queries turn the
			// entered platform name into the query file's platform. The default branch covers
			// DISCOVERIES, and any other kind, passing qt and the type path on.
			switch (qt) {
			case SCHEMAS:
				q = qf.addSchema(schema, sql);
				break;
			case PLATFORMS:
				q = qf.addPlatformDiscoveryQuery(schema, qf.getPlatform(platform), sql, null, null);
				break;
			case PROPERTIES:
				q = qf.addPlatformPropertyQuery(schema, qf.getPlatform(platform), sql, null, null);
				break;
			case INTERVALS:
				q = qf.addIntervalDiscoveryQuery(schema, sql, null);
				break;
			case SUMMARY_TYPES:
				q = qf.addSummaryTypeQuery(schema, sql, null);
				break;
			case METRICS:
				q = qf.addMetricQuery(type, (Metric) ti.getValue(), schema, platform, sql, null, null);
				break;
			default:
				q = qf.addDiscoveryQuery(name, platform, schema, sql, null, null, qt, type);
			}
		} catch (IllegalArgumentException ex) {
			Messagebox.show(ex.getMessage(), "Add Query", Messagebox.OK, Messagebox.EXCLAMATION);
			return;
		}
		// queryLB is not redrawn yet, so this is still the query chosen before the prompts. If it
		// is at index 2, the new query is moved to index 3; with nothing chosen, it stays where
		// the add method put it.
		Listitem below = queryLB.getSelectedItem();
		if (below != null) {
			qf.insertAt(qt, q, type, below.getIndex() + 1);
		}
		throwMetricsUpdate();
		ZKUtils.logUserAction("add query", m.getName() + " " + qt + " " + q);
		// The redraw keeps the previously chosen query selected, not the new one.
		showQueries();
	}

	public void onClick$editSqlB(Event e) throws InterruptedException {
		SqlQuery q = getQuery();
		String sql = ZKUtils.buildTextEditor(q.getSql());
		// A null result means the editor was cancelled and nothing changes.
		if (sql != null) {
			getModule().getQueryFile().updateSql(q, sql);
			throwMetricsUpdate();
			ZKUtils.logUserAction("edit query", getModule().getName() + " " + q);
			showQueries();
		}
	}

	public void onClick$descriptionB(Event e) throws InterruptedException {
		SqlQuery q = getQuery();
		String desc = ZKUtils.buildTextEditor(q.getDescription() == null ? "" : q.getDescription());
		if (desc != null) {
			// Unlike an SQL edit, a description change throws no metrics update and logs no user
			// action.
			getModule().getQueryFile().updateSqlDesc(q, desc);
			showQueries();
		}
	}

	/** Keeps the mappings edited in the mappings box as the chosen query's column processors. */
	public void onClick$saveMappingsB(Event e) {
		SqlQuery q = getQuery();
		// Saves only when the box reports a change; the redraw then reloads the box from the
		// query's stored processors, which also clears that state.
		if (mappingsBox().isChanged()) {
			getModule().getQueryFile().updateProcessors(q, mappingsBox().getMappings());
			throwMetricsUpdate();
			ZKUtils.logUserAction("edit query mappings", getModule().getName() + " " + q);
			showQueries();
		}
	}

	/** Removes the chosen query; removing a schema removes every query of it. */
	public void onClick$removeQueryB(Event e) throws InterruptedException {
		SqlQuery q = getQuery();
		QueryType qt = getQueryKind();
		// For a schema, the question names the schema, because the whole schema goes, not only
		// this query.
		String question = qt == QueryType.SCHEMAS ? "Delete the schema " + q.getSchema() + " and all its queries?" : "Remove the query?";
		if (Messagebox.show(question, "Remove", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION) != Messagebox.YES) {
			return;
		}
		SqlQueryFile qf = getModule().getQueryFile();
		// Each kind is removed through its own method; only metric and discovery queries need the
		// type path, since only those are kept per type.
		switch (qt) {
		case SCHEMAS:
			qf.deleteSchema(q);
			break;
		case PLATFORMS:
			qf.removePlatformDiscoveryQuery(q);
			break;
		case PROPERTIES:
			qf.removePlatformPropertiesQuery(q);
			break;
		case INTERVALS:
			qf.removeIntervalDiscoveryQuery(q);
			break;
		case SUMMARY_TYPES:
			qf.removeSummaryTypesQuery(q);
			break;
		case METRICS:
			qf.removeMetricQuery(getQueryTypePath(), q);
			break;
		default:
			qf.removeQuery(getQueryTypePath(), q, qt);
		}
		throwMetricsUpdate();
		ZKUtils.logUserAction("remove query", getModule().getName() + " " + qt + " " + q);
		showQueries();
	}

	/** Moves the chosen query with the queries of the same name past the neighbouring group. */
	public void onClick$upQueryB(Event e) {
		moveQuery(true);
	}

	public void onClick$downQueryB(Event e) {
		moveQuery(false);
	}

	/**
	 * The group moves within the list of its kind and type; the type path is null only for untyped
	 * kinds, and for those the up and down buttons stay disabled.
	 */
	private void moveQuery(boolean up) {
		SqlQuery q = getQuery();
		SqlQueryFile qf = getModule().getQueryFile();
		if (up) {
			qf.moveGroupUp(getQueryKind(), q, getQueryTypePath());
		} else {
			qf.moveGroupDown(getQueryKind(), q, getQueryTypePath());
		}
		throwMetricsUpdate();
		showQueries();
	}

	/** Reverts the chosen query to the shipped one; for a platform's query, all the platform's queries. */
	public void onClick$revertQueryB(Event e) {
		SqlQuery q = getQuery();
		QueryType qt = getQueryKind();
		SqlQueryFile qf = getModule().getQueryFile();
		// Platform discovery and property queries are reverted by platform, which is looked up
		// from the chosen query's platform name, so every query of that platform is reverted
		// together.
		if (qt == QueryType.PLATFORMS || qt == QueryType.PROPERTIES) {
			qf.revertAllPlatformQueries(qf.getPlatform(q.getPlatform()));
		} else {
			qf.revertQuery(getQueryTypePath(), q, qt);
		}
		throwMetricsUpdate();
		ZKUtils.logUserAction("revert query", getModule().getName() + " " + qt + " " + q);
		showQueries();
	}

	public void onCheck$platformDiscoveryCB(Event e) throws Exception {
		// The mode is set on the module as soon as the box is ticked, with no event and no redraw.
		getModule().setPlatformDiscoveryMode(platformDiscoveryCB.isChecked());
		ZKUtils.logUserAction("platform discovery mode", getModule().getName() + " " + platformDiscoveryCB.isChecked());
	}

	/** Makes the chosen type persistent (its objects are discovered and kept) or not. */
	public void onCheck$persistentCB(Event e) {
		ObjectType t = getObjectType();
		// updateObjectType takes every attribute, so the type's current description, visibility
		// and icon are passed back and only the persistent flag changes.
		getModule().updateObjectType(t, t.getDescription(), persistentCB.isChecked(), t.isVisible(), t.getIcon());
		Events.throwEvent(new ObjectTypeEvent(ObjectTypeEvent.UpdateType.UPDATED, window, t));
		ZKUtils.logUserAction("object type persistent", getModule().getName() + " " + t.getPath() + " " + persistentCB.isChecked());
	}

	/**
	 * Walks the type's direct children, since ObjectType is iterable over them; the names are
	 * handed to the name prompts below.
	 */
	private static List<String> childNames(ObjectType parent) {
		List<String> names = new ArrayList<String>();
		for (ObjectType c : parent) {
			names.add(c.getName());
		}
		return names;
	}

	/** Creates a top-level object type, or one under the chosen type. */
	public void onClick$newTypeB(Event e) throws InterruptedException {
		Module m = getModule();
		// Starts from the hierarchy root, which makes a top-level type. When a type is chosen, Yes
		// puts the new type under it, No keeps the root, and Cancel stops.
		ObjectType parent = m.getObjectHierarchy();
		ObjectType t = getObjectType();
		if (t != null) {
			int answer = Messagebox.show("Create the new object type under " + t.getPath() + "? (No: a top-level type)",
					"New Object Type", Messagebox.YES | Messagebox.NO | Messagebox.CANCEL, Messagebox.QUESTION);
			if (answer == Messagebox.CANCEL) {
				return;
			}
			parent = answer == Messagebox.YES ? t : parent;
		}
		String name = prompt(new NewItemWindow("New Object Type", childNames(parent), false));
		if (name == null) {
			return;
		}
		ObjectType created = m.createObjectType(parent, name);
		Events.throwEvent(new ObjectTypeEvent(ObjectTypeEvent.UpdateType.CREATE, window, created));
		ZKUtils.logUserAction("create object type", m.getName() + " " + created.getPath());
		// Rebuilding the type list drops the type selection, so the user chooses again after the
		// new type is created.
		onSelect$moduleLB(e);
	}

	public void onClick$renameTypeB(Event e) throws InterruptedException {
		ObjectType t = getObjectType();
		String oldName = t.getName();
		// The current name is dropped from the sibling names, so that keeping the name is not
		// refused; an unchanged name returns below before any rename or event.
		List<String> names = childNames(t.getParent());
		names.remove(oldName);
		String name = prompt(new NewItemWindow("Rename Object Type", names, false, oldName, null, null, null));
		if (name == null || name.equals(oldName)) {
			return;
		}
		getModule().renameObjectType(t, name);
		// The event is built after the rename, from the renamed type and its old name.
		Events.throwEvent(ObjectTypeEvent.getRenameEvent(t, window, oldName));
		ZKUtils.logUserAction("rename object type", getModule().getName() + " " + oldName + " " + t.getPath());
		onSelect$moduleLB(e);
	}

	public void onClick$deleteTypeB(Event e) throws Exception {
		ObjectType t = getObjectType();
		if (Messagebox.show("Delete the object type " + t.getPath() + " with its metrics and queries?", "Delete Object Type",
				Messagebox.YES | Messagebox.NO, Messagebox.QUESTION) != Messagebox.YES) {
			return;
		}
		// Deletes first and then throws the event carrying the deleted type; the type list is
		// rebuilt from the module afterwards.
		getModule().deleteObjectType(t);
		Events.throwEvent(new ObjectTypeEvent(ObjectTypeEvent.UpdateType.DELETE, window, t));
		ZKUtils.logUserAction("delete object type", getModule().getName() + " " + t.getPath());
		onSelect$moduleLB(e);
	}

	/** Shows the integration scripts of the chosen type, read-only. */
	public void onClick$integrationsB(Event e) {
		String type = getObjectType().getPath();
		IntegrationFile f = getModule().getIntegrationFile();
		StringBuilder text = new StringBuilder();
		// Each script gets a "--- name [mark] ---" header line, followed by its text and a blank
		// line; with no scripts at all, the box shows "No integrations".
		for (String name : f.getScriptNames(type)) {
			text.append("--- ").append(name).append(mark(f.isUserCreated(type, name), false, f.isUserModified(type, name)))
					.append(" ---\n").append(f.getScript(type, name)).append("\n\n");
		}
		// The third constructor argument makes the window closable; doHighlighted shows it without
		// blocking this handler.
		Window w = new Window("Integrations of " + type, "normal", true);
		w.setWidth("600px");
		w.setHeight("400px");
		w.setSizable(true);
		Textbox tb = new Textbox(text.length() == 0 ? "No integrations" : text.toString());
		tb.setMultiline(true);
		tb.setReadonly(true);
		tb.setHflex("1");
		tb.setVflex("1");
		tb.setParent(w);
		w.setPage(self.getPage());
		w.doHighlighted();
	}

	public void onSelect$metricTree(Event e) {
		// Loads the chosen metric's stored conditions into the two editors, or empty strings when
		// there is no metric or no filter.
		SqlQuery f = getFilter();
		conditionEditor(0).setValue(f == null ? "" : f.getDatasourceCondition());
		conditionEditor(1).setValue(f == null ? "" : f.getObjectCondition());
		updateButtons();
	}

	/** The datasource (0) and object (1) condition editors of the filter row. */
	private JSConditionEditor conditionEditor(int i) {
		// Index 0 and 1 are the editors that onSelect$typeLB inserted before saveFilterB; these
		// casts fail if anything else is placed first in filterHB.
		return (JSConditionEditor) filterHB.getChildren().get(i);
	}

	/** The filter of the chosen metric, or null; filters keep metric paths without a leading slash. */
	private SqlQuery getFilter() {
		Treeitem ti = metricTree.getSelectedItem();
		if (ti == null) {
			return null;
		}
		// For example, "/cpu/load" becomes "cpu/load", then the first filter of the type with that
		// metric path is returned.
		String path = ((Metric) ti.getValue()).getPath().replaceFirst("^/", "");
		for (SqlQuery q : getModule().getQueryFile().getQueries(getObjectType().getPath(), SqlQueryFile.QueryType.FILTERS)) {
			if (path.equals(q.getMetricPath())) {
				return q;
			}
		}
		return null;
	}

	public void onClick$saveFilterB(Event e) {
		Treeitem ti = metricTree.getSelectedItem();
		if (ti == null) {
			return;
		}
		SqlQueryFile qf = getModule().getQueryFile();
		String typePath = getObjectType().getPath();
		SqlQuery old = getFilter();
		// Saving replaces the filter: the old filter is removed and a new one is added with both
		// editors' current text. The event says ADDED when there was no old filter and UPDATED
		// otherwise.
		if (old != null) {
			qf.removeQuery(typePath, old, SqlQueryFile.QueryType.FILTERS);
		}
		qf.addFilter(((Metric) ti.getValue()).getPath(), conditionEditor(0).getValue(), conditionEditor(1).getValue(), typePath);
		// Clears the editors' changed state, so the saved text counts as unchanged from now on.
		conditionEditor(0).resetChanged();
		conditionEditor(1).resetChanged();
		Events.throwEvent(new ModuleFilterUpdate(old == null ? ModuleFilterUpdate.UpdateType.ADDED : ModuleFilterUpdate.UpdateType.UPDATED,
				window, getObjectType(), (Metric) ti.getValue(), getModule()));
		ZKUtils.logUserAction("save metric filter", getModule().getName() + " " + typePath + " " + ((Metric) ti.getValue()).getPath());
	}

	public void onClick$testQueryB(Event e) throws Exception {
		Listitem li = queryLB.getSelectedItem();
		if (li == null) {
			return;
		}
		// Tests the chosen discovery query in the context of the chosen type; the dialog is modal,
		// so this handler waits until it closes.
		TestQueryWindow w = new TestQueryWindow("Test Discovery Query", getModule(), (SqlQuery) li.getValue(), getObjectType());
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
	}

	public void onClick$exportTypesB(Event e) throws InterruptedException {
		Map<String, Object> args = new HashMap<String, Object>();
		// The chosen type may be null; the export page receives it as it is.
		args.put(ExportTypesWindow.MODULE_ARG, getModule());
		args.put(ExportTypesWindow.TYPE_ARG, getObjectType());
		ZKUtils.doModal((Window) Executions.createComponents("/admin/export_types.zul", null, args));
	}

	public void onClick$importTypesB(Event e) throws Exception {
		Module m = getModule();
		if (m == null) {
			return;
		}
		// A null media means the upload dialog was cancelled.
		Media media = Fileupload.get("Select an object types export (zip)", "Import Object Types", true);
		if (media == null) {
			return;
		}
		// The import dialog reads the uploaded zip and leaves the chosen types and the overwrite
		// choice as attributes on its window; null types means the user cancelled.
		TypeImportExport mi = new TypeImportExport(media.getByteData());
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("import", mi);
		Window w = (Window) Executions.createComponents("/admin/import_types.zul", null, args);
		ZKUtils.doModal(w);
		@SuppressWarnings("unchecked")
		Collection<ObjectType> types = (Collection<ObjectType>) w.getAttribute("types");
		if (types == null) {
			return;
		}
		// Conflicts found during the import are collected here and shown in one message window
		// once the import is done.
		ArrayList<EventMessage> conflicts = new ArrayList<EventMessage>();
		TypeImportExport.importTypes(m, types, mi, conflicts, (Boolean) w.getAttribute("overwrite"), false);
		ZKUtils.logUserAction("import object types", m.getName() + " " + types.size());
		showMessages("Import Object Types", conflicts);
		// The type list is rebuilt so the imported types appear.
		onSelect$moduleLB(e);
	}

	public void onClick$exportMetricsB(Event e) throws InterruptedException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put(ManageMetricsExportWindow.MODULE_ARG, getModule());
		args.put(ManageMetricsExportWindow.OBJECTTYPE_ARG, getObjectType());
		Treeitem ti = metricTree.getSelectedItem();
		// The chosen metric, or null, tells the export page which metric the user has chosen.
		args.put(ManageMetricsExportWindow.METRIC_ARG, ti == null ? null : ti.getValue());
		ZKUtils.doModal((Window) Executions.createComponents("/admin/export_metrics.zul", null, args));
	}

	public void onClick$importMetricsB(Event e) throws Exception {
		Module m = getModule();
		if (m == null) {
			return;
		}
		Media media = Fileupload.get("Select a metrics export (zip)", "Import Metrics", true);
		if (media == null) {
			return;
		}
		MetricImport mi = new MetricImport(media.getByteData());
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("metrics-import", mi);
		Window w = (Window) Executions.createComponents("/admin/import_metrics.zul", null, args);
		ZKUtils.doModal(w);
		@SuppressWarnings("unchecked")
		Collection<Metric> metrics = (Collection<Metric>) w.getAttribute("metrics");
		if (metrics == null) {
			return;
		}
		List<EventMessage> msgs = new ArrayList<EventMessage>();
		App.getData().importMetrics(m, metrics, mi, msgs, false, (Boolean) w.getAttribute("overwrite"));
		// The export names its object type by path. The support event carries that type's whole
		// metric root, so the datasources refresh the metric support of every imported metric.
		ObjectType t = m.getObjectHierarchy().getByPath(mi.getObjectType());
		Events.throwEvent(new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.SUPPORT_RELATED, window, m.getMetrics(t), t));
		ZKUtils.logUserAction("import metrics", m.getName() + " " + mi.getObjectType() + " " + metrics.size());
		showMessages("Import Metrics", msgs);
		showMetrics();
		showQueries();
	}

	private void showMessages(String title, Collection<EventMessage> msgs) {
		// Nothing is shown when no messages were collected; the message window is overlapped and
		// does not block.
		if (!msgs.isEmpty()) {
			Window w = new EventMessageWindow(title, title + ":", msgs);
			w.setPage(self.getPage());
			w.doOverlapped();
		}
	}

	private void showMetrics() {
		final Module m = getModule();
		final ObjectType t = getObjectType();
		// No module or no type gives a null root, which clears the tree.
		Metric root = m == null || t == null ? null : m.getMetrics(t);
		// the user's changes of a metric, and of its filter, follow its name
		metricTree.setItemRenderer(new MetricTreeitemRenderer(false) {
			@Override
			public void render(Treeitem item, Object data, int index) throws Exception {
				super.render(item, data, index);
				Metric metric = (Metric) data;
				Treecell tc = (Treecell) item.getTreerow().getFirstChild();
				// The marks follow the base label; a modified metric with a changed filter reads,
				// for example, "load [modified] [filter modified]".
				tc.setLabel(tc.getLabel() + mark(m.isUserCreated(t, metric), m.isUserDeleted(t, metric), m.isUserModified(t, metric))
						+ (m.getQueryFile().isUserModifiedFilter(t.getPath(), metric) ? " [filter modified]" : ""));
			}
		});
		metricTree.setModel(root == null ? null : new TreeNodeTreeModel<Metric>(root));
	}

	/** Reverts the chosen metric to the shipped one, with or without its queries; the shipped metrics deleted under it come back. */
	public void onClick$revertMetricB(Event e) throws InterruptedException {
		Module m = getModule();
		ObjectType t = getObjectType();
		Metric metric = (Metric) metricTree.getSelectedItem().getValue();
		int answer = Messagebox.show("Revert the queries of " + metric.getPath() + " too?", "Revert Metric",
				Messagebox.YES | Messagebox.NO | Messagebox.CANCEL, Messagebox.QUESTION);
		if (answer == Messagebox.CANCEL) {
			return;
		}
		// Yes collects the metric's queries that the user created and passes them with the metric
		// to revertMetricAndQueries; No reverts the metric alone and leaves its queries as they
		// are.
		if (answer == Messagebox.YES) {
			List<SqlQuery> created = new ArrayList<SqlQuery>();
			for (SqlQuery q : m.getQueryFile().getMetricQueries(t.getPath(), metric.getPath())) {
				if (m.getQueryFile().isUserCreated(q, QueryType.METRICS, t.getPath())) {
					created.add(q);
				}
			}
			m.revertMetricAndQueries(t, metric, created);
		} else {
			m.revertMetric(t, metric);
		}
		Events.throwEvent(new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.SUPPORT_RELATED, window, metric, t));
		ZKUtils.logUserAction("revert metric", m.getName() + " " + t.getPath() + " " + metric.getPath());
		showMetrics();
		showQueries();
	}

	public void onClick$newMetricB(Event e) throws InterruptedException {
		Module m = getModule();
		ObjectType t = getObjectType();
		if (m == null || t == null) {
			return;
		}
		// New metrics go under the type's root unless a folder is chosen; when a plain metric is
		// chosen, the new one still goes under the root, not next to it.
		Metric parent = m.getMetrics(t);
		Treeitem ti = metricTree.getSelectedItem();
		if (ti != null && ((Metric) ti.getValue()).isFolder()) {
			parent = (Metric) ti.getValue();
		}
		List<String> names = new ArrayList<String>();
		if (parent != null) {
			for (Metric c : parent) {
				names.add(c.getName());
			}
		}
		NewItemWindow w = new NewItemWindow("New Metric", names, true);
		w.setPage(self.getPage());
		w.init();
		ZKUtils.doModal(w);
		String name = (String) w.getAttribute("name");
		if (name == null) {
			return;
		}
		Metric metric = m.createMetric(t, parent, name);
		@SuppressWarnings("unchecked")
		Class<? extends com.sl.surveyor.data.Data> type = (Class<? extends com.sl.surveyor.data.Data>) w.getAttribute("type");
		// The data type is set only if a metric came back and a type was picked. It is set through
		// a second Metric built from the new one and passed to updateMetric; otherwise the metric
		// keeps the type createMetric gave it.
		if (metric != null && type != null) {
			Metric info = new Metric(metric);
			info.setDataType(type);
			m.updateMetric(t, metric, info);
		}
		Events.throwEvent(new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.CREATE, window, metric, t));
		ZKUtils.logUserAction("create metric", m.getName() + " " + t.getPath() + " " + name);
		showMetrics();
		updateButtons();
	}

	public void onClick$deleteMetricB(Event e) throws InterruptedException {
		Module m = getModule();
		ObjectType t = getObjectType();
		Treeitem ti = metricTree.getSelectedItem();
		if (m == null || t == null || ti == null) {
			return;
		}
		Metric metric = (Metric) ti.getValue();
		if (Messagebox.show("Delete the metric " + metric.getPath() + "?", "Delete Metric", Messagebox.YES | Messagebox.NO,
				Messagebox.QUESTION) != Messagebox.YES) {
			return;
		}
		// The metric is removed from the module first, then its support and filter are deleted,
		// before the event is thrown.
		m.deleteMetric(t, metric);
		m.deleteMetricAndFilterSupport(t, metric);
		Events.throwEvent(new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.DELETE, window, metric, t));
		ZKUtils.logUserAction("delete metric", m.getName() + " " + t.getPath() + " " + metric.getPath());
		showMetrics();
		showQueries();
		updateButtons();
	}

	/** Renames the chosen metric or folder: its queries and filters, the views naming it and the datasources' metric support follow. */
	public void onClick$renameMetricB(Event e) throws InterruptedException {
		Module m = getModule();
		ObjectType t = getObjectType();
		Metric metric = (Metric) metricTree.getSelectedItem().getValue();
		String oldName = metric.getName();
		List<String> names = new ArrayList<String>();
		// The names come from the metric's parent, so only the metric's siblings block a name.
		for (Metric c : metric.getParent()) {
			names.add(c.getName());
		}
		names.remove(oldName);
		String name = prompt(new NewItemWindow("Rename Metric", names, false, oldName, null, null, null));
		if (name == null || name.equals(oldName)) {
			return;
		}
		// This snapshot is taken before any change, so the event and the log carry the old path
		// next to the new one.
		Metric old = new Metric(metric);
		// The views are renamed before the module update, while the metric still has its old name
		// and path.
		App.getViews().renameMetricInViews(metric, name);
		Metric info = new Metric(metric);
		info.setName(name);
		m.updateMetric(t, metric, info);
		Events.throwEvent(new ModuleMetricUpdate(ModuleMetricUpdate.UpdateType.RENAME, window, metric, old, t));
		ZKUtils.logUserAction("rename metric", m.getName() + " " + t.getPath() + " " + old.getPath() + " " + metric.getPath());
		showMetrics();
		showQueries();
		updateButtons();
	}

	public void onClick$functionsB(Event e) {
		// The editor page opens with the module's current functions, or macros below, as its
		// starting text.
		openEditor("/admin/module_functions.zul", getModule() == null ? null : getModule().getFunctions());
	}

	public void onClick$macrosB(Event e) {
		openEditor("/admin/module_macros.zul", getModule() == null ? null : getModule().getMacros());
	}

	private void openEditor(String page, String text) {
		Module m = getModule();
		if (m == null) {
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("module", m);
		args.put("text", text);
		// The module and the text reach the page through the argument map of createComponents;
		// doHighlighted opens it without waiting for it to close.
		Window w = (Window) Executions.createComponents(page, null, args);
		w.doHighlighted();
	}
}
