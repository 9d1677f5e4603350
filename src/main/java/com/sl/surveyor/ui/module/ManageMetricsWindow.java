package com.sl.surveyor.ui.module;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.MetricImport;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TypeImportExport;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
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
import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

/**
 * The module manager (/admin/manage_metrics.zul): the modules, the object types of the chosen
 * module and the metric tree of the chosen type; new and delete metric, and the module's
 * functions and macros editors. Object types and metrics are imported and exported as zips, the
 * type's discovery queries are tested against a datasource, and a metric's filter (a datasource
 * and an object condition) is edited with the condition editor.
 */
public class ManageMetricsWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	private Listbox moduleLB;
	private Listbox typeLB;
	private Tree metricTree;
	private Button newMetricB;
	private Button deleteMetricB;
	private Button functionsB;
	private Button macrosB;
	private Button exportTypesB;
	private Button importMetricsB;
	private Button exportMetricsB;
	private Listbox queryLB;
	private Button testQueryB;
	private Hbox filterHB;
	private Button saveFilterB;

	/** A select list of the metric data types, labelled as in the metrics files. */
	public static Listbox createMetricTypeListbox() {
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
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_MODULES);
		Map<String, Module> modules = new TreeMap<String, Module>(App.getData().getModules());
		for (Map.Entry<String, Module> e : modules.entrySet()) {
			moduleLB.appendItem(e.getKey(), null).setValue(e.getValue());
		}
		updateButtons();
	}

	private Module getModule() {
		Listitem li = moduleLB.getSelectedItem();
		return li == null ? null : (Module) li.getValue();
	}

	private ObjectType getObjectType() {
		Listitem li = typeLB.getSelectedItem();
		return li == null ? null : (ObjectType) li.getValue();
	}

	private void updateButtons() {
		boolean module = getModule() != null;
		functionsB.setDisabled(!module);
		macrosB.setDisabled(!module);
		newMetricB.setDisabled(getObjectType() == null);
		deleteMetricB.setDisabled(metricTree.getSelectedItem() == null);
		exportTypesB.setDisabled(!module);
		importMetricsB.setDisabled(!module);
		exportMetricsB.setDisabled(getObjectType() == null);
		testQueryB.setDisabled(queryLB.getSelectedItem() == null);
		saveFilterB.setDisabled(metricTree.getSelectedItem() == null);
	}

	public void onSelect$moduleLB(Event e) {
		typeLB.getItems().clear();
		metricTree.setModel(null);
		Module m = getModule();
		if (m != null && m.getObjectHierarchy() != null) {
			List<ObjectType> types = new ArrayList<ObjectType>(m.getObjectHierarchy().getAllNodes());
			for (ObjectType t : types) {
				if (!t.isRoot()) {
					typeLB.appendItem(t.getPath(), null).setValue(t);
				}
			}
		}
		updateButtons();
	}

	public void onSelect$typeLB(Event e) {
		showMetrics();
		queryLB.getItems().clear();
		ObjectType t = getObjectType();
		for (SqlQuery q : getModule().getQueryFile().getQueries(t.getPath(), SqlQueryFile.QueryType.DISCOVERIES)) {
			queryLB.appendItem((q.getSchema() == null ? "" : q.getSchema() + ": ") + q.getSql(), null).setValue(q);
		}
		while (filterHB.getFirstChild() != saveFilterB) {
			filterHB.getFirstChild().detach();
		}
		filterHB.insertBefore(new JSConditionEditor(getModule(), null).init(), saveFilterB);
		filterHB.insertBefore(new JSConditionEditor(getModule(), t).init(), saveFilterB);
		updateButtons();
	}

	public void onSelect$queryLB(Event e) {
		updateButtons();
	}

	public void onSelect$metricTree(Event e) {
		SqlQuery f = getFilter();
		conditionEditor(0).setValue(f == null ? "" : f.getDatasourceCondition());
		conditionEditor(1).setValue(f == null ? "" : f.getObjectCondition());
		updateButtons();
	}

	/** The datasource (0) and object (1) condition editors of the filter row. */
	private JSConditionEditor conditionEditor(int i) {
		return (JSConditionEditor) filterHB.getChildren().get(i);
	}

	/** The filter of the chosen metric, or null; filters keep metric paths without a leading slash. */
	private SqlQuery getFilter() {
		Treeitem ti = metricTree.getSelectedItem();
		if (ti == null) {
			return null;
		}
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
		if (old != null) {
			qf.removeQuery(typePath, old, SqlQueryFile.QueryType.FILTERS);
		}
		qf.addFilter(((Metric) ti.getValue()).getPath(), conditionEditor(0).getValue(), conditionEditor(1).getValue(), typePath);
		conditionEditor(0).resetChanged();
		conditionEditor(1).resetChanged();
		ZKUtils.logUserAction("save metric filter", getModule().getName() + " " + typePath + " " + ((Metric) ti.getValue()).getPath());
	}

	public void onClick$testQueryB(Event e) throws Exception {
		Listitem li = queryLB.getSelectedItem();
		if (li == null) {
			return;
		}
		TestQueryWindow w = new TestQueryWindow("Test Discovery Query", getModule(), (SqlQuery) li.getValue(), getObjectType());
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
	}

	public void onClick$exportTypesB(Event e) throws InterruptedException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put(ExportTypesWindow.MODULE_ARG, getModule());
		args.put(ExportTypesWindow.TYPE_ARG, getObjectType());
		ZKUtils.doModal((Window) Executions.createComponents("/admin/export_types.zul", null, args));
	}

	public void onClick$importTypesB(Event e) throws Exception {
		Module m = getModule();
		if (m == null) {
			return;
		}
		Media media = Fileupload.get("Select an object types export (zip)", "Import Object Types", true);
		if (media == null) {
			return;
		}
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
		ArrayList<EventMessage> conflicts = new ArrayList<EventMessage>();
		TypeImportExport.importTypes(m, types, mi, conflicts, (Boolean) w.getAttribute("overwrite"), false);
		ZKUtils.logUserAction("import object types", m.getName() + " " + types.size());
		showMessages("Import Object Types", conflicts);
		onSelect$moduleLB(e);
	}

	public void onClick$exportMetricsB(Event e) throws InterruptedException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put(ManageMetricsExportWindow.MODULE_ARG, getModule());
		args.put(ManageMetricsExportWindow.OBJECTTYPE_ARG, getObjectType());
		Treeitem ti = metricTree.getSelectedItem();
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
		App.getData().importMetrics(m, metrics, mi, msgs, false);
		ZKUtils.logUserAction("import metrics", m.getName() + " " + mi.getObjectType() + " " + metrics.size());
		showMessages("Import Metrics", msgs);
		showMetrics();
		updateButtons();
	}

	private void showMessages(String title, Collection<EventMessage> msgs) {
		if (!msgs.isEmpty()) {
			Window w = new EventMessageWindow(title, title + ":", msgs);
			w.setPage(self.getPage());
			w.doOverlapped();
		}
	}

	private void showMetrics() {
		Module m = getModule();
		ObjectType t = getObjectType();
		Metric root = m == null || t == null ? null : m.getMetrics(t);
		metricTree.setItemRenderer(new MetricTreeitemRenderer(false));
		metricTree.setModel(root == null ? null : new TreeNodeTreeModel<Metric>(root));
	}

	public void onClick$newMetricB(Event e) throws InterruptedException {
		Module m = getModule();
		ObjectType t = getObjectType();
		if (m == null || t == null) {
			return;
		}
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
		if (metric != null && type != null) {
			Metric info = new Metric(metric);
			info.setDataType(type);
			m.updateMetric(t, metric, info);
		}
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
		m.deleteMetric(t, metric);
		m.deleteMetricAndFilterSupport(t, metric);
		ZKUtils.logUserAction("delete metric", m.getName() + " " + t.getPath() + " " + metric.getPath());
		showMetrics();
		updateButtons();
	}

	public void onClick$functionsB(Event e) {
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
		Window w = (Window) Executions.createComponents(page, null, args);
		w.doHighlighted();
	}
}
