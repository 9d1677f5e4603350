/*
 * Builds a grid summarising the report schedules passed in through the composer argument map under
 * "schedules". For each schedule it appends one ten-cell row with category, name, enabled flag,
 * four blank cells, last run, next scheduled time and run frequency. Under that row it adds one
 * ten-cell row per target of the schedule, showing decoded inputs, option, format and state. Last
 * run is the latest execution start across all event instances the schedule store holds for the
 * schedule.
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;

public class ScheduleDetail extends SurveyorForwardComposer
{
    private static final long serialVersionUID = 1L;


    /**
     * Body that every schedule row and target row is attached to, in iteration order.
     */
    private Rows rows;

    @Override
    public void doAfterCompose(Component comp) throws Exception
    {
        super.doAfterCompose(comp);
        // Registers the publisher admin privilege check on the window before any schedule data is
        // read.
        ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.PUBLISHER_ADMIN);

        ScheduleStore store = App.getScheduleStore();
        // The cast is unchecked, so the caller must supply a Collection of ReportSchedule; a
        // missing entry makes the for-each throw NullPointerException.
        for (ReportSchedule s : (Collection<ReportSchedule>)arg.get("schedules")) {
            boolean enabled = s.isEnabled();
            // Stays empty when the schedule has no events or none of its instances has started.
            String lastRun = "";
            List<ReportEvent> res = App.getScheduleStore().getReportEvents(s.getId());

            if (!res.isEmpty()) {
                // latest execution start across all event instances of this schedule
                Date lastRunTime = new Date(0);
                DateFormat df = DateFormat.getDateTimeInstance();
                for (ReportEvent re : res)
                {
                    List<ReportEventInstance> reis = re.getInstances();
                    for (ReportEventInstance rei : reis)
                    {
                        if (rei.getExecutionStart() != null)
                        {
                            if (rei.getExecutionStart().after(lastRunTime)) {
                                lastRunTime = rei.getExecutionStart();
                            }
                        }

                    }
                }
                // The epoch start value doubles as a "never ran" marker: if every execution start
                // is null, lastRunTime stays at the epoch, after() is false and the cell stays
                // blank.
                if (lastRunTime.after(new Date(0)))
                    lastRun = df.format(lastRunTime);
            }
            Row row = new Row();
            row.setStyle("text-align: center");
            Label label = new Label(s.getCategory().getName());
            label.setParent(row);
            label = new Label(s.getName());
            label.setParent(row);
            // Renders "true" or "false", whereas target rows show "enabled" or "disabled".
            label = new Label(enabled + "");
            label.setParent(row);
            // These four blank cells line up with the inputs, option, format and state columns
            // that target rows fill.
            label = new Label("");
            label.setParent(row);
            label = new Label("");
            label.setParent(row);
            label = new Label("");
            label.setParent(row);
            label = new Label("");
            label.setParent(row);
            label = new Label(lastRun);
            label.setParent(row);
            // Uses the default locale's date-time style, the same style as the last-run cell.
            label = new Label(DateFormat.getDateTimeInstance().format(s.getNextScheduledTime()));
            label.setParent(row);
            label = new Label(s.getRunFrequency().toString());
            label.setParent(row);
            row.setParent(rows);
            List<ReportTarget> instances = store.getTargets(s);
            // A null target list simply produces no target rows.
            if (instances != null)
            {
                for (ReportTarget rt : instances)
                {

                    Row innerRow = new Row();
                    innerRow.setStyle("text-align: center");
                    label = new Label("");
                    label.setParent(innerRow);
                    label = new Label("");
                    label.setParent(innerRow);
                    label = new Label("");
                    label.setParent(innerRow);
                    try {
                        // Inputs are held URL-encoded, so a stored value such as a+b%3D1 is shown
                        // as "a b=1".
                        label = new Label(URLDecoder.decode(rt.getInputs(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    label.setParent(innerRow);
                    label = new Label(rt.getRepOption().toString());
                    label.setParent(innerRow);
                    label = new Label(rt.getFormat().toString());
                    label.setParent(innerRow);
                    label = new Label(rt.isEnabled() ? "enabled" : "disabled");
                    label.setParent(innerRow);
                    innerRow.setParent(rows);
                    // These three trailing blanks sit under the last run, next time and frequency
                    // columns of the schedule row.
                    label = new Label("");
                    label.setParent(innerRow);
                    label = new Label("");
                    label.setParent(innerRow);
                    label = new Label("");
                    label.setParent(innerRow);
                    innerRow.setParent(rows);

                }

            }
        }


    }


}
