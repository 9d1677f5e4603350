/*
 * Moves schedules between a schedule store and XML. Export builds one element per schedule in
 * toElement, adding its targets and report events from the store, and writes dates as epoch
 * milliseconds. Import has two steps: inToObjects parses the XML into unstored schedules in
 * document order, each paired with its targets and events, and importSchedules stores them,
 * resolving categories and name clashes. The overwrite flag, set beforehand, decides what happens
 * on a clash, and every problem is collected in msgs instead of stopping the run.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.JDOMUtils;
import com.sl.util.Pair;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Writes schedules with their targets and report events to the schedules XML (schedules.xml of a
 * schedules.pkg) and reads them back into a schedule store.
 * <pre>
 * &lt;schedules&gt;
 *   &lt;schedule category="..." name="..." view-category="..." view="..." enabled="true" run-frequency="daily"
 *             run-day="" run-time="5:0" max-age="2" max-age-units="weeks" delete-on-disk="false" email-summary="false"&gt;
 *     &lt;description/&gt; &lt;email-destination/&gt; &lt;title-template/&gt;
 *     &lt;target destination="..." format="html" report-option="file" enabled="true"&gt;
 *       &lt;email-destination/&gt; &lt;file-destination/&gt; &lt;file-name/&gt; &lt;inputs/&gt; &lt;title/&gt;
 *     &lt;/target&gt;
 *     &lt;event&gt;
 *       &lt;instance status="..." format="..." report-option="..." creation-date="ms" execution-start="ms" execution-end="ms"&gt;
 *         &lt;title/&gt; &lt;file-name/&gt; &lt;location/&gt; &lt;email-destination/&gt; &lt;inputs/&gt;
 *         &lt;message type="INFO" time="ms"&gt;text&lt;/message&gt;
 *       &lt;/instance&gt;
 *     &lt;/event&gt;
 *   &lt;/schedule&gt;
 * &lt;/schedules&gt;
 * </pre>
 * The view of a schedule is written as its category and view names and found again by those
 * names on import.
 */
public class ScheduleExportImport {
	private static final Logger logger = Logger.getLogger(ScheduleExportImport.class);

	/**
	 * With the default false, schedules that already exist are skipped on import.
	 */
	private boolean overwrite = false;

	/**
	 * Whether an imported schedule replaces one with the same category and name; otherwise such a
	 * schedule is skipped.
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Writes the schedules with their targets and report events.
	 *
	 * @return true if the XML could be written
	 */
	public boolean exportSelectedSchedules(ScheduleStore ss, List<ReportSchedule> schedules, Writer out) {
		Element root = new Element("schedules");
		for (ReportSchedule s : schedules) {
			root.addContent(toElement(ss, s));
		}
		return JDOMUtils.outputDocument(root, out, true);
	}

	private Element toElement(ScheduleStore ss, ReportSchedule s) {
		Element e = new Element("schedule");
		// The schedule must have a category, since its name is read here.
		e.setAttribute("category", s.getCategory().getName());
		e.setAttribute("name", s.getName());
		// Schedules without a view, or written when no view store is present, get no view
		// attributes, and inToObjects then reports their view as not found.
		ViewInfo vi = s.isPermanentlyDisabled() || App.getViews() == null ? null : App.getViews().getViewWithCategory(s.getViewId());
		if (vi != null) {
			e.setAttribute("view-category", vi.getCategory().getName());
			e.setAttribute("view", vi.getName());
		}
		e.setAttribute("enabled", Boolean.toString(s.isEnabled()));
		// Null values write no attribute; enum values are written by name, which valueOf reads
		// back on import.
		setAttribute(e, "run-frequency", s.getRunFrequency());
		setAttribute(e, "run-day", s.getRunDay());
		setAttribute(e, "run-time", s.getRunTime());
		e.setAttribute("max-age", Integer.toString(s.getMaxAge()));
		setAttribute(e, "max-age-units", s.getMaxAgeUnits());
		e.setAttribute("delete-on-disk", Boolean.toString(s.deleteOnDisk()));
		e.setAttribute("email-summary", Boolean.toString(s.emailSummary()));
		addText(e, "description", s.getDescription());
		addText(e, "email-destination", s.getEmailDestination());
		addText(e, "title-template", s.getTitleTemplate());

		for (ReportTarget t : ss.getTargets(s)) {
			Element te = new Element("target");
			setAttribute(te, "destination", t.getDestination());
			setAttribute(te, "format", t.getFormat());
			// The option is written with name() and read back with ReportOption.getEnum.
			setAttribute(te, "report-option", t.getRepOption() == null ? null : t.getRepOption().name());
			te.setAttribute("enabled", Boolean.toString(t.isEnabled()));
			addText(te, "email-destination", t.getEmailDestination());
			addText(te, "file-destination", t.getFileDestination());
			addText(te, "file-name", t.getFileName());
			addText(te, "inputs", t.getInputs());
			addText(te, "title", t.getTitle());
			e.addContent(te);
		}

		for (ReportEvent re : ss.getReportEvents(s.getId())) {
			Element ee = new Element("event");
			for (ReportEventInstance rei : re.getInstances()) {
				Element ie = new Element("instance");
				setAttribute(ie, "status", rei.getStatus());
				setAttribute(ie, "format", rei.getFormat());
				setAttribute(ie, "report-option", rei.getReportOption() == null ? null : rei.getReportOption().name());
				// The date attributes are written as epoch milliseconds by setAttribute.
				setAttribute(ie, "creation-date", rei.getCreationDate());
				setAttribute(ie, "execution-start", rei.getExecutionStart());
				setAttribute(ie, "execution-end", rei.getExecutionEnd());
				addText(ie, "title", rei.getTitle());
				addText(ie, "file-name", rei.getFileName());
				addText(ie, "location", rei.getLocation());
				addText(ie, "email-destination", rei.getEmailDestination());
				addText(ie, "inputs", rei.getInputs());
				for (EventMessage m : rei.getMessages()) {
					Element me = new Element("message");
					me.setAttribute("type", m.getType().name());
					setAttribute(me, "time", m.getTime());
					// A null message text is written as empty.
					me.setText(m.getMessage() == null ? "" : m.getMessage());
					ie.addContent(me);
				}
				ee.addContent(ie);
			}
			e.addContent(ee);
		}
		return e;
	}

	private static void setAttribute(Element e, String name, Object value) {
		if (value instanceof Date) {
			// For example, new Date(1000) is written as "1000".
			e.setAttribute(name, Long.toString(((Date) value).getTime()));
		} else if (value != null) {
			e.setAttribute(name, value.toString());
		}
	}

	private static void addText(Element parent, String name, String text) {
		// A null value writes no element, while an empty string writes an empty one; on import,
		// schedule fields read a missing element as null, but target and instance fields read it
		// as "".
		if (text != null) {
			Element e = new Element(name);
			e.setText(text);
			parent.addContent(e);
		}
	}

	/**
	 * Reads the schedules XML into schedules (not stored, without ids), each with its targets and
	 * report events. A schedule whose view is not among views gets no view, with a warning in
	 * msgs.
	 *
	 * @param version the version of the package the XML comes from
	 * @param views view ids by [category name, view name]
	 */
	public Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> inToObjects(String version,
			Map<List<String>, Integer> views, Reader in, Collection<EventMessage> msgs) throws JDOMException {
		SAXBuilder builder = new SAXBuilder();
		// The parser does not load external entities or DTDs, so it reads only the given stream.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = builder.build(in);

		// One category object per name is shared by all schedules of this XML; importSchedules
		// swaps it for the stored category.
		Map<String, ScheduleCategory> categories = new HashMap<String, ScheduleCategory>();
		Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> ret =
				new LinkedHashMap<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>>();
		for (Object o : doc.getRootElement().getChildren("schedule")) {
			Element e = (Element) o;
			// Each schedule is parsed in its own try, so a broken one is reported and skipped
			// while the rest still load.
			try {
				ReportSchedule s = new ReportSchedule();
				String catName = e.getAttributeValue("category");
				ScheduleCategory cat = categories.get(catName);
				if (cat == null) {
					cat = new ScheduleCategory(catName);
					categories.put(catName, cat);
				}
				s.setCategory(cat);
				s.setName(e.getAttributeValue("name"));
				String viewCat = e.getAttributeValue("view-category");
				String viewName = e.getAttributeValue("view");
				// The key is the list [view category, view name]; Arrays.asList compares by
				// content, so it matches keys built the same way in importSchedules.
				Integer viewId = viewCat == null || viewName == null ? null : views.get(Arrays.asList(viewCat, viewName));
				if (viewId == null) {
					msgs.add(new EventMessage(EventMessage.Type.WARN, new Date(), "Schedule " + catName + "/" + s.getName() + ": view "
							+ viewCat + "/" + viewName + " was not found, the schedule has no view."));
				}
				s.setViewId(viewId);
				s.setEnabled(Boolean.parseBoolean(e.getAttributeValue("enabled")));
				// An unknown or missing frequency or unit throws from valueOf, and the catch below
				// records the schedule as unreadable.
				s.setRunFrequency(ReportSchedule.RunFrequency.valueOf(e.getAttributeValue("run-frequency")));
				s.setRunDay(e.getAttributeValue("run-day"));
				s.setRunTime(e.getAttributeValue("run-time"));
				// A missing max-age makes parseInt throw NumberFormatException.
				s.setMaxAge(Integer.parseInt(e.getAttributeValue("max-age")));
				s.setMaxAgeUnits(ReportSchedule.MaxAgeUnit.valueOf(e.getAttributeValue("max-age-units")));
				s.setDeleteOnDisk(Boolean.parseBoolean(e.getAttributeValue("delete-on-disk")));
				s.setEmailSummary(Boolean.parseBoolean(e.getAttributeValue("email-summary")));
				s.setDescription(e.getChildText("description"));
				s.setEmailDestination(e.getChildText("email-destination"));
				s.setTitleTemplate(e.getChildText("title-template"));

				Collection<ReportTarget> targets = new ArrayList<ReportTarget>();
				for (Object to : e.getChildren("target")) {
					Element te = (Element) to;
					// The cast selects the constructor taking an Integer for the null argument.
					ReportTarget t = new ReportTarget((Integer) null);
					t.setDestination(te.getAttributeValue("destination"));
					t.setFormat(ReportTarget.Format.valueOf(te.getAttributeValue("format")));
					t.setRepOption(ReportTarget.ReportOption.getEnum(te.getAttributeValue("report-option")));
					t.setEnabled(Boolean.parseBoolean(te.getAttributeValue("enabled")));
					t.setEmailDestination(childText(te, "email-destination"));
					t.setFileDestination(childText(te, "file-destination"));
					t.setFileName(childText(te, "file-name"));
					t.setInputs(childText(te, "inputs"));
					t.setTitle(childText(te, "title"));
					targets.add(t);
				}

				Collection<ReportEvent> events = new ArrayList<ReportEvent>();
				for (Object eo : e.getChildren("event")) {
					ReportEvent re = new ReportEvent();
					for (Object io : ((Element) eo).getChildren("instance")) {
						Element ie = (Element) io;
						ReportEventInstance rei = new ReportEventInstance(false);
						String status = ie.getAttributeValue("status");
						// Unlike the schedule's attributes, missing instance attributes stay null
						// instead of throwing.
						rei.setStatus(status == null ? null : ReportEventInstanceStatus.valueOf(status));
						String format = ie.getAttributeValue("format");
						rei.setFormat(format == null ? null : ReportTarget.Format.valueOf(format));
						String option = ie.getAttributeValue("report-option");
						rei.setReportOption(option == null ? null : ReportTarget.ReportOption.getEnum(option));
						rei.setCreationDate(toDate(ie.getAttributeValue("creation-date")));
						rei.setExecutionStart(toDate(ie.getAttributeValue("execution-start")));
						rei.setExecutionEnd(toDate(ie.getAttributeValue("execution-end")));
						rei.setTitle(childText(ie, "title"));
						rei.setFileName(childText(ie, "file-name"));
						rei.setLocation(childText(ie, "location"));
						rei.setEmailDestination(childText(ie, "email-destination"));
						rei.setInputs(childText(ie, "inputs"));
						for (Object mo : ie.getChildren("message")) {
							Element me = (Element) mo;
							rei.getMessages().add(new EventMessage(EventMessage.Type.valueOf(me.getAttributeValue("type")),
									toDate(me.getAttributeValue("time")), me.getText()));
						}
						re.add(rei);
					}
					events.add(re);
				}
				// Keys have null ids, so they are equal only to themselves; LinkedHashMap keeps
				// the document order.
				ret.put(s, new Pair<Collection<ReportTarget>, Collection<ReportEvent>>(targets, events));
			} catch (RuntimeException ex) {
				String msg = "Schedule " + e.getAttributeValue("category") + "/" + e.getAttributeValue("name") + " could not be read: "
						+ ex.getMessage();
				logger.warn(msg);
				logger.debug("", ex);
				msgs.add(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));
			}
		}
		return ret;
	}

	/** The child's text, or "" when there is no such child. */
	private static String childText(Element e, String name) {
		String text = e.getChildText(name);
		return text == null ? "" : text;
	}

	private static Date toDate(String ms) {
		// For example, "1000" gives one second after the epoch; a non-numeric value throws
		// NumberFormatException, which ends this schedule's parse.
		return ms == null ? null : new Date(Long.parseLong(ms));
	}

	/**
	 * Reads the schedules XML and stores the schedules, finding views by their names in the view
	 * store.
	 *
	 * @param disabled true to store every imported schedule disabled
	 */
	public void importSchedules(String version, Reader in, ScheduleStore ss, boolean disabled, Collection<EventMessage> msgs)
			throws JDOMException {
		Map<List<String>, Integer> views = new HashMap<List<String>, Integer>();
		if (App.getViews() != null) {
			// Views of every category are keyed by [category name, view name], matching the lookup
			// in inToObjects.
			for (ViewInfo vi : App.getViews().getViews(App.getViews().getCategories())) {
				views.put(Arrays.asList(vi.getCategory().getName(), vi.getName()), vi.getId());
			}
		}
		importSchedules(inToObjects(version, views, in, msgs), ss, disabled, msgs);
	}

	/**
	 * Stores schedules read by {@link #inToObjects}, with their targets and report events,
	 * creating missing categories. A schedule whose category already holds one of the same name
	 * replaces it only when overwrite is set. The scheduler is told of every stored schedule.
	 */
	public void importSchedules(Map<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> schedules,
			ScheduleStore ss, boolean disabled, Collection<EventMessage> msgs) {
		for (Map.Entry<ReportSchedule, Pair<Collection<ReportTarget>, Collection<ReportEvent>>> entry : schedules.entrySet()) {
			ReportSchedule s = entry.getKey();
			String catName = s.getCategory().getName();
			String fullName = catName + "/" + s.getName();
			try {
				// Categories are matched by name; a missing one is created and announced.
				ScheduleCategory cat = ss.getCategory(catName);
				if (cat == null) {
					cat = ss.add(new ScheduleCategory(catName));
					Events.throwEventAsynch(new ScheduleCategoryCreateEvent(cat));
				}
				// The stored category replaces the parsed one, which has only a name.
				s.setCategory(cat);
				if (disabled) {
					s.setEnabled(false);
				}
				// Only category and name are set on the example, so find matches on those two
				// fields alone.
				ReportSchedule example = new ReportSchedule(false);
				example.setCategory(cat);
				example.setName(s.getName());
				ReportSchedule existing = ss.find(example);
				ScheduleViewEvent event;
				if (existing != null) {
					if (!overwrite) {
						msgs.add(new EventMessage(EventMessage.Type.WARN, new Date(), "Schedule " + fullName + " already exists and was not imported"));
						// A skipped schedule also gets none of its targets or events, and no event
						// is sent.
						continue;
					}
					// Keeping the existing id makes update change the stored schedule, and the
					// targets and events below attach to it.
					s.setId(existing.getId());
					ss.update(s);
					// The old targets are replaced by the imported ones, while existing report
					// events stay and the imported ones are added.
					for (ReportTarget t : ss.getTargets(existing)) {
						ss.delete(t);
					}
					event = new ScheduleViewUpdateEvent(s);
					msgs.add(new EventMessage(EventMessage.Type.INFO, new Date(), "Schedule " + fullName + " was overwritten"));
				} else {
					// Clearing the id makes add store the schedule as new; s.getId() is used at
					// the addTargets call, so the stored id must be on s by then.
					s.setId(null);
					ss.add(s);
					event = new ScheduleViewCreateEvent(s, null);
					msgs.add(new EventMessage(EventMessage.Type.INFO, new Date(), "Schedule " + fullName + " was added"));
				}
				Pair<Collection<ReportTarget>, Collection<ReportEvent>> parts = entry.getValue();
				if (parts != null) {
					for (ReportTarget t : parts.getFirst()) {
						// Target ids are cleared so that addTargets stores them as new rows.
						t.setId(null);
					}
					ss.addTargets(parts.getFirst(), s.getId());
					if (!parts.getSecond().isEmpty()) {
						ss.addReportEvents(parts.getSecond(), s.getId());
					}
				}
				// The event is sent only after targets and events are stored, so a listener that
				// re-reads the schedule finds them.
				Events.throwEventAsynch(event);
			} catch (RuntimeException ex) {
				// The loop goes on with the next schedule, and steps already done for this one are
				// not undone.
				String msg = "Schedule " + fullName + " could not be imported: " + ex.getMessage();
				logger.warn(msg);
				logger.debug("", ex);
				msgs.add(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));
			}
		}
	}
}
