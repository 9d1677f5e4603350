/*
 * Lays out start and end calendar pickers with OK and Cancel buttons under the given parent and
 * leaves the outcome to subclasses through success and cancel. getInterval and setInterval move
 * the picked dates to and from an IntervalDefinition.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.Interval;
import com.sl.surveyor.interval.IntervalDefinition;

import java.util.Date;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Space;
import org.zkoss.zul.Vbox;

public abstract class IntervalWidget {
	private CalendarWidget startWidget;
	private CalendarWidget endWidget;

	public IntervalWidget(Component parent, String style) {
		Vbox outerVB = new Vbox();
		outerVB.setParent(parent);
		if (style != null)
			outerVB.setStyle(style);
		Hbox outerHB = new Hbox();
		outerHB.setParent(outerVB);
		startWidget = new CalendarWidget(outerHB, "Start Date:");
		Space s = new Space();
		s.setWidth("5px");
		s.setParent(outerHB);
		endWidget = new CalendarWidget(outerHB, "End Date:");
		new Separator().setParent(outerVB);
		Hbox hb = new Hbox();
		hb.setParent(outerVB);
		hb.setStyle("margin-left:auto; margin-right:auto");
		Button okB = new Button("OK");
		okB.setWidth("60px");
		okB.setParent(hb);
		okB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// The start must be strictly earlier, so equal start and end dates are rejected
				// with a message and success is not called.
				if (startWidget.getDate().before(endWidget.getDate()))
					success();
				else
					Messagebox.show("The start date/time must be earlier than the end date/time.", "Select Date Range", Messagebox.OK, Messagebox.ERROR);
			}
		});
		Button cancelB = new Button("Cancel");
		cancelB.setWidth("60px");
		cancelB.setParent(hb);
		cancelB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				cancel();
			}
		});
	}

	public abstract void success();

	public abstract void cancel();

	public IntervalDefinition getInterval() {
		Date startDate = startWidget.getDate();
		Date endDate = endWidget.getDate();
		// The definition gets an empty name and a label built by UIUtils.toDateString from both
		// dates.
		return new IntervalDefinition("", UIUtils.toDateString(startDate, endDate), startDate, endDate);
	}

	public void setInterval(IntervalDefinition ivlDef) {
		// The definition is turned into a concrete interval with a null argument, and only its
		// start and end are copied to the pickers.
		Interval ivl = ivlDef.buildInterval(null);
		startWidget.setDate(ivl.getStart());
		endWidget.setDate(ivl.getEnd());
	}
}
