/*
 * Lists every datasource, sorted by name, with its module and status, and keeps the buttons
 * enabled to match the selection. New and Copy open dialogs that hand back a datasource in the
 * "datasource" attribute; addResult registers it and may connect it. Edit opens
 * EditDatasourceWindow, which updates the datasource in place, so only a refresh follows.
 * Connecting runs on the worker service, while disconnect and delete run in the event thread.
 * Every change ends with refresh, which rebuilds the list from App.getData().
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SimpleDatasource;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Window;

/**
 * The datasource manager (/admin/manage_datasources.zul): the datasources with their module and
 * status; new (from a module's datasource type), edit, copy, connect, disconnect, delete and, for SQL
 * datasources, a query window.
 */
public class ManageDatasourcesWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	private Listbox datasourcesLB;
	private Listbox typeLB;
	private Button newB;
	private Button editB;
	private Button copyB;
	private Button connectB;
	private Button disconnectB;
	private Button deleteB;
	private Button queryB;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		// Adds the check for the EDIT_DATASOURCES privilege to this window.
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_DATASOURCES);
		// Copied into a TreeMap so the types are offered in module name order; modules without a
		// datasource type are left out.
		for (Map.Entry<String, Module> e : new TreeMap<String, Module>(App.getData().getModules()).entrySet()) {
			DatasourceType dt = e.getValue().getDatasourceType();
			if (dt != null) {
				typeLB.appendItem(e.getKey(), null).setValue(dt);
			}
		}
		// The first type is preselected, so New is enabled whenever any type exists.
		if (typeLB.getItemCount() > 0) {
			typeLB.setSelectedIndex(0);
		}
		refresh();
	}

	private void refresh() {
		// The list is rebuilt from scratch, which also clears the selection, so updateButtons then
		// disables the per-datasource buttons.
		datasourcesLB.getItems().clear();
		for (Datasource ds : byName().values()) {
			Listitem li = new Listitem();
			li.setValue(ds);
			new Listcell(ds.getName()).setParent(li);
			// The module cell stays empty when the type or its module is missing.
			new Listcell(ds.getType() == null || ds.getType().getModule() == null ? "" : ds.getType().getModule().getName())
					.setParent(li);
			new Listcell(String.valueOf(ds.getStatus())).setParent(li);
			li.setParent(datasourcesLB);
		}
		updateButtons();
	}

	private Map<String, Datasource> byName() {
		// Keyed by name, so the rows come out in alphabetical order.
		Map<String, Datasource> ret = new TreeMap<String, Datasource>();
		for (Datasource ds : App.getData().getDatasources().values()) {
			ret.put(ds.getName(), ds);
		}
		return ret;
	}

	private Datasource getSelected() {
		Listitem li = datasourcesLB.getSelectedItem();
		return li == null ? null : (Datasource) li.getValue();
	}

	private void updateButtons() {
		Datasource ds = getSelected();
		newB.setDisabled(typeLB.getSelectedItem() == null);
		editB.setDisabled(ds == null);
		copyB.setDisabled(ds == null);
		connectB.setDisabled(ds == null);
		disconnectB.setDisabled(ds == null);
		deleteB.setDisabled(ds == null);
		// The query window is only for SimpleDatasource; instanceof is false for null, so the
		// button is also disabled when nothing is selected.
		queryB.setDisabled(!(ds instanceof SimpleDatasource));
	}

	public void onSelect$datasourcesLB(Event e) {
		updateButtons();
	}

	public void onClick$refreshB(Event e) {
		refresh();
	}

	public void onClick$newB(Event e) throws InterruptedException {
		Listitem li = typeLB.getSelectedItem();
		if (li == null) {
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>();
		// The dialog page receives the selected module's DatasourceType.
		args.put("datasource-type", li.getValue());
		Window w = (Window) Executions.createComponents("/admin/manage_data_new.zul", null, args);
		ZKUtils.doModal(w);
		addResult(w);
	}

	public void onClick$editB(Event e) throws InterruptedException {
		Datasource ds = getSelected();
		if (ds == null) {
			return;
		}
		Window w = new EditDatasourceWindow(ds);
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
		// EditDatasourceWindow sets the attribute only on OK, so a cancelled edit logs nothing and
		// skips the refresh.
		if (w.getAttribute("datasource") != null) {
			ZKUtils.logUserAction("edit datasource", ds.getName());
			refresh();
		}
	}

	public void onClick$copyB(Event e) throws InterruptedException {
		Datasource ds = getSelected();
		if (ds == null) {
			return;
		}
		Window w = new CopyDatasourceWindow(ds);
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
		addResult(w);
	}

	private void addResult(Window w) {
		// The New and Copy dialogs both hand back their datasource here; no attribute means the
		// dialog was cancelled.
		Datasource ds = (Datasource) w.getAttribute("datasource");
		if (ds == null) {
			return;
		}
		App.getData().addDatasource(ds);
		ZKUtils.logUserAction("create datasource", ds.getName());
		// Connects only when the dialog set "connect" to Boolean.TRUE; null or false leaves the
		// new datasource unconnected.
		if (Boolean.TRUE.equals(w.getAttribute("connect"))) {
			connect(ds);
		}
		refresh();
	}

	private void connect(final Datasource ds) {
		// Runs on the worker service and failures are only logged. The status in the list may
		// still show the old value until the next refresh.
		App.getWorkerService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					ds.connect(true);
				} catch (Exception ex) {
					org.apache.log4j.Logger.getLogger(ManageDatasourcesWindow.class)
							.warn("Could not connect datasource " + ds.getName() + ": " + ex.getMessage());
				}
			}
		});
	}

	public void onClick$connectB(Event e) {
		Datasource ds = getSelected();
		if (ds != null) {
			connect(ds);
			ZKUtils.logUserAction("connect datasource", ds.getName());
			refresh();
		}
	}

	public void onClick$disconnectB(Event e) {
		Datasource ds = getSelected();
		if (ds != null) {
			ds.disconnect();
			ZKUtils.logUserAction("disconnect datasource", ds.getName());
			refresh();
		}
	}

	public void onClick$deleteB(Event e) throws InterruptedException {
		Datasource ds = getSelected();
		if (ds == null) {
			return;
		}
		// Any answer but YES, including closing the box, keeps the datasource.
		if (Messagebox.show("Delete the datasource " + ds.getName() + "?", "Delete Datasource",
				Messagebox.YES | Messagebox.NO, Messagebox.QUESTION) != Messagebox.YES) {
			return;
		}
		App.getData().removeDatasource(ds);
		ZKUtils.logUserAction("delete datasource", ds.getName());
		refresh();
	}

	public void onClick$queryB(Event e) {
		Datasource ds = getSelected();
		if (!(ds instanceof SimpleDatasource)) {
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("datasource", ds);
		((Window) Executions.createComponents("/admin/datasource_query.zul", null, args)).doOverlapped();
	}
}
