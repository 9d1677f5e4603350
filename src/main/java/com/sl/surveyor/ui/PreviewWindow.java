/*
 * onCreate reads the attributes and loads a view from the view store if needed. It builds the
 * input grid, buttons, result frame and wait timer, then one input widget per required property,
 * and may run the view at once. Each widget change rechecks whether all required inputs have
 * values, which enables Run. runView collects the widget values, submits the job and starts the
 * timer. waitTimerEvent polls until the job is done, then passes the Html, or an error page built
 * from the failure, to showResult. export renders the last result, stores it in the session and
 * loads it through a hidden frame.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.report.ReportGenerator;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ExportToFormat;
import com.sl.surveyor.servlets.OutputServlet;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;
import com.sl.surveyor.utils.FunctionUtils;

import io.keikai.api.model.Book;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.zkoss.util.media.AMedia;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Iframe;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Vlayout;

/**
 * Runs a view and shows its result. The window (created from a page with use=) reads the
 * attributes "view" (the ViewInfo), "inputs" (initial values of the view's inputs by property id)
 * and "run" (run at once). One input row is built per required property; Run submits the view to
 * the view execution manager with those inputs and a timer polls for the Html, which is shown in
 * an iframe. The result can be exported to PDF, Word, HTML, Excel or CSV, and a report whose
 * "export" property is excel or csv is exported that way when it arrives.
 */
public class PreviewWindow extends SurveyorWindow {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(PreviewWindow.class);

	/** Poll period for running jobs. */
	private static final int WAIT_DELAY_MS = 500;

	/**
	 * With a null view the window stays empty: no inputs are built and Run is never valid.
	 */
	protected ViewInfo view;
	/** The inputs last gathered from the input rows (see prepareViewExecutionContext). */
	protected Map<String, Object> evalContext = new HashMap<String, Object>();

	/**
	 * Values from the "inputs" attribute, keyed by property id; a missing value falls back to the
	 * property's own default in createWidget.
	 */
	private Map<String, ?> initialInputs;
	/**
	 * One widget per input property; a spreadsheet input is an Hbox whose first child is its text
	 * box.
	 */
	private final Map<PropertyDef, Component> inputWidgets = new HashMap<PropertyDef, Component>();
	private List<PropertyDef> requiredProps = new ArrayList<PropertyDef>();

	private Vlayout content;
	private Grid inputGrid;
	private Button runB;
	private Button cancelRunB;
	/** The export formats offered, each with its content type and file suffix. */
	private static final String[][] EXPORT_FORMATS = { { "PDF", "application/pdf;charset=ISO-8859-1", ".pdf" },
			{ "Word", "application/msword;charset=UTF-8", ".doc" }, { "HTML", "text/html;charset=UTF-8", ".html" },
			{ "Excel", "application/vnd.ms-excel;charset=UTF-8", ".xls" }, { "CSV", "text/csv;charset=UTF-8", ".csv" } };
	private Button exportB;
	/** Hidden frame that loads the OutputServlet, which hands an export to the browser as a download. */
	private Iframe exportFrame;
	private Label statusL;
	private Iframe resultFrame;
	private Timer waitTimer;

	/**
	 * The running job. It is null when none runs or once its result has been taken, which is what
	 * runView and isUnfinishedWorkInProgress check.
	 */
	private ViewExecution execution;
	/**
	 * Kept for export and for the head section that addHtmlWrapper adds.
	 */
	private Html lastResult;

	/** The group that stands for all objects of a type (no group chosen). */
	public static AnGroupImpl getAllObjectsGroup(ObjectType type) {
		// Example: a type with the plural name "servers" gives "All Servers"; without a type, the
		// name is "All Objects".
		String name = "All " + StringUtils.capitalize(type == null ? "objects" : type.getPluralName());
		return new AnGroupImpl(-1, name, type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() throws Exception {
		super.onCreate();
		view = (ViewInfo) getAttribute("view");
		initialInputs = (Map<String, ?>) getAttribute("inputs");
		boolean run = Boolean.TRUE.equals(getAttribute("run"));

		// A view from the store is loaded before its inputs are built from its properties.
		if (view != null && view.isFromViewstore() && !view.isLoaded()) {
			App.getViews().loadView(view);
		}
		setPreviewWindowTitle();
		buildContent();
		if (view != null) {
			buildInputs();
		}
		// Runs at once only when every required input has a value and the system is ready.
		if (run && isValidForGenerate() && !checkNotReady()) {
			runView();
		}
	}

	public ViewInfo getView() {
		return view;
	}

	/** True for the dashboard tabs of the dashboards desktop. */
	public boolean isDashboard() {
		return false;
	}

	/** True when views cannot be run now; nothing is started then. */
	protected boolean checkNotReady() {
		// Ready means started and in READY status; a restore, snapshot or shutdown blocks runs.
		return !App.isStarted() || App.getSystemStatus().getStatus() != SystemStatus.Status.READY;
	}

	protected void setPreviewWindowTitle() {
		if (view != null) {
			// Example: category "Sales" and view "Daily" give "Sales / Daily"; without a category
			// the title is just the name.
			setTitle((view.getCategory() != null ? view.getCategory().getName() + " / " : "") + view.getName());
		}
	}

	/** Enables generating the view when all required inputs have a value. */
	protected void setValidForGenerate(boolean validForGenerate) {
		if (runB != null) {
			runB.setDisabled(!validForGenerate);
		}
	}

	/** The page shown for a result body. */
	protected String addHtmlWrapper(String content) {
		// The last result's head section is carried into the wrapped page, after the style sheet
		// link.
		String head = lastResult != null && lastResult.getHeadSection() != null ? lastResult.getHeadSection() : "";
		return "<html><head>" + App.getStyleCSSLink() + head + "</head><body>" + content + "</body></html>";
	}

	/** Offers the preset values of an input (several values of a list input) in its list box. */
	protected void putPresetScheduleValuesIntoList(String[] instances, Listbox lb) {
		for (String inst : instances) {
			new Listitem(inst).setParent(lb);
		}
	}

	@Override
	public boolean isUnfinishedWorkInProgress() {
		return execution != null && !execution.isDone();
	}

	// ------------------------------------------------------------------ layout

	private void buildContent() {
		content = new Vlayout();
		content.setHflex("1");
		content.setVflex("1");
		// Placed before any children the page declared, so the generated layout comes first.
		insertBefore(content, getFirstChild());

		inputGrid = new Grid();
		inputGrid.setSclass("preview-inputs");
		Columns cols = new Columns();
		cols.setParent(inputGrid);
		Column c1 = new Column();
		c1.setWidth("200px");
		c1.setParent(cols);
		new Column().setParent(cols);
		// The empty Rows is filled later by buildInputs.
		new Rows().setParent(inputGrid);
		inputGrid.setParent(content);

		Hbox buttons = new Hbox();
		buttons.setAlign("center");
		buttons.setParent(content);
		runB = new Button("Run");
		runB.setId("runB");
		runB.setParent(buttons);
		runB.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				runView();
			}
		});
		cancelRunB = new Button("Cancel");
		cancelRunB.setId("cancelRunB");
		cancelRunB.setDisabled(true);
		cancelRunB.setParent(buttons);
		cancelRunB.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				cancelRun();
			}
		});
		exportB = new Button("Export");
		exportB.setId("exportB");
		exportB.setDisabled(true);
		exportB.setParent(buttons);
		Menupopup exportMP = new Menupopup();
		exportMP.setParent(buttons);
		// The export menu opens under the button.
		exportB.setPopupAttributes(exportMP, "after_start", null, null, null);
		for (final String[] format : EXPORT_FORMATS) {
			Menuitem mi = new Menuitem(format[0]);
			mi.setParent(exportMP);
			mi.addEventListener("onClick", new EventListener<Event>() {
				@Override
				public void onEvent(Event event) throws Exception {
					export(format);
				}
			});
		}
		exportFrame = new Iframe();
		exportFrame.setVisible(false);
		exportFrame.setParent(buttons);
		statusL = new Label();
		statusL.setId("statusL");
		statusL.setParent(buttons);

		resultFrame = new Iframe();
		resultFrame.setId("resultFrame");
		resultFrame.setHflex("1");
		resultFrame.setVflex("1");
		resultFrame.setStyle("min-height:300px;border:0");
		resultFrame.setParent(content);

		waitTimer = new Timer(WAIT_DELAY_MS);
		// Repeating, but stopped until runView starts it; waitTimerEvent stops it again once the
		// job is done.
		waitTimer.setRepeats(true);
		waitTimer.setRunning(false);
		waitTimer.setParent(content);
		waitTimer.addEventListener("onTimer", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				waitTimerEvent();
			}
		});
	}

	private void buildInputs() {
		// Rows and widgets are cleared first, so calling this again replaces all inputs.
		requiredProps = UIUtils.getRequiredProps(view, FunctionUtils.getRuntimeProps(view, new HashMap<String, Object>()));
		Rows rows = inputGrid.getRows();
		rows.getChildren().clear();
		inputWidgets.clear();
		for (PropertyDef pd : requiredProps) {
			Row row = new Row();
			row.setParent(rows);
			Label l = new Label(pd.getDisplayName() != null ? pd.getDisplayName() : pd.getName());
			l.setParent(row);
			Component w = createWidget(pd, initialInputs == null ? null : initialInputs.get(pd.getId()));
			w.setParent(row);
			inputWidgets.put(pd, w);
			// Listens to the event each widget kind fires on change: onSelect for lists, onCheck
			// for checkboxes and onChange for text boxes. The spreadsheet Hbox reposts onChange
			// itself.
			w.addEventListener(w instanceof Listbox ? "onSelect" : (w instanceof Checkbox ? "onCheck" : "onChange"),
					new EventListener<Event>() {
						@Override
						public void onEvent(Event event) throws Exception {
							setValidForGenerate(isValidForGenerate());
						}
					});
		}
		// The grid is hidden for a view with no inputs; Run is then enabled for any view.
		inputGrid.setVisible(!requiredProps.isEmpty());
		setValidForGenerate(isValidForGenerate());
	}

	/** The choices of a list input by display label, or null for a text input. */
	private Map<String, Object> getChoices(PropertyDef pd) {
		Map<String, Object> choices = new java.util.LinkedHashMap<String, Object>();
		Object value = pd.getPropertyValue();
		// A pick list's own values come first and take precedence over the property type.
		if (pd.isPicklist() && value instanceof PropEnum) {
			choices.putAll(((PropEnum) value).getValues());
			return choices;
		}
		switch (pd.getType()) {
		case PropertyDef.TIME_INTERVAL:
			for (IntervalDefinition ivl : UIUtils.getSortedIntervals()) {
				choices.put(ivl.getName(), ivl);
			}
			return choices;
		case PropertyDef.GROUP:
			for (AnObject g : App.getGroups().getRootGroup().getDescendants(ObjectType.GROUP, true, true)) {
				choices.put(g.getName(), g);
			}
			return choices;
		case PropertyDef.SYSTEM:
		case PropertyDef.ANOBJECT:
			// An input without an object type lists systems; only the objects this user is
			// permitted to see are offered.
			ObjectType t = pd.getObjectType() != null ? pd.getObjectType() : ObjectType.SYSTEM;
			for (AnObject o : ZKUtils.getPermittedObjects(ZKUtils.getUserName(), t)) {
				choices.put(o.getName(), o);
			}
			return choices;
		default:
			break;
		}
		// Other types with options become a list of those options, keyed by their text; without
		// options the input is a text box.
		if (pd.getOptions() != null && !pd.getOptions().isEmpty()) {
			for (Object o : pd.getOptions()) {
				choices.put(String.valueOf(o), o);
			}
			return choices;
		}
		return null;
	}

	private Component createWidget(PropertyDef pd, Object initial) {
		if (initial == null) {
			// the default the property carries: a prompt's value, or a pick list's default label
			initial = pd.getPropertyValue() instanceof PropEnum ? ((PropEnum) pd.getPropertyValue()).getDefault() : pd.getPropertyValue();
		}
		if (pd.getType() == PropertyDef.BOOLEAN) {
			Checkbox cb = new Checkbox();
			// Accepts a Boolean or the string "true"; anything else leaves the box unchecked.
			cb.setChecked(Boolean.TRUE.equals(initial) || "true".equals(initial));
			return cb;
		}
		Map<String, Object> choices = getChoices(pd);
		if (choices != null) {
			Listbox lb = new Listbox();
			lb.setMold("select");
			lb.setRows(1);
			if (pd.getType() == PropertyDef.MULTISELECT) {
				lb.setMold("default");
				// Example: 3 choices give 3 rows, 1 choice gives 2 and 10 give 6.
				lb.setRows(Math.min(6, Math.max(2, choices.size())));
				lb.setMultiple(true);
				lb.setCheckmark(true);
			}
			// The empty first item stands for no value; getWidgetValue returns null for it.
			new Listitem("", null).setParent(lb);
			for (Map.Entry<String, Object> e : choices.entrySet()) {
				Listitem li = new Listitem(e.getKey(), e.getValue());
				li.setParent(lb);
				// An item is selected when the initial value equals its value, or when its label
				// equals the value's text.
				if (initial != null && (initial.equals(e.getValue()) || initial.toString().equals(e.getKey()))) {
					li.setSelected(true);
				}
			}
			// Labels in a String[] that are not among the choices are added as extra items; then
			// every item whose label is in the array is selected.
			if (initial instanceof String[]) {
				List<String> missing = new ArrayList<String>(Arrays.asList((String[]) initial));
				missing.removeAll(choices.keySet());
				putPresetScheduleValuesIntoList(missing.toArray(new String[0]), lb);
				for (Listitem li : lb.getItems()) {
					if (Arrays.asList((String[]) initial).contains(li.getLabel())) {
						li.setSelected(true);
					}
				}
			}
			lb.setWidth("300px");
			return lb;
		}
		Textbox tb = new Textbox();
		tb.setWidth("300px");
		if (pd.getType() == PropertyDef.PASSWORD) {
			tb.setType("password");
		}
		if (initial != null) {
			tb.setValue(initial instanceof String ? (String) initial
					: PropertyUtils.toString(pd.getName(), pd.getType(), initial));
		} else if (pd.getDefaultValue() != null) {
			tb.setValue(PropertyUtils.toString(pd.getName(), pd.getType(), pd.getDefaultValue()));
		}
		// A spreadsheet input wraps the text box, which stays the first child of the Hbox.
		return pd.getType() == PropertyDef.SPREADSHEET ? createSpreadsheetWidget(tb) : tb;
	}

	/**
	 * A spreadsheet input: the path of a sheet under xls/, or a private copy edited with Edit... in
	 * EndUserSpreadsheetWindow (kept on the text box as its RETURN_ATTR and used as the input).
	 */
	private Component createSpreadsheetWidget(final Textbox tb) {
		final Hbox hb = new Hbox();
		tb.setParent(hb);
		tb.addEventListener("onChange", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Typing a path discards an edited copy, so the typed text is used again.
				tb.removeAttribute(EndUserSpreadsheetWindow.RETURN_ATTR);
				Events.postEvent("onChange", hb, null);
			}
		});
		Button editB = new Button("Edit...");
		editB.setParent(hb);
		editB.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				Object book = tb.getAttribute(EndUserSpreadsheetWindow.RETURN_ATTR);
				// Edit opens the edited copy if there is one, else the sheet at the typed path,
				// else a new blank book.
				EndUserSpreadsheetWindow w = book instanceof Book ? new EndUserSpreadsheetWindow((Book) book)
						: tb.getValue().length() > 0 ? new EndUserSpreadsheetWindow(tb.getValue())
						: new EndUserSpreadsheetWindow(SpreadsheetUtils.createNew(null).getBook());
				ZKUtils.doModal(w);
				// A dialog that comes back without RETURN_ATTR leaves the input as it was.
				if (w.getAttribute(EndUserSpreadsheetWindow.RETURN_ATTR) != null) {
					tb.setAttribute(EndUserSpreadsheetWindow.RETURN_ATTR, w.getAttribute(EndUserSpreadsheetWindow.RETURN_ATTR));
					// Posted on the Hbox so the listener added in buildInputs rechecks whether Run
					// is valid.
					Events.postEvent("onChange", hb, null);
				}
			}
		});
		return hb;
	}

	private Object getWidgetValue(PropertyDef pd, Component w) {
		if (w instanceof Checkbox) {
			return ((Checkbox) w).isChecked();
		}
		if (w instanceof Listbox) {
			Listbox lb = (Listbox) w;
			if (lb.isMultiple()) {
				List<String> labels = new ArrayList<String>();
				for (Listitem li : lb.getSelectedItems()) {
					// The empty first item is ignored; with nothing else selected the result is
					// null, which counts as missing for a required input.
					if (li.getLabel().length() > 0) {
						labels.add(li.getLabel());
					}
				}
				return labels.isEmpty() ? null : labels.toArray(new String[0]);
			}
			Listitem li = lb.getSelectedItem();
			if (li == null || li.getLabel().length() == 0) {
				return null;
			}
			Object v = li.getValue();
			if (v == null) {
				// Items added from preset values carry no value, so their label is converted
				// according to the property type.
				v = PropertyUtils.toObject(pd.getName(), pd.getType(), li.getLabel(), true);
			}
			// An object other than a group is copied and given the all-objects group as its
			// parent, so the listed object itself is not altered.
			if (v instanceof AnObject && !(v instanceof AnGroup)) {
				AnObject sys = ((AnObject) v).copy();
				sys.setParent(getAllObjectsGroup(sys.getType()));
				v = sys;
			}
			return v;
		}
		if (w instanceof Hbox) {
			w = w.getFirstChild();
			// An edited book takes precedence over the typed path.
			if (w.getAttribute(EndUserSpreadsheetWindow.RETURN_ATTR) != null) {
				return w.getAttribute(EndUserSpreadsheetWindow.RETURN_ATTR);
			}
		}
		String s = ((Textbox) w).getValue();
		if (s == null || s.length() == 0) {
			return null;
		}
		// Text is converted according to the property type; an empty box counts as no value.
		return PropertyUtils.toObject(pd.getName(), pd.getType(), s, true);
	}

	private boolean isValidForGenerate() {
		if (view == null) {
			return false;
		}
		for (Map.Entry<PropertyDef, Component> e : inputWidgets.entrySet()) {
			// Only required inputs block Run; optional ones may be empty.
			if (e.getKey().isRequired() && getWidgetValue(e.getKey(), e.getValue()) == null) {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ running

	/** The inputs of the input rows by property id; also kept in evalContext. */
	protected Map<String, Object> prepareViewExecutionContext() {
		Map<String, Object> ctx = new HashMap<String, Object>();
		for (Map.Entry<PropertyDef, Component> e : inputWidgets.entrySet()) {
			Object v = getWidgetValue(e.getKey(), e.getValue());
			// Null values are left out, so an empty input is absent from the context rather than
			// present as null.
			if (v != null) {
				ctx.put(e.getKey().getId(), v);
			}
		}
		evalContext = ctx;
		return ctx;
	}

	/** Submits the view with the current inputs; the timer then waits for its result. */
	protected void runView() throws InterruptedException {
		// Does nothing without a view, or while the system is not ready.
		if (view == null || checkNotReady()) {
			return;
		}
		// A second Run while a job is still running is ignored.
		if (execution != null && !execution.isDone()) {
			return;
		}
		// The job gets its own copy, so later changes to evalContext do not reach it.
		Map<String, Object> ctx = new HashMap<String, Object>(prepareViewExecutionContext());
		try {
			execution = App.getViewExecutionManager().submitNormalJob(view, ctx, ZKUtils.getUserName(), getDesktop(),
					new ViewLogger());
		} catch (IllegalStateException e) {
			// An IllegalStateException from the submission is shown to the user, and nothing runs.
			Messagebox.show(e.getMessage(), "Run View", Messagebox.OK, Messagebox.EXCLAMATION);
			return;
		}
		ZKUtils.logUserAction("run view", view.toLogString());
		statusL.setValue("Running...");
		runB.setDisabled(true);
		cancelRunB.setDisabled(false);
		waitTimer.start();
	}

	private void cancelRun() {
		if (execution != null && !execution.isDone()) {
			execution.cancel();
			ZKUtils.logUserAction("cancel view", view.toLogString());
		}
	}

	/** Called by the wait timer: shows the result once the job is done. */
	public void waitTimerEvent() throws InterruptedException {
		// With no job, the timer stops itself.
		if (execution == null) {
			waitTimer.stop();
			return;
		}
		if (!execution.isDone()) {
			return;
		}
		waitTimer.stop();
		cancelRunB.setDisabled(true);
		setValidForGenerate(isValidForGenerate());
		Html result = null;
		// A cancelled job, or a CancellationException while reading it, leaves result null, and
		// the status shows Cancelled.
		if (!execution.isCancelled()) {
			try {
				result = execution.getResults();
			} catch (ExecutionException e) {
				logger.warn("View execution failed", e);
				// A failed job shows an error page built from the exception instead of a result.
				result = ReportGenerator.getErrorMessage(e, view.getName());
			} catch (java.util.concurrent.CancellationException e) {
				result = null;
			}
		}
		// Cleared before the result is shown, so Run is accepted again and
		// isUnfinishedWorkInProgress turns false.
		execution = null;
		if (result == null) {
			statusL.setValue("Cancelled");
			return;
		}
		statusL.setValue("");
		showResult(result);
	}

	/** Shows the Html of a run. */
	protected void showResult(Html result) {
		lastResult = result;
		Object export = result.getProperty("export");
		// A whole page, or a result whose export property is "page", is shown as is; any other
		// body is wrapped by addHtmlWrapper.
		String page = result.isWholePage() || "page".equals(export) ? result.getBodySection() : addHtmlWrapper(result.getBodySection());
		// Chart images and links are relative to the application ("servlet/DisplayChart?..."),
		// while the iframe content is served from below /zkau.
		int head = page.indexOf("<head>");
		// Only a page with a head and no base tag of its own gets one, inserted right after
		// "<head>", which is 6 characters long.
		if (head >= 0 && getDesktop() != null && !page.contains("<base ")) {
			// Example: the context path /app gives <base href="/app/">.
			String base = "<base href=\"" + getDesktop().getExecution().getContextPath() + "/\">";
			page = page.substring(0, head + 6) + base + page.substring(head + 6);
		}
		resultFrame.setContent(new AMedia("result.html", "html", "text/html;charset=UTF-8", page));
		exportB.setDisabled(false);
		if ("excel".equals(export) || "csv".equals(export)) {
			try {
				// Indices 3 and 4 are Excel and CSV in EXPORT_FORMATS, so reordering that table
				// changes this choice.
				export(EXPORT_FORMATS["excel".equals(export) ? 3 : 4]);
			} catch (Exception e) {
				logger.warn("Export failed", e);
				// A failed automatic export is reported in the status label; the result stays on
				// screen.
				statusL.setValue("Export failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Exports the last result (its interactive charts made images) through the export templates,
	 * leaves it in the session for the OutputServlet and points the hidden frame at that servlet.
	 * A PDF goes as ISO-8859-1 text, which carries its bytes unchanged.
	 */
	private void export(String[] format) throws Exception {
		if (lastResult == null) {
			return;
		}
		Html html = UIUtils.createExportHtml(lastResult);
		String name = view == null ? "view" : view.getName();
		Execution exec = Executions.getCurrent();
		String base = exec.getScheme() + "://" + exec.getServerName() + ":" + exec.getServerPort() + exec.getContextPath() + "/";
		String content;
		if ("PDF".equals(format[0])) {
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			ServletUtils.buildPDFEngine(html).render(ExportToFormat.getPDFOutputReader(html, base), pdf);
			content = new String(pdf.toByteArray(), StandardCharsets.ISO_8859_1);
		} else {
			content = ("CSV".equals(format[0]) ? ExportToFormat.getCsvOutput(html)
					: "Excel".equals(format[0]) ? ExportToFormat.getExcelOutput(html, base) : ExportToFormat.getOfficeOutput(html, base)).getText();
		}
		// The content waits in the session until the hidden frame's request fetches it through the
		// OutputServlet; a later export overwrites it.
		Sessions.getCurrent().setAttribute(OutputServlet.OUTPUT_CONTENT, content);
		// The t parameter makes each src different, so the frame loads again even when the same
		// export is requested twice.
		exportFrame.setSrc("/servlet/Output?" + OutputServlet.CONTENT_TYPE + "=" + URLEncoder.encode(format[1], "UTF-8") + "&"
				+ OutputServlet.FILENAME + "=" + URLEncoder.encode(name + format[2], "UTF-8") + "&t=" + System.currentTimeMillis());
		ZKUtils.logUserAction("export view", name + " " + format[0]);
	}

	/** The required properties the input rows were built for. */
	protected Collection<PropertyDef> getRequiredProps() {
		// Returns a sorted copy, so callers cannot change requiredProps through it.
		return new TreeSet<PropertyDef>(requiredProps);
	}
}
