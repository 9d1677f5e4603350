/*
 * Drives a job-monitor window with two tabs: running view executions in a grid, and finished
 * execution records in a paged list filtered by time interval. The running list starts from the
 * execution manager. It is then kept current by update, which gets execution events through a
 * desktop observer registered at the end of doAfterCompose and removed in cleanup. A terminal
 * event moves a job out of the running model and may prepend its record to the completed model.
 * The completed tab is built on first selection, after which showFilteredCompletedJobs rebuilds
 * its model whenever the interval, page size or row cap changes. Ticked running jobs can be
 * cancelled, a right-clicked record can be relaunched with its recorded inputs, and finished
 * records can be exported to a spreadsheet.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.report.ViewExecutionEvent;
import com.sl.surveyor.report.ViewExecutionEventType;
import com.sl.surveyor.report.ViewExecutionManager;
import com.sl.surveyor.report.ViewExecutionRecord;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.preview.CalendarSelector;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;
import com.sl.surveyor.utils.TimeFormatter;

import io.keikai.api.CellOperationUtil;
import io.keikai.api.Exporter;
import io.keikai.api.Exporters;
import io.keikai.api.Range;
import io.keikai.api.Ranges;
import io.keikai.api.model.Book;
import io.keikai.api.model.Sheet;
import io.keikai.ui.Spreadsheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.zkoss.xml.XMLs;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Image;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Row;
import org.zkoss.zul.RowRenderer;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Window;

public class JobWindow extends SurveyorForwardComposer implements Observer {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(JobWindow.class);
	private static final String CANCEL_TOOLTIP = "See Actions-->Cancel Selected Jobs";
	/**
	 * Context keys left out of the inputs tooltip that getDisplayString builds for a running job.
	 */
	private static final HashSet<String> KEYS_TO_IGNORE = new HashSet<>(Arrays.asList("interval", "baseDate", "user", "view", "category"));
	/**
	 * Default page size for the completed list and initial value of the rows-per-page box.
	 */
	private static final int PAGE_SIZE = 100;
	/**
	 * Initial cap on how many completed records stay in the list model; showFilteredCompletedJobs
	 * drops the rest.
	 */
	private static final int MAX_ROW_SIZE = 1000;

	private Grid activeGrid;
	private ListModelList activeModel;
	private Checkbox cancelAllCB;
	private Listbox completedLB;
	private Listbox filterLB;
	private ListModelList completedModel;
	private Hbox filterHB;
	private Tab activeTAB;
	private Tab completedTAB;
	private Menuitem cancelJobsMI;

	private DesktopObserver dObs;
	private DateFormat df = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.MEDIUM);
	private DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM);

	/**
	 * Read once from the JVM's thread bean; when false, the CPU column of completed rows is left
	 * blank.
	 */
	private boolean cpuTimeSupported;
	/**
	 * Running jobs ticked for cancellation. The set is backed by a ConcurrentHashMap, so its
	 * iterator in onClick$cancelJobsMI does not throw if update removes an entry meanwhile. Adding
	 * the same job twice has no effect.
	 */
	private Collection<ViewExecution> checkedVEs = Collections.newSetFromMap(new ConcurrentHashMap<ViewExecution,Boolean>());
	/**
	 * Current row cap and page size. Both stay null until the completed tab is first built, then
	 * follow the two Intboxes.
	 */
	private Integer maxVisibleRows;
	private Integer rowsPerPage;
	private Intbox maxRowIB;
	private Intbox pageRowIB;
	private Label resultsL;
	private Menupopup completedPopup;
	/**
	 * Item last right-clicked in the completed list. onLaunch reads its record, so it must be set
	 * before the launch menu item fires.
	 */
	protected Listitem rightClickItem;
	/**
	 * Interval last passed to showFilteredCompletedJobs, null for All. update uses it to decide
	 * whether a newly finished record belongs in the shown list.
	 */
	private IntervalDefinition selectedInt;

	/**
	 * Checks the edit-jobs privilege, loads the current executions into the grid and installs the
	 * tab listeners. It subscribes to execution events last, after activeModel exists, because
	 * update writes to that model.
	 */
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck((Window) comp, UserPrivileges.Privilege.EDIT_JOBS);
		cpuTimeSupported = ManagementFactory.getThreadMXBean().isThreadCpuTimeSupported();
		Map<String, Object> evalContext = new HashMap<String, Object>();
		evalContext.put("group", App.getGroups().getGroupByName("All Windows"));
		cancelAllCB.setTooltiptext(CANCEL_TOOLTIP);
		ViewExecutionManager viewExecMgr = App.getViewExecutionManager();
		// Snapshot of executions already running; later starts and ends arrive through update.
		activeModel = new ListModelList(viewExecMgr.getCurrentExecutions());
		activeGrid.setModel(activeModel);
		activeGrid.setRowRenderer(new RowRenderer() {
			@Override
			public void render(Row row, final Object data, int index) throws Exception {
				renderActiveRow(row, (ViewExecution) data);
			}
		});
		completedLB.setPageSize(PAGE_SIZE);
		// The cancel menu item is enabled only while the running tab is selected.
		activeTAB.addEventListener("onSelect", new EventListener(){
			@Override
			public void onEvent(Event e) { 
				cancelJobsMI.setDisabled(false);
			}}		);

		completedTAB.addEventListener("onSelect", new EventListener(){
			@Override
			public void onEvent(Event e) { 
				cancelJobsMI.setDisabled(true);
				// The loaded attribute makes the filter bar get built once; later selections of
				// this tab only disable the cancel item.
				if (completedTAB.getAttribute("loaded") != null) 
					return ;
				completedTAB.setAttribute("loaded", 1);
				// populateFilterListBox selects its first entry, Today, so the next line reads
				// that interval.
				populateFilterListBox();
				final IntervalDefinition defaultInterval = (IntervalDefinition) filterLB.getSelectedItem().getValue();
				CalendarSelector cal = new CalendarSelector();
				cal.setParent(filterHB);
				cal.setInterval(defaultInterval);
				// A custom interval picked in the calendar is appended to the filter list,
				// selected, and shown directly.
				cal.addEventListener("onChange", new EventListener(){
					@Override
					public void onEvent(Event e) { 
						IntervalDefinition newIvl = (IntervalDefinition) e.getData();
						if (newIvl != null) {
							Listitem li = new Listitem(newIvl.getName(), newIvl);
							li.setParent(filterLB);
							li.setSelected(true);
							showFilteredCompletedJobs(newIvl);
						}
					}});
				new Space().setParent(filterHB);
				
				resultsL = new Label();
				resultsL.setValue("Results:  0");
				resultsL.setParent(filterHB);
				
				new Space().setParent(filterHB);
				new Label("Rows Per Page:").setParent(filterHB);
				pageRowIB = new Intbox();
				pageRowIB.setWidth("50px");
				pageRowIB.setValue(PAGE_SIZE);
				pageRowIB.setConstraint("no negative,no empty,no zero:Only positive numbers are allowed");
				// Seeds the cached page size from the box so showFilteredCompletedJobs has a value
				// on the first build.
				rowsPerPage = pageRowIB.getValue();
				// Both Enter and a committed change apply the new page size; setRowsPerPage
				// ignores a null value.
				pageRowIB.addEventListener("onOK", new EventListener(){
					@Override
					public void onEvent(Event event) throws Exception {
						setRowsPerPage();
					}});
				pageRowIB.addEventListener("onChange", new EventListener(){
					@Override
					public void onEvent(Event e) {
						setRowsPerPage();
					}});
				pageRowIB.setParent(filterHB);
				
				new Space().setParent(filterHB);
				new Label("Max Display Rows:").setParent(filterHB);
				maxRowIB = new Intbox();
				maxRowIB.setWidth("50px");
				maxRowIB.setValue(MAX_ROW_SIZE);
				maxRowIB.setConstraint("no negative,no empty,no zero:Only positive numbers are allowed");
				maxVisibleRows = maxRowIB.getValue();
				maxRowIB.addEventListener("onOK", new EventListener(){
					@Override
					public void onEvent(Event event) throws Exception {
						setMaxRows();
					}});
				maxRowIB.addEventListener("onChange", new EventListener(){
					@Override
					public void onEvent(Event e) {
						setMaxRows();
					}});
				maxRowIB.setParent(filterHB);

				// Initial fill of the completed list with Today's records.
				showFilteredCompletedJobs(defaultInterval);
			}});
		
		// With nothing running, the window opens on the completed tab. The onSelect is posted
		// rather than sent, so the listener above builds the tab after this method returns.
		if (activeModel.size() < 1) {
			completedTAB.setSelected(true);
			Events.postEvent("onSelect", completedTAB, null);
		} 
		// Event callbacks reach update through this observer; the same instance is removed in
		// cleanup.
		dObs = new DesktopObserver(self.getDesktop(), this);
		com.sl.surveyor.event.Events.addEventListener(ViewExecutionEvent.class, dObs);
	}	
	@Override
	public void cleanup() {
		super.cleanup();
		com.sl.surveyor.event.Events.removeEventListener(ViewExecutionEvent.class, dObs);
	}

	/**
	 * Builds one grid row. The checkbox must stay the row's first child, because
	 * onCheck$cancelAllCB finds it with getFirstChild.
	 */
	private void renderActiveRow(Row row, final ViewExecution ve) {
		Checkbox cancelCB = new Checkbox();
		cancelCB.setParent(row);
		cancelCB.setTooltiptext(CANCEL_TOOLTIP);
		cancelCB.addEventListener("onCheck", new EventListener(){
			@Override
			public void onEvent(Event event) throws Exception {
				if (((CheckEvent) event).isChecked())
					checkedVEs.add(ve);
				else {
					checkedVEs.remove(ve);
				}
			}
		});
		Image infoImg = new Image("/images/info.gif");
		infoImg.setParent(row);
		new Label(Long.toString(ve.getId())).setParent(row);
		new Label(df.format(ve.getStart())).setParent(row);
		new Label(ve.getUserName()).setParent(row);
		new Label(ve.getView().getName()).setParent(row);
		new Label(ve.getView().getCategory() == null ? "" : ve.getView().getCategory().getName()).setParent(row);
		new Label(ve.getIntervalName()).setParent(row);
		Popup popup = new Popup();
		popup.setWidth("350px");
		// Inputs are escaped before going into the Html component, so markup in values shows as
		// text.
		new Html("<b>Inputs:</b> " + XMLs.escapeXML(getDisplayString(ve.getEvalContext()))).setParent(popup);
		popup.setParent(window);
		infoImg.setTooltip(popup);
	}
	
	/**
	 * Joins the context as comma-separated key=value pairs, skipping KEYS_TO_IGNORE and showing
	 * intervals by name. For example, region=East plus an interval named Q1 under key period gives
	 * "region=East, period=Q1", in map iteration order. An empty or fully ignored map yields an
	 * empty string.
	 */
	private String getDisplayString(Map<String, ?> context) {
		StringBuilder sb =  null;
		for (Map.Entry<String, ?> entry : context.entrySet()) {
			if (KEYS_TO_IGNORE.contains(entry.getKey())) {
				continue;
			}
			Object value = entry.getValue();
			if (value instanceof IntervalDefinition) {
				value = ((IntervalDefinition) entry.getValue()).getName();
			}
			
			if (sb == null) {
				sb = new StringBuilder();
			} else {
				sb.append(", ");
			}
			sb.append(entry.getKey()).append("=").append(value);
		}
		return (sb == null ? "" : sb.toString());
	}
	
	/**
	 * Builds one completed-list item. The record is stored as the item's value so onLaunch can
	 * read it back from the right-clicked item.
	 */
	private void renderCompletedJob (Listitem li, final ViewExecutionRecord ver) {
		li.setValue(ver);
		Listcell infoImg = new Listcell("", "/images/info.gif");
		infoImg.setParent(li);
		
		addLabel(li, Long.toString(ver.getId()));
		addLabel(li, ver.getOutcome().toString());
		addLabel(li, ver.getUserName());
		addLabel(li, ver.getViewName());
		addLabel(li, ver.getCategoryName());
		addLabel(li, ver.getIntervalName());
		addLabel(li, df.format(ver.getStart()));
		addLabel(li, ver.getEnd() != null ? tf.format(ver.getEnd()) : "");
		addLabel(li, ver.getEnd() != null ? TimeFormatter.millisToString(ver.getDuration()) : "");
		// A null label leaves the CPU cell blank when the JVM cannot measure thread CPU time.
		addLabel(li, cpuTimeSupported ? TimeFormatter.nanosToString(ver.getCpuNanos()) : null);
		addLabel(li, TimeFormatter.millisToString(ver.getTotalQueryTime()));
		addLabel(li, TimeFormatter.nanosToString(ver.getTotalResultSetFetchTime()));
		Popup popup = new Popup();
		popup.setWidth("350px");
		try {
			// Stored inputs are URL-decoded before escaping. If decoding throws, the popup stays
			// empty and only a warning is logged.
			new Html("<b>Inputs:</b> " + XMLs.escapeXML(URLDecoder.decode(ver.getInputs(), "UTF-8"))).setParent(popup);
		} catch (UnsupportedEncodingException e) {
			logger.warn("Problems decode input string: " + e.getMessage());
			logger.debug("", e);
		}
		popup.setParent(window);
		infoImg.setTooltip(popup);
	
		// Right-click remembers the item and opens the context menu just right of the pointer.
		li.addEventListener("onRightClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				MouseEvent me = (MouseEvent) event;
				rightClickItem = (Listitem) me.getTarget();
				completedPopup.open(me.getPageX() + 5, me.getPageY());
			}
		});
	}
	private void addLabel(Listitem li, String s) {
		Listcell lc = new Listcell(s);
		lc.setParent(li);
	}
	
	/**
	 * Relaunches the right-clicked record's view in a new window with the recorded inputs. It
	 * stops with a message if no system object exists or the view cannot be found.
	 */
	public void onLaunch(Event e) throws InterruptedException {
		if (App.getData().getTopLevelObjects(ObjectType.SYSTEM).size() == 0) {
			Messagebox.show("No System is currently available.");
			return;
		}
		
		ViewExecutionRecord ver = (ViewExecutionRecord) rightClickItem.getValue();
		ViewInfo vi = null;
		// A positive view id looks the view up directly; otherwise it falls back to the category
		// and view names stored in the record.
		if (ver.getViewId() != null && ver.getViewId().intValue() > 0) {
			vi = App.getViews().getViewWithCategory(ver.getViewId());
		} else {
			vi = App.getViews().getView(ver.getCategoryName(), ver.getViewName());
		}
		if (vi == null) {
			Messagebox.show("The view " + ver.getCategoryName() +"/"+ver.getViewName() +" cannot be found.");
			return;
		}
		
		// Inputs that fail validation only produce a warning; answering Yes still launches.
		if (!validateInputs(vi, ver.getEvalContext(vi.getRequiredProperties()))) {
			int response = Messagebox.show("The inputs are not compatible with the current required inputs for the view. Still want to launch?",
					"Launch in New Window", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION);
			if (response != Messagebox.YES) {
				return;
			}
		}
		Map<String, Object> recordedContext = ver.getEvalContext(vi.getRequiredProperties());
		// Edits below go to this copy, not to the map returned by the record, and a null context
		// becomes an empty map.
		Map<String, Object> ec = recordedContext == null ? new HashMap<String, Object>() : new HashMap<String, Object>(recordedContext);
		ec.remove("user");

		// Freeze intervals whose dates differ from what they would resolve to now
		for (Map.Entry<String, Object> entry : ec.entrySet()) {
			if (entry.getValue() instanceof IntervalDefinition) {
				IntervalDefinition id = (IntervalDefinition) entry.getValue();
				// If an interval resolved against the record's base date gives a different range
				// than it gives today, it is replaced by a fixed definition with the original
				// start and end, so the relaunch covers the same period. Replacing an entry's
				// value during iteration is allowed, since it does not change the map's structure.
				Interval actualInterval = id.buildInterval(ver.getBaseDate());
				Interval computeForNow = id.buildInterval(new Date());
				if (!computeForNow.equals(actualInterval)) {
					entry.setValue(new IntervalDefinition("", UIUtils.toDateString(actualInterval), actualInterval.getStart(), actualInterval.getEnd()));
				}
			}
		}
		// Makes sure the view is loaded before the launch event is thrown asynchronously.
		if (!vi.isLoaded()) {
			App.getViews().loadView(vi);
		}
		com.sl.surveyor.event.Events.throwEventAsynch(new LaunchViewEvent(vi, window, ec, false));
	}
	
	
	/**
	 * Requires the edit-jobs privilege, then cancels every ticked job not already done. Jobs stay
	 * in checkedVEs until update removes them on their finished, cancelled or failed event.
	 */
	public void onClick$cancelJobsMI(Event ev) {
		if(!ZKUtils.isAllowed(UserPrivileges.Privilege.EDIT_JOBS)){
			try {
				Messagebox.show("You are not authorized to cancel jobs.",
								"Authorization Error", 1,
								Messagebox.ERROR);
			
			} catch (Exception e) {
			}
			return;
		}
		
		ZKUtils.logUserAction("cancel jobs");
		for (ViewExecution ve : checkedVEs) {
			if (!ve.isDone()) {
				ve.cancel();
			}
		}
		cancelAllCB.setChecked(false);
	}
	
	/**
	 * Ticks or unticks every running row to match the header box.
	 */
	public void onCheck$cancelAllCB(Event event) {
		boolean checked = cancelAllCB.isChecked();

		// Forces all rows to be rendered, so each index below has a Row holding its checkbox.
		activeGrid.renderAll();
		
		for (int i = 0; i < activeModel.getSize(); i++) {
			Row row = (Row) activeGrid.getRows().getChildren().get(i);
			Checkbox cb = (Checkbox) row.getFirstChild();
			if (cb.isChecked() != checked) {
				// Sending the event runs the row's onCheck listener, which updates checkedVEs. The
				// add or remove below repeats that change and leaves the set unchanged.
				Events.sendEvent(new CheckEvent("onCheck", cb, checked));
				cb.setChecked(checked);
				ViewExecution ve = (ViewExecution) activeModel.get(i);
				if (checked)
					checkedVEs.add(ve);
				else
					checkedVEs.remove(ve);
			}
		}
	}
	
	/**
	 * Exports only the records in the completed model, which showFilteredCompletedJobs caps at the
	 * row limit.
	 */
	public void onClick$exportDisplayedMI(Event event) throws IOException {
		createExportFile(false);
	}
	
	/**
	 * Exports every stored record in start-date order, whatever the filter.
	 */
	public void onClick$exportAllMI(Event event) throws IOException {
		createExportFile(true);
	}

	/**
	 * Builds a sheet with a header at row 0 and one record per row from row 1, then sends it as
	 * jobs.xls.
	 */
	private void createExportFile(boolean isAll) throws IOException {
		Spreadsheet ss = SpreadsheetUtils.createNew(null);
		Sheet sheet = ss.getBook().getSheetAt(0);
		String dateFmt = SpreadsheetUtils.getSpreadsheetDateFormat();

		// Set up headers
		Range range = Ranges.range(sheet, 0, 0);
		range.setCellValue("ID");
		CellOperationUtil.setColumnWidth(range, 40);
		range = Ranges.range(sheet, 0, 1);
		range.setCellValue("Outcome");
		CellOperationUtil.setColumnWidth(range, 120);
		range = Ranges.range(sheet, 0, 2);
		range.setCellValue("Username");
		CellOperationUtil.setColumnWidth(range, 120);
		range = Ranges.range(sheet, 0, 3);
		range.setCellValue("View");
		CellOperationUtil.setColumnWidth(range, 120);
		range = Ranges.range(sheet, 0, 4);
		range.setCellValue("Interval");
		CellOperationUtil.setColumnWidth(range, 120);
		range = Ranges.range(sheet, 0, 5);
		range.setCellValue("Start Time");
		CellOperationUtil.setColumnWidth(range, 120);
		
		range = Ranges.range(sheet, 0, 6);
		range.setCellValue("End Time");
		CellOperationUtil.setColumnWidth(range, 120);
		
		// Columns 5 and 6 hold the start and end dates. The range is widened to whole columns so
		// every row gets the date format.
		Range columnRange = Ranges.range(sheet, sheet.getFirstRow(), 5, sheet.getLastRow(), 6);
		Range toColumn = columnRange.toColumnRange();
		CellOperationUtil.applyDataFormat(toColumn, dateFmt);
		
		range = Ranges.range(sheet, 0, 7);
		range.setCellValue("Duration (sec)");
		CellOperationUtil.setColumnWidth(range, 120);
		
		range = Ranges.range(sheet, 0, 8);
		range.setCellValue("CPU Time (sec)");
		CellOperationUtil.setColumnWidth(range, 120);
		
		range = Ranges.range(sheet, 0, 9);
		range.setCellValue("Query Time (sec)");
		CellOperationUtil.setColumnWidth(range, 120);
		
		range = Ranges.range(sheet, 0, 10);
		range.setCellValue("DBNet Time (sec)");
		CellOperationUtil.setColumnWidth(range, 120);
		
		range = Ranges.range(sheet, 0, 11);
		range.setCellValue("Inputs");		
		
		// Data rows start below the header row.
		int i = 1;
		if (isAll) {
			for (ViewExecutionRecord rec : App.getJobStore().getJobDocumentOrderByStartDate()) {
				populateCellValues(sheet, i, rec);
				i++;
			}
		} else {
			for (int index = 0; index < completedModel.getSize(); index++) {
				ViewExecutionRecord rec = (ViewExecutionRecord) completedModel.get(index);
				populateCellValues(sheet, i, rec);
				i++;
			}
		}
		
		Exporter exporter = Exporters.getExporter();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Book book = ss.getBook();
		
		exporter.export(book, bout);
		Filedownload.save(new ByteArrayInputStream(bout.toByteArray()), "application/vnd.ms-excel", "jobs.xls");
	}

	/**
	 * Writes one record into row i, converting each time to seconds.
	 */
	private void populateCellValues(Sheet sheet, int i, ViewExecutionRecord rec) {
		Range range;
		range = Ranges.range(sheet, i, 0);
		range.setCellValue(rec.getId());
		
		range = Ranges.range(sheet, i, 1);
		range.setCellValue(rec.getOutcome().toString());
		
		range = Ranges.range(sheet, i, 2);
		range.setCellValue(rec.getUserName());
		
		range = Ranges.range(sheet, i, 3);
		range.setCellValue(rec.getCategoryName() + "/" + rec.getViewName());
		
		range = Ranges.range(sheet, i, 4);
		range.setCellValue(rec.getIntervalName());
		
		range = Ranges.range(sheet, i, 5);
		range.setCellValue(rec.getStart());
		
		range = Ranges.range(sheet, i, 6);
		range.setCellValue(rec.getEnd());
		
		range = Ranges.range(sheet, i, 7);
		// Duration is in milliseconds, so 2500 ms becomes 2.5.
		range.setCellValue(rec.getDuration()/1000.0);
		
		range = Ranges.range(sheet, i, 8);
		// CPU nanoseconds are first truncated to whole milliseconds by long division, then turned
		// into seconds: 2,345,678,901 ns gives 2345 ms, which gives 2.345.
		range.setCellValue((rec.getCpuNanos()/1000000L)/1000.0);
		
		range = Ranges.range(sheet, i, 9);
		range.setCellValue(rec.getTotalQueryTime()/1000.0);
		
		range = Ranges.range(sheet, i, 10);
		// Fetch time is in nanoseconds, so it is divided by a billion.
		range.setCellValue(rec.getTotalResultSetFetchTime()/1000000000.0);
		
		range = Ranges.range(sheet, i, 11);
		range.setCellValue(rec.getInputs());
	}

	/**
	 * Expects a ViewExecutionEvent. A start adds the job to the running grid. A finished,
	 * cancelled or failed event removes it from the grid and from checkedVEs, and may prepend its
	 * record to the completed list.
	 */
	@Override
	public void update(Observable o, Object arg) {
		ViewExecutionEvent event = (ViewExecutionEvent) arg;
		ViewExecution ve = event.getSource();
		ViewExecutionEventType eventType = event.getType();
		
		if (logger.isDebugEnabled())
			logger.debug("Handling event type '" + eventType + "' for viewExec " + ve.getId());

		switch (eventType) {
		case started:
			activeModel.add(ve);
			break;
		case finished:
		case cancelled:
		case failed:
			checkedVEs.remove(ve);
			activeModel.remove(ve);	
			ViewExecutionRecord completedRecord = event.getRecord();
			// the completed list only exists once its tab has been loaded
			if (completedRecord != null && completedModel != null) {
				if (selectedInt != null) {
					// With a filter set, the record is added only when its start lies strictly
					// between the interval's start and end.
					if (selectedInt.buildInterval(null).getStart().before(completedRecord.getStart()) && selectedInt.buildInterval(null).getEnd().after(completedRecord.getStart())) {
						completedModel.add(0, completedRecord);
						// Once the model exceeds the cap, one older record is dropped. For
						// example, with a cap of 1000 and a new id of 1500, the cutoff id is 501.
						int maxVisibleTemp = maxVisibleRows;
						if (completedModel.getSize() > maxVisibleTemp) {
							removeExcessRecord(completedRecord.getId() - maxVisibleTemp + 1);
						}
					}
				} else {
					completedModel.add(0, completedRecord);
					int maxVisibleTemp = maxVisibleRows;
					if (completedModel.getSize() > maxVisibleTemp) {
						removeExcessRecord(completedRecord.getId() - maxVisibleTemp + 1);
					}
				}				
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Scans from the end of the list and removes only the first record whose id is below minID. If
	 * none qualifies, nothing is removed.
	 */
	private void removeExcessRecord(long minID) {
		for (int i = completedModel.getSize() - 1; i >= 0; i--) {
			ViewExecutionRecord record = (ViewExecutionRecord) completedModel.get(i);
			if(record.getId() < minID) {
				completedModel.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Returns false for a null context, for a context with fewer entries than the view requires,
	 * or when any required key is absent or maps to null.
	 */
	private boolean validateInputs(ViewInfo v, Map<String, Object> evalContext) {
			if (evalContext == null) {
				return false;
			}
			Map<?, ?> requiredProps = v.getRequiredProperties();
			if (requiredProps.size() > evalContext.size())
				return false;
			for (Map.Entry<?, ?> pd : requiredProps.entrySet()) {
				if (evalContext.get(pd.getKey()) == null) {
					return false;
				}
			}
			return true;
	}

	/**
	 * Fills the filter list with four intervals computed from local midnight, plus All with a null
	 * value. It then selects Today and listens for later selections.
	 */
	private void populateFilterListBox() {
		List<IntervalDefinition> intervals = new ArrayList<>();

		Calendar cal=Calendar.getInstance();
		Calendar calEnd = Calendar.getInstance();
		
		// Today
		cal.set(Calendar.HOUR_OF_DAY, 0);
	 	cal.set(Calendar.SECOND, 0);
	 	cal.set(Calendar.MINUTE, 0);
	 	cal.set(Calendar.MILLISECOND, 0);

		calEnd.setTime(cal.getTime());
		calEnd.add(Calendar.DAY_OF_YEAR, 1);
		intervals.add(new IntervalDefinition("", "Today", cal.getTime(), calEnd.getTime()));

		// Yesterday
		cal.add(Calendar.DATE, -1);
		calEnd.add(Calendar.DATE, -1);
		intervals.add(new IntervalDefinition("", "Yesterday", cal.getTime(), calEnd.getTime()));	
		
		// Last 3 days
		cal.add(Calendar.DATE, -1);
		calEnd.add(Calendar.DATE, 1);
		intervals.add(new IntervalDefinition("", "Last 3 Days", cal.getTime(), calEnd.getTime()));	
		
		// Last 7 days
		cal.add(Calendar.DATE, -4);
		intervals.add(new IntervalDefinition("", "Last 7 Days", cal.getTime(), calEnd.getTime()));	
		
		for (IntervalDefinition interval : intervals) {
			Listitem li = new Listitem();
			li.setLabel(interval.getName());
			li.setValue(interval);
			li.setParent(filterLB);
		}	
		new Listitem("All", null).setParent(filterLB);
		filterLB.setSelectedIndex(0);
		filterLB.addEventListener("onSelect", new EventListener(){
			@Override
			public void onEvent(Event event) throws Exception {
				IntervalDefinition selectedInterval = (IntervalDefinition) filterLB.getSelectedItem().getValue(); 
				showFilteredCompletedJobs(selectedInterval);
			}});
	}
	
	/**
	 * Reloads the completed list for the interval, or all records for null, and stores the
	 * selection in selectedInt. It caps the model at the max-rows box value.
	 */
	private void showFilteredCompletedJobs(IntervalDefinition selectedInterval) {
		selectedInt = selectedInterval;
		Collection<ViewExecutionRecord> jobDocument = new ArrayList<ViewExecutionRecord>();
		if (selectedInterval == null) {
			if (App.getJobStore().getJobDocumentOrderByStartDate() != null) {
				jobDocument = App.getJobStore().getJobDocumentOrderByStartDate();
			}
		} else {
			jobDocument = App.getJobStore().getJobDocumentByDate(
					selectedInterval.buildInterval(null).getStart(),
					selectedInterval.buildInterval(null).getEnd());
		}

		completedModel = new ListModelList(jobDocument);
		completedLB.setModel(completedModel);
		int maxVisibleTemp = maxRowIB.getValue();
		// set results count label
		int results = completedModel.getSize();
		// The count is taken before trimming, so it shows how many records matched, not how many
		// are listed.
		resultsL.setValue("Results:  " + results);
		if (completedModel.getSize() > maxVisibleTemp) {
			// Records past the cap are removed from the model, not just hidden; for 1500 matches
			// and a cap of 1000, 500 are removed.
			completedModel.removeRange(maxVisibleTemp, completedModel.getSize());
		}
		
		if (completedLB.getPageSize() != rowsPerPage) {
			completedLB.setPageSize(rowsPerPage);
		}
		// Items are built by renderCompletedJob as the listbox renders them.
		completedLB.setItemRenderer(new ListitemRenderer() {
			@Override
			public void render(Listitem li, Object data, int index) throws Exception {
				renderCompletedJob(li, (ViewExecutionRecord) data);
			}});	
	}
	
	/**
	 * Applies a new row cap and rebuilds the list; a null box value is ignored.
	 */
	private void setMaxRows() {
		Integer newMax = maxRowIB.getValue();
		if (newMax != null && newMax != maxVisibleRows) {
			maxVisibleRows = newMax;
			showFilteredCompletedJobs(selectedInt);
		}
	}
	
	/**
	 * Applies a new page size and rebuilds the list; a null box value is ignored.
	 */
	private void setRowsPerPage() {
		Integer pageSize = pageRowIB.getValue();
		if (pageSize != null && pageSize != rowsPerPage) {
			rowsPerPage = pageSize;
			showFilteredCompletedJobs(selectedInt);
		}
	}
}
