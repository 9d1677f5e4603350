/*
 * Asks whether to save or paste into a view that report schedules refer to. It lists those
 * schedules, shows the caller's message styled by its status, and records the answer as the
 * Boolean "save" attribute before detaching.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.publisher.ManageSchedulesWindow;

import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;

public class SaveReferencedViewWindow extends SurveyorForwardComposer {

    private static final long serialVersionUID = 1L;

    private Listbox schedulesLB;
    private Label msgL;
    private Label questionL;

    @Override
    public void doAfterCompose(Component comp) throws Exception {

        super.doAfterCompose(comp);

        // All inputs come from the window's arg map: the view name, the message, its status,
        // whether a save or a paste caused the prompt, and the referring schedules.
        String viewName = (String) arg.get("viewName");

        String msg = (String) arg.get("msg");

        ManageSchedulesWindow.ValidInputStatus status = (ManageSchedulesWindow.ValidInputStatus) arg.get("status");

        boolean fromSaveAction = (Boolean) arg.get("fromSaveAction");

        List<ReportSchedule> schedules = (List<ReportSchedule>) arg.get("schedules");

        Listitem li;

        for (ReportSchedule rs : schedules) {
            // Each schedule is shown as "category/name", for example "Daily/Summary".
            li = new Listitem(rs.getCategory().getName() + "/" + rs.getName());
            li.setParent(schedulesLB);
        }

        msgL.setValue(msg);
        // Only an error status turns the message red; any other status keeps it plain italic.
        if (status == ManageSchedulesWindow.ValidInputStatus.error)
            msgL.setStyle("color:red;font-style:italic");
        else
            msgL.setStyle("font-style:italic");

        String title = "Save '" + viewName + "'";
        // For a paste the title and question change; a save keeps the wording from the page.
        if (!fromSaveAction) {
            title = "Paste into '" + viewName + "'";
            questionL.setValue("Are you sure you wish to make this change?");
        }
        window.setTitle(title);
        // With closing disabled, the dialog ends through the Yes or No button, so "save" is always
        // set when it detaches.
        window.setClosable(false);
    }

    public void onClick$yesB(Event ev) throws Exception {

        this.self.setAttribute("save", true);
        this.self.detach();
    }

    public void onClick$noB(Event ev) throws Exception {

        this.self.setAttribute("save", false);
        this.self.detach();
    }
}
