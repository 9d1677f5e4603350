/*
 * Runs the manage-intervals dialog: a tree on the left lists stored intervals, generated fiscal
 * intervals and a holidays node, and selecting a node fills the right-hand area with interval
 * details, the fiscal settings panel or the holiday tabs. Stored intervals can be created, edited,
 * renamed and deleted through modal sub-windows, fiscal settings are written to the application
 * Config, and holidays are listed, added, deleted and imported. Every change is broadcast as an
 * IntervalEvent, and the window also observes those events through a DesktopObserver so that other
 * open windows' changes update its tree. It ignores events whose source is its own component,
 * because it has already applied those changes itself.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.IntervalEvent;
import com.sl.surveyor.interval.Intervals;
import com.sl.surveyor.report.store.ViewInfo;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.Separator;
import org.zkoss.zul.South;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Controller for the manage intervals dialog.
 */
public class ManageIntervalsWindow extends SurveyorForwardComposer implements Observer {
	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(ManageIntervalsWindow.class);

	/**
	 * Shared application-wide interval store; every create, update, rename and delete below goes
	 * through it.
	 */
	Intervals intervals = App.getIntervals();

	private Treeitem intervalsTI;
	private Treeitem fiscalIntervalsTI;
	private Treeitem holidaysTI;
	private Checkbox fiscalIntervalsCB;
	private Listbox fiscalYearsLB;
	private Listbox fiscalStartMonthLB;
	private Checkbox fiscalQuartersCB;
	private Vbox fiscalPanel;
	private Tree ivlTree;
	private Center ivlBox;
	Component fiscalBox;
	
	private Tabbox holidayTabbox;
	private Tab holidaySummaryTab;
	private Tab manageHolidaysTab;

	/**
	 * Year offsets for the fiscal year list, parallel by index to the labels built in
	 * doAfterCompose; showFiscalIntervalOptions relies on list item i matching yVals[i].
	 */
	Integer[] yVals = new Integer[] {-1, 0, 1, -2, -3};

	@SuppressWarnings("serial")
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		// Registers an EDIT_VIEWS privilege check on the dialog window before any content is
		// built.
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);
		
		// Fill fiscal panel and remove from here. It will be inserted later when user selects
		// fiscal setting tree item. 
		String[] yStrs = new String[] { "Last Fiscal Year", "This Fiscal Year", "Next Fiscal Year", "2 Years Ago", "3 Years Ago" };
		for (int i = 0; i < yStrs.length; i++) {
			Listitem li = new Listitem(yStrs[i], yVals[i]);
			li.setParent(fiscalYearsLB);
		}
		String[] months = new DateFormatSymbols().getMonths();
		// getMonths returns thirteen entries, so stopping one short gives twelve items valued 1
		// for the first month through 12 for the last, matching the 1-based month stored in
		// Config.
		for (int i = 0; i < months.length-1; i++) {
			Listitem li = new Listitem(months[i], i+1);
			li.setParent(fiscalStartMonthLB);
		}
		// Both tree branches are filled before the fiscal panel is detached, so the tree is
		// complete when the dialog first shows.
		rebuildIntervals();
		rebuildFiscalIntervals();
		fiscalBox = fiscalPanel;
		// Detaching keeps the panel alive in the fiscalBox field so showFiscalIntervalOptions can
		// reattach it later.
		fiscalBox.setParent(null);
		
		// Listen for custom interval add/edit/delete/rename events.
		
		final DesktopObserver dObs = new DesktopObserver(self.getDesktop(), this);

		// From here until the window closes, IntervalEvents from any source reach update() through
		// the desktop observer.
		Events.addEventListener(IntervalEvent.class, dObs);
		self.addEventListener("onClose", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Unregistering before detaching stops update() from being called on a closed
				// window; without it the observer would stay registered for good.
				Events.removeEventListener(IntervalEvent.class, dObs);
				((Window)self).detach();
			}
		});

	}
	
	private void rebuildIntervals() {
		buildIntervalTreeitems(intervalsTI.getTreechildren(), intervals.getStoredIntervals().values());
	}
	
	private void rebuildFiscalIntervals() {
		buildIntervalTreeitems(fiscalIntervalsTI.getTreechildren(), intervals.getGeneratedIntervals().values());
	}
	
	/**
	 * Empties the branch and refills it in the global sorted order, keeping only definitions
	 * present in ivls, so both branches share one ordering.
	 */
	private void buildIntervalTreeitems(Treechildren ivlTC, Collection<IntervalDefinition> ivls) {
		while (ivlTC.getChildren().size() > 0) {
			// Always removes index 0, because detaching a child shrinks the live children list and
			// a forward index loop would skip items.
			ivlTC.getChildren().get(0).setParent(null);
		}
		for (IntervalDefinition ivl : UIUtils.getSortedIntervals()) {
			if (ivls.contains(ivl))  {
				Treeitem ti = new Treeitem(ivl.getName(), ivl);
				ti.setOpen(false);
				ti.setParent(ivlTC);
			}
		}
	}
	
	/**
	 * Dispatches on the selected node: the two fixed nodes get their own panels, any item holding
	 * an IntervalDefinition shows its details, and anything else, including a cleared selection,
	 * empties the detail area.
	 */
	public void onSelect$ivlTree(SelectEvent se) throws JAXBException, IOException {
		Treeitem ti = ivlTree.getSelectedItem();

		if (ti == fiscalIntervalsTI) {
			showFiscalIntervalOptions();
		} else if (ti == holidaysTI) {
			showHolidaysPanel();
		} else if (ti != null && ti.getValue() instanceof IntervalDefinition) {
			showInterval((IntervalDefinition)ti.getValue());
		} else {
			ivlBox.getChildren().clear();
		}
	}
	
	/**
	 * Rebuilds the detail area from scratch on each call, so it can be called again after an edit
	 * or rename to show current values.
	 */
	private void showInterval(IntervalDefinition ivl) {
		ivlBox.getChildren().clear();
		Borderlayout bl = new Borderlayout();

		North north = new North();
		north.setBorder("none");
		north.setParent(bl);
		Toolbar toolbar = new Toolbar();
		toolbar.setParent(north);
		Label nameL = new Label("Interval: " + ivl.getName());
		nameL.setStyle("white-space:nowrap");
		nameL.setParent(toolbar);

		Center center = new Center();
		center.setBorder("none");
		center.setParent(bl);
		Vbox vbox = new Vbox();
		vbox.setStyle("margin:5px");
		vbox.setParent(center);
		// The dates come from building a concrete Interval out of the definition, so what is shown
		// reflects the definition's current properties.
		Interval interval = ivl.buildInterval(null);
		new Label("Start Date: " + interval.getStart()).setParent(vbox);
		new Label("End Date: " + interval.getEnd()).setParent(vbox);
		
		// Only stored intervals get an edit button; other intervals can't be edited.
		if (intervals.getStoredIntervals().values().contains(ivl)) {
			South south = new South();
			south.setBorder("none");
			south.setParent(bl);
			Hbox hbox = new Hbox();
			hbox.setStyle("padding:5px");
			hbox.setParent(south);
			Button editB = new Button("Edit...");
			editB.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws UiException, InterruptedException {
					// Reads the tree's selection at click time rather than the ivl this panel was
					// built for; the two match as long as the panel is rebuilt on every selection
					// change.
					editInterval((IntervalDefinition)ivlTree.getSelectedItem().getValue());
				}
			});
			editB.setParent(hbox);
		}
		
		ivlBox.appendChild(bl);
		ivlBox.invalidate();
	}

	private void showFiscalIntervalOptions() {
		ivlBox.getChildren().clear();
		// The panel detached in doAfterCompose is reattached here, and its controls are reloaded
		// from Config each time, so unapplied edits are discarded when the node is reselected.
		fiscalBox.setParent(ivlBox);
		Config c = App.getConfig();
		fiscalIntervalsCB.setChecked(c.getGenerateFiscalIntervals());
		fiscalQuartersCB.setChecked(c.getFiscalGenerateQuarters());

		for (int i = 0; i < fiscalYearsLB.getItemCount(); i++) {
			Listitem li = fiscalYearsLB.getItemAtIndex(i);
			li.setSelected(c.getFiscalGenerateYears().contains(yVals[i]));
		}
		for (Listitem li : fiscalStartMonthLB.getItems()) {
			// Exactly one month item matches the configured start month, so the list shows a
			// single selected month.
			li.setSelected(((Integer)li.getValue()).intValue() == c.getFiscalStartMonth());
		}
		ivlBox.invalidate();
	}

	private void showHolidaysPanel() throws JAXBException, IOException {
		ivlBox.getChildren().clear();
		// The tabbox is moved into the detail area; onSelect$ivlTree clears that area before
		// showing other content.
		holidayTabbox.setParent(ivlBox);
		holidaySummaryTab.setSelected(true);
		// Selecting a tab from server code does not fire its onSelect handler, so the event is
		// posted explicitly to build the summary. The ZK Events class is written out in full
		// because the name Events is already taken by the application's own event class.
		org.zkoss.zk.ui.event.Events.postEvent("onSelect", holidaySummaryTab, null);
	}

	/**
	 * Opens the edit dialog with the interval preloaded; once it is confirmed, the stored interval
	 * takes the new start and end properties under its existing name, the details are redrawn and
	 * an update event goes out.
	 */
	public void editInterval(IntervalDefinition interval) throws SuspendNotAllowedException, InterruptedException {
		Map<String,Object> args = new HashMap<>(1);
		args.put("interval", interval);
		Window w = (Window)Executions.createComponents("manage_intervals_edit.zul", null, args);
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
		// The change is applied only when both property maps came back uncancelled; otherwise
		// nothing is touched.
		if (ZKUtils.isCancelled(w, "start-props") || ZKUtils.isCancelled(w, "end-props")) {
			return;
		}

		@SuppressWarnings("unchecked")
		Map<String,String> startProps = new HashMap<>((Map<String,String>)w.getAttribute("start-props"));
		@SuppressWarnings("unchecked")
		Map<String,String> endProps = new HashMap<>((Map<String,String>)w.getAttribute("end-props"));
		boolean onlySkipNonBusiness = (Boolean)w.getAttribute("skipOnlyNonBiz");
		
		intervals.updateStoredInterval(interval, interval.getName(), onlySkipNonBusiness, startProps, endProps);
		showInterval(interval);
		
		IntervalEvent ie = new IntervalEvent(interval, self);
		ie.setUpdate(true);
		// Sent asynchronously; update() in this window skips it because its source is self.
		Events.throwEventAsynch(ie);
	}
	
	public void onClick$newMI(Event e) throws SuspendNotAllowedException, InterruptedException {
		// The same edit page opens with no arguments, so it creates a new definition and returns
		// it in the "interval" attribute.
		Window w = (Window)Executions.createComponents("manage_intervals_edit.zul", null, null);
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
		if (ZKUtils.isCancelled(w, "interval")) {
			return;
		}
		IntervalDefinition newDef = (IntervalDefinition)w.getAttribute("interval");
		intervals.addStoredInterval(newDef);
		
		Treeitem ti = new Treeitem(newDef.getName(), newDef);
		ti.setOpen(false);
		// The new item is appended to the end of the stored branch; update() in other windows
		// works out a sorted position instead.
		ti.setParent(intervalsTI.getTreechildren());
		ti.setSelected(true);
		showInterval(newDef);
		
		IntervalEvent ie = new IntervalEvent(newDef, self);
		ie.setCreate(true);
		Events.throwEventAsynch(ie);

		ZKUtils.logUserAction("create interval", newDef.getName());
	}

	public void onClick$importHolidaysMI(Event e) throws InterruptedException {
		importHolidays();
	}

	/**
	 * Deletes the selected stored interval after confirmation, first removing references to it
	 * from views that use it.
	 */
	public void onClick$deleteMI(Event e) throws JDOMException, InterruptedException {
		if (ivlTree.getSelectedItem() == null) {
			return;
		}
		IntervalDefinition interval = (IntervalDefinition)ivlTree.getSelectedItem().getValue();
		if (interval == null) {
			return;
		} else if (intervals.getGeneratedIntervals().values().contains(interval)) {
			Messagebox.show("Fiscal intervals cannot be deleted.", "Delete Interval",
					Messagebox.OK, Messagebox.ERROR);
			return;
		}
		// Searches the views for the interval's name under "interval"; the result both feeds the
		// warning and tells deleteNamedReferences which views to change.
		Collection<? extends ViewInfo> views = App.getViews().findViewsContaining("interval", "", interval.getName(), false);
		// TreeSet removes duplicate view names and sorts them, so the warning lists each view once
		// in alphabetical order.
		Set<String> viewNames = new TreeSet<>();
		for (ViewInfo view : views) {
			viewNames.add(view.getName());
		}
		
		final String question = viewNames.isEmpty() ?
				"This will permanently delete this interval? Are you sure?" :
				"That interval is currently in use in " + viewNames + ". Are you sure you wish to delete it.";
		// Anything other than YES, including closing the box, cancels the delete.
		if (Messagebox.show(question, "Delete Interval: " + interval.getName(),
				Messagebox.YES + Messagebox.NO, Messagebox.QUESTION) != Messagebox.YES) {
			return;
		}
		
		ZKUtils.logUserAction("delete interval", interval.getName());

		// Just delete the name references.
		ZKUtils.deleteNamedReferences(4, interval, views);
		// The named references in views are removed before the stored interval itself is deleted.
		intervals.deleteStoredInterval(interval);
		
		// Remove from here.
		ivlTree.getSelectedItem().setParent(null);
		ivlBox.getChildren().clear();

		IntervalEvent ie = new IntervalEvent(interval, self);
		ie.setDelete(true);
		Events.throwEventAsynch(ie);
	}

	public void onClick$renameMI(Event e) throws InterruptedException {
		if (ivlTree.getSelectedItem() == null) {
			return;
		}
		IntervalDefinition interval = (IntervalDefinition)ivlTree.getSelectedItem().getValue();
		if (interval == null) {
			return;
		} else if (intervals.getGeneratedIntervals().values().contains(interval)) {
			// Same guard as delete: fiscal intervals are generated and their names are not
			// editable here.
			Messagebox.show("Fiscal intervals cannot be renamed.", "Renamed Interval",
					Messagebox.OK, Messagebox.ERROR);
			return;
		}
		
		final Map<String,Object> args = new HashMap<>();
		args.put("interval", interval);
		Window w = (Window)Executions.createComponents("manage_intervals_rename.zul", null, args);
		w.setPage(self.getPage());
		ZKUtils.doModal(w);
		
		if (ZKUtils.isCancelled(w, "name")) {
			return;
		}

		final String newName = (String)w.getAttribute("name");
		final String oldName = interval.getName();
		// Renames the interval and the references that point to it; the old name is kept
		// beforehand for the event and the log.
		intervals.renameIntervalReferences(interval, newName);
		
		// Update labels on treeitem and details.
		ivlTree.getSelectedItem().setLabel(newName);
		showInterval(interval);

		// The old name travels with the event so listeners can still match things stored under the
		// previous name.
		final IntervalEvent ie = new IntervalEvent(interval, self, oldName);
		ie.setUpdate(true);
		Events.throwEventAsynch(ie);

		ZKUtils.logUserAction("rename interval", oldName + " to " + newName);
	}

	
	public void onClick$importHolidaysPopupMI(Event e) throws InterruptedException {
		importHolidays();
	}

	/**
	 * Copies each fiscal control into Config only when it differs from the stored value, and
	 * regenerates fiscal intervals only if at least one setting changed.
	 */
	public void onClick$fiscalApplyB(Event ev) {
		Config c = App.getConfig();
		boolean fiscalSettingsChanged = false;

		if (fiscalIntervalsCB.isChecked() != c.getGenerateFiscalIntervals()) {
			c.setGenerateFiscalIntervals(fiscalIntervalsCB.isChecked());
			fiscalSettingsChanged = true;
		}
		if (fiscalQuartersCB.isChecked() != c.getFiscalGenerateQuarters()) {
			c.setFiscalGenerateQuarters(fiscalQuartersCB.isChecked());
			fiscalSettingsChanged = true;
		}
		if (((Integer)fiscalStartMonthLB.getSelectedItem().getValue()).intValue() != c.getFiscalStartMonth()) {
			c.setFiscalStartMonth((Integer)fiscalStartMonthLB.getSelectedItem().getValue());
			fiscalSettingsChanged = true;
		}

		final List<Integer> newYears = new ArrayList<>();
		for (Listitem li : fiscalYearsLB.getSelectedItems()) {
			newYears.add((Integer)li.getValue());
		}

		// List.equals compares element by element in order, so any difference in selected years or
		// their order counts as a change.
		if (!newYears.equals(c.getFiscalGenerateYears())) {
			c.setFiscalGenerateYears(newYears);
			fiscalSettingsChanged = true;
		}
		if (fiscalSettingsChanged) {
			// The fiscal branch is rebuilt after regeneration because the set of generated
			// definitions may have changed.
			App.getIntervals().generateFiscalIntervals();
			rebuildFiscalIntervals();
			
			// A fiscal setting change carries no interval; receivers rebuild their whole fiscal
			// branch.
			IntervalEvent ie = new IntervalEvent(null, self);
			ie.setFiscalSettingChange(true);
			Events.throwEventAsynch(ie);
		}
	}
	
	
	/**
	 * Shared by both import menu items and the Import button on the manage tab; on success it
	 * refreshes whichever holiday tab is selected and announces a holiday change.
	 */
	private void importHolidays() throws InterruptedException {
		try {
			Window w = (Window)Executions.createComponents("manage_holidays_import.zul", null, null);
			ZKUtils.doModal(w);
			// The import page reports through a "changed" attribute; refresh and notification
			// happen only if it was not cancelled.
			if (!ZKUtils.isCancelled(w, "changed")) {
				org.zkoss.zk.ui.event.Events.postEvent("onSelect", holidayTabbox.getSelectedTab(), null);
				IntervalEvent ie = new IntervalEvent(null, self);
				ie.setHolidayChange(true);
				Events.throwEventAsynch(ie);
			}
		} catch (Exception e) {
			// The broad catch would otherwise swallow interruption, so InterruptedException is
			// thrown again while every other failure is logged and shown to the user.
			if (e instanceof InterruptedException) {
				throw (InterruptedException)e;
			}
			logger.error("Error while importing holidays", e);
			Messagebox.show(e.getMessage(), "Error While Importing Holidays",
					Messagebox.OK, Messagebox.ERROR);
		}
	}

	/**
	 * Rebuilds the read-only summary on each selection, loading the holiday configuration fresh
	 * and showing sample dates for the current calendar year.
	 */
	public void onSelect$holidaySummaryTab(Event ev) throws JAXBException, IOException {
		Tabpanel summaryPanel = holidaySummaryTab.getLinkedPanel();
		summaryPanel.getChildren().clear();
		Vbox summaryBox = new Vbox();
		summaryBox.setParent(summaryPanel);
		summaryBox.setHflex("true");
		summaryBox.setVflex("true");
		
		final Listbox holidaysLB = buildHolidaysLB(summaryBox, false);
		HolidayUtil.populateHolidayListbox(holidaysLB, HolidayUtil.loadSurveyorConfig(), null,
				Calendar.getInstance().get(Calendar.YEAR), false);
	}
	
	/**
	 * Creates a sortable multi-select holiday list with Name and Sample Date columns, plus a
	 * One-Time column only when showOneTime is true; the caller fills the rows.
	 */
	private Listbox buildHolidaysLB(Component parent, boolean showOneTime) {
		final Listbox holidaysLB = new Listbox();
		holidaysLB.setParent(parent);
		holidaysLB.setHflex("true");
		holidaysLB.setVflex("true");
		holidaysLB.setSpan(true);
		holidaysLB.setMultiple(true);
		
		Listhead head = new Listhead();
		head.setParent(holidaysLB);
		Listheader nameHeader = new Listheader("Name");
		nameHeader.setParent(head);
		nameHeader.setHflex("min");
		nameHeader.setSort("auto");
		
		if (showOneTime) {
			Listheader fixedHeader = new Listheader("One-Time");
			fixedHeader.setParent(head);
			fixedHeader.setSort("auto");
			fixedHeader.setHflex("min");
			
		}
		
		Listheader sampleHeader = new Listheader("Sample Date");
		sampleHeader.setParent(head);
		sampleHeader.setWidth("100px");
		sampleHeader.setSort("auto");
		
		nameHeader.setHflex("min");
		return holidaysLB;
	}
	
	@SuppressWarnings("serial")
	public void onSelect$manageHolidaysTab(Event ev) throws JAXBException, IOException {
		Tabpanel managePanel = manageHolidaysTab.getLinkedPanel();
		managePanel.getChildren().clear();
		Vbox vbox = new Vbox();
		vbox.setParent(managePanel);
		vbox.setHflex("true");
		vbox.setVflex("true");
		
		// This hbox is just to give the year box+label some horizontal space.
		Hbox yearBox = new Hbox();
		yearBox.setParent(vbox);
		final Listbox yearLB = createLabeledListbox("Sample Year:", yearBox);
		Calendar cal = Calendar.getInstance();
		
		int currentYear = cal.get(Calendar.YEAR);
		// Sample years run from the year before the current one to the year after, for example
		// 2024, 2025 and 2026 when the clock reads 2025.
		new Listitem(Integer.toString(currentYear-1), currentYear-1).setParent(yearLB);
		Listitem currentYearItem = new Listitem(Integer.toString(currentYear), currentYear);
		currentYearItem.setParent(yearLB);
		new Listitem(Integer.toString(currentYear+1), currentYear+1).setParent(yearLB);
		
		final Listbox holidaysLB = buildHolidaysLB(vbox, true);
		holidaysLB.setCheckmark(true);
		
		yearLB.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				SelectEvent ev = (SelectEvent)event;
				// Only the first selected item is used; the year box is a single-row select and
				// only ever has one selection.
				renderListboxOnYearSelect(holidaysLB, (Listitem)ev.getSelectedItems().iterator().next());
			}
		});
		yearLB.setSelectedItem(currentYearItem);
		// setSelectedItem does not fire onSelect, so the list is rendered directly for the initial
		// year.
		renderListboxOnYearSelect(holidaysLB, currentYearItem);
		
		Hbox buttonRow = new Hbox();
		buttonRow.setParent(vbox);
		Button deleteB = new Button("Delete");
		deleteB.setParent(buttonRow);
		deleteB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// The state comes from the list's attribute, the same object
				// renderListboxOnYearSelect rendered, so the selected rows match the state being
				// changed.
				final HolidayUtil.SurveyorHolidayState holidayState = (HolidayUtil.SurveyorHolidayState)holidaysLB.getAttribute("holidayState");
				// Saving, redrawing and notifying happen only when the delete reports that
				// something was removed.
				if (HolidayUtil.deleteSelectedHolidays(holidayState, holidaysLB.getSelectedItems())) {
					HolidayUtil.saveHolidays(holidayState);
					renderListboxOnYearSelect(holidaysLB, yearLB.getSelectedItem());
					
					IntervalEvent ie = new IntervalEvent(null, self);
					ie.setHolidayChange(true);
					Events.throwEventAsynch(ie);
				}
			}
		});
		Button importB = new Button("Import...");
		importB.setParent(buttonRow);
		importB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				importHolidays();
			}
		});

		// Horizontal line
		Separator separator = new Separator("horizontal");
		separator.setParent(vbox);
		separator.setBar(true);

		Hbox nameRow = new Hbox();
		nameRow.setParent(vbox);
		Hbox ymdRow = new Hbox();
		ymdRow.setParent(vbox);
		
		new Label("Name:").setParent(nameRow);
		final Textbox nameTB = new Textbox();
		nameTB.setParent(nameRow);
		// The constraint makes the textbox reject an empty name with the given message.
		nameTB.setConstraint("no empty: holiday name required");
		
		Button addButton = new Button("Add");
		addButton.setParent(nameRow);
		
		final Listbox addYearLB = createLabeledListbox("Year:", ymdRow);
		// The first year choice is the string "Any"; the others are Integer years from two before
		// to two after the current year, so handlers must accept both value types.
		new Listitem("Any", "Any").setParent(addYearLB);
		for (int i = currentYear-2; i <= currentYear+2; i++) {
			new Listitem(Integer.toString(i), i).setParent(addYearLB);
		}
		addYearLB.setSelectedIndex(0);
		
		final Listbox addMonthLB = createLabeledListbox("Month:", ymdRow);
		HolidayUtil.populateMonthBox(addMonthLB);
		addMonthLB.setSelectedIndex(0);
		
		final Listbox addDayLB = createLabeledListbox("Day:", ymdRow);
		// Days 1 to 31 are offered for every month; checking the day against the chosen month is
		// left to HolidayUtil.addHoliday.
		for (int i = 1; i < 32; i++) {
			new Listitem(Integer.toString(i), i).setParent(addDayLB);
		}
		addDayLB.setSelectedIndex(0);

		addButton.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				final HolidayUtil.SurveyorHolidayState holidayState = (HolidayUtil.SurveyorHolidayState)holidaysLB.getAttribute("holidayState");
				
				try {
					if (HolidayUtil.addHoliday(holidayState, nameTB.getText(), addYearLB.getSelectedItem(),
							addMonthLB.getSelectedItem(), addDayLB.getSelectedItem())) {
						HolidayUtil.saveHolidays(holidayState);
						renderListboxOnYearSelect(holidaysLB, yearLB.getSelectedItem());
						
						IntervalEvent ie = new IntervalEvent(null, self);
						ie.setHolidayChange(true);
						Events.throwEventAsynch(ie);
					} else {
						Messagebox.show("Unable to add holiday.");
					}
				} catch (IllegalArgumentException e) {
					Messagebox.show("Unable to add holiday - " + e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Adds a label and a one-row drop-down list side by side under parent and returns the list for
	 * the caller to fill.
	 */
	private Listbox createLabeledListbox(String label, Component parent) {
		new Label(label).setParent(parent);
		Listbox newLB = new Listbox();
		newLB.setParent(parent);
		newLB.setMold("select");
		newLB.setRows(1);
		return newLB;
	}

	/**
	 * Reloads holiday state from configuration on every render and stores it on the list as
	 * "holidayState", so the add and delete handlers always work on the state now shown.
	 */
	private void renderListboxOnYearSelect(Listbox holidaysLB, Listitem yearItem) throws JAXBException, IOException {
		holidaysLB.getItems().clear();
		HolidayUtil.SurveyorHolidayState holidayState = HolidayUtil.loadSurveyorConfig();
		HolidayUtil.populateHolidayListbox(holidaysLB, holidayState, null, (Integer)yearItem.getValue(), true);
		holidaysLB.setAttribute("holidayState", holidayState);
		
		holidaysLB.invalidate();
	}

	@Override
	public void update(Observable o, Object arg) {
		IntervalEvent ev = (IntervalEvent)arg;
		if (self == ev.getSource()) {
			// We created this, nothing to do.
			return;
		}
		
		if (ev.isCreate()) {
			// Find position to insert new interval. The treeitems are sorted so we can't just append.
			List<IntervalDefinition> sorted = UIUtils.getSortedIntervals();
			// The insert position is the number of existing items that come earlier in the sorted
			// order; for sorted A, B, C, D with A, C and D shown, adding B gives position 1,
			// because only A comes before it.
			int idx = sorted.indexOf(ev.getInterval());
			int pos = 0;
			for (Component c : intervalsTI.getTreechildren().getChildren()) {
				if (sorted.indexOf(((Treeitem)c).getValue()) < idx) {
					pos++;
				}
			}
			Treeitem newTI = new Treeitem(ev.getInterval().getName(), ev.getInterval());
			newTI.setOpen(false);
			intervalsTI.getTreechildren().getChildren().add(pos, newTI);
		} else if (ev.isDelete()) {
			// Searches only the stored-intervals branch and may return null if this window never
			// had the item.
			Treeitem tiToDelete = findTreeitemFor(ev.getInterval());
			
			// If deleted interval currently showing, clear display.
			if (ivlTree.getSelectedItem() == tiToDelete) {
				ivlBox.getChildren().clear();
				ivlTree.setSelectedItem(null);
			}

			if (tiToDelete != null) {
				tiToDelete.setParent(null);
			}
		} else if (ev.isUpdate()) {
			Treeitem tiToUpdate = findTreeitemFor(ev.getInterval());

			// Update name (overwrite existing name).
			if (tiToUpdate != null && !tiToUpdate.getLabel().equals(ev.getInterval().getName()))  {
				tiToUpdate.setLabel(ev.getInterval().getName());
			}
			
			// Update displayed interval details.
			if (ivlTree.getSelectedItem() == tiToUpdate) {
				showInterval(ev.getInterval());
			}
		} else if (ev.isFiscalSettingChange()) {
			// The fiscal branch is rebuilt from the regenerated definitions; the settings panel is
			// reloaded if it is open, and the detail area is cleared if no node is selected after
			// the rebuild.
			rebuildFiscalIntervals();
			if (ivlTree.getSelectedItem() == fiscalIntervalsTI) {
				showFiscalIntervalOptions();
			}
			if (ivlTree.getSelectedItem() == null) {
				ivlBox.getChildren().clear();
			}
		} else if (ev.isHolidayChange()) {
			// Holiday changes only matter while the holiday panel is open; reposting onSelect to
			// its selected tab rebuilds that tab from fresh configuration.
			if (ivlTree.getSelectedItem() == holidaysTI) {
				org.zkoss.zk.ui.event.Events.postEvent("onSelect", holidayTabbox.getSelectedTab(), null);
			}
		}
	}
	
	private Treeitem findTreeitemFor(IntervalDefinition interval) {
		for (Component c : intervalsTI.getTreechildren().getChildren()) {
			Treeitem ti = (Treeitem)c;
			// Matches by identity, not equals, so it finds the item holding the exact definition
			// object carried by the event.
			if (ti.getValue() == interval) {
				return ti;
			}
		}
		return null;
	}

}
