/*
 * Dialog that lets a user choose a new category for the one schedule passed in arg under
 * "schedule". doAfterCompose lists every category from the schedule store and preselects the
 * schedule's current one. onClick$okB refuses a category that already holds a schedule of the same
 * name; otherwise it returns the choice as the "newCategory" attribute and detaches. Cancel
 * detaches without setting that attribute.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.ui.SurveyorForwardComposer;

import java.util.List;

import org.zkoss.zhtml.Messagebox;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;

/**
 * A window to allow the moving of a schedule in to new category in the publisher page.
 */
public class MoveScheduleWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;

	private Listbox categoriesLB;
	private ScheduleStore ss;
	private ReportSchedule schedule;
	
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		schedule = (ReportSchedule) arg.get("schedule");
		ss = App.getScheduleStore();
		List<ScheduleCategory> categories = ss.getCategories(); 
		for (ScheduleCategory sc : categories) {
			Listitem li = new Listitem(sc.getName(), sc);
			// Preselects the schedule's current category, matched by id rather than by name.
			if (sc.getId() == schedule.getCategory().getId())
				li.setSelected(true);
			li.setParent(categoriesLB);
		}
		// Falls back to the first category when no id matched.
		if (categoriesLB.getSelectedItem() == null)
			categoriesLB.setSelectedIndex(0);

		String title = "Move '" + schedule.getName() + "' from '" + schedule.getCategory().getName() + "'";
		window.setTitle(title);
		window.setClosable(false);
	}
	
	void validateNewCat () {
		
	}

	public void onClick$okB(Event ev) throws Exception {
		if (categoriesLB.getSelectedItem() == null) {
			Messagebox.show("Please select a category to move the schedule.", "Rename Category", 
					Messagebox.OK, Messagebox.EXCLAMATION);
			return;
		}
		final ScheduleCategory newCategory = (ScheduleCategory) categoriesLB.getSelectedItem().getValue();
		// Names are compared exactly, case included. If the current category is chosen again, the
		// schedule finds itself there and the move is refused.
		final List<ReportSchedule> schedulesInNewCat = ss.getAllSchedules(newCategory.getId());
		for (ReportSchedule rs : schedulesInNewCat) {
			if(rs.getName().equals(schedule.getName())) {
				String msg = "The schedule name '" + rs.getName() + "' already exists in selected category.";
				Messagebox.show(msg, "Schedule Name Duplicate", Messagebox.OK, Messagebox.EXCLAMATION);
				return;
			}
		}

		// The caller reads the chosen category from this attribute after detach.
		self.setAttribute("newCategory", newCategory);
		self.detach();
	}
	
	public void onClick$cancelB(Event ev) throws Exception {
		self.detach();
	}
}
