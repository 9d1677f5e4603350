/*
 * Loads the application's preferences into a ZK dialog and, on OK, writes back only the values the
 * user changed. Each change is logged as a user action. onCreate must run first: it sets the
 * shared config field and binds every control. Summary tags and hourly definitions are edited in
 * two in-memory maps built from the App properties when the window is constructed. okClicked saves
 * those maps by diffing them against a fresh read of the properties. It also rewrites web.xml when
 * the security mode changes, then detaches the window.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.ChartImageQuality;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.impl.ReportWriterFunctionDef;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.DateUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ChoiceFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.zkforge.ckez.CKeditor;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timebox;

/**
 * Preferences dialog: onCreate fills the controls, the list and button handlers edit working
 * copies, and okClicked persists the differences.
 */
public class ManagePreferencesWindow extends SurveyorWindow {
	private static final long serialVersionUID = 1L;
	/**
	 * Button labels for the summary and hourly editors; summActionClicked and hourActionClicked
	 * read the current label to choose between inserting and updating, so the label text is also
	 * the mode flag.
	 */
	static final String ADD = "Add";
	static final String UPDATE = "Update";

	/**
	 * Assigned in onCreate from App.getConfig(); every other method reads it, so none of them may
	 * run before onCreate.
	 */
	Config config;
	boolean notesChecked;

	private Radio unsecureLoginR, secureAllR;
	private Radio hourlyR, dailyR, weeklyR, monthlyR, quarterlyR;
	private Radio fileR, emailR, reportAndWebR, webLinkOnlyR;
	private Radio htmlR, pdfR, wordR, csvR;
	private Radio exitConfirmEnableR, exitConfirmDisableR;
	private Radiogroup qualityRG, frequencyRG, deliveryOptionRG, formatRG, exitConfirmRG;
	private Checkbox antialiasCB;
	private Checkbox sunCB, monCB, tueCB, wedCB, thuCB, friCB, satCB, archivedreportCB;
	private Intbox cacheSizeInMBBox;
	private Intbox cacheSizePercentBox;
	private Listbox summaryLB, dayOfWeekLB, dayOfMonthLB, dayOfMonth2LB, quarterMonthsLB, 
		hourOfdayLB;
	private Timebox refreshTB;
	private Button summaryRemoveB, summActionB, leftArrowBTN;
	private Textbox summIdTB, summTagTB;
	private Textbox appNameTB;
	private Listbox hourLB, startHourLB, startMinLB, persistanceLB, persistanceUnitsLB, 
		reportServerLB;
	private Button hourRemoveB, hourActionB;
	private Textbox hourNameTB, hourDefTB, directoryTB, fileNameTB,  reportServerTB , 
	    serverShareTB, publishingUrlTB;
	
	private Hbox businessDayBox;
	private Listbox pageSizeLB, pageOrientLB;
	private Intbox pageWidthIB;
	
	private Intbox jobPersistIB;
	private Intbox filterObjectsLimitIB;
	
	private CKeditor editor;
	/*
	* Radio buttons for the login message status
	* @loginStatusER for login status enable
	* @loginStatusDR for login status disable
	*/
	private Radio loginStatusER,loginStatusDR;
	// Radio buttons for the login autocomplete status
	private Radio autoCompleteER, autoCompleteDR;
	
	/**
	 * Working copy of summary tags (id to display name), built at construction from the
	 * "summary.tag." properties; the buttons edit only this map and okClicked persists it.
	 */
	Map<String, String> summaryMap = getSummaryMapFromConfig();
	/**
	 * Working copy of hourly definitions keyed by display name, each value being {property id,
	 * definition}; the id part selects the "hours." property key when saving.
	 */
	Map<String, String[]> hourMap = getHourMapFromConfig();
	
	/**
	 * Filled Sunday to Saturday in initPublisherSettings; that order fixes the order of day values
	 * in the run-days string that addRunday builds.
	 */
	ArrayList<Checkbox> daysCBs = new ArrayList<Checkbox>();

	/**
	 * Binds each control with getFellow and fills it from config; config must be assigned before
	 * any reads, and the publisher listboxes are populated inside initPublisherSettings before
	 * their stored values are selected.
	 */
	public void onCreate() throws Exception {
		super.onCreate();

		ZKUtils.addPrivilegeCheck(this,
				UserPrivileges.Privilege.CONFIGURE_OPTIONS);
		config = App.getConfig();

		ChartImageQuality quality = config.getChartImageQuality();
		qualityRG = (Radiogroup) getFellow("qualityRG");
		Radio standardQualityR = (Radio) getFellow("standardQualityR");
		Radio highQualityR = (Radio) getFellow("highQualityR");
		// Any value other than HIGH, including null, shows the standard-quality radio.
		if (quality == ChartImageQuality.HIGH) {
			highQualityR.setChecked(true);
		} else {
			standardQualityR.setChecked(true);
		}
		
		boolean exitConfirm = config.getExitConfirm();
		exitConfirmRG = (Radiogroup) getFellow("exitConfirmRG");
		exitConfirmEnableR = (Radio) getFellow("exitConfirmEnableR");
		exitConfirmDisableR = (Radio) getFellow("exitConfirmDisableR");
		if (exitConfirm) {
			exitConfirmEnableR.setChecked(true);
		} else {
			exitConfirmDisableR.setChecked(true);
		}

		antialiasCB = (Checkbox) getFellow("antialiasCB");
		antialiasCB.setChecked(config.getChartImageAntialiasing());

		secureAllR = (Radio) getFellow("secureAllR");
		unsecureLoginR = (Radio) getFellow("unsecureLoginR");
		
		// Both secure-all and secure-login map to the secure-all radio, so the form shows only two
		// states; unsecureLoginR is checked only when neither flag is set.
		if (config.isSecureAll() == true) {
			secureAllR.setChecked(true);
		} else if (config.isSecureLogin() == true){
			secureAllR.setChecked(true);
		} else {
			unsecureLoginR.setChecked(true);
		}
	

		cacheSizeInMBBox = (Intbox) getFellow("cacheSizeInMBBox");
		// A null size leaves the box empty, which stands for the default size shown in
		// defaultCacheL.
		if (config.getCacheSizeInMB() != null) {
			cacheSizeInMBBox.setValue(config.getCacheSizeInMB());
		}
		// An empty box passes this check, so the user can clear it to go back to the default;
		// okClicked treats null as Config.getDefaultMB().
		cacheSizeInMBBox.setConstraint(new Constraint() {
			public void validate(Component comp, Object value)
					throws WrongValueException {
				Integer val = (Integer) value;
				if (val != null
						&& (val.intValue() < Config.getMinAllowedMB() || val
								.intValue() > Config.getMaxAllowedMB())) {
					throw new WrongValueException(comp, "Enter a value from "
							+ Config.getMinAllowedMB() + " to "
							+ Config.getMaxAllowedMB());
				}
			}
		});
		((Label) getFellow("defaultCacheL")).setValue("(default " + Config.getDefaultMB() + " MB)");

		cacheSizePercentBox = (Intbox) getFellow("cacheSizePercentBox");
		cacheSizePercentBox.setValue(config.getCacheObjectLimitInPercent());
		// Unlike the MB box, empty is rejected here; the range is 0 to 100 inclusive, so 101 or -1
		// raises the message.
		cacheSizePercentBox.setConstraint(new Constraint() {
			public void validate(Component comp, Object value)
					throws WrongValueException {
				Integer val = (Integer) value;
				if (val == null || val.intValue() < 0 || val.intValue() > 100) {
					throw new WrongValueException(comp,
							"Enter a value from 0 to 100");
				}
			}
		});

		// Only hour and minute are copied into today's Calendar; the date and seconds stay as they
		// are, and the HH:mm format hides them.
		Pair<Integer, Integer> refresh = config.getRefreshStartTime();
		Calendar cal = Calendar.getInstance();
		// Set the stored refresh hour and minute
		cal.set(Calendar.HOUR_OF_DAY, refresh.getFirst());
		cal.set(Calendar.MINUTE, refresh.getSecond());
		// Put it in the refreshTB
		refreshTB = (Timebox) getFellow("refreshTB");
		refreshTB.setValue(cal.getTime());
		refreshTB.setFormat("HH:mm");
		// Job persist
		jobPersistIB = (Intbox) getFellow("jobPersistIB");
		// ZK constraint string: the rules before the colon, the error message after it.
		jobPersistIB
				.setConstraint("no negative,no empty,no zero:Only positive numbers are allowed");
		jobPersistIB.setValue(config.getJobPersist());
		
		// Filter objects limit
		filterObjectsLimitIB = (Intbox) getFellow("filterObjectsLimitIB");
		// Empty is allowed here, unlike jobPersistIB; okClicked skips a null value and keeps the
		// stored limit.
		filterObjectsLimitIB
				.setConstraint("no negative,no zero:Only positive numbers are allowed");
		filterObjectsLimitIB.setValue(config.getUIFilterLimit());
		
		// Application name
		appNameTB = (Textbox) getFellow("appNameTB");
		appNameTB.setValue(config.getAppName());

		// Summary tags
		summaryLB = (Listbox) getFellow("summaryLB");
		summaryLB.addEventListener("onSelect", new EventListener<Event>() {
			public void onEvent(Event ev) throws Exception {
				summaryListitemClicked(ev);
			}
		});
		summaryRemoveB = (Button) getFellow("summaryRemoveB");
		summaryRemoveB.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event ev) throws Exception {
				summaryRemoveClicked(ev);
			}
		});
		summIdTB = (Textbox) getFellow("summIdTB");
		// Fires on every keystroke, so the action button's Add/Update label tracks the id as it is
		// typed.
		summIdTB.addEventListener("onChanging", new EventListener<Event>() {
			@Override
			public void onEvent(Event ev) throws Exception {
				summaryChangingValue((InputEvent)ev);
			}
		});
		summTagTB = (Textbox) getFellow("summTagTB");
		summActionB = (Button) getFellow("summActionB");
		summActionB.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event ev) throws Exception {
				summActionClicked(ev);
			}
		});

		// Hourly definitions
		hourLB = (Listbox) getFellow("hourLB");
		hourLB.addEventListener("onSelect", new EventListener<Event>() {
			public void onEvent(Event ev) throws Exception {
				hourListitemClicked(ev);
			}
		});
		hourRemoveB = (Button) getFellow("hourRemoveB");
		hourRemoveB.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event ev) throws Exception {
				hourRemoveClicked(ev);
			}
		});
		hourNameTB = (Textbox) getFellow("hourNameTB");
		hourNameTB.addEventListener("onChanging", new EventListener<Event>() {
			public void onEvent(Event e) throws Exception {
				InputEvent ev = (InputEvent)e;
				// The trimmed name decides between Add and Update before hourActionClicked runs.
				updateHourlyWidgets(ev.getValue().trim());
			}
		});
		hourDefTB = (Textbox) getFellow("hourDefTB");
		hourActionB = (Button) getFellow("hourActionB");
		hourActionB.addEventListener("onClick", new EventListener<Event>() {
			public void onEvent(Event ev) throws Exception {
				hourActionClicked(ev);
			}
		});

		// One checkbox per weekday name; the loop starts at index 1, so element 0 gets no
		// checkbox, and each checkbox value is its index as a string, which okClicked parses back
		// into the business-day list.
		businessDayBox = (Hbox) getFellow("businessDayBox");
		List<Integer> businessDays = config.getBusinessDaysOfWeek();
		String[] weekdays = DateUtils.getWeekdays();
		for (int i = 1; i < weekdays.length; i++) {
			Checkbox businessDayCB = new Checkbox(weekdays[i]);
			businessDayCB.setValue(Integer.toString(i));
			businessDayCB.setParent(businessDayBox);
			if (businessDays.contains(i)) {
				businessDayCB.setChecked(true);
			}
		}
		
		//page format components
		setupPageFormatComponents();

		initPublishingServer();		
		
		// The maps are HashMaps, so list order follows hash order, not property order.
		for (String id : summaryMap.keySet()) {
			new Listitem(id).setParent(summaryLB);
		}
		for (String name : hourMap.keySet()) {
			// The hour listitem's value is the {id, definition} array shared with hourMap.
			new Listitem(name, hourMap.get(name)).setParent(hourLB);
		}

		initPublisherSettings();
		
		//Login Message settings
		String messageState =  config.getLoginMessageState();
		loginStatusER = (Radio) getFellow("loginStatusER");
		loginStatusDR = (Radio) getFellow("loginStatusDR");
		// Only the exact string "enabled" checks the enable radio; any other state shows disabled.
		if(messageState.equals("enabled")){
			loginStatusER.setChecked(true);
		}else{
			loginStatusDR.setChecked(true);
		}
		
		// Login auto-complete settings
		autoCompleteER = (Radio) getFellow("autoCompleteER");
		autoCompleteDR = (Radio) getFellow("autoCompleteDR");
		String autoCompleteState = config.getAutocompleteEnabled();
		// The constant is compared first, so a null state shows as disabled.
		if("enabled".equals(autoCompleteState)) {
			autoCompleteER.setChecked(true);
		} else {
			autoCompleteDR.setChecked(true);
		}
		
		// Login message text
		String loginMessage = config.getLoginMessage();
		editor = (CKeditor)getFellow("editor");
		// A null message is shown as an empty editor.
		editor.setValue(loginMessage != null ? loginMessage : "");
	}

	/**
	 * Reads the stored export frequency and selects the matching radio, then decodes the run-when
	 * string into the listbox or checkboxes for that frequency; each listbox is populated before
	 * its stored value is selected, because selection is by index.
	 */
	private void initPublisherSettings() {
		
		frequencyRG = (Radiogroup) getFellow("frequencyRG");
		deliveryOptionRG = (Radiogroup) getFellow("deliveryOptionRG");
		formatRG = (Radiogroup) getFellow("formatRG");
		
		directoryTB = (Textbox) getFellow("directoryTB");
		directoryTB.setValue(config.getPublisherExportTarget());
		fileNameTB = (Textbox) getFellow("fileNameTB");
		fileNameTB.setValue(config.getPublisherExportFileName());
		
		String publisherReportFreq = config.getPublisherExportRunFreq();
		 
		hourlyR = (Radio) getFellow("hourlyR");
		dailyR = (Radio) getFellow("dailyR");
		weeklyR = (Radio) getFellow("weeklyR");
		monthlyR = (Radio) getFellow("monthlyR");
		quarterlyR = (Radio) getFellow("quarterlyR");
		sunCB = (Checkbox) getFellow("sunCB");
		daysCBs.add(sunCB);
		monCB = (Checkbox) getFellow("monCB");
		daysCBs.add(monCB);
		tueCB = (Checkbox) getFellow("tueCB");
		daysCBs.add(tueCB);
		wedCB = (Checkbox) getFellow("wedCB");
		daysCBs.add(wedCB);
		thuCB = (Checkbox) getFellow("thuCB");
		daysCBs.add(thuCB);
		friCB = (Checkbox) getFellow("friCB");
		daysCBs.add(friCB);
		satCB = (Checkbox) getFellow("satCB");
		daysCBs.add(satCB);
		hourOfdayLB = (Listbox) getFellow("hourOfdayLB");
		dayOfWeekLB = (Listbox) getFellow("dayOfWeekLB");
		dayOfMonthLB = (Listbox) getFellow("dayOfMonthLB");
		dayOfMonth2LB = (Listbox) getFellow("dayOfMonth2LB");
		quarterMonthsLB = (Listbox) getFellow("quarterMonthsLB");
		populateHourOfDayLB();
		populateDayOfMonthLB(dayOfMonthLB);
		populateDayOfMonthLB(dayOfMonth2LB);
		
		if (publisherReportFreq.equals("hourly")) {
			hourlyR.setChecked(true);
			// For hourly runs, run-when holds the interval in hours, which checkHourForHourly maps
			// to a list index.
			checkHourForHourly(Integer.valueOf(config.getPublisherExportRunWhen()));

		} else if (publisherReportFreq.equals("daily")) {
			dailyR.setChecked(true);
			String days = config.getPublisherExportRunWhen();
			// For daily runs, run-when is a comma list of day numbers ("1" Sunday to "7"
			// Saturday); empty or null means every day, matching what setPublisherOptions writes
			// when all boxes are checked.
			if (days != null && days.length() >= 1) {
				String[] daysArray = days.split(",");
				for ( String s : daysArray) {
					checkDay(s);
				}
			} else {
				for (Checkbox cb : daysCBs) {
					cb.setChecked(true);
				}
			}
		} else if (publisherReportFreq.equals("weekly")) {
			weeklyR.setChecked(true);
			// The weekly value is 1-based, so "3" selects index 2.
			dayOfWeekLB.setSelectedIndex(Integer
					.valueOf(config.getPublisherExportRunWhen()) - 1);

		} else if (publisherReportFreq.equals("monthly")) {
			monthlyR.setChecked(true);

			String runWhen = config.getPublisherExportRunWhen();
			// populateDayOfMonthLB puts "first" at index 0, "last" at index 1 and days 2 to 31 at
			// indices 2 to 31, so a number n selects index n; for example "15" selects "15th".
			if (runWhen.equals("1")) {
				dayOfMonthLB.setSelectedIndex(0);
			} else if (runWhen.equals("last")) {
				dayOfMonthLB.setSelectedIndex(1);
			} else
				dayOfMonthLB.setSelectedIndex(Integer.valueOf(runWhen));

		} else if (publisherReportFreq.equals("quarterly")) {

			quarterlyR.setChecked(true);
			String runWhen = config.getPublisherExportRunWhen();
			// Quarterly run-when is "day,month", where the month is 1-based in quarterMonthsLB;
			// for example "last,2" selects "last" and month index 1.
			String[] runArray = runWhen.split(",");
			if (runArray[0].equals("1")) {
				dayOfMonth2LB.setSelectedIndex(0);
			} else if (runArray[0].equals("last")) {
				dayOfMonth2LB.setSelectedIndex(1);
			} else
				dayOfMonth2LB.setSelectedIndex(Integer.valueOf(runArray[0]));

			quarterMonthsLB.setSelectedIndex(Integer.valueOf(runArray[1]) - 1);

		}

		startHourLB = (Listbox) getFellow("startHourLB");
		populateStartHourLB();
		startMinLB = (Listbox) getFellow("startMinLB");
		populateStartMinLB();

		String runTime = config.getPublisherExportRunTime();
		// The hour and minute lists hold 0..23 and 0..59 in order, so each number is its own
		// index; for example "14:5" selects "2 PM " and "05", and a bare "9" selects 9 AM at
		// minute 0.
		if (runTime.contains(":")) {
			int index = runTime.indexOf(':');
			startHourLB.setSelectedIndex(Integer.valueOf(runTime.substring(0,
					index)));
			startMinLB.setSelectedIndex(Integer.valueOf(runTime
					.substring(index + 1)));

		}else {
			startHourLB.setSelectedIndex(Integer.valueOf(runTime.trim()));
			startMinLB.setSelectedIndex(0);
		}
		

		
		persistanceLB = (Listbox) getFellow("persistanceLB");
		populatePersistanceLB();

		persistanceUnitsLB = (Listbox) getFellow("persistanceUnitsLB");

		int maxAge = config.getPublisherExportPersist();

		// -1 means never delete and selects the last item, "Never delete"; otherwise n selects
		// index n-1, so 3 selects "3".
		if(maxAge == -1){
			persistanceLB.setSelectedIndex(persistanceLB.getItemCount() - 1);
		}
		else
			persistanceLB.setSelectedIndex(maxAge - 1);

		String maxUnit = config.getPublisherExportPersistunits();
		// "days" selects index 0 and "months" index 2; any other unit selects index 1.
		if (maxUnit.equals("days"))
			persistanceUnitsLB.setSelectedIndex(0);
		else if (maxUnit.equals("months"))
			persistanceUnitsLB.setSelectedIndex(2);
		else
			persistanceUnitsLB.setSelectedIndex(1);

		fileR = (Radio) getFellow("fileR");
		emailR = (Radio) getFellow("emailR");
		reportAndWebR = (Radio) getFellow("reportAndWebR");
		webLinkOnlyR = (Radio) getFellow("webLinkOnlyR");

		String deliveryOption = config.getPublisherExportDeliveryOption();

		// Any unrecognised delivery option falls back to the file radio.
		if (deliveryOption.equals(ReportTarget.ReportOption.email.toString())) {
			emailR.setSelected(true);
		} else if (deliveryOption.equals(ReportTarget.ReportOption.file_and_email
				.toString())) {
			reportAndWebR.setSelected(true);
		} else if(deliveryOption.equals(ReportTarget.ReportOption.web_link_only.toString())){
			webLinkOnlyR.setSelected(true);
		}else
			fileR.setSelected(true);

		htmlR = (Radio) getFellow("htmlR");
		pdfR = (Radio) getFellow("pdfR");
		wordR = (Radio) getFellow("wordR");
		csvR = (Radio) getFellow("csvR");

		String reportFormat = config.getPublisherExportReportFormat();
		// Any unrecognised format falls back to PDF.
		if (reportFormat.equals(ReportTarget.Format.html.toString())) {
			htmlR.setSelected(true);
		}

		else if (reportFormat.equals(ReportTarget.Format.word.toString())) {
			wordR.setSelected(true);
		}
		else if (reportFormat.equals(ReportTarget.Format.csv.toString())) {
			csvR.setSelected(true);
		}

		else
			pdfR.setSelected(true);

	}

	/**
	 * Binds the report server fields; the arrow button copies the chosen host template into the
	 * text box only if ServletUtils.applyHostTemplate resolves it to a non-empty string.
	 */
	private void initPublishingServer() {
		reportServerTB = (Textbox) getFellow("reportServerTB");
        
		leftArrowBTN = (Button) getFellow("leftArrowBTN");
        leftArrowBTN.addEventListener("onClick", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				Listitem selectedItem = reportServerLB.getSelectedItem();
				if (selectedItem != null) {
					String serverTemplate = selectedItem.getValue().toString();
					String appliedStr = ServletUtils.applyHostTemplate(serverTemplate);
					// An empty result means the host value could not be resolved; the message
					// depends on the template, and the text box is left unchanged.
					if (appliedStr.isEmpty()) {
						if (serverTemplate.equals("$ip")) {
							Messagebox.show("Not able to obtain IP address. This value will not be set.");							
						} else if (serverTemplate.equals("$fqdn")) {
							Messagebox.show("Not able to obtain fqdn. This value will not be set.");
						} else {
							Messagebox.show("Not able to obtain server name. This value will not be set.");							
						}
						return;
					}
				   
					// The template itself, not the resolved host, is stored in the box.
					reportServerTB.setValue(serverTemplate);
				}
			}
		});
		
		reportServerLB = (Listbox)getFellow("reportServerLB");
		// Read directly from the App properties, and shown only when non-blank;
		// setPublishingServerOptions later refuses a blank value.
		String overrideHost = App.getProperties().getProperty("publisher.reportserver");
		if(overrideHost!=null && overrideHost.trim().length() > 0) {
			reportServerTB.setValue(overrideHost);
		}
		
		serverShareTB = (Textbox) getFellow("serverShareTB");
		publishingUrlTB = (Textbox) getFellow("publishingUrlTB");
		String serverShare = config.getPublisherServerShare();
		String publishingUrl = config.getPublisherPublishingUrl();
         // Blank values leave the boxes at their page defaults.
         if (!serverShare.trim().isEmpty()){
        	 serverShareTB.setValue(serverShare);
         }
         if(!publishingUrl.trim().isEmpty()){
        	 publishingUrlTB.setValue(publishingUrl);
          }
         
        archivedreportCB = (Checkbox) getFellow("archivedreportCB");
        archivedreportCB.setChecked(config.getPublisherArchivedReportLogin());

	}

	/**
	 * Maps "1" to "7" to Sunday through Saturday and ignores any other string; it only checks
	 * boxes, never clears them.
	 */
	private void checkDay(String s) {
		if(s.equals("1")){
			sunCB.setChecked(true);
		}
		else if(s.equals("2")){
			monCB.setChecked(true);
		}else if(s.equals("3")){
			tueCB.setChecked(true);
		}else if(s.equals("4")){
			wedCB.setChecked(true);
		}else if(s.equals("5")){
			thuCB.setChecked(true);
		}else if(s.equals("6")){
			friCB.setChecked(true);
		}else if(s.equals("7")){
			satCB.setChecked(true);
		}
			
	}

	/**
	 * Fills the page size and orientation lists from the option sets of the
	 * ReportWriterFunctionDef properties named "page-size" and "page-orientation", and selects the
	 * configured defaults.
	 */
	private void setupPageFormatComponents() {
		FunctionDef funcDef = new ReportWriterFunctionDef();
		Set<PropertyDef> funcProps = funcDef.getProperties();
		
		// Indexes the property definitions by name so the two option sets can be looked up.
		Map<String, PropertyDef> funcPropMap = new HashMap<String, PropertyDef>(funcProps.size());
		for (PropertyDef propDef : funcProps) {
			funcPropMap.put(propDef.getName(), propDef);
		}
		
		//page size option listbox initialization
		pageSizeLB = (Listbox)getFellow("pageSizeLB");
		Set<?> options = funcPropMap.get("page-size").getOptions();
		String pageSizeDefault = config.getPageSizeDefault();
		
		//fill the page size dropdown elements and select the configured default
		int selectedIndex = -1;
		for (Object option : options) {
			String optionString = option.toString();
			pageSizeLB.appendItem(optionString, optionString);
			if(optionString.equals(pageSizeDefault)) {
				// The item just appended is the last one, so count minus one is its index; if the
				// default is not among the options, nothing is selected.
				selectedIndex = pageSizeLB.getItemCount()-1;
			}
		}
		if (selectedIndex > -1) {
			pageSizeLB.setSelectedIndex(selectedIndex);
		}
		
		//page orientation option listbox initialization
		pageOrientLB = (Listbox)getFellow("pageOrientLB");
		options = funcPropMap.get("page-orientation").getOptions();
		String pageOrientationDefault = config.getPageOrientationDefault();
		
		selectedIndex = -1;
		//fill the page orientation dropdown elements and select the configured default
		for (Object option : options) {
			String optionString = option.toString();
			pageOrientLB.appendItem(optionString, optionString);
			if(optionString.equals(pageOrientationDefault)) {
				selectedIndex = pageOrientLB.getItemCount() - 1;
			}
		}
		if (selectedIndex > -1) {
			pageOrientLB.setSelectedIndex(selectedIndex);
		}
		
		pageWidthIB = (Intbox)getFellow("pageWidthIB");
		pageWidthIB.setValue(config.getPageHtmlWidthDefault());
	}

	/*
	 * Returns a Map of summary tags, tag-id->tag-value
	 */
	private Map<String, String> getSummaryMapFromConfig() {
		Map<String, String> ret = new HashMap<String, String>();
		Properties appProps = App.getProperties();
		Enumeration<?> e = appProps.propertyNames();
		while (e.hasMoreElements()) {
			String p = (String) e.nextElement();
			if (p.startsWith("summary.tag.")) {
				String summId = p.substring("summary.tag.".length()).trim();
				String summTag = appProps.getProperty(p).trim();
				ret.put(summId, summTag);
			}
		}
		return ret;
	}

	/*
	 * Used to return a map of hourly definitions, where the key is the name of
	 * an hour, and the value is an array whose first element is the hour id
	 * and whose second element is the hourly definition.
	 */
	Map<String, String[]> getHourMapFromConfig() {
		Map<String, String[]> ret = new HashMap<String, String[]>();
		Properties appProps = App.getProperties();
		Enumeration<?> e = appProps.propertyNames();
		while (e.hasMoreElements()) {
			String p = (String) e.nextElement();
			if (p.startsWith("hours.")) {
				String id = p.substring("hours.".length()).trim();
				String val = appProps.getProperty(p).trim();
				String[] parts = val.split(",");
				String name = parts[0];
				parts[0] = id;
				ret.put(name, parts);
			}
		}
		return ret;
	}

	/**
	 * Resets both summary inputs and disables the action button until an id is typed again.
	 */
	void clearSummaryInputBoxes() {
		summIdTB.setValue("");
		summTagTB.setValue("");
		summActionB.setDisabled(true);
	}

	/**
	 * Copies the selected id and its display name into the inputs; because the id exists in
	 * summaryMap, updateSummaryWidgets switches the button to Update.
	 */
	void summaryListitemClicked(Event event) {
		Listitem li = summaryLB.getSelectedItem();
		summIdTB.setValue(li.getLabel());
		summTagTB.setValue(summaryMap.get(li.getLabel()));
		summActionB.setDisabled(false);
		updateSummaryWidgets(summIdTB.getValue());
	}

	/**
	 * Removes the entry only from summaryMap and the list; the property is deleted when okClicked
	 * finds it missing.
	 */
	void summaryRemoveClicked(Event event) {
		Listitem li = summaryLB.getSelectedItem();
		if (li != null) {
			String id = li.getLabel();
			li.setParent(null);
			summaryMap.remove(id);
			summIdTB.setValue("");
			summTagTB.setValue("");
			updateSummaryWidgets("");
		}
	}
	
	void summaryChangingValue(InputEvent event) {
		String id = event.getValue().trim();
		updateSummaryWidgets(id);
	}

	/**
	 * Empty input disables the button; a known id switches to Update and loads its display name; a
	 * new id switches to Add.
	 */
	private void updateSummaryWidgets(String newValue) {
		if (newValue.length() == 0) {
			// They're clearing, lets block changes
			summActionB.setDisabled(true);
		} else if (summaryMap.keySet().contains(newValue)) {
			summActionB.setLabel(UPDATE);
			summActionB.setDisabled(false);
			summTagTB.setValue(summaryMap.get(newValue));
		} else {
			summActionB.setLabel(ADD);
			summActionB.setDisabled(false);
			// Clears the display name only if it belongs to an existing entry, so a name carried
			// over from a selected item is not reused for the new id, while a freshly typed name
			// stays.
			if (summaryMap.values().contains(summTagTB.getValue())) {
				summTagTB.setValue("");
			}
		}		
	}

	/**
	 * An empty id is ignored; in Update mode an empty display name falls back to the id, whereas
	 * in Add mode an empty display name is rejected by the check below.
	 */
	void summActionClicked(Event event) throws InterruptedException {
		String id = summIdTB.getValue().trim();
		String tag = summTagTB.getValue().trim();
		
		if (id.length() == 0) {
			return;
		}
		
		if (tag.length() == 0) {
			tag = id;
		}
		
		if (summActionB.getLabel().equals(ADD)
				&& summTagTB.getValue().trim().length() == 0) {
			throw new WrongValueException(summActionB,
					"Specify a valid display name.");
		}

		if (summActionB.getLabel().equals(ADD)) {
			// Enforce unique display names.
			if (summaryMap.values().contains(tag)) {
				Messagebox
						.show("The display name '"
								+ tag
								+ "' already exists. Choose a unique display name.");
				return;
			}

			summaryMap.put(id, tag);
			Listitem li = new Listitem(id);
			li.setParent(summaryLB);
			summaryLB.selectItem(li);
			summActionB.setLabel(UPDATE);
			summIdTB.focus();
		} else {
			// In Update mode the id may keep its own display name, but no other id may already
			// hold it.
			for (String key : summaryMap.keySet()) {
				String value = summaryMap.get(key);
				if (!key.equals(id) && value.equals(tag)) {
					Messagebox.show("Error: The display for '" + id
							+ "' cannot be set to '" + tag
							+ "'.\nIt is already being used for '" + key + "'.");
					return;
				}
			}

			summaryMap.put(id, tag);
			summTagTB.setValue(tag);
		}

	}

	/**
	 * Resets both hourly inputs and disables the action button.
	 */
	void clearHourInputBoxes() {
		hourNameTB.setValue("");
		hourDefTB.setValue("");
		hourActionB.setDisabled(true);
	}

	/**
	 * Fills the name and definition from the selected item; updateHourlyWidgets then sets the
	 * button to Update.
	 */
	void hourListitemClicked(Event event) {

		Listitem li = hourLB.getSelectedItem();
		hourNameTB.setText(li.getLabel());
		hourDefTB.setText(hourMap.get(li.getLabel())[1]);
		updateHourlyWidgets(li.getLabel());
	}

	/**
	 * Removes the entry only from hourMap and the list; okClicked deletes the property later.
	 */
	void hourRemoveClicked(Event event) {

		Listitem li = hourLB.getSelectedItem();
		if (li != null) {
			String name = li.getLabel();

			li.setParent(null);
			clearHourInputBoxes();
			hourMap.remove(name);
		}

	}

	/**
	 * Unlike the summary editor, the Add case leaves the definition box as typed.
	 */
	private void updateHourlyWidgets(String newName) {
		if (newName.length() == 0) {
			hourActionB.setDisabled(true);
		} else if (hourMap.keySet().contains(newName)) {
			hourActionB.setLabel(UPDATE);
			hourActionB.setDisabled(false);
			hourDefTB.setValue(hourMap.get(newName)[1]);
		} else {
			hourActionB.setLabel(ADD);
			hourActionB.setDisabled(false);
		}		
	}

	/**
	 * Both fields are required; Add derives the property id from the name, Update keeps the id
	 * already stored.
	 */
	void hourActionClicked(Event ev) throws InterruptedException {
		String name = hourNameTB.getValue().trim();
		String def = hourDefTB.getValue().trim();
		if (name.length() == 0) {
			throw new WrongValueException(hourNameTB,
					"Specify a valid display name.");
		}
		if (def.length() == 0) {
			throw new WrongValueException(hourDefTB,
					"The hourly definition must not be empty");
		}
		if (hourActionB.getLabel().equals(ADD)) {
			// The id is the lower-cased name with spaces turned into underscores; for example
			// "Peak Hours" becomes "peak_hours", saved as "hours.peak_hours".
			String[] parts = { name.toLowerCase().replaceAll(" ", "_") , def };
			hourMap.put(name, parts);
			Listitem li = new Listitem(name, parts);
			li.setParent(hourLB);

			clearHourInputBoxes();
			hourNameTB.focus();
		} else {
			String[] existing = hourMap.get(name);
			// Keeping the existing id makes okClicked rewrite the same property key instead of
			// adding a new one.
			hourMap.put(name, new String[]{ existing != null ? existing[0] : name.toLowerCase().replaceAll(" ", "_"), def });
			clearHourInputBoxes();
			hourLB.setSelectedItem(null);
		}
	}

	/**
	 * Writes every changed setting to config, logs each change, applies the web.xml change if the
	 * security mode flipped, then closes the window.
	 */
	public void okClicked() throws InterruptedException, IOException {
		boolean isSecureAllChanged = false,exitConfirmChanged = false;
		
		boolean currentSecureAll = config.isSecureAll();
		// Compares the stored flag with the radio before anything is written; for example stored
		// true with the radio unchecked marks a change.
		if(currentSecureAll ^ secureAllR.isChecked()) {
			isSecureAllChanged = true;
		}
		

		config.setChartImageQuality(ChartImageQuality.valueOf((String) qualityRG
				.getSelectedItem().getValue()));
		config.setChartImageAntialiasing(antialiasCB.isChecked());
		if (unsecureLoginR.isChecked()) {
			config.setSecureAll(false);
		}
		
		boolean storedExitConfirm = config.getExitConfirm();
		exitConfirmChanged = false;
		if (exitConfirmEnableR.isChecked()) {
			if (storedExitConfirm == false) {
				config.setExitConfirm(true);
				exitConfirmChanged = true;
			}
		} else {
			if (storedExitConfirm) {
				config.setExitConfirm(false);
				exitConfirmChanged = true;
			}
		}
		if (exitConfirmChanged) {
			ExitConfirmEvent ece = new ExitConfirmEvent();
			ece.setConfigChanged(true);
			Events.throwEventAsynch(ece);
		}	
		
		// Settings already applied above (chart quality, antialiasing, exit confirm) stay written
		// when this returns early.
		if (cacheSizeInMBBox.isValid() == false) {
			return;
		}
		Integer cacheSizeInMB = cacheSizeInMBBox.getValue();
		
		Integer storedCacheValue = config.getCacheSizeInMB();
		// Handles a switch between empty and a value; for example stored null and new 512 saves
		// 512, while clearing a stored 256 stores null and resizes the data cache to
		// Config.getDefaultMB().
		if ((storedCacheValue == null && cacheSizeInMB != null)
				|| (storedCacheValue != null && cacheSizeInMB == null)) {
			config.setCacheSizeInMB(cacheSizeInMB);
			if (cacheSizeInMB == null) {
				App.getData().setRawDataCacheSizeInMB(Config.getDefaultMB());
				ZKUtils.logUserAction("set cache size in MB", "set to "
						+ Config.getDefaultMB());
			} else {
				App.getData().setRawDataCacheSizeInMB(cacheSizeInMB);
				ZKUtils.logUserAction("set cache size in MB", "set to "
						+ cacheSizeInMB);
			}
		} else if (storedCacheValue != null && cacheSizeInMB != null && storedCacheValue.compareTo(cacheSizeInMB) != 0) {
			ZKUtils.logUserAction("set cache size in MB", "change from "
					+ storedCacheValue + " to " + cacheSizeInMB);
			config.setCacheSizeInMB(cacheSizeInMB);
			App.getData().setRawDataCacheSizeInMB(cacheSizeInMB);
		}

		if (cacheSizePercentBox.isValid() == false) {
			return;
		}
		// The box's constraint rejects null, so after isValid the unboxing has a value.
		int limit = cacheSizePercentBox.getValue();
		int storedLimit = config.getCacheObjectLimitInPercent();
		if (storedLimit != limit) {
			config.setCacheObjectLimitInPercent(limit);
		}

		Pair<Integer, Integer> refresh = config.getRefreshStartTime();
		Calendar c = Calendar.getInstance();
		c.setTime(refreshTB.getValue());

		// Only hour and minute are compared; the box text in HH:mm form, such as "06:30", is what
		// gets stored.
		if (c.get(Calendar.HOUR_OF_DAY) != refresh.getFirst()
				|| c.get(Calendar.MINUTE) != refresh.getSecond()) {
			config.setRefreshStartTime(refreshTB.getText());
		}

		// Job persist
		Integer jobPersist = config.getJobPersist();
		Integer newJobPersist = jobPersistIB.getValue();
		// A null value keeps the stored setting.
		if(newJobPersist!=null && newJobPersist.compareTo(jobPersist)!=0) {
			ZKUtils.logUserAction("set job persist days","change from " + jobPersist + " to " + newJobPersist);
			config.setJobPersist(newJobPersist);			
		} 	
		
		// Filter objects limit
		Integer filterLimit = config.getUIFilterLimit();
		Integer newFilterLimit = filterObjectsLimitIB.getValue();
		if(newFilterLimit!=null && newFilterLimit.compareTo(filterLimit)!=0) {
			ZKUtils.logUserAction("set ui filter limit","change from " + filterLimit + " to " + newFilterLimit);
			config.setUIFilterLimit(newFilterLimit);			
		}
		
		// Application name
		String appName = config.getAppName();
		String newAppName = appNameTB.getValue().trim();
		// A blank name is ignored, so the application name can never be cleared from here.
		if(newAppName != null && !newAppName.isEmpty() && !appName.equals(newAppName)) {
			ZKUtils.logUserAction("set application name","change from " + appName + " to " + newAppName);
			config.setAppName(newAppName);
		}
		
		// Summary tags
		Map<String, String> configMap = getSummaryMapFromConfig();
		Map<String, String> newSummaries = new HashMap<String, String>(summaryMap);
		for (String id : configMap.keySet()) {
			if (summaryMap.keySet().contains(id)) {
				// A property that has changed
				if (!configMap.get(id).equals(summaryMap.get(id))) {
					config.setPropValue("summary.tag." + id,
							summaryMap.get(id));
					ZKUtils.logUserAction("update summary tag", id);
				}
				// Either way, this has been taken care of.
				newSummaries.remove(id);
			} else {
				// Pre-existing section, no longer present
				config.setPropValue("summary.tag." + id, null);
				ZKUtils.logUserAction("delete summary tag", id);
			}
		}
		// By now newSummaries only contains new values, save them.
		for (String id : newSummaries.keySet()) {
			config.setPropValue("summary.tag." + id, summaryMap.get(id));
			ZKUtils.logUserAction("add summary tag", id);
		}
		
		// Hourly definitions
		Map<String, String[]> configHourMap = getHourMapFromConfig();
		Map<String, String[]> newHours = new HashMap<String, String[]>(hourMap);
		for (String name : configHourMap.keySet()) {
			if (hourMap.keySet().contains(name)) {
				// A property that has changed
				if (!configHourMap.get(name)[1]
						.equals(hourMap.get(name)[1])) {
					config
							.setPropValue("hours."
									+ hourMap.get(name)[0], name
									+ ","
									+ hourMap.get(name)[1]);
					ZKUtils.logUserAction("update hourly definition", name);
				}
				// Either way, this has been taken care of.
				newHours.remove(name);
			} else {
				// Pre-existing section, no longer present
				config.setPropValue("hours."
						+ configHourMap.get(name)[0], null);
				ZKUtils.logUserAction("delete hourly definition", name);
			}
		}
		// By now newHours only contains new values, save them.
		for (String name : newHours.keySet()) {
			String[] idAndDef = hourMap.get(name);
			config.setPropValue("hours." + idAndDef[0], name + ","
					+ idAndDef[1]);
			ZKUtils.logUserAction("add hourly definition", name);
		}
		
		// Business days
		List<Integer> businessDays = new ArrayList<Integer>(7);
		for (Component c1 : businessDayBox.getChildren()) {
			Checkbox businessDayCB = (Checkbox)c1;
			if (businessDayCB.isChecked()) {
				businessDays.add(Integer.parseInt((String)businessDayCB.getValue()));
			}
		}
		config.setBusinessDaysOfWeek(businessDays);
		
		//Page format settings
		String pageSizeValue = pageSizeLB.getSelectedItem().getValue().toString();
		if(!config.getPageSizeDefault().equals(pageSizeValue)) {
			ZKUtils.logUserAction("update page size","change from "+config.getPageSizeDefault()+" to "+pageSizeValue);
			config.setPageSizeDefault(pageSizeValue);
		}
		String pageOrientationValue = pageOrientLB.getSelectedItem().getValue().toString();
		if(!config.getPageOrientationDefault().equals(pageOrientationValue)) {
			ZKUtils.logUserAction("update page orientation","change from "+config.getPageOrientationDefault()+ " to "+pageOrientationValue);
			config.setPageOrientationDefault(pageOrientationValue);
		}
		Integer pageWidthValue = pageWidthIB.getValue();		

		if(!config.getPageHtmlWidthDefault().equals(pageWidthValue)) {
			ZKUtils.logUserAction("update page width","change from "+config.getPageHtmlWidthDefault()+ " to "+pageWidthValue);
			config.setPageHtmlWidthDefault(pageWidthValue);
		}
		
		// This throws if the report server box is blank, which stops okClicked before the
		// publisher, security and login settings are saved and before the window closes.
		setPublishingServerOptions();
		setPublisherOptions();
		
		// web.xml is rewritten before the flag is stored, and the new mode only takes effect after
		// a service restart.
		if(isSecureAllChanged) {			
			changeWebConfigFile();
			
			config.setSecureAll(secureAllR.isChecked());					
			Messagebox
			.show("Surveyor security settings have been re-configured! You must restart the service for the changes to take effect.",
					"Restart Required", Messagebox.OK,
					"z-messagebox-icon z-messagebox-exclamation");

		} 
		
		//Login message settings
		String loginMessage = editor.getValue();
		if(!config.getLoginMessage().equals(loginMessage)) {
			ZKUtils.logUserAction("update login message", "text changed");
			config.setLoginMessage(loginMessage);
		}
		
		// Stored as the strings "enabled" or "disabled", matching what onCreate tests for.
		String loginMessageState = "disabled";
		if(loginStatusER.isChecked()){
			loginMessageState = "enabled";
		}
		if(!config.getLoginMessageState().equals(loginMessageState)){
			ZKUtils.logUserAction("update login message state","value changed from "+config.getLoginMessageState()+" to "+loginMessageState);
			config.setLoginMessageState(loginMessageState);
		}
		
		//Login autocomplete settings
		String loginAutocompleteState = autoCompleteER.isChecked() ? "enabled" : "disabled";
		if(!loginAutocompleteState.equals(config.getAutocompleteEnabled())) {
			ZKUtils.logUserAction("update login auto-complete state","value changed from "+config.getAutocompleteEnabled()+" to "+loginAutocompleteState);
			config.setAutoCompleteEnabled(loginAutocompleteState);
		}
		
		// Closes the dialog
		detach();
		super.onClose();
		org.zkoss.zk.ui.event.Events.postEvent("onClose", this, null);
		
	}

	/**
	 * Rewrites web.xml in the App home directory to switch the secure block on or off by moving
	 * comment markers. Turning security on closes the comment on the START line and opens one on
	 * the END line, so the block between them becomes live XML; turning it off reverses this.
	 */
	private void changeWebConfigFile() throws FileNotFoundException,
			IOException {
		File webInf = App.getAppHome();
		File currentWebFile = new File(webInf, "web.xml");
		File tempWebFile = new File(webInf, "web.xml.temp");
		BufferedReader reader = new BufferedReader(new FileReader(
				currentWebFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(tempWebFile));

		String line;

		boolean fileChanged = false;
		while ((line = reader.readLine()) != null) {
			if (secureAllR.isChecked()) {// changes to secure
				// Lines are matched after trimming, but a replaced marker line is written without
				// its original indentation.
				if (line.trim().equals("<!-- START SECURE BLOCK")) {
					line = "<!-- START SECURE BLOCK -->";
					fileChanged = true;
				} else if (line.trim().equals("END SECURE BLOCK -->")) {
					line = "<!-- END SECURE BLOCK -->";
					fileChanged = true;
				}
			} else {// for unsecured login , changes to original mode

				if (line.trim().equals("<!-- START SECURE BLOCK -->")) {
					line = "<!-- START SECURE BLOCK";
					fileChanged = true;
				} else if (line.trim().equals("<!-- END SECURE BLOCK -->")) {
					line = "END SECURE BLOCK -->";
					fileChanged = true;
				}

			}
			writer.write(line);
			writer.newLine();
		}
	    reader.close();
		writer.close();
		
		// The temp copy replaces web.xml only if a marker changed; the temp file is deleted in
		// both cases.
		if(fileChanged) {
			FileUtils.copyFile(tempWebFile,currentWebFile);
		}
		tempWebFile.delete();
	}

	/**
	 * Compares each publisher control with the stored value and writes and logs only the
	 * differences; run-when is encoded per frequency, the inverse of the decoding in
	 * initPublisherSettings.
	 */
	private void setPublisherOptions() {

		String exportTarget = "";
		if (directoryTB.getValue() != null) {
			exportTarget = directoryTB.getValue().trim();
		}

		if (!config.getPublisherExportTarget().equals(exportTarget)) {
			ZKUtils.logUserAction("update publisher export target","change from "+config.getPublisherExportTarget()+ " to "+exportTarget);
			config.setPublisherExportTarget(exportTarget);
		}

		String exportFileName = "";
		if (directoryTB.getValue() != null) {
			exportFileName = fileNameTB.getValue().trim();
		}
		if (!config.getPublisherExportFileName().equals(exportFileName)) {
			ZKUtils.logUserAction("update publisher export file name","change from "+config.getPublisherExportFileName()+ " to "+exportFileName);
			config.setPublisherExportFileName(exportFileName);
		}

		String selectedFreq = (String) frequencyRG.getSelectedItem().getValue();
		String currentReportFreq = config.getPublisherExportRunFreq();
		if (!selectedFreq.equals(currentReportFreq)) {
			ZKUtils.logUserAction("update publisher export run frequency","change from "+currentReportFreq+" to "+selectedFreq );
			config.setPublisherExportRunFreq(selectedFreq);
		}

		String currentRunWhen = config.getPublisherExportRunWhen();
		// Weekly stores the selected day value; monthly and hourly store their list values;
		// quarterly stores "day,month".
		if (selectedFreq.equals("weekly")) {
			String selectedDayOfWeek = (String) dayOfWeekLB.getSelectedItem().getValue();
			if (!selectedDayOfWeek.equals(currentRunWhen) ) {
				ZKUtils.logUserAction("update publisher export day of week","change from "+ currentRunWhen + " to "+selectedDayOfWeek );
				config.setPublisherExportRunWhen(selectedDayOfWeek);
			}
		}

		else if (selectedFreq.equals("monthly")) {
			String selectedDayOfMonth = (String) dayOfMonthLB.getSelectedItem().getValue();
			if (!selectedDayOfMonth.equals(currentRunWhen) ) {
				ZKUtils.logUserAction("update publisher export day of month","change from "+currentRunWhen+ " to "+selectedDayOfMonth);
				config.setPublisherExportRunWhen(selectedDayOfMonth);
			}
		}

		else if (selectedFreq.equals("quarterly")) {

			String selectedRunWhen = (String) dayOfMonth2LB
					.getSelectedItem().getValue()
					+ "," + (String) quarterMonthsLB.getSelectedItem().getValue();
			if (!selectedRunWhen.equals(currentRunWhen)) {
				ZKUtils.logUserAction("update publisher export day of month","change from "+currentRunWhen+" to "+selectedRunWhen);
				config.setPublisherExportRunWhen(selectedRunWhen);
			}
		}

		else if (selectedFreq.equals("hourly")) {
			String selectedHourOfDay = (String) hourOfdayLB.getSelectedItem().getValue();
			if (!selectedHourOfDay.equals(currentRunWhen)) {
				ZKUtils.logUserAction("update publisher export hour of day","change from "+currentRunWhen+" to "+	selectedHourOfDay);
				config.setPublisherExportRunWhen(selectedHourOfDay);
			}
		} else {
			// Daily: when every box is checked the empty string is stored, meaning every day;
			// otherwise the checked values are joined in Sunday-to-Saturday order.
			String runDays = "";
			Boolean allChecked = isAllChecked();

			// An empty value means every day
			if (allChecked == false) {
				for (Checkbox cb : daysCBs) {
					runDays = addRunday(cb, runDays);
				}
			}
			
			if(!runDays.equals(currentRunWhen)) {
				ZKUtils.logUserAction("update publisher export day","change from "+currentRunWhen+" to "+runDays);
				config.setPublisherExportRunWhen(runDays);
			}
		}

		// List values are not zero-padded, so 2 PM and minute 5 give "14:5", which
		// initPublisherSettings parses back.
		String selectedRunTime = (String)startHourLB.getSelectedItem().getValue()
				+":"+ (String)startMinLB.getSelectedItem().getValue();

		String currentRunTime = config.getPublisherExportRunTime();
		if(!selectedRunTime.equals(currentRunTime)) {
			ZKUtils.logUserAction("update publisher export run time", "change from "+currentRunTime+" to "+selectedRunTime);
			config.setPublisherExportRunTime(selectedRunTime);
		}

		String selectedMaxAge = (String) persistanceLB.getSelectedItem().getValue();
		// The stored int is turned into text for the comparison; "Never delete" carries "-1",
		// matching a stored -1.
		String currentMaxAge = config.getPublisherExportPersist()+"";
		
		if(!selectedMaxAge.equals(currentMaxAge)) {
			ZKUtils.logUserAction("update publisher export persist", "change from "+currentMaxAge+" to "+selectedMaxAge);
			config.setPublisherExportPersist(selectedMaxAge);
		}



		String selectedMaxAgeUnit = (String) persistanceUnitsLB.getSelectedItem().getValue();
		
		String currentMaxAgeUnit = config.getPublisherExportPersistunits();
		
		if(!selectedMaxAgeUnit.equals(currentMaxAgeUnit)) {
			ZKUtils.logUserAction("update publisher export persist unit", "change from "+currentMaxAgeUnit+" to "+selectedMaxAgeUnit);
			config.setPublisherExportPersistunits(selectedMaxAgeUnit);
		}

		String selectedDeliveryOption = (String) deliveryOptionRG.getSelectedItem().getValue();
		String currentDeliveryOption = config.getPublisherExportDeliveryOption();
		if(!selectedDeliveryOption.equals(currentDeliveryOption)) {
			ZKUtils.logUserAction("update publisher export delivery option", "change from "+currentDeliveryOption+" to "+selectedDeliveryOption);
			config.setPublisherExportDeliveryOption(selectedDeliveryOption);
		}

		String selectedFormat = (String) formatRG.getSelectedItem().getValue();
		String currentFormat = config.getPublisherExportReportFormat();
		if(!selectedFormat.equals(currentFormat)) {
			ZKUtils.logUserAction("update publisher export report format", "change from "+currentFormat+" to "+selectedFormat);
			config.setPublisherExportReportFormat(selectedFormat);
		}
		

	}

	/**
	 * Requires a non-blank report server, then stores it, the share and the URL when they differ
	 * from the current values.
	 */
	private void setPublishingServerOptions() {
		if (reportServerTB.getValue() == null
				|| reportServerTB.getValue().trim().length() < 1) {
			throw new WrongValueException(reportServerTB, "cannot be empty");
		}

		String reportServer = reportServerTB.getValue().trim();
		String currentReportServer = App.getProperties().getProperty("publisher.reportserver");
		// Compared with the raw property, which may be null; a null current value always counts as
		// a change.
		if (!reportServer.equals(currentReportServer)) {
			config.setPropValue("publisher.reportserver", reportServer);
		}

		String serverShare = serverShareTB.getValue() != null ? serverShareTB
				.getValue().trim() : "";
		String currentShareServer = config.getPublisherServerShare();
		if (!currentShareServer.equals(serverShare)) {
			config.setPublisherServerShare(serverShare);

		}

		String publishingUrl = publishingUrlTB.getValue() != null ? publishingUrlTB
				.getValue().trim() : "";
		String currentReplaceServer = config.getPublisherPublishingUrl();
		if (!currentReplaceServer.equals(publishingUrl)) 
			config.setPublisherPublishingUrl(publishingUrl);
		
		
		boolean cuurentArchivedReportlogin = config.getPublisherArchivedReportLogin();
		if(cuurentArchivedReportlogin != archivedreportCB.isChecked()){
			config.setPublisherArchivedReportLogin(archivedreportCB.isChecked());
		}
		
	}

	/**
	 * Appends the box's value when checked, with a comma after the first; for example "" then
	 * values "2" and "4" give "2,4".
	 */
	private String addRunday(Checkbox dayCB, String runDays) {
		if (dayCB.isChecked()) {
			if (runDays.length() < 1)
				runDays = (String) dayCB.getValue();
			else
				runDays = runDays + "," + dayCB.getValue();
		}
		return runDays;
	}

	/**
	 * Items are "first" (value "1"), "last", then days 2 to 31, so a day's index equals its
	 * number.
	 */
	private void populateDayOfMonthLB(Listbox dayOfMonthLB) {

		dayOfMonthLB.appendItem("first", "1");
		dayOfMonthLB.appendItem("last", "last");

		ChoiceFormat cf;
		// ChoiceFormat takes the suffix of the largest limit not above the number: 2 gives "nd", 3
		// gives "rd", and 4 through 31 all take the last entry, "th".
		double[] limits = { 0, 1, 2, 3, 4 };
		String[] thStrings = { "th", "st", "nd", "rd", "th" };
		cf = new ChoiceFormat(limits, thStrings);

		for (int i = 2; i <= 31; i++)
			dayOfMonthLB.appendItem(i + cf.format(i), "" + i);

		dayOfMonthLB.setSelectedIndex(0);
	}

	/**
	 * The hour intervals 1, 2, 3, 4, 6, 8 and 12 sit at indices 0 to 6; checkHourForHourly relies
	 * on this order.
	 */
	private void populateHourOfDayLB() {
		
		hourOfdayLB.setHflex("true");
		hourOfdayLB.appendItem("1", "1");
		hourOfdayLB.appendItem("2", "2");
		hourOfdayLB.appendItem("3", "3");
		hourOfdayLB.appendItem("4", "4");
		hourOfdayLB.appendItem("6", "6");
		hourOfdayLB.appendItem("8", "8");
		hourOfdayLB.appendItem("12", "12");

		hourOfdayLB.setSelectedIndex(0);

	}

	/**
	 * Labels use a 12-hour clock while values keep the 24-hour number; for example index 13 is
	 * labelled "1 PM " with value "13". The default index 4 (4 AM) is replaced by the stored run
	 * time in initPublisherSettings.
	 */
	private void populateStartHourLB() {

		for (int hourIndex = 0; hourIndex < 24; hourIndex++) {
			if(hourIndex==0) 
				startHourLB.appendItem("12 AM " , hourIndex + "");
			else if(hourIndex<12) 
				startHourLB.appendItem(hourIndex+" AM ", hourIndex + "");
			else if(hourIndex==12) 
					startHourLB.appendItem(hourIndex+" PM ", hourIndex + "");
			else {
				startHourLB.appendItem(hourIndex%12+" PM ", hourIndex + "");
			}
		}
		startHourLB.setSelectedIndex(4);

	}

	/**
	 * Labels are zero-padded ("05") but values are not ("5").
	 */
	private void populateStartMinLB() {

		for (int minuteIndex = 0; minuteIndex < 60; minuteIndex++) {

			if (minuteIndex < 10)
				startMinLB.appendItem("0" + minuteIndex, minuteIndex + "");
			else
				startMinLB.appendItem(minuteIndex + "", minuteIndex + "");

		}

		startMinLB.setSelectedIndex(0);

	}

	/**
	 * Days 1 to 9 sit at indices 0 to 8 and "Never delete" at 9; the default index 1 is "2", which
	 * initPublisherSettings replaces with the stored value.
	 */
	private void populatePersistanceLB() {

		for (int persistDays = 1; persistDays < 10; persistDays++) {
			persistanceLB.appendItem(persistDays + "", persistDays + "");
		}
		persistanceLB.appendItem("Never delete", "-1");
		persistanceLB.setSelectedIndex(1);

	}

	/**
	 * True only when all seven day boxes are checked.
	 */
	private Boolean isAllChecked() {

		for (Checkbox cb : daysCBs) {
			if (!cb.isChecked())
				return false;
		}

		return true;
	}

	/**
	 * Maps an hourly interval to its populateHourOfDayLB index: 1 to 4 give n-1, 6 gives 4, 8
	 * gives 5, 12 gives 6, and null or any other value selects index 0 (every hour).
	 */
	private void checkHourForHourly(Integer everyHour) {
		
		if(everyHour == null)
			hourOfdayLB.setSelectedIndex(0);
		else if(everyHour<5)
			hourOfdayLB.setSelectedIndex(everyHour - 1);
		else if(everyHour == 6)
			hourOfdayLB.setSelectedIndex(4);
		else if(everyHour == 8)
			hourOfdayLB.setSelectedIndex(5);
		else if(everyHour == 12)
			hourOfdayLB.setSelectedIndex(6);
		else
			hourOfdayLB.setSelectedIndex(0);
		
	}
	
	
}
