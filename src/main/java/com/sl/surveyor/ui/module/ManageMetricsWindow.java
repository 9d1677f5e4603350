package com.sl.surveyor.ui.module;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.TreeNodeTreeModel;
import com.sl.surveyor.ui.ZKUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

/**
 * The module manager (/admin/manage_metrics.zul): the modules, the object types of the chosen
 * module and the metric tree of the chosen type; new and delete metric, and the module's
 * functions and macros editors.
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
		updateButtons();
	}

	public void onSelect$metricTree(Event e) {
		updateButtons();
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
