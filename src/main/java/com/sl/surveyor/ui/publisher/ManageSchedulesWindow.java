/*
 * Lets a publisher administrator manage report schedules from a tree of categories and their
 * schedules, next to a list of the selected schedule's targets. Every change goes first to the
 * application's ScheduleStore, is then logged as a user action, and is then announced with an
 * asynchronous schedule event. After that the tree is rebuilt, so it always shows the store's
 * current state. Dialog pages are opened with an argument map and, once closed, hand back their
 * result as window attributes, where null means nothing was accepted. Tree item values are either
 * a ReportSchedule or a ScheduleCategory, and the handlers decide what applies by testing that
 * type.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleCategoryCreateEvent;
import com.sl.surveyor.publisher.ScheduleCategoryDeleteEvent;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.surveyor.publisher.ScheduleImportEvent;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewCreateEvent;
import com.sl.surveyor.publisher.ScheduleViewDeleteEvent;
import com.sl.surveyor.publisher.ScheduleViewMoveEvent;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.InputWindow;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.FileUtils;
import com.sl.util.Pair;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;

/**
 * The schedule manager (/admin/manage_schedules.zul): publisher categories and their schedules;
 * new category, new schedule, edit, move, enable or disable, run now, summary and detail, delete
 * (optionally with the reports on disk), export and import; and the selected schedule's targets
 * (schedule_instance.zul: where and how each report is published). The scheduler follows the schedule
 * events thrown here.
 */
public class ManageSchedulesWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	/** The result of checking the inputs given for a view against what it requires. */
	public enum ValidInputStatus {
		valid, warning, error
	}

	/**
	 * Checks the inputs the targets give against the inputs a view requires: error when a target
	 * lacks a required input, warning when it gives inputs the view does not take.
	 */
	public static ValidInputStatus checkInputs(Map<String, String> requiredProps, Collection<ReportTarget> targets) {
		// Starts at valid and is only ever raised to warning inside the loop. An error returns at
		// once, so later targets are not checked, and with no targets the result stays valid.
		ValidInputStatus ret = ValidInputStatus.valid;
		for (ReportTarget rt : targets) {
			// Null inputs count as an empty query string, so such a target fails whenever any
			// input is required.
			Map<String, Object> params = ServletUtils.convertQueryStringToMap(rt.getInputs() == null ? "" : rt.getInputs());
			for (String req : requiredProps.keySet()) {
				// Example: with required {from, to}, the inputs 'from=1&to=2&x=3' pass this loop
				// and then x raises a warning, while 'from=1' returns error.
				if (params.get(req) == null) {
					return ValidInputStatus.error;
				}
			}
			for (String key : params.keySet()) {
				// Summary and group-filter keys are accepted on any view, so they never count as
				// extra inputs.
				if (!requiredProps.containsKey(key) && !key.equals("summary-type") && !key.startsWith("summ_type@")
						&& !key.startsWith("summ_check@") && !key.startsWith("group-filter@")) {
					ret = ValidInputStatus.warning;
				}
			}
		}
		return ret;
	}

	/** Deletes the schedule with its reports, their files too when deleteOnDisk. */
	public static void deleteSchedule(ReportSchedule s, boolean deleteOnDisk) {
		ScheduleStore ss = App.getScheduleStore();
		// the reports go first, so that their files can still be found
		for (ReportEvent re : new ArrayList<ReportEvent>(ss.getReportEvents(s.getId()))) {
			ss.delete(re, deleteOnDisk);
		}
		// The schedule is removed only after all of its reports. The event is thrown last, when
		// the store no longer holds the schedule.
		ss.delete(s);
		ZKUtils.logUserAction("delete schedule", s.getName());
		Events.throwEventAsynch(new ScheduleViewDeleteEvent(s));
	}

	/**
	 * Components wired by id from the page, the same way the $-named handlers are bound to their
	 * components.
	 */
	private Tree scheduleTree;
	private Treechildren rootTC;
	private Button editB;
	private Button deleteB;
	private Button moveB;
	private Button enableB;
	private Button runB;
	private Button editReportB;
	private Listbox targetLB;
	private Button newTargetB;
	private Button editTargetB;
	private Button deleteTargetB;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		// The privilege check is installed before the tree is filled with any schedule data.
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.PUBLISHER_ADMIN);
		buildTree();
	}

	private void buildTree() {
		// Empties the tree and refills it from the store on every call, so each change handler can
		// simply call this to show the current state.
		rootTC.getChildren().clear();
		ScheduleStore ss = App.getScheduleStore();
		for (ScheduleCategory cat : ss.getCategories()) {
			// Item values are the category or schedule object itself, which the selection handlers
			// test by type. Disabled schedules get a different icon.
			Treeitem catTI = newItem(cat.getName(), "/images/Folder Open Flat 16 n p.png", cat);
			catTI.setParent(rootTC);
			Treechildren tc = new Treechildren();
			tc.setParent(catTI);
			for (ReportSchedule s : ss.findAll(cat)) {
				newItem(s.getName(), s.isEnabled() ? "/images/Appointment 16 n p8.png" : "/images/Checkbox Crossed 16 n p.png", s)
						.setParent(tc);
			}
		}
		// Brings the buttons and the target list in line with whatever the rebuilt tree has
		// selected.
		onSelect$scheduleTree(null);
	}

	private static Treeitem newItem(String label, String image, Object value) {
		Treeitem ti = new Treeitem();
		ti.setValue(value);
		Treerow tr = new Treerow();
		tr.setParent(ti);
		new Treecell(label, image).setParent(tr);
		return ti;
	}

	private List<String> getCategoryNames() {
		List<String> ret = new ArrayList<String>();
		for (ScheduleCategory cat : App.getScheduleStore().getCategories()) {
			ret.add(cat.getName());
		}
		return ret;
	}

	public void onSelect$scheduleTree(Event e) {
		Treeitem ti = scheduleTree.getSelectedItem();
		// True both when nothing is selected and when a category row is selected, which disables
		// every action that needs a single schedule.
		boolean noSchedule = ti == null || !(ti.getValue() instanceof ReportSchedule);
		editB.setDisabled(noSchedule);
		moveB.setDisabled(noSchedule);
		enableB.setDisabled(noSchedule);
		runB.setDisabled(noSchedule);
		editReportB.setDisabled(noSchedule);
		// The short circuit keeps the cast away from null and category values. With no schedule
		// selected, the label falls back to Disable.
		enableB.setLabel(!noSchedule && !((ReportSchedule) ti.getValue()).isEnabled() ? "Enable" : "Disable");
		// Delete also applies to a category, so it needs only some selection.
		deleteB.setDisabled(ti == null);
		showTargets();
	}

	private void showTargets() {
		targetLB.getItems().clear();
		ReportSchedule s = getSelectedSchedule();
		newTargetB.setDisabled(s == null);
		// Target edit and delete start disabled because the list is refilled with nothing
		// selected.
		editTargetB.setDisabled(true);
		deleteTargetB.setDisabled(true);
		if (s == null) {
			return;
		}
		for (ReportTarget t : App.getScheduleStore().getTargets(s)) {
			// Example: an enabled target titled Daily with option email and format pdf shows as
			// 'Daily - email, pdf: ' followed by its email destination. A file option shows the
			// file destination instead.
			Listitem li = new Listitem(t.getTitle() + " - " + t.getRepOption() + ", " + t.getFormat() + ": "
					+ (t.getRepOption() == ReportTarget.ReportOption.file ? t.getFileDestination() : t.getEmailDestination())
					+ (t.isEnabled() ? "" : " (disabled)"), t);
			li.setParent(targetLB);
		}
	}

	public void onSelect$targetLB(Event e) {
		editTargetB.setDisabled(targetLB.getSelectedItem() == null);
		deleteTargetB.setDisabled(targetLB.getSelectedItem() == null);
	}

	/** Opens schedule_instance.zul for a new target (t null) or to edit t; the target it returns is stored. */
	private void editTarget(ReportTarget t) throws InterruptedException {
		ReportSchedule s = getSelectedSchedule();
		if (s == null) {
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("isNew", t == null);
		args.put("schedule", s);
		// A null target together with isNew true tells the page to create one. The schedule's
		// current targets go along as well.
		args.put("target", t);
		args.put("targets", App.getScheduleStore().getTargets(s));
		Window w = (Window) Executions.createComponents("/admin/schedule_instance.zul", null, args);
		ZKUtils.doModal(w);
		// The window's 'target' attribute carries the result. Null means it was closed without
		// one, and nothing is stored.
		ReportTarget edited = (ReportTarget) w.getAttribute("target");
		if (edited == null) {
			return;
		}
		// The original argument, not the result, decides between add and update.
		if (t == null) {
			App.getScheduleStore().add(edited);
		} else {
			App.getScheduleStore().update(edited);
		}
		ZKUtils.logUserAction(t == null ? "create schedule target" : "update schedule target", s.getName() + ": " + edited.getTitle());
		// The update event carries the schedule rather than the target, so listeners are told the
		// whole schedule changed.
		Events.throwEventAsynch(new ScheduleViewUpdateEvent(s));
		showTargets();
	}

	/**
	 * Edits the latest HTML report the selected schedule published under reports/ in
	 * rich_text_editor.zul (its directory goes to the editor configuration); a changed text is saved.
	 */
	public void onClick$editReportB(Event e) throws Exception {
		ReportSchedule s = getSelectedSchedule();
		if (s == null) {
			return;
		}
		String loc = null;
		File f = null;
		// Scans every location of every instance of every report of the schedule and keeps the
		// newest existing file. Because the comparison is strict, the first file found wins on
		// equal timestamps.
		for (ReportEvent re : App.getScheduleStore().getReportEvents(s.getId())) {
			for (ReportEventInstance rei : re.getInstances()) {
				for (String l : rei.getLocations()) {
					File lf = new File(App.getWebRoot(), l);
					// Only locations of the form reports/<dir>/index.html that exist as files
					// under the web root are candidates.
					if (l.startsWith("reports/") && l.endsWith("/index.html") && lf.isFile()
							&& (f == null || lf.lastModified() > f.lastModified())) {
						loc = l;
						f = lf;
					}
				}
			}
		}
		if (f == null) {
			Messagebox.show("The schedule has no published HTML report.", "Edit Report", Messagebox.OK, Messagebox.INFORMATION);
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>();
		// The platform default charset is used both for loading here and for saving below.
		args.put("text", FileUtils.loadFromFile(f, Charset.defaultCharset().name()));
		// Strips the fixed prefix and suffix. Example: 'reports/weekly/index.html' gives 'weekly'.
		args.put("dir", loc.substring("reports/".length(), loc.length() - "/index.html".length()));
		Window w = (Window) Executions.createComponents("/admin/rich_text_editor.zul", null, args);
		ZKUtils.doModal(w);
		String text = (String) w.getAttribute("text");
		// A null text means the editor was closed without saving, and the file is left untouched.
		if (text != null) {
			FileUtils.saveToFile(text, f, Charset.defaultCharset().name());
			ZKUtils.logUserAction("edit report", loc);
		}
	}

	public void onClick$newTargetB(Event e) throws InterruptedException {
		editTarget(null);
	}

	public void onClick$editTargetB(Event e) throws InterruptedException {
		if (targetLB.getSelectedItem() != null) {
			editTarget((ReportTarget) targetLB.getSelectedItem().getValue());
		}
	}

	public void onClick$deleteTargetB(Event e) {
		ReportSchedule s = getSelectedSchedule();
		// Needs both a selected schedule and a selected target; the target is then removed with no
		// confirmation.
		if (s == null || targetLB.getSelectedItem() == null) {
			return;
		}
		ReportTarget t = (ReportTarget) targetLB.getSelectedItem().getValue();
		App.getScheduleStore().delete(t);
		ZKUtils.logUserAction("delete schedule target", s.getName() + ": " + t.getTitle());
		Events.throwEventAsynch(new ScheduleViewUpdateEvent(s));
		showTargets();
	}

	private ReportSchedule getSelectedSchedule() {
		Treeitem ti = scheduleTree.getSelectedItem();
		return ti != null && ti.getValue() instanceof ReportSchedule ? (ReportSchedule) ti.getValue() : null;
	}

	/** The selected schedule, or all schedules of the selected category (or of all categories). */
	private List<ReportSchedule> getSelectedSchedules() {
		Treeitem ti = scheduleTree.getSelectedItem();
		if (ti == null) {
			return App.getScheduleStore().getAll();
		} else if (ti.getValue() instanceof ReportSchedule) {
			return java.util.Collections.singletonList((ReportSchedule) ti.getValue());
		}
		return App.getScheduleStore().findAll((ScheduleCategory) ti.getValue());
	}

	public void onClick$moveB(Event e) throws InterruptedException {
		ReportSchedule s = getSelectedSchedule();
		if (s == null) {
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("schedule", s);
		Window w = (Window) Executions.createComponents("/admin/move_schedule.zul", null, args);
		ZKUtils.doModal(w);
		ScheduleCategory to = (ScheduleCategory) w.getAttribute("newCategory");
		// Nothing happens when the dialog returns no category, or the schedule's current one
		// compared by id. A schedule without a category can move to any category.
		if (to == null || s.getCategory() != null && to.getId().equals(s.getCategory().getId())) {
			return;
		}
		// The old category is read before setCategory, so the move event can report where the
		// schedule came from.
		ScheduleCategory from = s.getCategory();
		s.setCategory(to);
		App.getScheduleStore().update(s);
		ZKUtils.logUserAction("move schedule", s.getName() + " to " + to.getName());
		Events.throwEventAsynch(new ScheduleViewMoveEvent(s, from, this));
		buildTree();
	}

	public void onClick$enableB(Event e) {
		ReportSchedule s = getSelectedSchedule();
		if (s == null) {
			return;
		}
		// Toggles first and then logs using the new state; for example, disabling a schedule logs
		// 'disable schedule'.
		s.setEnabled(!s.isEnabled());
		App.getScheduleStore().update(s);
		ZKUtils.logUserAction(s.isEnabled() ? "enable schedule" : "disable schedule", s.getName());
		Events.throwEventAsynch(new ScheduleViewUpdateEvent(s));
		// The rebuild updates the icon, and the selection handler resets the Enable/Disable label.
		buildTree();
	}

	public void onClick$runB(Event e) {
		final ReportSchedule s = getSelectedSchedule();
		if (s == null) {
			return;
		}
		ZKUtils.logUserAction("run schedule", s.getName());
		// The report is generated on the worker service, so the message below appears without
		// waiting for it. Failures are only logged as warnings, and the collected event messages
		// are dropped.
		App.getWorkerService().submit(new Runnable() {
			@Override
			public void run() {
				try {
					s.generateReport(new ArrayList<EventMessage>());
				} catch (Exception ex) {
					org.apache.log4j.Logger.getLogger(ManageSchedulesWindow.class).warn(
							"Problems generating report: " + s.getName() + ". " + ex.getMessage(), ex);
				}
			}
		});
		Messagebox.show("The schedule " + s.getName() + " is running.", "Run Schedule", Messagebox.OK,
				Messagebox.INFORMATION);
	}

	public void onClick$summaryB(Event e) throws InterruptedException {
		Map<String, Object> args = new HashMap<String, Object>();
		// Summary and detail use the whole selection: one schedule, a category's schedules, or
		// every schedule when nothing is selected.
		args.put("schedules", getSelectedSchedules());
		((Window) Executions.createComponents("/admin/schedule_summary.zul", null, args)).doHighlighted();
	}

	public void onClick$detailB(Event e) throws InterruptedException {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("schedules", getSelectedSchedules());
		((Window) Executions.createComponents("/admin/schedule_detail.zul", null, args)).doHighlighted();
	}

	public void onClick$newCategoryB(Event e) {
		String name = (String) InputWindow.getResponse("New Category", "Category name:", new Textbox(), self.getPage());
		// A cancelled or blank entry is ignored. The name is trimmed before both the duplicate
		// check and the store.
		if (name == null || name.trim().length() == 0) {
			return;
		}
		ScheduleStore ss = App.getScheduleStore();
		if (ss.getCategory(name.trim()) != null) {
			Messagebox.show("A category called '" + name.trim() + "' already exists.", "New Category", Messagebox.OK,
					Messagebox.EXCLAMATION);
			return;
		}
		// The category the store returns, not the new object, is used for the log and the event.
		ScheduleCategory cat = ss.add(new ScheduleCategory(name.trim()));
		ZKUtils.logUserAction("create schedule category", cat.getName());
		Events.throwEventAsynch(new ScheduleCategoryCreateEvent(cat));
		buildTree();
	}

	public void onClick$newB(Event e) throws InterruptedException {
		List<String> cats = getCategoryNames();
		// A schedule needs a category to go in, so the dialog is not opened while there are none.
		if (cats.isEmpty()) {
			Messagebox.show("The category is empty. Please create a category first.", "No Category", Messagebox.OK,
					Messagebox.EXCLAMATION);
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("mode", "new");
		args.put("catList", cats);
		Window w = (Window) Executions.createComponents("/admin/schedule.zul", null, args);
		ZKUtils.doModal(w);
		ReportSchedule s = (ReportSchedule) w.getAttribute("schedule");
		if (s == null) {
			return;
		}
		// The object the store returns replaces the one from the dialog for the log, the event and
		// the rebuild.
		s = App.getScheduleStore().add(s);
		ZKUtils.logUserAction("create schedule", s.getName());
		Events.throwEventAsynch(new ScheduleViewCreateEvent(s, this));
		buildTree();
	}

	public void onClick$editB(Event e) throws InterruptedException {
		Treeitem ti = scheduleTree.getSelectedItem();
		if (ti == null || !(ti.getValue() instanceof ReportSchedule)) {
			return;
		}
		ReportSchedule s = (ReportSchedule) ti.getValue();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("mode", "edit");
		args.put("schedule", s);
		args.put("catName", s.getCategory() == null ? null : s.getCategory().getName());
		Window w = (Window) Executions.createComponents("/admin/schedule.zul", null, args);
		ZKUtils.doModal(w);
		// The 'schedule' attribute only signals acceptance. The store is updated with s itself, so
		// edits persist only through changes the window made to that same object.
		if (w.getAttribute("schedule") == null) {
			return;
		}
		App.getScheduleStore().update(s);
		ZKUtils.logUserAction("update schedule", s.getName());
		Events.throwEventAsynch(new ScheduleViewUpdateEvent(s));
		buildTree();
	}

	public void onClick$deleteB(Event e) throws InterruptedException {
		Treeitem ti = scheduleTree.getSelectedItem();
		if (ti == null) {
			return;
		}
		ScheduleStore ss = App.getScheduleStore();
		if (ti.getValue() instanceof ReportSchedule) {
			ReportSchedule s = (ReportSchedule) ti.getValue();
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("title", "Delete Schedule");
			args.put("message", "Delete the schedule " + s.getName() + "?");
			// The checkbox starts from the schedule's own setting, but the dialog's returned
			// choice is what decides.
			args.put("deleteOnDisk", s.deleteOnDisk());
			Window w = (Window) Executions.createComponents("/admin/delete_schedule.zul", null, args);
			ZKUtils.doModal(w);
			// Anything but the string yes cancels, including a dialog closed without an answer.
			if (!"yes".equals(w.getAttribute("resp"))) {
				return;
			}
			deleteSchedule(s, Boolean.TRUE.equals(w.getAttribute("deleteOnDisk")));
		} else {
			ScheduleCategory cat = (ScheduleCategory) ti.getValue();
			// A category is deleted by name, and only when no schedule is in it.
			if (!ss.findAll(cat).isEmpty()) {
				Messagebox.show("Only an empty category can be deleted.", "Delete Category", Messagebox.OK,
						Messagebox.EXCLAMATION);
				return;
			}
			ss.deleteCategory(cat.getName());
			ZKUtils.logUserAction("delete schedule category", cat.getName());
			Events.throwEventAsynch(new ScheduleCategoryDeleteEvent(cat));
		}
		// Runs after either branch, so the deleted schedule or category disappears from the tree.
		buildTree();
	}

	public void onClick$exportB(Event e) {
		((Window) Executions.createComponents("/admin/manage_schedules_export.zul", null, null)).doHighlighted();
	}

	@SuppressWarnings("unchecked")
	public void onClick$importB(Event e) throws InterruptedException {
		Window w = (Window) Executions.createComponents("/admin/manage_schedules_import.zul", null, null);
		ZKUtils.doModal(w);
		Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> schedules =
				(Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>>) w
						.getAttribute(ManageSchedulesImportWindow.RET_SCHEDULES);
		// The import window hands back each schedule with its targets and report events. Null
		// means the import was cancelled.
		if (schedules == null) {
			return;
		}
		ScheduleExportImport sei = new ScheduleExportImport();
		// Overwrite and the disabled import flag are false unless the window set them to
		// Boolean.TRUE.
		sei.setOverwrite(Boolean.TRUE.equals(w.getAttribute(ManageSchedulesImportWindow.RET_OVERWRITE)));
		List<EventMessage> msgs = new ArrayList<EventMessage>();
		sei.importSchedules(schedules, App.getScheduleStore(),
				Boolean.TRUE.equals(w.getAttribute(ManageSchedulesImportWindow.RET_DISABLED)), msgs);
		ZKUtils.logUserAction("import schedules", schedules.size() + " schedules");
		Events.throwEventAsynch(new ScheduleImportEvent());
		buildTree();
		// Messages gathered during the import are shown together, one per line, and only when
		// there are some.
		if (!msgs.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (EventMessage m : msgs) {
				sb.append(m.getMessage()).append('\n');
			}
			Messagebox.show(sb.toString(), "Import Schedules", Messagebox.OK, Messagebox.INFORMATION);
		}
	}

	public void onClick$refreshB(Event e) {
		buildTree();
	}
}
