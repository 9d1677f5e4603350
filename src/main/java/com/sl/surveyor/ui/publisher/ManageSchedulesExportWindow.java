/*
 * Builds a checkbox tree of schedule categories, each holding its schedules, with both levels
 * sorted case-insensitively by name. A category checkbox sets all of its schedules, and
 * selectAllCB sets every category and schedule. The OK handler gathers the ticked schedule
 * checkboxes and exports them as XML through ScheduleExportImport. It then zips that XML together
 * with version properties, offers the zip as schedules.pkg for download and detaches the window.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipOutputStream;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

public class ManageSchedulesExportWindow extends SurveyorForwardComposer
{
    private static final long serialVersionUID = 1L;

    private Treechildren rootTreeChildren;

    /**
     * Schedule checkboxes per category, shared by the category listeners, select-all and the OK
     * handler; only these boxes decide the export, and the category boxes' own state is ignored.
     */
    Map<ScheduleCategory, Set<Checkbox>> checkboxes = new HashMap<ScheduleCategory, Set<Checkbox>>();
    private Checkbox selectAllCB;
    Map<ScheduleCategory, Checkbox> catCheckboxMap;

    @Override
    public void doAfterCompose(Component comp) throws Exception
    {
        super.doAfterCompose(comp);

        ScheduleStore schedulestore = App.getScheduleStore();

        catCheckboxMap = new HashMap<ScheduleCategory, Checkbox>();
        // A TreeSet with a case-insensitive comparator treats names differing only in case as
        // equal, so only the first such category is kept.
        Collection<ScheduleCategory> sortedCategories = new TreeSet<ScheduleCategory>(new Comparator<ScheduleCategory>()
		{
			public int compare(ScheduleCategory o1, ScheduleCategory o2)
			{
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
        sortedCategories.addAll(schedulestore.getCategories());

        for (ScheduleCategory cat: sortedCategories)
        {
        	Treeitem catTI = new Treeitem();
        	catTI.setValue(cat);
        	catTI.setOpen(false);
        	catTI.setParent(rootTreeChildren);

			Treerow catTR = new Treerow();
			catTR.setParent(catTI);

			Treecell catTCell = new Treecell();
			catTCell.setParent(catTR);

        	Checkbox catCB = new Checkbox(cat.getName());
        	catCB.setParent(catTCell);

        	catCheckboxMap.put(cat, catCB);

        	catCB.addEventListener(Events.ON_CHECK, new EventListener() {

				public void onEvent(Event event) throws UiException {
					CheckEvent ce =  (CheckEvent) event;
					// Walks from the checkbox up through Treecell, Treerow and Treeitem to reach
					// the category value; this depends on the nesting built here.
					for (Checkbox cb : checkboxes.get(((Treeitem) (event.getTarget().getParent().getParent().getParent())).getValue())) {
						cb.setChecked(ce.isChecked());
					}
				}
        	});
        	// Registered before the schedules are added, because the loop below adds to this set.
        	checkboxes.put(cat, new HashSet<Checkbox>());

        	Treechildren catTC = new Treechildren();
        	catTC.setParent(catTI);

			// The same case-insensitive rule applies, so schedules in one category whose names
			// differ only in case collapse to one.
			Collection<ReportSchedule> catSchedules = new TreeSet<ReportSchedule>(new Comparator<ReportSchedule>() {
				public int compare(ReportSchedule v1, ReportSchedule v2)
				{
					return (v1.getName().compareToIgnoreCase(v2.getName()));
				}
			});

			ScheduleCategory category = (ScheduleCategory)catTI.getValue();
			catSchedules.addAll(schedulestore.getAllSchedules(category.getId()));

			for (ReportSchedule schedule : catSchedules) {
				Treeitem scheduleTI = new Treeitem();
				scheduleTI.setValue(schedule);
				scheduleTI.setParent(catTC);

				Treerow scheduleTR = new Treerow();
				scheduleTR.setParent(scheduleTI);

				Treecell scheduleTCell = new Treecell();
				scheduleTCell.setParent(scheduleTR);

				Checkbox scheduleCB = new Checkbox(schedule.getName());
				scheduleCB.setParent(scheduleTCell);
				// Lets the OK handler get the schedule back from the checkbox.
				scheduleCB.setAttribute("schedule", schedule);
				checkboxes.get(cat).add(scheduleCB);
			}
        }

        selectAllCB.addEventListener(Events.ON_CHECK, new EventListener() {
            public void onEvent(Event event)
            {
                CheckEvent ce = (CheckEvent)event;
                for (ScheduleCategory cat : catCheckboxMap.keySet()) {
                    Checkbox cb = catCheckboxMap.get(cat);
                    cb.setChecked(ce.isChecked());
                    for (Checkbox scb : checkboxes.get(cat)) {
                        scb.setChecked(ce.isChecked());
                    }
                }
            }
        });
    }

    public void onClick$cancelB(Event e) {
        self.detach();
    }

    public void onClick$okB(Event e) throws IOException, InterruptedException
    {
    	List<ReportSchedule> selectedScheds = new ArrayList<ReportSchedule>();
    	ScheduleStore ss = App.getScheduleStore();
		// HashMap iteration order, so selected schedules are not grouped in the displayed category
		// order.
		for (ScheduleCategory cat : checkboxes.keySet()) {
			for (Checkbox scheduleCB: checkboxes.get(cat)) {
				if (scheduleCB.isChecked()) {
					ReportSchedule rs = (ReportSchedule)scheduleCB.getAttributes().get("schedule");
					selectedScheds.add(rs);
				}
			}
		}
		if (selectedScheds.isEmpty()) {
            Messagebox.show("Select at least one schedule for export.", "Export schedules", Messagebox.OK, Messagebox.ERROR);
			return;
		}

        ScheduleExportImport exporter = new ScheduleExportImport();
        StringWriter schedulesOut = new StringWriter();
        exporter.exportSelectedSchedules(ss, selectedScheds, schedulesOut);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bout);
        // The package holds two entries, the schedules XML encoded as UTF-8 and the version
        // properties.
        FileUtils.addZipEntry(out, "schedules.xml", schedulesOut.toString().getBytes("UTF-8"));
        FileUtils.addZipEntry(out, "version.properties", CurrentVersion.getVersioning());
        // Closing finishes the zip, and it must happen before the bytes are read from bout.
        out.close();

        InputStream inputstream = new ByteArrayInputStream(bout.toByteArray());
        Filedownload.save(inputstream, "application/zip", "schedules.pkg");

        self.detach();
    }
}
