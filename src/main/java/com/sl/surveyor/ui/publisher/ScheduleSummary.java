/*
 * Fills a ZK listbox with one read-only row per report schedule passed in the composer's
 * "schedules" argument, after adding a check for the publisher admin privilege to the window. Each
 * row shows category, name, enabled flag, number of enabled targets, the latest execution start
 * among the schedule's report event instances, the next scheduled time, run frequency and the
 * first target's delivery type. The last-run and next-run cells also hold Date values, which the
 * static comparator reads to sort those columns by time instead of by text.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;

import java.text.DateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;

public class ScheduleSummary extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	private Listbox scheduleSummaryListBox;

	/**
	 * Initialises the window by setting up a list item for each of the
	 * passed schedules
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.PUBLISHER_ADMIN);

		ScheduleStore store = App.getScheduleStore();
		// The caller must pass a collection of ReportSchedule under the "schedules" key; the cast
		// is unchecked, so a wrong element type only fails later inside the loop.
		Collection<ReportSchedule> rs = (Collection<ReportSchedule>) arg.get("schedules");

		for (ReportSchedule s : rs) {

			// Determine string for enabled
			boolean enabled = s.isEnabled();

			// Determine number of targets enabled
			int count = 0;
			// The same target list is reused below to pick the delivery type, so it is fetched
			// once per schedule.
			List<ReportTarget> targets = store.getTargets(s);
			for (ReportTarget rt : targets) {
				if (rt.isEnabled()) {
					count++;
				}
			}

			// Last run time

			String lastRun = "";
			List<ReportEvent> res = store.getReportEvents(s.getId());

			if (!res.isEmpty()) {
				// The epoch acts as a sentinel: only instances with a non-null start later than it
				// replace it, so with starts at 10:00 and 12:00 the value ends at 12:00, and with
				// no started instances lastRun stays empty.
				Date lastRunTime = new Date(0); // Epoch
				DateFormat df = DateFormat.getDateTimeInstance();
				for (ReportEvent re : res) {
					// For each instance
					List<ReportEventInstance> reis = re.getInstances();
					for (ReportEventInstance rei : reis) {
						if (rei.getExecutionStart() != null && rei.getExecutionStart().after(lastRunTime)) {
							lastRunTime = rei.getExecutionStart();
						}
					}
				}
				// There were some instances
				if (lastRunTime.after(new Date(0))) {
					lastRun = df.format(lastRunTime);
				}
			}

			Listitem li = new Listitem();
			li.setStyle("text-align: center");

			Listcell lc = new Listcell(s.getCategory().getName());
			lc.setSclass("defListcell");
			lc.setParent(li);
			lc = new Listcell(s.getName());
			lc.setSclass("defListcell");
			lc.setParent(li);

			lc = new Listcell(Boolean.toString(enabled));
			lc.setSclass("defListcell");
			lc.setParent(li);
			lc = new Listcell(Integer.toString(count));
			lc.setSclass("defListcell");
			lc.setParent(li);
			lc = new Listcell(lastRun);
			lc.setSclass("defListcell");
			// we need to set the java object value as well so can be sorted
			if (null != lastRun && !"".equals(lastRun)) {
				// The string just built with the same default format is parsed back into a Date;
				// rows with no run get the epoch, so they sort first when ascending.
				lc.setValue(DateFormat.getDateTimeInstance().parse(lastRun));
			} else {
				lc.setValue(new Date(0));
			}
			lc.setParent(li);
			lc = new Listcell(DateFormat.getDateTimeInstance().format(s.getNextScheduledTime()));
			lc.setSclass("defListcell");
			// we need to set the java object value as well so can be sorted
			lc.setValue(s.getNextScheduledTime());
			lc.setParent(li);
			lc = new Listcell(s.getRunFrequency().toString());
			lc.setSclass("defListcell");
			lc.setParent(li);
			// Only the first target decides the shown type; an empty target list gives an empty
			// cell.
			lc = Utils.isNotEmpty(targets) ? new Listcell(targets.get(0).isEmail() ? "Email" : "Web Server (Disk)")
					: new Listcell("");
			lc.setSclass("defListcell");
			lc.setParent(li);
			li.setCheckable(false);
			li.setParent(scheduleSummaryListBox);
		}

	}
	
	// set-up a comparator for the result list view, comparing the Date values of the given column
    public static Comparator<Object> getComparator(final Boolean asc, final int column) {
		final boolean ascending = asc;
		final int columnIndex = column;
		// Every compared row must hold a Date value in the cell at columnIndex, which holds only
		// for the last-run and next-run cells. Ascending returns -1 when the first date is
		// earlier, and descending flips the sign, so 1 Jan against 2 Jan gives 1.
		return new Comparator<Object>() {
            @Override
            public int compare(Object first, Object second) {
                Listitem firstItem = (Listitem) first;
                Listitem secondItem = (Listitem) second;
				Object firstValue = ((Listcell) firstItem.getChildren().get(columnIndex)).getValue();
				Object secondValue = ((Listcell) secondItem.getChildren().get(columnIndex)).getValue();
				Date firstDate = (Date) firstValue;
				Date secondDate = (Date) secondValue;
                return (ascending ? 1 : -1)
                		* (firstDate.before(secondDate) ? -1 : firstDate.after(secondDate) ? 1 : 0);
            }

        };
	}
}
