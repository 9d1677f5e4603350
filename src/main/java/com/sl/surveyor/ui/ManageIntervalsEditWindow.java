/*
 * Builds a row of start and end text boxes for each calendar field in FIELDS, plus the skip key,
 * filled from the interval being edited if there is one. On OK, collect merges the boxes over the
 * old property maps. Constructing an IntervalDefinition then validates them, turning an
 * IllegalArgumentException into a field error. A new interval is handed back whole; for an edit
 * only the maps and the checkbox state are returned, for the caller to apply.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.Intervals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;

/**
 * The interval editor (manage_intervals_edit.zul), opened by ManageIntervalsWindow. Each calendar
 * field gets a start and an end value: empty leaves it out, "+n"/"-n" shifts it, a plain number
 * sets it (a weekday may also be named). Without an "interval" argument it creates a new
 * interval and leaves it as the "interval" attribute; with one it leaves the new "start-props",
 * "end-props" and "skipOnlyNonBiz" attributes. A cancelled dialog leaves none of them.
 */
public class ManageIntervalsEditWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;

	/**
	 * Sets the row order; keys gets one name per entry, in this order, before the skip key.
	 */
	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH, Calendar.DAY_OF_MONTH,
			Calendar.DAY_OF_WEEK, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };

	private Textbox nameTB;
	private Rows fieldRows;
	private Checkbox skipOnlyNonBizCB;

	private IntervalDefinition interval;
	/**
	 * keys, startTBs and endTBs are parallel lists: index i of each belongs to the same row, which
	 * collect relies on.
	 */
	private final List<String> keys = new ArrayList<String>();
	private final List<Textbox> startTBs = new ArrayList<Textbox>();
	private final List<Textbox> endTBs = new ArrayList<Textbox>();

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		interval = (IntervalDefinition) arg.get("interval");
		for (int field : FIELDS) {
			keys.add(Intervals.getCalendarFieldName(field));
		}
		keys.add(IntervalDefinition.SKIP);
		Map<String, String> start = interval == null ? null : interval.getStartProperties();
		Map<String, String> end = interval == null ? null : interval.getEndProperties();
		for (String key : keys) {
			Row row = new Row();
			row.setParent(fieldRows);
			new Label(key).setParent(row);
			startTBs.add(valueBox(row, start == null ? null : start.get(key)));
			endTBs.add(valueBox(row, end == null ? null : end.get(key)));
		}
		if (interval == null) {
			window.setTitle("New Interval");
			// Names are only checked for a new interval; an edited interval's name is shown
			// read-only.
			nameTB.setConstraint(new NameConstraint(existingNames(), Arrays.asList("\"", "<", ">"), 100));
		} else {
			window.setTitle("Edit Interval: " + interval.getName());
			nameTB.setValue(interval.getName());
			nameTB.setReadonly(true);
			skipOnlyNonBizCB.setChecked(interval.isOnlySkipWhenEndpointNonBusiness());
		}
	}

	private static Textbox valueBox(Row row, String value) {
		Textbox tb = new Textbox(value);
		tb.setWidth("120px");
		tb.setParent(row);
		return tb;
	}

	private static List<String> existingNames() {
		List<String> names = new ArrayList<String>();
		for (IntervalDefinition def : App.getIntervals().getAllIntervals().values()) {
			names.add(def.getName());
		}
		return names;
	}

	/** The edited values over the old ones, so keys this dialog does not show are kept. */
	private Map<String, String> collect(Map<String, String> old, List<Textbox> boxes) {
		// Example: old {a=+1, b=2}, with box a cleared and box c set to 3, gives {b=2, c=3}.
		Map<String, String> props = new LinkedHashMap<String, String>();
		if (old != null) {
			props.putAll(old);
		}
		for (int i = 0; i < keys.size(); i++) {
			String v = boxes.get(i).getValue().trim();
			if (v.length() == 0) {
				props.remove(keys.get(i));
			} else {
				props.put(keys.get(i), v);
			}
		}
		return props;
	}

	public void onClick$okB() {
		String name = nameTB.getValue().trim();
		if (name.length() == 0) {
			// Thrown as WrongValueException so ZK marks the name box and the dialog stays open.
			throw new WrongValueException(nameTB, "Enter a name");
		}
		Map<String, String> start = collect(interval == null ? null : interval.getStartProperties(), startTBs);
		Map<String, String> end = collect(interval == null ? null : interval.getEndProperties(), endTBs);
		IntervalDefinition def;
		try {
			// checks every value the same way the stored interval will
			def = new IntervalDefinition(null, name, start, end);
		} catch (IllegalArgumentException e) {
			throw new WrongValueException(fieldRows, e.getMessage());
		}
		def.setOnlySkipWhenEndpointNonBusiness(skipOnlyNonBizCB.isChecked());
		if (interval == null) {
			window.setAttribute("interval", def);
		} else {
			window.setAttribute("start-props", start);
			window.setAttribute("end-props", end);
			// These attributes are set only on OK; cancel detaches without any, which the caller
			// reads as no change.
			window.setAttribute("skipOnlyNonBiz", skipOnlyNonBizCB.isChecked());
		}
		window.detach();
	}

	public void onClick$cancelB() {
		window.detach();
	}
}
