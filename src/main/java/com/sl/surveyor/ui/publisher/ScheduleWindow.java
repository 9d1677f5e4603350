/*
 * A ZK composer for a dialog that creates, edits or previews a report schedule. doAfterCompose
 * reads the "mode" argument ("preview", "edit", and any other value is handled as a new schedule),
 * fills the listboxes and preselects frequency, start time and retention, either from the passed
 * schedule or from the App config defaults. When OK is clicked, onClick$okB validates the input
 * and calls setNewValues to copy the widget state into a ReportSchedule. It then stores the result
 * as the window attribute "schedule" and detaches the window. The fields s, vi, newVi,
 * publisherCatName and mode are set during composition and read again when the form is saved.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.StringUtils;

import java.text.ChoiceFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class ScheduleWindow extends SurveyorForwardComposer {
    
    private static final long serialVersionUID = 1L;
    
	private Label titleLBL;
	private Label surveyorCatNameL, surveyorViewNameL;
	private Row publisherCatNameRow, publisherViewNameRow;
	private Textbox publisherCatNameTB, publisherViewNameTB, descriptionTB, titleTemplateTB, emailDestinationTB ;
	private Listbox titleParamLB, dayOfWeekLB, dayOfMonthLB,dayOfMonth2LB, quarterMonthsLB, startHourLB, startMinLB , persistanceLB, persistanceUnitsLB ;
	private Listbox surveyorCatLB, surveyorViewLB, publisherCatNameLB, hourOfdayLB,   minuteLB;
	private Radiogroup frequencyRG ;
	private Radiogroup genenrateRG;
	private Radio minuteR,hourlyR , dailyR, weeklyR,  monthlyR,  quarterlyR ; 
	private Radio generateR, notGenerateR;
	private Button okB;
	private Checkbox sunCB, monCB, tueCB, wedCB, thuCB, friCB, satCB, persistanceDiskCB, emailSummaryCB;
	private Image setViewI, emailSummaryI;
	private Hbox labelHB;
	
	/**
	 * Schedule passed in as arg "schedule". It is read in edit mode and updated in place by
	 * setNewValues.
	 */
	private ReportSchedule s;
	/**
	 * Surveyor view the schedule will run. It is set from arg "view" in preview mode, from the
	 * view store in edit mode, and by onSelect$surveyorViewLB otherwise. setNewValues takes its id
	 * outside edit mode.
	 */
	private ViewInfo vi;	
	/**
	 * Non-null only after the reassign dialog returns a view. In edit mode this is what makes
	 * setNewValues replace the view id.
	 */
	private ViewInfo newVi = null;	
	/**
	 * Name of the destination schedule category. setNewValues looks it up in the ScheduleStore, so
	 * it must be filled before that call.
	 */
	private String publisherCatName="";
	/**
	 * Compared by equals in every branch, so a null mode fails on the first comparison.
	 */
	private String mode;
    Config config;
    
	/**
	 * Checkboxes in Sunday-to-Saturday order, so position i matches day number i+1 as used by
	 * checkDay and addRunday. It is filled during composition, before checkDaysForDailyRunFreq can
	 * loop over it.
	 */
	ArrayList<Checkbox> daysCBs = new ArrayList<Checkbox>();
	/**
	 * Order matters here. Widgets are configured per mode first, then the listboxes are populated,
	 * and only then are selections made, because every preselection is an index into items added
	 * by the populate methods.
	 */
	@SuppressWarnings("unchecked")
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		// Adds a privilege check to the window that requires PUBLISHER_ADMIN.
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.PUBLISHER_ADMIN);
		s = (ReportSchedule)arg.get("schedule");
        config = App.getConfig();
		
		// determine mode
		mode = (String)arg.get("mode");
		
		String reportTitle = "";
		
		// In preview mode the surveyor view arrives fixed in arg "view", so only the destination
		// category, name and template are chosen here.
		if (mode.equals("preview")) {
			// if preview, surveyor category and view need not be set
			surveyorCatLB.setVisible(false);			
			surveyorViewLB.setVisible(false);	
			setViewI.setVisible(false);
			vi = (ViewInfo)arg.get("view");
			String surveyorCatName = vi.getCategory().getName();
			surveyorCatNameL.setValue(surveyorCatName);
			surveyorViewNameL.setValue(vi.getName());		
			
			// populate publisher category
			publisherCatNameLB.setVisible(true);
			// The category is chosen in order of preference: the one named by scheduleCatName,
			// else the one named like the surveyor category, else the first. For example, with
			// catList [A, B], no scheduleCatName and surveyor category "B", item B is selected.
			if (arg.get("catList") != null) {
                String scheduleCatName = (String)arg.get("scheduleCatName");
				List<String> catList = (List<String>)arg.get("catList");
				for (String catName : catList ){
					Listitem li = new Listitem(catName, catName);
					li.setParent(publisherCatNameLB);
					if (scheduleCatName != null) {
    					if (catName.equals(scheduleCatName)) {
    						publisherCatNameLB.setSelectedItem(li);
    					}
					}
					else if (catName.equals(surveyorCatName) ) { 
						publisherCatNameLB.setSelectedItem(li);
					}
				}
				if (publisherCatNameLB.getSelectedIndex() == -1 && publisherCatNameLB.getItemCount()>0) {
					publisherCatNameLB.setSelectedIndex(0);
				}
			}
			// Hiding the text box makes onClick$okB take the category from the listbox, because
			// that method checks the text box's visibility first.
			publisherCatNameTB.setVisible(false);				
			
			// default publisher view name
			publisherViewNameTB.setText(vi.getName());
			
			// default template
			titleTemplateTB.setText("$name");
			
		}else if (mode.equals("edit")) {
			// initialize the window
			((Window) self).setTitle("Edit Schedule: " + s.getCategory().getName() + "/" + s.getName() );
			
			// figure out report title from template
			reportTitle = getReportTitle(s);
			
			// hide surveyor view selection box
			surveyorCatLB.setVisible(false);			
			surveyorViewLB.setVisible(false);

			// set surveyor category data
			setViewI.setClass("link");
			// Opens reassign_view.zul modally with the schedule. Unless the dialog reports it was
			// cancelled, the chosen view goes into newVi and the labels. Nothing is saved until
			// OK, when setNewValues applies newVi.
			setViewI.addEventListener("onClick", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					Map<String, Object> args = new HashMap<String, Object>(1);
	        		args.put("schedule", s);
					Window w = (Window) Executions.createComponents("reassign_view.zul", null, args);
					w.setPage(self.getPage());
					ZKUtils.doModal(w);
                    if (!ZKUtils.isCancelled(w, "view")) {
                        newVi = (ViewInfo)w.getAttributes().get("view");
                        surveyorCatNameL.setValue(newVi.getCategory().getName());
                        surveyorViewNameL.setValue(newVi.getName());
					}
				}
			});
			// A permanently disabled schedule has no view to look up, so vi is left unset and the
			// labels show a red "Not Set".
			if (s.isPermanentlyDisabled()) {
				surveyorCatNameL.setValue("Not Set");
				surveyorCatNameL.setStyle("color:red; font-style:italic");
				surveyorViewNameL.setValue("Not Set");
				surveyorViewNameL.setStyle("color:red; font-style:italic");
				setViewI.setTooltiptext("Click to set the view");
			} else {
    			vi = App.getViews().getViewWithCategory(s.getViewId());
    			surveyorCatNameL.setValue(vi.getCategory().getName());
    			surveyorViewNameL.setValue(vi.getName());
    			setViewI.setTooltiptext("Click to assign to other view");
			}
			// remove publisher category and view rows
			publisherCatNameRow.setParent(null);
			publisherViewNameRow.setParent(null); 
			// set category text box to the schedule's current category
			publisherCatNameTB.setText(s.getCategory().getName());
			publisherCatNameTB.setVisible(false);
			publisherCatNameLB.setVisible(false);
			
			// set view name
			publisherViewNameTB.setText(s.getName());
			publisherViewNameTB.setVisible(false);
			
			// report-schedule specific information
			descriptionTB.setText(s.getDescription());
			titleTemplateTB.setText(s.getTitleTemplate());
		}else {
			// new report-schedule
			// hide surveyor category and view name labels
			surveyorCatNameL.setVisible(false);
			surveyorViewNameL.setVisible(false);
			setViewI.setVisible(false);
			
			// publisher category selection
			if (arg.get("catName") != null && arg.get("catList") == null) {
				String catName = (String)arg.get("catName");
				publisherCatNameTB.setText(catName);
				publisherCatNameLB.setVisible(false);
				publisherCatNameTB.setDisabled(true);
			} else if (arg.get("catList") != null) {
				publisherCatNameTB.setVisible(false);
				List<String> catList = (List<String>)arg.get("catList");
				for (String catName :catList ){
					publisherCatNameLB.appendItem(catName, catName);
				}	
				if (publisherCatNameLB.getSelectedIndex() == -1 && publisherCatNameLB.getItemCount()>0) {
					publisherCatNameLB.setSelectedIndex(0);
				}
			}
			
			// default title template
			titleTemplateTB.setText("$name");
			
			// set surveyor system category and views
			if (publisherCatNameTB.isVisible()) {
				publisherCatName = publisherCatNameTB.getValue();
			}
			// This fires onSelect on surveyorCatLB, which fills the views, sets vi, rebuilds the
			// title parameters and defaults the schedule name.
			populateSurveyorCategories(publisherCatName);
		}
		
		// set report-schedule title
		titleLBL.setValue(reportTitle);
		
		// populate surveyor parameters for this view
		if (mode.equals("edit")) {
			// if editing the report-schedule, retrieve view inputs from report-target
			List<ReportTarget> targets = App.getScheduleStore().getTargets(s);
			// Only the first target's inputs are used. With no targets, the parameter list gets no
			// $inputs entries.
			if (!targets.isEmpty()) {
				String inputStr = targets.get(0).getInputs();
				buildListUsingInputs(inputStr);
			} 			
		} else if (mode.equals("preview")) {
			// if preview, retrieve the inputs from the preview url
			String inputStr = (String)arg.get("inputs");
			// The inputs string must be non-null, because buildListUsingInputs calls length() on
			// it.
			buildListUsingInputs(inputStr);
		} 
		populateMinuteLB();
		populateHourOfDayLB();
		populateDayOfWeekLB();
		
		// cf contains the ordinal suffixes for day numbers
		ChoiceFormat  cf = populateDayOfMonthLB();		
		populateDayOfMonth2LB(cf);
		populateQuarterMonthsLB();
		
		
		// This must stay in Sunday-to-Saturday order. addRunday writes days in this order, and
		// checkDaysForDailyRunFreq relies on the list being filled before it runs below.
		daysCBs.add(sunCB);
		daysCBs.add(monCB);
		daysCBs.add(tueCB);
		daysCBs.add(wedCB);
		daysCBs.add(thuCB);
		daysCBs.add(friCB);
		daysCBs.add(satCB);
		
		// set frequency values, if edit mode is on
		if (mode.equals("edit")) {
			if (s.getRunFrequency() == ReportSchedule.RunFrequency.minutes){
				minuteR.setChecked(true);
				// Integer.valueOf throws NumberFormatException if the stored run day is not
				// numeric.
				checkMinuteForMinute(Integer.valueOf(s.getRunDay()));
				
			}else if (s.getRunFrequency() == ReportSchedule.RunFrequency.hourly){
				hourlyR.setChecked(true);
				checkHourForHourly(Integer.valueOf(s.getRunDay()));
			}else if (s.getRunFrequency() == ReportSchedule.RunFrequency.daily){
				dailyR.setChecked(true);
				checkDaysForDailyRunFreq(s.getRunDay());
			}else if (s.getRunFrequency() == ReportSchedule.RunFrequency.weekly){
				weeklyR.setChecked(true);
				dayOfWeekLB.setSelectedIndex(Integer.valueOf(s.getRunDay())-1);
			}else if (s.getRunFrequency() == ReportSchedule.RunFrequency.monthly){
				monthlyR.setChecked(true);
				if (s.getRunDay().equals("1")) {
					dayOfMonthLB.setSelectedIndex(0);
				} else if (s.getRunDay().equals("last")) {
					dayOfMonthLB.setSelectedIndex(1);
				} else {
					// For days 2 to 31 the index equals the day, because index 0 is "first" and
					// index 1 is "last". For example, "15" selects index 15, "15th".
					dayOfMonthLB.setSelectedIndex(Integer.valueOf(s.getRunDay()));
				}				
			}else if (s.getRunFrequency() == ReportSchedule.RunFrequency.quarterly){
				quarterlyR.setChecked(true);
				// For example, "last,2" selects "last" in dayOfMonth2LB and quarter index 1, the
				// second month of each quarter.
				String[] dayAndMonths = s.getRunDay().split(",");
				String dayQuarterly = dayAndMonths[0];
				String monthsQuarterly = dayAndMonths[1];
				if (dayQuarterly.equals("1")){
					dayOfMonth2LB.setSelectedIndex(0);
				} else if (dayQuarterly.equals("last")){
					dayOfMonth2LB.setSelectedIndex(1);
				} else {
					dayOfMonth2LB.setSelectedIndex(Integer.valueOf(dayQuarterly));
				}
				
				quarterMonthsLB.setSelectedIndex(Integer.valueOf(monthsQuarterly)-1);
			}
		}
		//putting in the settings if edit mode is not on
		else {
            // The same encodings as the edit branch, read from the configured export defaults.
            if (config .getPublisherExportRunFreq().equals(ReportSchedule.RunFrequency.minutes.toString())){
                minuteR.setChecked(true);
                checkMinuteForMinute(Integer.valueOf(config .getPublisherExportRunWhen()));
                
            }else if (config .getPublisherExportRunFreq().equals(ReportSchedule.RunFrequency.hourly.toString())){
                hourlyR.setChecked(true);
                checkHourForHourly(Integer.valueOf(config.getPublisherExportRunWhen()));
            }else if (config .getPublisherExportRunFreq().equals(ReportSchedule.RunFrequency.daily.toString())){
                dailyR.setChecked(true);
                checkDaysForDailyRunFreq(config.getPublisherExportRunWhen());
            }else if (config .getPublisherExportRunFreq().equals(ReportSchedule.RunFrequency.weekly.toString())){
                weeklyR.setChecked(true);
                dayOfWeekLB.setSelectedIndex(Integer.valueOf(config.getPublisherExportRunWhen())-1);
            }else if (config.getPublisherExportRunFreq().equals(ReportSchedule.RunFrequency.monthly.toString())){
                monthlyR.setChecked(true);
                String runWhen = config .getPublisherExportRunWhen();
                if (runWhen.equals("1")) {
                    dayOfMonthLB.setSelectedIndex(0);
                } else if (runWhen.equals("last")) {
                    dayOfMonthLB.setSelectedIndex(1);
                } else {
                    dayOfMonthLB.setSelectedIndex(Integer.valueOf(runWhen));
                }               
            }else if (config .getPublisherExportRunFreq().equals(ReportSchedule.RunFrequency.quarterly.toString())){
                quarterlyR.setChecked(true);
                String runWhen = config .getPublisherExportRunWhen();
                String [] runArray = runWhen.split(","); //runArray[0] contains "1" or "last" or a value between 1 and 31...
                if (runArray[0].equals("1")){
                    dayOfMonth2LB.setSelectedIndex(0);
                } else if(runArray[0].equals("last")){
                    dayOfMonth2LB.setSelectedIndex(1);
                } else {
                    dayOfMonth2LB.setSelectedIndex(Integer.valueOf(runArray[0]));
                }
                quarterMonthsLB.setSelectedIndex(Integer.valueOf(runArray[1])-1);
            }
        }
		
		populateStartHourLB();
		populateStartMinLB();
		// Index equals the hour value, so 5 is 5 AM. The minute defaults to 00. Edit mode or
		// config then overwrite both below.
		startHourLB.setSelectedIndex(5);
		startMinLB.setSelectedIndex(0);
		
		populatePersistanceLB();
         // Index 1 is a retention count of 2.
         persistanceLB.setSelectedIndex(1);

		// The items of persistanceUnitsLB are not added here. The config branch below maps "days"
		// to index 0 and "months" to index 2, so index 1 is the unit between them.
		persistanceUnitsLB.setSelectedIndex(1);
		
		generateR.setChecked(true);
		
		if (mode.equals("edit")) {
			// Hour and minute indexes equal their values, because the items were added in order
			// from 0.
			startHourLB.setSelectedIndex(Integer.valueOf(s.getRunTimeHour()));
			startMinLB.setSelectedIndex(Integer.valueOf(s.getRunTimeMin()));
			// -1 means "Never delete", which is index 9. Otherwise a count N is at index N-1, so
			// maxAge 3 selects "3". Only counts 1 to 9 have items.
			if (s.getMaxAge() == -1) {
				persistanceLB.setSelectedIndex(9);
			}else {
				persistanceLB.setSelectedIndex(s.getMaxAge()-1);
			}
            // Relies on the unit listbox items being in the same order as the MaxAgeUnit
            // constants.
            persistanceUnitsLB.setSelectedIndex(s.getMaxAgeUnits().ordinal());
            
			persistanceDiskCB.setChecked(s.deleteOnDisk());
			if (s.isEnabled()) {
				generateR.setChecked(true);
			}
			else {
				notGenerateR.setChecked(true);
			}
			if (s.emailSummary()) {
				emailSummaryCB.setChecked(true);
			}
			else {
				emailSummaryCB.setChecked(false);
			}
			emailDestinationTB.setValue(s.getEmailDestination());
			// Relabels OK as Update so it is clear the existing schedule is changed rather than a
			// new one created.
			okB.setLabel("Update");
		} else {
            // A configured run time "14:30" selects hour index 14 (2 PM) and minute 30. Without a
            // colon, the whole value is the hour and the minute is 00.
            String runTime = config.getPublisherExportRunTime();
            if (runTime.contains(":")) {
                int index = runTime.indexOf(':');
                startHourLB.setSelectedIndex(Integer.valueOf(runTime.substring(0, index)));
                startMinLB.setSelectedIndex(Integer.valueOf(runTime.substring(index + 1)));
            }
            else {
                startHourLB.setSelectedIndex(Integer.valueOf(runTime.trim()));
                startMinLB.setSelectedIndex(0);
            }
            int maxAge = config.getPublisherExportPersist();
            if (maxAge == -1){
                // The last item is "Never delete", index 9.
                persistanceLB.setSelectedIndex(persistanceLB.getItemCount()-1);
            }else {
                persistanceLB.setSelectedIndex(maxAge-1);
            }
            String maxUnit = config.getPublisherExportPersistunits();
            if (maxUnit.equals("days")) {
                persistanceUnitsLB.setSelectedIndex(0);
            }
            else if (maxUnit.equals("months")) {
                persistanceUnitsLB.setSelectedIndex(2);
            }

            else {
                persistanceUnitsLB.setSelectedIndex(1);
            }
            // Boolean.valueOf is true only for "true" in any letter case, so any other value
            // leaves the box unchecked.
            persistanceDiskCB.setChecked(Boolean.valueOf(config.getPublisherExportPersistDeteteOnDisk()));
            emailSummaryCB.setChecked(false);
        }
        
        // Builds the hover text for the email-summary info image. The popup is parented to labelHB
        // so it belongs to the page.
        Popup popup = new Popup();
		String html="When all instances are complete, a summary email will be sent to the specified email address(es)";		
		popup.setWidth("400px");
		popup.setStyle("background-color:lightyellow");
		Html infoHtml = new Html(html);
		infoHtml.setParent(popup);
		popup.setParent(labelHB);		
		emailSummaryI.setTooltip(popup);	
		// The rule depends on the summary checkbox. When it is checked, a destination is required
		// and must pass StringUtils.isEmail. When it is unchecked, an empty value is allowed but a
		// non-empty one must still pass isEmail.
		emailDestinationTB.setConstraint(new Constraint() {

			@Override
			public void validate(Component comp, Object value)
					throws WrongValueException {
				if (emailSummaryCB.isChecked()) {
					if (StringUtils.isEmpty((String)value)) {
						throw new WrongValueException(emailDestinationTB, "E-mail destination is empty. Please specify valid e-mail address.");						
					}
					else if (!StringUtils.isEmail((String)value)) {
						throw new WrongValueException(emailDestinationTB, "E-mail destination is not valid. Please specify valid e-mail address.");
					}	
				} else {
					if (!StringUtils.isEmpty((String)value) && !StringUtils.isEmail((String)value)) {
						throw new WrongValueException(emailDestinationTB, "E-mail destination is not valid. Please specify valid e-mail address.");
					}
				}
			}
			
		});
	}
	
    /**
     * Maps a minute step to minuteLB's two items: 15 selects index 1, and 5 or any other value
     * selects index 0.
     */
    private void checkMinuteForMinute(Integer minute) {
		if(null== minute || minute==5){
			minuteLB.setSelectedIndex(0);
		}else if(minute==15){
			minuteLB.setSelectedIndex(1);
		}else {
			// unsupported value, fall back to the first entry
			minuteLB.setSelectedIndex(0);
		}
	}
	/**
	 * Maps an hour step to hourOfdayLB's items [1,2,3,4,6,8,12]. Steps 1-4 map to step-1, so 3
	 * selects index 2. 6, 8 and 12 map to indexes 4, 5 and 6. Other values, such as 5, fall back
	 * to index 0.
	 */
	private void checkHourForHourly(Integer everyHour) {
		if(everyHour==null){
			hourOfdayLB.setSelectedIndex(0);
		}else if (everyHour<5) {
			hourOfdayLB.setSelectedIndex(everyHour - 1);
		} else if (everyHour == 6) {
			hourOfdayLB.setSelectedIndex(4);
		} else if (everyHour == 8) {
			hourOfdayLB.setSelectedIndex(5);
		} else if (everyHour == 12) {
			hourOfdayLB.setSelectedIndex(6);
		} else {
			hourOfdayLB.setSelectedIndex(0);
		}
	}

	

	/**
	 * Splits a query string such as "region=east&summary-type=x" on "&" and "=" and appends one
	 * item per key. Here that gives value "$inputs.region", and "$inputs.summary-type" labelled
	 * "$inputs.point-size". Keys starting with "group-filter" or "summary-type@" are skipped.
	 * Items are appended without clearing earlier ones. An empty string adds nothing.
	 */
	private void buildListUsingInputs(String inputStr) {
		if (inputStr.length()>0) {
			String[] inputArray = inputStr.split("&");
			for (int i=0; i<inputArray.length; i++) {
				String[] thisInput = inputArray[i].split("=");
				if (!thisInput[0].startsWith("group-filter") && !thisInput[0].startsWith("summary-type@") ) {
					String paramStr = "$inputs." + thisInput[0];
					String displayLabel = paramStr;
					if (paramStr.startsWith("$inputs.summary-type"))
					{
						displayLabel = paramStr.replace("summary-type", "point-size");
					}
					titleParamLB.appendItem(displayLabel, paramStr);
				}
			}
		}
	}

	/**
	 * An empty or null string checks every day, which mirrors setNewValues writing "" when all
	 * days are checked. Otherwise "2,4" checks Monday and Wednesday, and unknown tokens are
	 * ignored by checkDay.
	 */
	private void checkDaysForDailyRunFreq(String days) {
		if (days == null || days.length() < 1) {
			// check all the days if the string is empty
			for (Checkbox cb : daysCBs) {
				cb.setChecked(true);
			}
		} else {
			String[] daysArray = days.split(",");
			for (String s : daysArray) {
				checkDay(s);
			}
		}
	}

	/**
	 * Adds counts 1 to 9 at indexes 0-8, with "Never delete" (value "-1") last at index 9.
	 * setNewValues parses the selected value into maxAge.
	 */
	private void populatePersistanceLB() {
		for (int i = 1; i < 10; i++) {
			persistanceLB.appendItem(i + "", i + "");
		}
		persistanceLB.appendItem("Never delete", "-1");
	}

	/**
	 * Labels are zero-padded but values are not. For example, index 5 shows "05" with value "5".
	 * The index equals the minute, which setNewValues writes into the run time.
	 */
	private void populateStartMinLB() {
		for (int i = 0; i < 60; i++) {
			if (i < 10) {
				startMinLB.appendItem("0" + i, i + "");
			} else {
				startMinLB.appendItem(i + "", i + "");
			}
		}
	}

	/**
	 * 12-hour labels with 24-hour values: 0 is "12 AM", 12 is "12 PM" and 13 is "1 PM". The index
	 * equals the hour.
	 */
	private void populateStartHourLB() {
		for (int i = 0; i < 24; i++) {
			if (i == 0) {
				startHourLB.appendItem("12 AM ", i + "");
			} else if (i < 12) {
				startHourLB.appendItem(i + " AM ", i + "");
			} else if (i == 12) {
				startHourLB.appendItem(i + " PM ", i + "");
			} else {
				startHourLB.appendItem(i % 12 + " PM ", i + "");
			}
		}
	}

	/**
	 * Month names come from the default locale's short months. Each item lists the months at the
	 * same position in every quarter, with values "1" to "3". Restoring selects value minus 1.
	 */
	private void populateQuarterMonthsLB() {
		String[] months = new SimpleDateFormat().getDateFormatSymbols()
				.getShortMonths();
		String firstQuarter = months[0] + "," + months[3] + "," + months[6]
				+ "," + months[9];
		String secondQuarter = months[1] + "," + months[4] + "," + months[7]
				+ "," + months[10];
		String thirdQuarter = months[2] + "," + months[5] + "," + months[8]
				+ "," + months[11];
		quarterMonthsLB.appendItem(firstQuarter, "1");
		quarterMonthsLB.appendItem(secondQuarter, "2");
		quarterMonthsLB.appendItem(thirdQuarter, "3");
		quarterMonthsLB.setSelectedIndex(0);
	}

	/**
	 * Uses the same layout as dayOfMonthLB: index 0 "first" (value "1"), index 1 "last", then
	 * index k for day k. For example, 22 uses digit 2 and gets "22nd", and 12 is forced to 0 and
	 * gets "12th".
	 */
	private void populateDayOfMonth2LB(ChoiceFormat cf) {
		dayOfMonth2LB.setHflex("true");
		dayOfMonth2LB.appendItem("first", "1");
		dayOfMonth2LB.appendItem("last", "last");
		for (int i = 2; i <= 31; i++) {
			// 11th-13th take "th", otherwise the suffix follows the last digit
			dayOfMonth2LB.appendItem(i + cf.format(i >= 11 && i <= 13 ? 0 : i % 10), i + "");
		}
		dayOfMonth2LB.setSelectedIndex(0);
	}

	/**
	 * ChoiceFormat picks the string for the largest limit not above the number. So 1 gives "st", 3
	 * gives "rd", and digits 5-9 fall into the last range, "th". The formatter is returned so
	 * populateDayOfMonth2LB can reuse it.
	 */
	private ChoiceFormat populateDayOfMonthLB() {
		dayOfMonthLB.setHflex("true");
        dayOfMonthLB.appendItem("first", "1");
		dayOfMonthLB.appendItem("last", "last");

		ChoiceFormat cf = new ChoiceFormat(new double[] { 0, 1, 2, 3, 4 },
				new String[] { "th", "st", "nd", "rd", "th" });
		for (int i = 2; i <= 31; i++) {
			// 11th-13th take "th", otherwise the suffix follows the last digit
			dayOfMonthLB.appendItem(i + cf.format(i >= 11 && i <= 13 ? 0 : i % 10), i + "");
		}
		dayOfMonthLB.setSelectedIndex(0);
		return cf;
	}
	
	

	/**
	 * getWeekdays leaves index 0 empty and numbers days like Calendar, with Sunday as 1. Starting
	 * at 1 gives values "1"-"7" at indexes 0-6, which weekly restore uses as value - 1.
	 */
	private void populateDayOfWeekLB() {
		dayOfWeekLB.setHflex("true");
		String[] weekdays = new SimpleDateFormat().getDateFormatSymbols()
				.getWeekdays();
		for (int i = 1; i < weekdays.length; i++) {
			dayOfWeekLB.appendItem(weekdays[i], i + "");
		}
		dayOfWeekLB.setSelectedIndex(0);
	}

	private void populateMinuteLB() {
		minuteLB.setHflex("true");
		minuteLB.appendItem("5", "5");
		minuteLB.appendItem("15", "15");
		minuteLB.setSelectedIndex(0);
	}

	/**
	 * Only these step values exist, so the index mapping in checkHourForHourly must change with
	 * this list.
	 */
	private void populateHourOfDayLB() {
		hourOfdayLB.setHflex("true");
		hourOfdayLB.appendItem("1", "1");
		hourOfdayLB.appendItem("2", "2");
		hourOfdayLB.appendItem("3", "3");
		hourOfdayLB.appendItem("4", "4");
		hourOfdayLB.appendItem("6", "6");
		hourOfdayLB.appendItem("8", "8");
		hourOfdayLB.appendItem("12","12");
		hourOfdayLB.setSelectedIndex(0);
	}

	/**
	 * Lists only categories that have enabled views, sorted case-insensitively. Names differing
	 * only in case share one entry, and the later category replaces the earlier. The exact-name
	 * match is preselected, else the first item. Sending onSelect calls onSelect$surveyorCatLB
	 * synchronously so the views fill at once.
	 */
	@SuppressWarnings("unchecked")
	private void populateSurveyorCategories(String publisherCatName)
			throws InterruptedException {
		ViewStore vs = App.getViews();
		Map<String, ViewCategory> sortedVisibleCategories = new TreeMap<String, ViewCategory>( String.CASE_INSENSITIVE_ORDER );
		for (ViewCategory vc : vs.getCategories()) {
			if (vc.hasEnabledViews()) {
				sortedVisibleCategories.put(vc.getName(), vc);
			}
		}
		for (Map.Entry<String, ViewCategory> entry : sortedVisibleCategories.entrySet()) {
			Listitem li = new Listitem(entry.getKey(),entry.getValue());
			li.setParent(surveyorCatLB);
			// select the chosen category
            if (entry.getKey().equals(publisherCatName)) {
				li.setSelected(true);
			}
		}
		if (surveyorCatLB.getItemCount()>0 && surveyorCatLB.getSelectedIndex()== -1) {
			surveyorCatLB.setSelectedIndex(0);
		}
		Events.sendEvent("onSelect",surveyorCatLB, null);
		
	}

	/**
	 * Choosing a view updates vi, rebuilds the $inputs title parameters from its required
	 * properties, and overwrites the schedule name with the view name.
	 */
	public void onSelect$surveyorViewLB(Event ev) {
		if (surveyorViewLB.getSelectedIndex() > -1) {
			vi = (ViewInfo) surveyorViewLB.getSelectedItem().getValue();
			resetTitleParamLBUsingRuntimeProps();
            publisherViewNameTB.setValue(vi.getName());
		}
	}
	/**
	 * Refills the view list for the newly selected category, which in turn selects its first view.
	 */
	public void onSelect$surveyorCatLB(Event ev) {
		ViewCategory vc = (ViewCategory) surveyorCatLB.getSelectedItem()
				.getValue();
		populateViews(vc);
	}

	public void onClick$leftArrowBTN(Event ev) {
		if (titleParamLB.getSelectedItem() != null) {
			// A space is added as a separator unless the template already ends in "/" or a space,
			// so "$name" becomes "$name $inputs.region". The item's value is what gets appended.
			if (titleTemplateTB.getValue().endsWith("/") || titleTemplateTB.getValue().endsWith(" ")) {
				titleTemplateTB.setText(titleTemplateTB.getValue() + titleParamLB.getSelectedItem().getValue());				
			}
			else {
				titleTemplateTB.setText(titleTemplateTB.getValue() + " " + titleParamLB.getSelectedItem().getValue());
			}
		}
	}

	/**
	 * Closes without setting the "schedule" attribute, so the caller receives no schedule.
	 */
	public void onClick$cancelB(Event ev) {
		self.detach();
	}
	/**
	 * In edit mode the passed schedule is updated in place. In every other mode the input is
	 * validated and a new ReportSchedule is built. Each early return or WrongValueException leaves
	 * the window open. Only the final detach closes it.
	 */
	@SuppressWarnings("unchecked")
	public void onClick$okB(Event ev) throws Exception {
		if (mode.equals("edit")) {
			publisherCatName = publisherCatNameTB.getValue();
			setNewValues(s);
			
			self.setAttribute("schedule", s);
		} else {
			if (mode.equals("new")) {
				// make sure surveyor category and views for new report-schedule is set.
				try {
					// Applies only in "new" mode, where the surveyor category and view come from
					// the listboxes. The WrongValueException thrown inside the try is caught and
					// wrapped again.
					if (surveyorCatLB.getSelectedItem() == null ) {
						throw new WrongValueException(surveyorCatLB,"You need to select Surveyor Category.");						
					} else if (surveyorViewLB.getSelectedItem() == null) {
						throw new WrongValueException(surveyorViewLB,"You need to select Surveyor View.");						
					}
				} catch (Exception e) {
					throw new WrongValueException(e);
				}	
			}
			// validate the schedule name
			String schedName = publisherViewNameTB.getValue();
			// Rejects empty names and any name containing '/', '\\' or "..". For example, "a/b"
			// and "x..y" are refused.
			if (schedName.length() == 0) {
				throw new WrongValueException(publisherViewNameTB, "Schedule name cannot be empty.");
			} else if (schedName.contains("\\") || schedName.contains("/")) {
				throw new WrongValueException(publisherViewNameTB, "Schedule name cannot contain '/' or '\\'.");				
			} else if (schedName.contains("..")) {
				throw new WrongValueException(publisherViewNameTB, "Schedule name cannot contain '..'.");				
			}
			
			// The category comes from the text box when it is shown, else from the listbox. An
			// empty listbox shows a message instead of saving.
			if (publisherCatNameTB.isVisible()) {
				publisherCatName = publisherCatNameTB.getValue();
			} else if (publisherCatNameLB.isVisible()) {
				if (publisherCatNameLB.getSelectedItem() == null || publisherCatNameLB.getChildren().isEmpty()) {
					String msg = "The category is empty. Please create a category first.";
					Messagebox.show(msg, "No Category", Messagebox.OK, "z-messagebox-icon z-messagebox-exclamation");
					return;
				} else {
					publisherCatName = (String) publisherCatNameLB.getSelectedItem().getValue();
				}
			}
			ScheduleStore ss = App.getScheduleStore();
			// This probe carries only the category and name for the lookup. Any non-null match is
			// treated as a duplicate.
			ReportSchedule example = new ReportSchedule(false);
			example.setCategory(ss.getCategory(publisherCatName));
			example.setName(schedName);
			  
			ReportSchedule sched = ss.find(example);  
			if (sched != null) {
				String msg = "The schedule name '" + schedName + "' already exists in this category. Please use a different name.";
				Messagebox.show(msg, "Schedule Name Duplicate", Messagebox.OK, "z-messagebox-icon z-messagebox-exclamation");
				publisherViewNameTB.setFocus(true);
				return;
			} 
			
			ReportSchedule newS = new ReportSchedule();
			setNewValues(newS);
			
			self.setAttribute("schedule", newS);
			// Passes the resolved category to the caller alongside the new schedule.
			self.setAttribute("category", ss.getCategory(publisherCatName));
		}
		
		self.detach();

	}

	/**
	 * Copies the form into the schedule. In edit mode the view id changes only when a view was
	 * reassigned, and the reassignment is logged. The category is set only when the store knows
	 * publisherCatName, otherwise the existing one is kept.
	 */
	protected void setNewValues(ReportSchedule s) {
		if (!mode.equals("edit")) {
            s.setViewId(vi.getId());
		} else if (newVi != null) {
			s.setViewId(newVi.getId());
			ZKUtils.logUserAction(ZKUtils.getUserName(), "Reassign View", "Schedule " + s.getName() + " is reassigned to " + newVi.getName());
		}
		if (App.getScheduleStore().getCategory(publisherCatName) != null) {
			s.setCategory(App.getScheduleStore().getCategory(publisherCatName));
		}
		
		s.setName(publisherViewNameTB.getValue());		
		s.setDescription(descriptionTB.getValue());
		s.setTitleTemplate(titleTemplateTB.getValue());

		if (frequencyRG.getSelectedItem() == minuteR) {
			s.setRunFrequency(ReportSchedule.RunFrequency.minutes);
			s.setRunDay((String) minuteLB.getSelectedItem().getValue());
		} else if (frequencyRG.getSelectedItem() == hourlyR) {
			s.setRunFrequency(ReportSchedule.RunFrequency.hourly);
			s.setRunDay((String) hourOfdayLB.getSelectedItem().getValue());
		} else if (frequencyRG.getSelectedItem() == dailyR) {
			s.setRunFrequency(ReportSchedule.RunFrequency.daily);
			// When every day is checked, "" is stored. Otherwise the checked values are joined in
			// Sunday-to-Saturday order, so Monday and Friday give "2,6".
			String runDays = "";
			Boolean allChecked = isAllChecked();
			if (!allChecked) {
				for (Checkbox cb : daysCBs) {
					runDays = addRunday(cb, runDays);
				}
			}
			s.setRunDay(runDays);
		} else if (frequencyRG.getSelectedItem() == weeklyR) {
			s.setRunFrequency(ReportSchedule.RunFrequency.weekly);
			s.setRunDay((String) dayOfWeekLB.getSelectedItem().getValue());
		} else if (frequencyRG.getSelectedItem() == monthlyR) {
			s.setRunFrequency(ReportSchedule.RunFrequency.monthly);
			if (dayOfMonthLB.getSelectedIndex() == 0) {
				// Addition happens before concatenation, so index 0 gives 0+1 = 1, then "1".
				s.setRunDay(dayOfMonthLB.getSelectedIndex() + 1 + "");
			} else if (dayOfMonthLB.getSelectedIndex() == 1) {
                s.setRunDay("last");
			} else {
				s.setRunDay((String) dayOfMonthLB.getSelectedItem().getValue());
			}
		} else if (frequencyRG.getSelectedItem() == quarterlyR) {
			s.setRunFrequency(ReportSchedule.RunFrequency.quarterly);
			if (dayOfMonth2LB.getSelectedIndex() == 0) {
				// The day part and the selected quarter value are joined with a comma. For
				// example, "first" with the first quarter gives "1,1".
				s.setRunDay(dayOfMonth2LB.getSelectedIndex() + 1 + ","
						+ quarterMonthsLB.getSelectedItem().getValue());
            } else if (dayOfMonth2LB.getSelectedIndex() == 1) {
                s.setRunDay("last" + "," + quarterMonthsLB.getSelectedItem().getValue());
			} else {
				s.setRunDay((String) dayOfMonth2LB.getSelectedItem().getValue()
						+ "," + quarterMonthsLB.getSelectedItem().getValue());
			}

		}

		// Hour and minute are the indexes themselves and are not padded, so 5 AM gives "5:0".
		s.setRunTime(startHourLB.getSelectedIndex() + ":" + startMinLB.getSelectedIndex());
		// "Never delete" parses to -1. The restore code maps -1 back to index 9.
		s.setMaxAge(Integer.parseInt((String)persistanceLB.getSelectedItem().getValue()));
		// The selected unit item's value must be exactly a MaxAgeUnit constant name, or valueOf
		// throws.
		s.setMaxAgeUnits(ReportSchedule.MaxAgeUnit.valueOf((String)persistanceUnitsLB.getSelectedItem().getValue()));
		s.setDeleteOnDisk(persistanceDiskCB.isChecked());
		if (genenrateRG.getSelectedItem() == generateR) { 
			s.setEnabled(true);
		}
        else {
			s.setEnabled(false);
		}
		if (emailSummaryCB.isChecked()) {
			s.setEmailSummary(true);
		}
		else {
			s.setEmailSummary(false);
		}		
		if (emailDestinationTB.getValue() != null || !emailDestinationTB.getValue().isEmpty()) {
			s.setEmailDestination(emailDestinationTB.getValue());
		}
	}

	/**
	 * Builds a title for display by filling the template with name, category, date, time (HHmmss),
	 * month (full name), day, year and the first target's URL inputs. In the name, spaces and '#'
	 * become '_', so "My Report#1" becomes "My_Report_1". In the template, backslashes become '/'
	 * and '@' becomes '_' before StringUtils.applyTemplate runs.
	 */
	private String getReportTitle(ReportSchedule s) {
		if (s.getTitleTemplate() == null || s.getTitleTemplate().length() < 1)
			return "";
		
		String title = s.getTitleTemplate();
        Date now = new Date();
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        Map<String, Object> p = new HashMap<String, Object>();
        String name = s.getName().replace(' ', '_');
        name = name.replace('#', '_');
        
        p.put("name", name);
		p.put("category", s.getCategory().getName());
        
        p.put("date", new ReportDate(now));
		p.put("time", new SimpleDateFormat("HHmmss").format(now));
        
        p.put("month", monthFormat.format(now));
        p.put("day", dayFormat.format(now));
        p.put("year", yearFormat.format(now));
        
        List<ReportTarget> targets = App.getScheduleStore().getTargets(s);
        if(!targets.isEmpty()){
           String inputStr = targets.get(0).getInputs();
           if (inputStr.length()>0) {
        	   Map<String, String> inputParam = StringUtils.getURLInputParam(inputStr, false);
               p.put("inputs", inputParam);
           } 
        }
       
        title = StringUtils.strReplace(title, "\\", "/");
        title = title.replace("@", "_");
        return StringUtils.applyTemplate(title, "report_dir",p);
	}

	/**
	 * Rebuilds the view list sorted by name, case-insensitively, and fetches each view by name
	 * from the category. It then selects the first view and fires onSelect so vi and the title
	 * parameters follow. An empty category leaves the list empty and vi unchanged.
	 */
	private void populateViews(ViewCategory vc) {
		surveyorViewLB.getItems().clear();
		Collection<String> sortedViewNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (ViewInfo v : vc.getViews()) {
			sortedViewNames.add(v.getName());
		}
		for (String name : sortedViewNames) {
			Listitem li = new Listitem(name, vc.getView(name));
			li.setParent(surveyorViewLB);
		}
		if (surveyorViewLB.getItemCount() > 0) {
			surveyorViewLB.setSelectedIndex(0);
			Events.sendEvent("onSelect", surveyorViewLB, null);
		}
	}

	@SuppressWarnings("unchecked")
	private void resetTitleParamLBUsingRuntimeProps() {
		// remove previously added input parameters
		for (Listitem li : new ArrayList<Listitem>(titleParamLB.getItems())) {
			if (((String) li.getValue()).startsWith("$inputs.")) {
				li.setParent(null);
			}
		}

		Map<?, ?> requiredProps = vi.getRequiredProperties();
		if (requiredProps != null && !requiredProps.isEmpty()) {
			for (Map.Entry<?, ?> pd : requiredProps.entrySet()) {
				// Uses the same key filter and point-size relabelling as buildListUsingInputs.
				if (!pd.getKey().toString().startsWith("group-filter") && !pd.getKey().toString().startsWith("summary-type@") ) {
					String paramStr = "$inputs." + pd.getKey();
					String displayLabel = paramStr;
					if (paramStr.startsWith("$inputs.summary-type"))
					{
						displayLabel = paramStr.replace("summary-type", "point-size");
					}
					titleParamLB.appendItem(displayLabel, paramStr);
				}
			}
		}
	}
	
	/**
	 * Day numbers follow Calendar order, with "1" as Sunday through "7" as Saturday. Any other
	 * token is ignored.
	 */
	private void checkDay(String s) {
		if (s.equals("1")) {
			sunCB.setChecked(true);
		} else if (s.equals("2")) {
			monCB.setChecked(true);
		} else if (s.equals("3")) {
			tueCB.setChecked(true);
		} else if (s.equals("4")) {
			wedCB.setChecked(true);
		} else if (s.equals("5")) {
			thuCB.setChecked(true);
		} else if (s.equals("6")) {
			friCB.setChecked(true);
		} else if (s.equals("7")) {
			satCB.setChecked(true);
		}
	}

	/**
	 * Appends the checkbox's value when it is checked. For saved days to restore correctly, each
	 * value must be the day number checkDay expects.
	 */
	private String addRunday(Checkbox dayCB, String runDays) {
		if (dayCB.isChecked()) {
			if (runDays.length() < 1) {
				runDays = (String) dayCB.getValue();
			} else {
				runDays = runDays + "," + dayCB.getValue();
			}
		}
		return runDays;
	}

	/**
	 * Returns false as soon as one day is unchecked.
	 */
	private Boolean isAllChecked() {
		for (Checkbox cb : daysCBs) {
			if (!cb.isChecked())
				return false;
		}
		return true;
	}

}
