/*
 * Fills the name box with the current name, checked against the names of all other intervals. On
 * OK or Enter it returns the trimmed new name, only when that name is non-empty and differs from
 * the old one.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.interval.IntervalDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Textbox;

/**
 * The rename dialog of ManageIntervalsWindow (manage_intervals_rename.zul): leaves the new name of
 * the "interval" argument as the "name" attribute, or nothing when cancelled or unchanged.
 */
public class ManageIntervalsRenameWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;

	private Textbox nameTB;
	private IntervalDefinition interval;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		interval = (IntervalDefinition) arg.get("interval");
		List<String> names = new ArrayList<String>();
		for (IntervalDefinition def : App.getIntervals().getAllIntervals().values()) {
			// The interval itself is left out, so its current name does not fail the check.
			if (def != interval) {
				names.add(def.getName());
			}
		}
		nameTB.setConstraint(new NameConstraint(names, Arrays.asList("\"", "<", ">"), 100));
		nameTB.setValue(interval.getName());
		window.setTitle("Rename Interval: " + interval.getName());
		nameTB.focus();
	}

	public void onOK$nameTB(Event e) {
		// Enter in the name box acts like OK.
		onClick$okB();
	}

	public void onClick$okB() {
		String name = nameTB.getValue().trim();
		if (name.length() > 0 && !name.equals(interval.getName())) {
			window.setAttribute("name", name);
		}
		window.detach();
	}

	public void onClick$cancelB() {
		window.detach();
	}
}
