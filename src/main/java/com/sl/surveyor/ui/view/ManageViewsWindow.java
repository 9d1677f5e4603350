/*
 * Drives the view manager page. doAfterCompose registers one DesktopObserver for lock and chat
 * events addressed to this window, then builds the tree with nothing selected. Every change of the
 * edited view goes through showView, which releases the previous view's lock before trying the new
 * one, and cleanup releases whatever is still held. Handlers that change the store throw a
 * ViewEvent or CategoryEvent asynchronously, rebuild the tree from the store and reselect by
 * category and view name, because the rebuilt Treeitems are new objects. currentView and saveDone
 * are shared between the click handlers and the lock-request flow.
 */
package com.sl.surveyor.ui.view;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ImportViewVisitor;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.NameWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.ui.publisher.ManageSchedulesWindow;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import org.jdom.Element;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

/**
 * The view manager (/admin/manage_views.zul): a tree of categories and views; new category, new
 * view, delete, export and import; and for the selected view its description, whether it is
 * enabled and its function XML, which can be saved and run in a preview tab. Views and
 * categories can also be moved, renamed, copied, imported and deleted (optionally with the
 * schedules that publish them and their reports). The view shown is locked to this
 * window (ViewStore.getLock); while another editor holds it, saving is off and the lock can be
 * requested from the holder (LockRequestWindow / LockResponseWindow) or the holder chatted with
 * (ChatWindow), through LockEvent and ChatEvent on the event bus.
 */
public class ManageViewsWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	private static final String CATEGORY_ICON = "/images/Folder Open Flat 16 n p.png";
	private static final String CATEGORY_ICON_DISABLED = "/images/Folder Open Flat 16 n g.gif";
	private static final String VIEW_ICON = "/images/Line Graph 16 n g.png";
	private static final String VIEW_ICON_DISABLED = "/images/MultiLine Graph 16 n g.png";

	private Tree viewTree;
	private Treechildren rootTC;
	private Vlayout editorBox;
	private Label viewNameL;
	private Textbox descriptionTB;
	private Checkbox enabledCB;
	private Textbox xmlTB;
	private Button saveB;
	private Button runB;
	private Button deleteB;
	private Tabbox previewTabbox;
	private Label lockL;
	private Button requestLockB;
	private Button chatB;

	/**
	 * The view in the editor, or null when a category or nothing is selected; releaseLock only
	 * ever gives up this view's lock.
	 */
	private ViewInfo currentView;
	/**
	 * Set true by onClick$saveB only once the store has been updated; the lock-request handler
	 * reads it right after calling the save handler, to choose between handing the lock over and
	 * declining.
	 */
	private boolean saveDone;
	/**
	 * Kept in a field so cleanup can unregister the same observer that was added for both event
	 * types.
	 */
	private DesktopObserver lockObserver;
	/**
	 * One chat window per other editor's window; chatWith replaces an entry whose window has been
	 * closed and so has no page.
	 */
	private final Map<Window, ChatWindow> chats = new HashMap<Window, ChatWindow>();

	public static String getCategoryIcon(boolean enabled) {
		return enabled ? CATEGORY_ICON : CATEGORY_ICON_DISABLED;
	}

	public static String getViewIcon(boolean enabled) {
		return enabled ? VIEW_ICON : VIEW_ICON_DISABLED;
	}

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);
		lockObserver = new DesktopObserver(window.getDesktop(), new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				// Events name their target window, so the observer compares by identity and
				// ignores lock and chat traffic meant for other windows. An incoming chat opens or
				// reuses the chat with the sender's window before the message is added to it.
				if (arg instanceof LockEvent && ((LockEvent) arg).getTo() == window) {
					lockEvent((LockEvent) arg);
				} else if (arg instanceof ChatEvent && ((ChatEvent) arg).getDestinationWindow() == window) {
					ChatEvent ce = (ChatEvent) arg;
					chatWith(ce.getSourceWindow(), ce.getSubject(), null).addMessage(ce.getSourceWindow(), ce.getMessage());
				}
			}
		});
		Events.addEventListener(LockEvent.class, lockObserver);
		Events.addEventListener(ChatEvent.class, lockObserver);
		// Starts with no view, so the editor box is hidden and no lock is taken until something is
		// selected.
		buildTree();
		showView(null);
	}

	@Override
	public void cleanup() {
		// Without this the view would stay locked by a window that no longer exists, and other
		// editors would find saving off.
		releaseLock();
		Events.removeEventListener(lockObserver);
		super.cleanup();
	}

	private void releaseLock() {
		// Views without an id are skipped; only a lock this window holds is given up, never
		// another editor's.
		if (currentView != null && currentView.getId() != null) {
			WindowLock lock = App.getViews().getLock(currentView);
			if (lock.isLockedByMe(window)) {
				lock.unlock();
			}
		}
	}

	/** Saving is allowed only while this window holds the view's lock. */
	private void showLockState(WindowLock lock) {
		boolean mine = lock.isLockedByMe(window);
		saveB.setDisabled(!mine);
		lockL.setValue(mine ? "" : "Locked by " + lock.getUser());
		requestLockB.setVisible(!mine);
		// Chat needs the holder's window; a lock without an owner window offers only the request
		// button.
		chatB.setVisible(!mine && lock.getOwner() != null);
	}

	/**
	 * Handles lock traffic addressed to this window: REQUEST comes from another editor wanting a
	 * view this window holds, while ACCEPT and DECLINE answer a request this window sent.
	 */
	private void lockEvent(final LockEvent le) {
		final WindowLock lock = App.getViews().getLock(le.getView());
		switch (le.getAction()) {
		case REQUEST:
			final LockResponseWindow rw = new LockResponseWindow("Lock request from " + le.getUser() + ": "
					+ le.getView().getName(), le.getMessage(), le.getView(), le.getFrom(), window);
			rw.setActionHandler(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					// The response window reports a map with action and message: REJECT declines,
					// SAVE saves first, and any other action hands the lock over without saving.
					Map<?, ?> response = (Map<?, ?>) arg;
					String action = (String) response.get("action");
					String msg = (String) response.get("message");
					if (LockResponseWindow.REJECT.equals(action)) {
						Events.throwEventAsynch(LockEvent.getDecline(window, rw.getRequestor(), msg, le.getView()));
						return;
					}
					// Only when the requested view is the one in the editor is there edited text
					// to save or to revert.
					boolean shown = currentView != null && le.getView().getId().equals(currentView.getId());
					if (shown && LockResponseWindow.SAVE.equals(action)) {
						try {
							// Calls the save handler directly; a parse error, or a schedule check
							// the user declines, leaves saveDone false, and the request is then
							// declined instead of handing over with the edits lost.
							onClick$saveB(null);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
						if (!saveDone) {
							Events.throwEventAsynch(LockEvent.getDecline(window, rw.getRequestor(), msg, le.getView()));
							return;
						}
					}
					// the lock goes straight to the requestor, so no third editor takes it between
					lock.unlock();
					lock.tryLock(rw.getRequestor(), le.getUser());
					if (shown) {
						// Revert (or after saving): show the stored view, now read-only here
						currentView.unload();
						showView(currentView);
					}
					// The requesting window receives this in its own ACCEPT case below.
					Events.throwEventAsynch(LockEvent.getAccept(window, rw.getRequestor(), msg, le.getView()));
				}
			});
			rw.setPage(window.getPage());
			rw.doHighlighted();
			rw.show();
			break;
		case ACCEPT:
			// Here this window is the requestor: the holder has already locked the view for it, so
			// showView reloads the stored state and re-evaluates the lock. If another view is
			// shown by now, the handed-over lock is given up at once.
			if (currentView != null && le.getView().getId().equals(currentView.getId())) {
				currentView.unload();
				showView(currentView);
			} else if (lock.isLockedByMe(window)) {
				lock.unlock();
			}
			lockL.setValue("Lock handed over by " + le.getUser() + (le.getMessage() == null ? "" : ": " + le.getMessage()));
			break;
		case DECLINE:
			lockL.setValue("Lock request declined by " + le.getUser() + (le.getMessage() == null ? "" : ": " + le.getMessage()));
			break;
		}
	}

	/**
	 * Returns the open chat with the other editor's window, creating one when none exists or the
	 * old one has left the page; subject and note are used only on creation.
	 */
	private ChatWindow chatWith(Window other, String subject, String note) {
		ChatWindow cw = chats.get(other);
		if (cw == null || cw.getPage() == null) {
			cw = new ChatWindow(subject, note, window, other);
			cw.setPage(window.getPage());
			cw.doOverlapped();
			chats.put(other, cw);
		}
		return cw;
	}

	/** True, with a message, when another editor holds the view's lock. */
	private boolean lockedByAnother(ViewInfo vi, String title) {
		WindowLock lock = App.getViews().getLock(vi);
		if (lock.isLockedByAnother(window)) {
			Messagebox.show("The view " + vi.getName() + " is being edited by " + lock.getUser() + ".", title,
					Messagebox.OK, Messagebox.EXCLAMATION);
			return true;
		}
		return false;
	}

	public void onClick$requestLockB(Event e) {
		if (currentView == null) {
			return;
		}
		WindowLock lock = App.getViews().getLock(currentView);
		// With no holder, or with this window already holding it, there is nothing to request, so
		// showView just retries the lock; otherwise a LockRequestWindow is addressed to the
		// holder's window.
		if (lock.getOwner() == null || !lock.isLockedByAnother(window)) {
			showView(currentView);
			return;
		}
		LockRequestWindow w = new LockRequestWindow("Request the lock on " + currentView.getName(),
				"Held by " + lock.getUser(), currentView, window, lock.getOwner());
		w.setPage(window.getPage());
		w.doHighlighted();
		w.show();
	}

	public void onClick$chatB(Event e) {
		if (currentView == null) {
			return;
		}
		WindowLock lock = App.getViews().getLock(currentView);
		if (lock.getOwner() != null && lock.isLockedByAnother(window)) {
			chatWith(lock.getOwner(), "Chat about " + currentView.getName(), "With " + lock.getUser());
		}
	}

	/**
	 * Rebuilds the whole tree from the store: categories in VEIW_CATEGORY_COMPARATOR order and
	 * collapsed, each with its views sorted by VEIW_INFO_COMPARATOR. Old items are discarded, so
	 * any selection must be restored by name afterwards through selectView.
	 */
	private void buildTree() {
		rootTC.getChildren().clear();
		for (ViewCategory vc : sortedCategories()) {
			Treeitem catTI = newItem(vc.getName(), getCategoryIcon(vc.isEnabled()), vc);
			catTI.setOpen(false);
			catTI.setParent(rootTC);
			Treechildren tc = new Treechildren();
			tc.setParent(catTI);
			// Sorted on a new list, so the category's own view collection is not reordered.
			List<ViewInfo> views = new ArrayList<ViewInfo>(vc.getViews());
			Collections.sort(views, UIUtils.VEIW_INFO_COMPARATOR);
			for (ViewInfo vi : views) {
				newItem(vi.getName(), getViewIcon(vi.isEnabled()), vi).setParent(tc);
			}
		}
	}

	/**
	 * Each item keeps its ViewCategory or ViewInfo as value; the handlers tell categories from
	 * views by that value's type.
	 */
	private static Treeitem newItem(String label, String image, Object value) {
		Treeitem ti = new Treeitem();
		ti.setValue(value);
		Treerow tr = new Treerow();
		tr.setParent(ti);
		Treecell tc = new Treecell(label, image);
		tc.setParent(tr);
		return ti;
	}

	private ViewCategory getSelectedCategory() {
		Treeitem ti = viewTree.getSelectedItem();
		if (ti == null) {
			return null;
		}
		Object v = ti.getValue();
		// A selected view yields its category, so New View preselects the category of the view
		// being edited too.
		return v instanceof ViewCategory ? (ViewCategory) v : ((ViewInfo) v).getCategory();
	}

	public void onSelect$viewTree(Event e) {
		Treeitem ti = viewTree.getSelectedItem();
		// Selecting a category clears the editor and releases the lock, while Delete is enabled
		// for both kinds of item.
		showView(ti != null && ti.getValue() instanceof ViewInfo ? (ViewInfo) ti.getValue() : null);
		deleteB.setDisabled(ti == null);
	}

	/**
	 * Switches the editor to vi, or hides it for null. The old lock is released first; tryLock is
	 * then attempted for this window and its outcome drives showLockState, so a view held
	 * elsewhere is shown with saving off. Views from the store are loaded on first display, before
	 * their fields and function XML fill the editor.
	 */
	private void showView(ViewInfo vi) {
		releaseLock();
		currentView = vi;
		editorBox.setVisible(vi != null);
		if (vi == null) {
			return;
		}
		WindowLock lock = App.getViews().getLock(vi);
		lock.tryLock(window, ZKUtils.getUserName());
		showLockState(lock);
		if (vi.isFromViewstore() && !vi.isLoaded()) {
			App.getViews().loadView(vi);
		}
		viewNameL.setValue(vi.getCategory().getName() + " / " + vi.getName());
		descriptionTB.setValue(vi.getDescription());
		enabledCB.setChecked(vi.isEnabled());
		xmlTB.setValue(ViewStore.buildFunctionsXML(vi));
	}

	public void onClick$newCategoryB(Event e) throws InterruptedException {
		Window w = (Window) Executions.createComponents("/admin/manage_views_new_category.zul", null, null);
		ZKUtils.doModal(w);
		String name = (String) w.getAttribute("name");
		// The dialog sets the name attribute only when confirmed; null means cancelled and nothing
		// is created.
		if (name == null) {
			return;
		}
		ViewCategory vc = App.getViews().createCategory(name);
		ZKUtils.logUserAction("create category", name);
		CategoryEvent ce = new CategoryEvent(vc, window);
		ce.setCreate(true);
		Events.throwEventAsynch(ce);
		buildTree();
	}

	public void onClick$newViewB(Event e) throws Exception {
		final ViewStore vs = App.getViews();
		// Categories pass through a TreeSet, which orders them by ViewCategory's natural order and
		// drops any that compare equal; at least one must exist since a new view needs a category.
		List<ViewCategory> cats = new ArrayList<ViewCategory>(new TreeSet<ViewCategory>(vs.getCategories()));
		if (cats.isEmpty()) {
			Messagebox.show("Create a category first.", "New View", Messagebox.OK, Messagebox.EXCLAMATION);
			return;
		}
		ViewCategory selected = getSelectedCategory();
		Object selectedCat = null;
		// The tree's selected category is matched by name against this list to preselect it in the
		// dialog; with no selection the dialog gets null.
		for (ViewCategory c : cats) {
			if (selected != null && c.getName().equals(selected.getName())) {
				selectedCat = c;
			}
		}
		CreateViewWindow w = new CreateViewWindow(selectedCat, new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) arg;
				ViewCategory cat = (ViewCategory) map.get("category");
				// The dialog returns the chosen category and the name text; the name is trimmed
				// and the new view starts enabled.
				ViewInfo vi = new ViewInfo(((String) map.get("text")).trim());
				vi.setEnabled(true);
				vi.setLastModified(new Date());
				vs.create(vi, cat);
				ZKUtils.logUserAction("create view", vi.toLogString());
				ViewEvent ve = new ViewEvent(vi, window);
				ve.setCreate(true);
				Events.throwEventAsynch(ve);
				buildTree();
				// Reselecting shows the new view in the editor and takes its lock.
				selectView(cat.getName(), vi.getName());
			}
		}, cats);
		w.setVisible(true);
		ZKUtils.doModal(w);
	}

	/**
	 * Finds the view by category and view name in the freshly built tree, opens its category,
	 * selects it and shows it; with no match nothing is selected and currentView stays as it was.
	 */
	private void selectView(String catName, String viewName) {
		for (Component c : rootTC.getChildren()) {
			Treeitem catTI = (Treeitem) c;
			if (((ViewCategory) catTI.getValue()).getName().equals(catName)) {
				catTI.setOpen(true);
				for (Component v : catTI.getTreechildren().getChildren()) {
					Treeitem viewTI = (Treeitem) v;
					if (((ViewInfo) viewTI.getValue()).getName().equals(viewName)) {
						viewTree.setSelectedItem(viewTI);
						showView((ViewInfo) viewTI.getValue());
						deleteB.setDisabled(false);
						return;
					}
				}
			}
		}
	}

	public void onClick$saveB(Event e) throws InterruptedException {
		// Reset first so every early return reports a failed save to the lock-request handler.
		saveDone = false;
		if (currentView == null) {
			return;
		}
		ViewVisitorAdapter visitor = new ViewVisitorAdapter();
		// Visitor messages or a null result mean the text could not be read; this happens before
		// anything changes, so currentView is left untouched.
		List<Function> inputs = ViewStore.buildFunctions(xmlTB.getValue(), visitor);
		if (!visitor.getMessages().isEmpty() || inputs == null) {
			Messagebox.show("The view XML could not be read: " + visitor.getMessages(), "Save View", Messagebox.OK,
					Messagebox.ERROR);
			return;
		}
		List<ReportSchedule> schedules = schedulesOf(currentView);
		// A view that schedules publish is saved only if the user confirms after the input check.
		if (!schedules.isEmpty() && !confirmSaveReferenced(schedules, inputs)) {
			return;
		}
		// The inputs are replaced inside the list currentView already holds, not by a new list.
		currentView.getInputs().clear();
		currentView.getInputs().addAll(inputs);
		currentView.setDescription(descriptionTB.getValue());
		currentView.setEnabled(enabledCB.isChecked());
		currentView.setLastModified(new Date());
		StringBuilder messages = new StringBuilder();
		// Validation problems do not stop the save; each becomes one "type: message" line shown
		// after the store is updated.
		for (Collection<ValidationMessage> fm : currentView.validate().values()) {
			for (ValidationMessage m : fm) {
				messages.append(m.getType()).append(": ").append(m.getMessage()).append('\n');
			}
		}
		App.getViews().updateView(currentView);
		saveDone = true;
		ZKUtils.logUserAction("save view", currentView.toLogString());
		ViewEvent ve = new ViewEvent(currentView, window);
		ve.setUpdate(true);
		Events.throwEventAsynch(ve);
		// Names are read before buildTree replaces the items, so selectView can find the saved
		// view again.
		String cat = currentView.getCategory().getName();
		String name = currentView.getName();
		buildTree();
		selectView(cat, name);
		if (messages.length() > 0) {
			Messagebox.show(messages.toString(), "Save View", Messagebox.OK, Messagebox.EXCLAMATION);
		}
	}

	public void onClick$runB(Event e) {
		if (currentView == null) {
			return;
		}
		// Runs what is stored on currentView, not the text in xmlTB, since edits reach the
		// ViewInfo only on save. The preview page gets the result of copy(true, true) with run
		// set, in a new closable tab that is then selected.
		ViewInfo vi = currentView.copy(true, true);
		Tab tab = new Tab(vi.getName());
		tab.setClosable(true);
		tab.setParent(previewTabbox.getTabs());
		Tabpanel panel = new Tabpanel();
		panel.setParent(previewTabbox.getTabpanels());
		Window w = (Window) Executions.createComponents("/admin/preview.zul", panel, null);
		w.setAttribute("view", vi);
		w.setAttribute("run", Boolean.TRUE);
		previewTabbox.setSelectedTab(tab);
	}

	/**
	 * Asks (save_referenced_view.zul) before saving a view that schedules publish, telling whether
	 * their inputs still fit the edited view; true to save.
	 */
	private boolean confirmSaveReferenced(List<ReportSchedule> schedules, final List<Function> inputs) throws InterruptedException {
		// Required input properties come from the edited functions, not the stored ones, and are
		// checked against the targets of all publishing schedules together.
		Map<String, String> required = FunctionUtils.buildRequiredProps(() -> inputs, new HashMap<String, Object>());
		List<ReportTarget> targets = new ArrayList<ReportTarget>();
		for (ReportSchedule rs : schedules) {
			targets.addAll(App.getScheduleStore().getTargets(rs));
		}
		ManageSchedulesWindow.ValidInputStatus status = ManageSchedulesWindow.checkInputs(required, targets);
		// error means some schedule lacks a required input, warning means some give inputs the
		// view does not take; the message lists the required keys in both cases.
		String msg = status == ManageSchedulesWindow.ValidInputStatus.error
				? "Some schedules lack inputs the view requires: " + required.keySet()
				: status == ManageSchedulesWindow.ValidInputStatus.warning
						? "Some schedules give inputs the view does not take. It requires: " + required.keySet()
						: "The inputs of the schedules fit the view.";
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("fromSaveAction", true);
		args.put("msg", msg);
		args.put("schedules", schedules);
		args.put("status", status);
		args.put("viewName", currentView.getName());
		Window w = (Window) Executions.createComponents("/admin/save_referenced_view.zul", null, args);
		ZKUtils.doModal(w);
		// Only an explicit TRUE save attribute allows the save; closing the dialog any other way
		// counts as no.
		return Boolean.TRUE.equals(w.getAttribute("save"));
	}

	/** The schedules that publish the view. */
	private static List<ReportSchedule> schedulesOf(ViewInfo vi) {
		List<ReportSchedule> ret = new ArrayList<ReportSchedule>();
		for (ReportSchedule rs : App.getScheduleStore().getAll()) {
			// A view without an id matches no schedule.
			if (vi.getId() != null && vi.getId().equals(rs.getViewId())) {
				ret.add(rs);
			}
		}
		return ret;
	}

	/** Deletes the view, and if asked the schedules that publish it with their reports (on disk too if asked). */
	private void deleteView(ViewInfo vi, boolean deleteSchedules, boolean deleteOnDisk) {
		// deleteOnDisk is passed through to ManageSchedulesWindow.deleteSchedule for each
		// publishing schedule; the view itself is deleted afterwards.
		if (deleteSchedules) {
			for (ReportSchedule rs : schedulesOf(vi)) {
				ManageSchedulesWindow.deleteSchedule(rs, deleteOnDisk);
			}
		}
		App.getViews().deleteView(vi);
		ZKUtils.logUserAction("delete view", vi.toLogString());
		ViewEvent ve = new ViewEvent(vi, window);
		ve.setDelete(true);
		Events.throwEventAsynch(ve);
	}

	public void onClick$deleteB(Event e) throws InterruptedException {
		Treeitem ti = viewTree.getSelectedItem();
		if (ti == null) {
			return;
		}
		// A view is refused while another editor holds it, and a category while any of its views
		// is held elsewhere, checked before the dialog opens. On cancel the dialogs leave
		// deleteSchedules null; otherwise both flags are read as Boolean.
		Object v = ti.getValue();
		Map<String, Object> args = new HashMap<String, Object>();
		if (v instanceof ViewInfo) {
			ViewInfo vi = (ViewInfo) v;
			if (lockedByAnother(vi, "Delete View")) {
				return;
			}
			args.put("viewName", vi.getName());
			args.put("schedules", schedulesOf(vi));
			Window w = (Window) Executions.createComponents("/admin/delete_view.zul", null, args);
			ZKUtils.doModal(w);
			if (w.getAttribute("deleteSchedules") == null) {
				return;
			}
			deleteView(vi, (Boolean) w.getAttribute("deleteSchedules"), (Boolean) w.getAttribute("deleteOnDisk"));
		} else {
			ViewCategory vc = (ViewCategory) v;
			for (ViewInfo vi : vc.getViews()) {
				if (lockedByAnother(vi, "Delete Category")) {
					return;
				}
			}
			args.put("catName", vc.getName());
			Window w = (Window) Executions.createComponents("/admin/delete_category.zul", null, args);
			ZKUtils.doModal(w);
			if (w.getAttribute("deleteSchedules") == null) {
				return;
			}
			// Walks a new list because the category's views are deleted one by one during the
			// loop.
			for (ViewInfo vi : new ArrayList<ViewInfo>(vc.getViews())) {
				deleteView(vi, (Boolean) w.getAttribute("deleteSchedules"), (Boolean) w.getAttribute("deleteOnDisk"));
			}
			// The category is deleted only after all its views.
			App.getViews().deleteCategory(vc);
			ZKUtils.logUserAction("delete category", vc.getName());
			CategoryEvent ce = new CategoryEvent(vc, window);
			ce.setDelete(true);
			Events.throwEventAsynch(ce);
		}
		// The deleted item may be the one shown, so the editor is cleared and its lock released.
		buildTree();
		showView(null);
	}

	public void onClick$exportB(Event e) {
		Window w = (Window) Executions.createComponents("/admin/manage_views_export.zul", null, null);
		w.doHighlighted();
	}

	/**
	 * Imports what ManageViewsImportWindow returns: the intervals the package brings that are not
	 * here yet, its groups and libraries, then the chosen views (kept, overwritten or imported as
	 * copies when one of that name exists; optionally disabled).
	 */
	@SuppressWarnings("unchecked")
	public void onClick$importB(Event e) throws InterruptedException {
		Window w = (Window) Executions.createComponents("/admin/manage_views_import.zul", null, null);
		ZKUtils.doModal(w);
		Collection<ViewCategory> cats = (Collection<ViewCategory>) w.getAttribute(ManageViewsImportWindow.RET_CATEGORIES);
		// Null categories mean the dialog was cancelled; the other returned attributes are then
		// not read.
		if (cats == null) {
			return;
		}
		Map<ViewInfo, Element> elems = (Map<ViewInfo, Element>) w.getAttribute(ManageViewsImportWindow.RET_VIEW_ELEM_MAP);
		String conflict = (String) w.getAttribute(ManageViewsImportWindow.RET_CONFLICT_VIEWS);
		boolean disabled = Boolean.TRUE.equals(w.getAttribute(ManageViewsImportWindow.RET_DISABLED));
		Map<String, IntervalDefinition> intervals = (Map<String, IntervalDefinition>) w.getAttribute(ManageViewsImportWindow.RET_INTERVAL_MAP);
		// Only intervals whose name is not yet known are added, as new definitions with a null id
		// copying name, endpoints and skip flag; existing ones keep their settings.
		for (IntervalDefinition ivl : intervals.values()) {
			if (App.getIntervals().getIntervalByName(ivl.getName()) == null) {
				IntervalDefinition added = new IntervalDefinition(null, ivl.getName(), ivl.getStartProperties(), ivl.getEndProperties());
				added.setOnlySkipWhenEndpointNonBusiness(ivl.isOnlySkipWhenEndpointNonBusiness());
				App.getIntervals().addStoredInterval(added);
			}
		}
		GroupResults groups = (GroupResults) w.getAttribute(ManageViewsImportWindow.RET_GROUP_RESULTS);
		if (groups != null) {
			new GroupExportImport().populateAll(App.getGroups(), groups, false);
		}
		SurveyorLibrary libraries = (SurveyorLibrary) w.getAttribute(ManageViewsImportWindow.RET_LIBRARIES);
		if (libraries != null) {
			// A failure while merging or saving libraries is reported but does not stop the views
			// from being imported.
			try {
				App.getSurveyorLibraries().getLibraries().mergeInTree(libraries,
						"overwriteLibraries".equals(w.getAttribute(ManageViewsImportWindow.RET_CONFLICT_LIBRARIES)));
				App.getSurveyorLibraries().saveToDisk();
			} catch (Exception ex) {
				Messagebox.show("Libraries: " + ex.getMessage(), "Import Views", Messagebox.OK, Messagebox.ERROR);
			}
		}
		ViewStore vs = App.getViews();
		// The visitor overwrites existing views only for overwriteViews, and collects the imported
		// (category, view) names and its messages.
		ImportViewVisitor visitor = new ImportViewVisitor(vs, new ViewExportImport(), "overwriteViews".equals(conflict));
		for (ViewCategory vc : cats) {
			visitor.visit(vc);
			for (ViewInfo vi : new ArrayList<ViewInfo>(vc.getViews())) {
				// For renameViews a free name is found by suffix, each try built from the original
				// name: if Sales exists in the category, Sales (2) is tried, then Sales (3), and
				// so on.
				if ("renameViews".equals(conflict)) {
					String name = vi.getName();
					for (int i = 2; vs.getView(vc.getName(), name) != null; i++) {
						name = vi.getName() + " (" + i + ")";
					}
					vi.setName(name);
				}
				visitor.visit(vi, vc, elems.get(vi));
				// Only views the visitor reports as imported are disabled, on the stored view
				// looked up by name, so an existing view kept as is stays enabled.
				if (disabled && visitor.getImportedViews().contains(new Pair<String, String>(vc.getName(), vi.getName()))) {
					ViewInfo stored = vs.getView(vc.getName(), vi.getName());
					stored.setEnabled(false);
					vs.updateView(stored);
				}
			}
		}
		// One ViewEvent, with no view or window, carries the whole set of imported names.
		ViewEvent ve = new ViewEvent(null, null);
		ve.setImported(visitor.getImportedViews());
		Events.throwEventAsynch(ve);
		ZKUtils.logUserAction("import views", Integer.toString(visitor.getImportedViews().size()));
		StringBuilder sb = new StringBuilder();
		for (EventMessage m : visitor.getMessages()) {
			sb.append(m.getMessage()).append('\n');
		}
		// The visitor's messages form the summary; with none, the user is told no view was
		// imported.
		Messagebox.show(sb.length() == 0 ? "No view was imported." : sb.toString(), "Import Views", Messagebox.OK,
				Messagebox.INFORMATION);
		buildTree();
		showView(null);
	}

	/**
	 * A new list each call, in VEIW_CATEGORY_COMPARATOR order, which callers hand to dialogs.
	 */
	private List<ViewCategory> sortedCategories() {
		List<ViewCategory> cats = new ArrayList<ViewCategory>(App.getViews().getCategories());
		Collections.sort(cats, UIUtils.VEIW_CATEGORY_COMPARATOR);
		return cats;
	}

	public void onClick$moveB(Event e) throws InterruptedException {
		final ViewInfo vi = currentView;
		// Moves the view in the editor; refused while another editor holds it.
		if (vi == null || lockedByAnother(vi, "Move View")) {
			return;
		}
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("view", vi);
		args.put("categories", sortedCategories());
		Window w = (Window) Executions.createComponents("/admin/move_view.zul", null, args);
		ZKUtils.doModal(w);
		ViewCategory to = (ViewCategory) w.getAttribute("newCategory");
		// Cancel, giving null, or the same category by id changes nothing.
		if (to == null || to.getId().equals(vi.getCategory().getId())) {
			return;
		}
		ViewCategory from = vi.getCategory();
		from.remove(vi);
		to.add(vi);
		App.getViews().updateView(vi);
		ZKUtils.logUserAction("move view", vi.toLogString());
		// This ViewEvent also carries the category the view left.
		Events.throwEventAsynch(new ViewEvent(vi, window, from));
		buildTree();
		selectView(to.getName(), vi.getName());
	}

	public void onClick$copyB(Event e) throws Exception {
		final ViewInfo vi = currentView;
		if (vi == null) {
			return;
		}
		List<ViewCategory> cats = sortedCategories();
		Object selectedCat = null;
		for (ViewCategory c : cats) {
			if (c.getId().equals(vi.getCategory().getId())) {
				selectedCat = c;
			}
		}
		CreateViewWindow w = new CreateViewWindow(selectedCat, new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				Map<?, ?> map = (Map<?, ?>) arg;
				ViewCategory cat = (ViewCategory) map.get("category");
				// The source is loaded if it is not yet, before copy(false, false) builds the new
				// view from it.
				if (!vi.isLoaded()) {
					App.getViews().loadView(vi);
				}
				ViewInfo copy = vi.copy(false, false);
				// The copy takes the trimmed name from the dialog and a new modification time, and
				// is created in the chosen category.
				copy.setName(((String) map.get("text")).trim());
				copy.setLastModified(new Date());
				App.getViews().create(copy, cat);
				ZKUtils.logUserAction("copy view", copy.toLogString());
				ViewEvent ve = new ViewEvent(copy, window);
				ve.setCopy(true);
				Events.throwEventAsynch(ve);
				buildTree();
				selectView(cat.getName(), copy.getName());
			}
		}, cats);
		w.setTitle("Copy View: " + vi.getName());
		w.setVisible(true);
		ZKUtils.doModal(w);
	}

	public void onClick$renameB(Event e) throws Exception {
		Treeitem ti = viewTree.getSelectedItem();
		if (ti == null) {
			return;
		}
		if (ti.getValue() instanceof ViewCategory) {
			// Categories are renamed without a lock check through RenameCategoryWindow; afterwards
			// the editor is cleared, so its category / view label does not keep the old name.
			final List<ViewCategory> cats = sortedCategories();
			Object selectedCat = null;
			for (ViewCategory c : cats) {
				if (c.getId().equals(((ViewCategory) ti.getValue()).getId())) {
					selectedCat = c;
				}
			}
			RenameCategoryWindow w = new RenameCategoryWindow(selectedCat, new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					Map<?, ?> map = (Map<?, ?>) arg;
					ViewCategory vc = (ViewCategory) map.get("category");
					String oldName = vc.getName();
					vc.setName(((String) map.get("text")).trim());
					App.getViews().updateCategory(vc);
					ZKUtils.logUserAction("rename category", oldName + " -> " + vc.getName());
					CategoryEvent ce = new CategoryEvent(vc, window);
					ce.setRename(true);
					Events.throwEventAsynch(ce);
					buildTree();
					showView(null);
				}
			}, cats);
			w.setVisible(true);
			ZKUtils.doModal(w);
			return;
		}
		ViewInfo vi = (ViewInfo) ti.getValue();
		if (lockedByAnother(vi, "Rename View")) {
			return;
		}
		// The names of the other views in the category go to NameWindow along with the current
		// name as its starting value.
		List<String> names = new ArrayList<String>();
		for (ViewInfo other : vi.getCategory().getViews()) {
			if (other != vi) {
				names.add(other.getName());
			}
		}
		Window w = new NameWindow("Rename View", names, vi.getName(), 100, null);
		ZKUtils.doModal(w);
		String newName = (String) w.getAttribute("name");
		// Cancel, giving null, or an unchanged name ends here.
		if (newName == null || newName.equals(vi.getName())) {
			return;
		}
		String oldName = vi.getName();
		// The category renames its entry by the old name before the store is updated; the
		// ViewEvent carries oldName.
		vi.getCategory().renameView(oldName, newName);
		App.getViews().updateView(vi);
		ZKUtils.logUserAction("rename view", vi.toLogString());
		Events.throwEventAsynch(new ViewEvent(vi, window, oldName));
		buildTree();
		selectView(vi.getCategory().getName(), newName);
	}

	public void onClick$refreshB(Event e) {
		// Re-reads the store into the tree and clears the editor, releasing any lock this window
		// holds.
		buildTree();
		showView(null);
	}
}
