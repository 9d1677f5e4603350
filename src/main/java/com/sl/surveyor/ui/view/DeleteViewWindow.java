/*
 * Composer for a confirmation dialog before deleting a view, titled with the "viewName" argument.
 * It lists the affected schedules as "category/name". The reports-on-disk checkbox is visible only
 * while the delete-schedules box is checked. Yes stores "deleteSchedules" and "deleteOnDisk" as
 * attributes on the component and detaches it, and No detaches without setting them.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.ui.SurveyorForwardComposer;

import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;

public class DeleteViewWindow  extends SurveyorForwardComposer {

	@SuppressWarnings("unchecked")
    @Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		String viewName = (String)arg.get("viewName");
		// The "schedules" argument must be a non-null list, because it is looped over directly. An
		// empty list leaves the list box empty.
		List<ReportSchedule> schedules = (List<ReportSchedule>)arg.get("schedules");

		for(ReportSchedule rs : schedules) {
			Listitem li = new Listitem(rs.getCategory().getName() + "/" + rs.getName());
			li.setParent(schedulesLB);
		}

		deleteScheduleCB.addEventListener("onCheck", new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				if(deleteScheduleCB.isChecked())
					deleteScheduleReportCB.setVisible(true);
				else
					deleteScheduleReportCB.setVisible(false);
			}
		});

		String title = "Delete '" + viewName + "'";
		window.setTitle(title);
		window.setClosable(false);
	}

   public void onClick$yesB(Event ev) throws Exception {
	   // deleteOnDisk is true only when both boxes are checked. Otherwise it is false, even if the
	   // hidden reports box is still checked.
	   self.setAttribute("deleteSchedules", deleteScheduleCB.isChecked());
	   if(deleteScheduleCB.isChecked())
		   self.setAttribute("deleteOnDisk", deleteScheduleReportCB.isChecked());
	   else
		   self.setAttribute("deleteOnDisk", false);
	   self.detach();
   }

   public void onClick$noB(Event ev) throws Exception {
	   self.detach();
   }

	private Checkbox deleteScheduleCB;
	private Checkbox deleteScheduleReportCB;
	private Listbox schedulesLB;
	private static final long serialVersionUID = 1L;
}
