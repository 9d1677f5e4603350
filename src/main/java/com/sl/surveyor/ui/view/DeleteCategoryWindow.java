/*
 * Composer for a confirmation dialog before deleting a category, titled with the "catName"
 * argument. The checkbox for deleting reports on disk is visible only while the delete-schedules
 * box is checked. Yes records the choices as the "deleteSchedules" and "deleteOnDisk" attributes
 * on the component and detaches it. No detaches without setting either attribute.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.ui.SurveyorForwardComposer;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Checkbox;

public class DeleteCategoryWindow  extends SurveyorForwardComposer {

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		String catName = (String)arg.get("catName");

		deleteScheduleCB.addEventListener("onCheck", new EventListener() {

			@Override
			public void onEvent(Event event) throws Exception {
				if(deleteScheduleCB.isChecked())
					deleteScheduleReportCB.setVisible(true);
				else
					deleteScheduleReportCB.setVisible(false);
			}
		});

		String title = "Delete '" + catName + "'";
		window.setTitle(title);
		window.setClosable(false);
	}

   public void onClick$yesB(Event ev) throws Exception {
	   // deleteOnDisk is forced to false when schedules are not being deleted, so a hidden box
	   // that is still checked has no effect.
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
	private static final long serialVersionUID = 1L;
}
