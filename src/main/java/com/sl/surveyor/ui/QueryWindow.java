/*
 * Abstract ZK composer behind a query window: subclasses supply the connection source, window
 * title and history rebuilding, and this class runs the query and shows its outcome. Clicking
 * execB trims the editor text, clears old results, relabels the button as Cancel and submits a
 * SelectQueryToTable to the shared worker service. onSelect$execB then takes the outcome from a
 * forwarded event's origin data and handles it as a TableData, a Throwable or a String. SQL-API
 * sources show rows in resultsLB; other sources replace it with a read-only textbox, so most
 * methods branch on isSqlAPI. cleanup cancels an unfinished query and unregisters the shutdown
 * observer.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.ConnectionSource;
import com.sl.surveyor.data.source.SelectQueryToTable;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.SystemStatusEvent;
import com.sl.surveyor.utils.JSONUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.event.MinimizeEvent;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public abstract class QueryWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(QueryWindow.class);

	/**
	 * The button label doubles as a state flag: EXECUTE means idle, and any other label means a
	 * query is running.
	 */
	private static final String EXECUTE = "Execute";
	private static final String CANCEL = "Cancel";

	private DesktopObserver dObs;

	private Listbox resultsLB;
	private Listbox historyLB;
	private Textbox resultsText;
	private Codemirror editor;

	private ConnectionSource cs;
	private SelectQueryToTable queryCallable;
	/**
	 * Kept so that a Cancel click or cleanup can cancel the running worker task.
	 */
	private Future<?> outerFuture;

	private Button execB;

	private Label resultLimitedL;

	private Popup largeCell;

	private Menupopup exportMP;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		cs = getConnectionSource();
		((Window) comp).setTitle(getWindowTitle());

		// If we're not using the SQL api, swap the listbox with a textbox
		if (!cs.isSqlAPI()) {
			// Clearing every child of the parent removes the listbox; nulling the field means
			// later code must branch on isSqlAPI before touching resultsLB.
			Component parent = resultsLB.getParent();
			parent.getChildren().clear();
			resultsLB = null;
			resultsText = new Textbox();
			resultsText.setMultiline(true);
			resultsText.setReadonly(true);
			resultsText.setParent(parent);
			resultsText.setHflex("true");
			resultsText.setVflex("true");
		}

		// The page's first root receives the forwarded minimize events.
		final Component desktopWin = self.getPage().getFirstRoot();

		// Capture the onOpen event so the full cell text can be placed in
		// the popup
		largeCell.addEventListener("onOpen", new EventListener<OpenEvent>() {

			@Override
			public void onEvent(OpenEvent event) throws Exception {
				// The reference is the cell the tooltip opened over; its value holds the full text
				// stored by the renderer below.
				Listcell cell = (Listcell) event.getReference();
				if (cell != null) {
					String fullText = (String) cell.getValue();
					Textbox textL = (Textbox) largeCell.getFellow("tooltipContent");
					textL.setValue(fullText);
				}
			}
		});

		self.addEventListener("onMinimize", new EventListener<MinimizeEvent>() {

			@Override
			public void onEvent(MinimizeEvent event) throws Exception {

				// Forward event to desktop window
				MinimizeEvent copy = new MinimizeEvent("onMinimize", desktopWin, "", "", "", "", event.isMinimized()) {
					@Override
					public Object getData() {
						return self;
					}
				};
				Events.postEvent(copy);
			}
		});

		if (cs.isSqlAPI()) {
			resultsLB.setItemRenderer(new ListitemRenderer<List<?>>() {
				@Override
				public void render(Listitem li, List<?> data, int index) throws Exception {
					for (Object o : data) {
						Listcell lc;
						String s = o == null ? "" : o.toString();
						// A 60-character value is shown as its first 47 characters plus "...",
						// which is 50 characters, while the full string is kept as the cell value.
						if (s.length() > 50) {
							String shortened = s.substring(0, 47) + "...";
							lc = new Listcell(shortened);

							// Keep the full text on the cell so the tooltip
							// popup can show it.
							lc.setValue(s);
							lc.setTooltip("largeCell");
						} else {
							lc = new Listcell(s);
						}
						lc.setParent(li);
					}
				}
			});
		}

		// Notify the window when the system is shutting down.
		dObs = new DesktopObserver(self.getDesktop(), new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				SystemStatusEvent event = (SystemStatusEvent) arg;
				if (event.getSource() == SystemStatus.Status.SHUTTING_DOWN) {
					logger.debug("Received shutdown event");
					Events.postEvent("onShutdown", window, null);
				}
			}
		});
		com.sl.surveyor.event.Events.addEventListener(SystemStatusEvent.class, dObs);

		// Create a popup menu for exports
		exportMP = new Menupopup();
		exportMP.setParent(comp);
		exportMP.setId("_popupExportQueryResults");
		Menuitem mi = new Menuitem("Export");
		mi.setParent(exportMP);
		mi.addEventListener("onClick", new EventListener<MouseEvent>() {
			@Override
			public void onEvent(MouseEvent event) throws Exception {
				onClick$exportMI(event);
			}
		});

		// Set the context to the popup menu
		if (cs.isSqlAPI()) {
			// Right-clicking the result area opens the export popup through its id.
			resultsLB.setContext(exportMP.getId());
		} else {
			resultsText.setContext(exportMP.getId());
		}

		rebuildHistory();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void onClick$exportMI(Event event) {

		// Non-SQL results are exported exactly as the textbox shows them.
		if (!cs.isSqlAPI()) {
			String jsonStr = resultsText.getValue();
			if (jsonStr.isEmpty()) {
				Messagebox.show("There are no results to export", "Export Results", Messagebox.OK,
						"z-messagebox-icon z-messagebox-exclamation");
			} else {
				Filedownload.save(jsonStr, "text/plain", "datasourceQuery.txt");
			}
		} else {
			if (resultsLB.getModel() == null || resultsLB.getModel().getSize() == 0) {
				// Any exception from showing the message box is ignored, and the export stops
				// either way.
				try {
					Messagebox.show("There are no results to export", "Export Results", Messagebox.OK,
							"z-messagebox-icon z-messagebox-exclamation");
				} catch (Exception e) {

				}
				return;
			}

			StringBuilder sb = new StringBuilder();

			// Extract the column headers.
			boolean firstRow = true;
			// The first line is built from the header labels. Columns id and name with the row (1,
			// null) produce "id\tname\r\n1\t\r\n".
			for (Object c : resultsLB.getListhead().getChildren()) {
				Listheader lh = (Listheader) c;
				if (!firstRow) {
					sb.append("\t");
				}
				sb.append(lh.getLabel());
				firstRow = false;
			}
			sb.append("\r\n");

			// Now the data
			for (List<?> row : (List<List<?>>) (List) resultsLB.getModel()) {
				boolean firstCol = true;
				for (Object col : row) {
					if (!firstCol) {
						sb.append("\t");
					}
					sb.append(col == null ? "" : col.toString());
					firstCol = false;
				}
				sb.append("\r\n");
			}

			Filedownload.save(sb.toString(), "text/plain", "datasourceQuery.txt");
		}
	}

	protected abstract ConnectionSource getConnectionSource();

	protected abstract String getWindowTitle();

	protected abstract void rebuildHistory();

	@Override
	public void cleanup() {
		super.cleanup();
		logger.debug("Cleaning up.");
		// cancel(true) may interrupt the worker thread if the task is already running.
		if (outerFuture != null && !outerFuture.isDone()) {
			outerFuture.cancel(true);
		}
		com.sl.surveyor.event.Events.removeEventListener(SystemStatusEvent.class, dObs);
	}

	protected String getSqlText() {
		return editor.getValue();
	}

	protected Listbox getHistoryLB() {
		return historyLB;
	}

	public void onSelect$historyLB(Event e) {
		// Each history item's value is the full query text; its label shows only the first line.
		editor.setValue(historyLB.getSelectedItem().getValue().toString().trim());
	}

	public void onClick$execB(Event ev) throws ClassNotFoundException, SQLException, InterruptedException {

		if (!execB.getLabel().equals(EXECUTE)) {
			// Disabling blocks repeated cancel clicks; onSelect$execB restores the label and
			// re-enables the button.
			execB.setDisabled(true);
			if (outerFuture != null) {
				outerFuture.cancel(true);
			}
			return;
		}

		String sql = editor.getValue().trim();
		if (!cs.isSqlAPI()) {
			resultsText.setValue("");
		} else {
			// Only the text before the first whitespace character is compared, case-insensitively.
			// A statement with no whitespace skips the check.
			int spaceIndex = sql.replaceAll("\\s", " ").indexOf(" ");
			if (spaceIndex >= 0) {
				String firstWord = sql.toLowerCase().substring(0, spaceIndex).trim();
				if (!firstWord.equals("select") && !firstWord.equals("with")) {
					throw new WrongValueException(editor, "Only SELECT statements are allowed");
				}
			}
			// Old rows and headers are cleared before the new query runs.
			resultsLB.setModel((ListModel) null);
			resultsLB.getListhead().getChildren().clear();
		}

		execB.setLabel(CANCEL);

		// The callable receives the desktop and execB; onSelect$execB handles the outcome that
		// arrives as an event on execB.
		queryCallable = new SelectQueryToTable(desktop, execB, cs, sql);
		outerFuture = App.getWorkerService().submit(queryCallable);
	}

	@SuppressWarnings("unchecked")
	public void onSelect$execB(Event e) throws InterruptedException {

		Object result = null;

		if (e instanceof ForwardEvent) {
			// The outcome is read from the data of the event that was forwarded here.
			result = ((ForwardEvent) e).getOrigin().getData();
		}

		if (result instanceof TableData) {
			TableData t = (TableData) result;
			for (int i = 0; i < t.getColumnCount(); i++) {
				Listheader lhr = new Listheader(t.getColumnName(i));
				// Up to nine columns share the width; ten or more get a fixed 120px each.
				if (t.getColumnCount() < 10) {
					lhr.setHflex("true");
				} else {
					lhr.setWidth("120px");
				}
				lhr.setParent(resultsLB.getListhead());
			}

			List<List> tableRows = t.getTableRows();
			// At most 1000 rows are shown, and resultLimitedL signals the cut; the zero-row
			// message uses TableData's own row count.
			if (tableRows.size() > 1000) {
				tableRows = tableRows.subList(0, 1000);
				resultLimitedL.setVisible(true);
			} else {
				resultLimitedL.setVisible(false);
			}
			ListModelList model = new ListModelList(tableRows);
			resultsLB.setModel(model);

			if (t.getRowCount() == 0) {
				Messagebox.show("Query returned no rows.", "Query results", Messagebox.OK,
						"z-messagebox-icon z-messagebox-error");
			}
		} else if (result instanceof Throwable) {
			// The error message is shown in a non-modal window that the OK button detaches.
			final Window w = new Window("Error Executing SQL", "normal", false);

			Vbox vb = new Vbox();
			vb.setPack("center");
			vb.setParent(w);
			new Label(((Throwable) result).getMessage()).setParent(vb);

			w.setPosition("center");
			w.setWidth("250px");
			Button ok = new Button("OK");
			ok.setParent(w);
			ok.addEventListener("onClick", new EventListener<MouseEvent>() {
				@Override
				public void onEvent(MouseEvent event) throws Exception {
					w.detach();
				}
			});
			if (cs.isSqlAPI()) {
				w.setPage(resultsLB.getPage());
			} else {
				w.setPage(resultsText.getPage());
			}
			w.doOverlapped();
			w.focus();
		} else if (result instanceof String) {
			String jsonStr = (String) result;
			if (jsonStr.trim().isEmpty()) {
				Messagebox.show("Query returned no text.", "Query results", Messagebox.OK,
						"z-messagebox-icon z-messagebox-error");
			} else {
				// JSON text is pretty-printed by JSONUtils before display.
				jsonStr = JSONUtils.formatJsonStr(jsonStr);
				resultsText.setValue(jsonStr);
			}
		}

		// The idle state is restored for every outcome, including a null result.
		execB.setLabel(EXECUTE);
		execB.setDisabled(false);

		// Save the query in the history list
		String lastQuery = getSqlText();
		Listbox historyLB = getHistoryLB();
		Listitem selected = historyLB.getSelectedItem();
		// A query is added only when it differs from the selected history item's value. The item
		// is labelled with the first line and inserted at index 1, below the first entry;
		// insertBefore with a null reference appends when there are fewer than two items.
		if (!lastQuery.equals(selected.getValue())) {
			int firstNewline = lastQuery.indexOf((char) 10);
			String label = firstNewline >= 0 ? lastQuery.substring(0, firstNewline) : lastQuery;
			Listitem newItem = new Listitem(label, lastQuery);
			historyLB.insertBefore(newItem, historyLB.getItemAtIndex(1));
			historyLB.setSelectedItem(newItem);
		}
	}
}
