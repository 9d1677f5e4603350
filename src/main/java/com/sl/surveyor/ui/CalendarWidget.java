package com.sl.surveyor.ui;

import java.util.Date;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Calendar;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Timebox;
import org.zkoss.zul.Vbox;

/**
 * A calendar with a date box (one with no button used, to make it smaller) and a time box. They are mapped as follows:
 * <li>calendar onChange -> datebox value
 * @see ZKUtils#combineDate(Datebox, Timebox)
 */
@SuppressWarnings("serial")
public class CalendarWidget {
	private final Calendar cal = new Calendar();
	private final Datebox db = new Datebox();
	private final Timebox tb = new Timebox();

	/**
	 * Creates a CalendarWidget nested within a Vbox and gets it attached to the specified parent.
	 * <br/>
	 * @param parent An already existing component
	 * @param label Text shown above the calendar
	 */
	public CalendarWidget(Component parent, String label){
		Vbox innerVB = new Vbox();
		innerVB.setParent(parent);

		new Label(label).setParent(innerVB);

		cal.setParent(innerVB);
		// Only calendar changes flow into the datebox. Typing into the datebox or timebox never
		// updates the calendar.
		cal.addEventListener("onChange", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				db.setValue(cal.getValue());
			}
		});

		Hbox innerHB = new Hbox();
		innerHB.setParent(innerVB);

		db.setParent(innerHB);
		db.setButtonVisible(false);

		tb.setParent(innerHB);
		tb.setFormat("HH:mm:ss");
		tb.setCols(6);
	}

	public Date getDate(){
		// The value is read from the datebox and timebox, not the calendar. A calendar pick counts
		// only once it has been copied into the datebox.
		return ZKUtils.combineDate(db, tb);
	}

	/**
	 * All three widgets are set, so the calendar shows the same date that getDate will return.
	 */
	public void setDate(Date date){
		cal.setValue(date);
		db.setValue(date);
		tb.setValue(date);
	}
}
