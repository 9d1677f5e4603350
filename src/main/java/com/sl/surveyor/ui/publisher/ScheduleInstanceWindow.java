/*
 * Runs the ZK dialog that creates or edits one report target, or delivery instance, of a publisher
 * schedule. doAfterCompose reads the schedule, target, isNew flag and existing targets from the
 * arguments. It fills the controls from config defaults or from the target, loads the schedule's
 * view and builds one editor row per required input. Those rows, the edit-inputs dialog and OK all
 * share evalContext, the map of input values that setNewValues serializes into the target. OK
 * validates the form, updates the passed target or builds a new one, stores it as the window's
 * "target" attribute and detaches the window.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class ScheduleInstanceWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ScheduleInstanceWindow.class);
	private static final String DUPLICATE_INPUT_ERROR = "Duplicate Input Error";
	
	private Rows inputRows;
	private Radiogroup deliveryOptionRG;
	private Radiogroup formatRG;
	private Radiogroup enableRG;
	private Radio fileR;
	private Radio emailR;
	private Radio reportAndWebR;
	private Radio webLinkOnlyR;
	private Radio htmlR;
	private Radio pdfR;
	private Radio wordR;
	private Radio csvR;
	private Radio enableR;
	private Radio disableR;
	private Textbox fileDirectoryTB, emailDestinationTB, fileNameTB;
	private Textbox titleTB;

	private Listbox fileDestinationLB, fileNameLB;
	private Button leftArrow1BTN;
	private Button leftArrow2BTN;
	private Button editInputB;
	private ReportTarget t; // the report target passed in the argument
	/**
	 * True when creating a target; it picks config defaults over target values and, on OK, the
	 * create path over the update path.
	 */
	private boolean isNew;
	/**
	 * Existing targets of the schedule: the first one's inputs seed a new instance, and
	 * validateInput compares the inputs against every one of them.
	 */
	private List<ReportTarget> targets;
	private Groupbox inputGB;
	private Grid inputGrid;
	private ReportSchedule s;
	/**
	 * Maps input id to value. showViewInputEditRows replaces it and each editor's change listener
	 * updates it. It stays null when the view has no required inputs.
	 */
	private Map<String, Object> evalContext;	
	/**
	 * Inputs as loaded, in getPublisherExportParams form; OK compares against it to detect
	 * unchanged inputs on edit.
	 */
	private String sortedOriginalInputStr;
	private ViewInfo view;
	Config config;
	/**
	 * Inputs in query-string form such as "region=EU&year=2020"; it must never be null, because
	 * length() and isEmpty() are called on it.
	 */
	private String inputStr;
	@Override
	public void doAfterCompose (Component comp) throws Exception {
	    super.doAfterCompose(comp);
	    ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.PUBLISHER_ADMIN);
		s = (ReportSchedule)arg.get("schedule");	
		t = (ReportTarget)arg.get("target");
		// The caller must supply isNew, since unboxing a missing entry throws
		// NullPointerException.
		isNew = (Boolean)arg.get("isNew");
		targets = (List<ReportTarget>)arg.get("targets");
		config = App.getConfig();
		inputStr = "";
		
		if (isNew) {
			// A new instance starts from the first existing target's inputs so its rows begin
			// filled.
			if (Utils.isNotEmpty(targets)) {
				inputStr = targets.get(0).getInputs();
			}
			// Default title is the schedule name with spaces and '#' turned into underscores, e.g.
			// "Weekly #2" becomes "Weekly_#2" and then "Weekly__2".
			String name = s.getName().replace(' ', '_');
			name = name.replace('#', '_');
			titleTB.setText(name);
			
			fileDirectoryTB.setText(config.getPublisherExportTarget());
			
			emailDestinationTB.setDisabled(false);
			fileDirectoryTB.setDisabled(false);
			enableR.setChecked(true);
			fileNameTB.setText(config.getPublisherExportFileName());
			
			// Any configured value other than email, file_and_email or web_link_only falls to file
			// delivery. Email-only disables the directory box and file-only disables the email
			// box.
			String deliveryOption = config.getPublisherExportDeliveryOption();
			if (deliveryOption.equals(ReportTarget.ReportOption.email.toString()) ) {
				emailR.setSelected(true);
				fileDirectoryTB.setDisabled(true);
			}else if (deliveryOption.equals(ReportTarget.ReportOption.file_and_email.toString()) ) {
				reportAndWebR.setSelected(true);
			}else if (deliveryOption.equals(ReportTarget.ReportOption.web_link_only.toString()) ) {
				webLinkOnlyR.setSelected(true);
			}else {
				fileR.setSelected(true);
				emailDestinationTB.setDisabled(true);
			}
			
			// Unrecognised formats default to PDF; only HTML disables the file name box.
			String reportFormat = config.getPublisherExportReportFormat();
			if (reportFormat.equals(ReportTarget.Format.html.toString()) ) {
				htmlR.setSelected(true);
				fileNameTB.setDisabled(true);
			}else if (reportFormat.equals(ReportTarget.Format.word.toString())) {
				wordR.setSelected(true);
			}else if (reportFormat.equals(ReportTarget.Format.csv.toString())) {
				csvR.setSelected(true);
			}else {
				pdfR.setSelected(true);
			}
		} else {
			((Window)self).setTitle("Edit Schedule Instance");
			// Blank stored destinations or file names leave the textboxes at their page defaults.
			inputStr = t.getInputs();
			titleTB.setText(t.getTitle());
			if(!StringUtils.isEmpty(t.getFileDestination())) {
				fileDirectoryTB.setText(t.getFileDestination());
			}
			if(!StringUtils.isEmpty(t.getEmailDestination())) {
				emailDestinationTB.setText(t.getEmailDestination());
			}
			// Only the email and file branches set the enabled state; the two combined options
			// keep the page's initial state.
			if (t.getRepOption()==ReportTarget.ReportOption.email) { 				
				emailR.setChecked(true);
				fileDirectoryTB.setDisabled(true);
				fileDestinationLB.setDisabled(true);
				emailDestinationTB.setDisabled(false);
			} else if(t.getRepOption()==ReportTarget.ReportOption.file_and_email) {
				reportAndWebR.setChecked(true);
			} else if(t.getRepOption()==ReportTarget.ReportOption.web_link_only){
				webLinkOnlyR.setChecked(true);
			} else {
				fileR.setChecked(true);
				fileDirectoryTB.setDisabled(false);
				fileDestinationLB.setDisabled(false);
				emailDestinationTB.setDisabled(true);
			}
			if(!StringUtils.isEmpty(t.getFileName())) {
				fileNameTB.setText(t.getFileName());
			}
			if(t.getFormat()==ReportTarget.Format.html) {
				htmlR.setChecked(true);
				fileNameTB.setDisabled(true);
				fileNameLB.setDisabled(true);
			} else if(t.getFormat()==ReportTarget.Format.word) {
				wordR.setChecked(true);
				fileNameTB.setDisabled(false);
				fileNameLB.setDisabled(false);
			} else if(t.getFormat()==ReportTarget.Format.csv) {
				csvR.setChecked(true);
				fileNameTB.setDisabled(false);
				fileNameLB.setDisabled(false);
			} else {
				pdfR.setChecked(true);
				fileNameTB.setDisabled(false);
				fileNameLB.setDisabled(false);
			}
			if (t.isEnabled()) {
				enableR.setChecked(true);
			} else {
				disableR.setChecked(true);
			}
		}
		// The view must be loaded before its runtime properties are read below.
		view = App.getViews().getViewWithCategory(s.getViewId());
		App.getViews().loadView(view);
		// Built with an empty context only to decide whether an input section is shown at all.
		List<PropertyDef> reqProps = getRequiredProps(view, FunctionUtils.getRuntimeProps(view, new HashMap<String, Object>()));
		Map<String, Integer> requiredProps = new HashMap<String, Integer>();
		for(PropertyDef pd : reqProps) {
	        requiredProps.put(pd.getId(), pd.getType());
	    }
        // With no required inputs the grid and edit button are removed and replaced by a label, so
        // evalContext and sortedOriginalInputStr stay null.
        if(requiredProps==null || requiredProps.isEmpty()) {
        	Label label = new Label("There are no required inputs");
    		inputGrid.setParent(null);
    		editInputB.setParent(null);
    		label.setParent(inputGB);
        } else {
        	// Rows must be built first because sortedOriginalInputStr is derived from the
        	// evalContext they create.
        	showViewInputEditRows(view, inputStr);
        	sortedOriginalInputStr = UIUtils.getPublisherExportParams(view.getRequiredProperties(), evalContext);
        	editInputB.addEventListener(Events.ON_CLICK, new EventListener(){
        		@SuppressWarnings("unchecked")
        		@Override
        		public void onEvent(Event event) throws Exception {
        			// Opens the modal input editor on the current evalContext. Unless cancelled,
        			// its newInputs replace inputStr, then the token lists and rows are rebuilt,
        			// which also replaces evalContext.
        			Window w = (Window)Executions.createComponents("edit_schedule_instance_inputs.zul", null, null);
        	        w.setAttribute("inputs", evalContext);
        	        w.setAttribute("view", view);
        	        ZKUtils.doModal(w);

        	        if (!ZKUtils.isCancelled(w, "newInputs")) {
	        	        String newInputs = (String)w.getAttributes().get("newInputs");
	        	        inputStr = newInputs;
	        	        rebuildInputForFilenameDirListbox();
	        			showViewInputEditRows(view, newInputs);
	        			ZKUtils.logUserAction(ZKUtils.getUserName(), "Update Schedule Instance Inputs");
        	        }
        			
        		}
        	});
        }
		// Runs after inputStr is settled so the token lists include the current input names.
		rebuildInputForFilenameDirListbox();
		// An e-mail address is needed only when delivery is not file-only. Commas are rejected,
		// because ';' separates addresses, before StringUtils.isEmail checks the value.
		emailDestinationTB.setConstraint(new Constraint() {
			@Override
			public void validate(Component comp, Object value) throws WrongValueException {
				if (deliveryOptionRG.getSelectedItem()!=fileR) {
					if (StringUtils.isEmpty((String)value))
						throw new WrongValueException (emailDestinationTB, "E-mail destination is empty. Please specify a valid e-mail address.");
					if (((String)value).contains(","))
						throw new WrongValueException(emailDestinationTB, "Comma is not allowed in email destinations. For multiple destinations, please use a ';' to separate them.");
					if (!StringUtils.isEmail((String)value))
						throw new WrongValueException (emailDestinationTB, "E-mail destination is not valid. Please specify a valid e-mail address.");
				}
			}
		});
	}
	/**
	 * Refills both token listboxes with "Select" (empty value), the fixed tokens and one
	 * "$inputs.<name>" per input pair. For "region=EU&objects=5&summary-type=avg" it adds
	 * "$inputs.region" and an item labelled "$inputs.point-size" whose value stays
	 * "$inputs.summary-type".
	 */
	private void rebuildInputForFilenameDirListbox() {
		fileDestinationLB.getChildren().clear();
		Listitem select = new Listitem ("Select", "");
		Listitem category = new Listitem("$category", "$category");
		Listitem name = new Listitem("$name", "$name");
		Listitem date = new Listitem("$date", "$date");
		Listitem title = new Listitem("$title", "$title");
		Listitem time = new Listitem("$time", "$time");
		Listitem year = new Listitem("$year", "$year");
		Listitem month = new Listitem("$month", "$month");
		Listitem day = new Listitem("$day", "$day");
		fileDestinationLB.appendChild(select);
		fileDestinationLB.appendChild(category);
		fileDestinationLB.appendChild(name);
		fileDestinationLB.appendChild(date);
		fileDestinationLB.appendChild(title);
		fileDestinationLB.appendChild(time);
		fileDestinationLB.appendChild(year);
		fileDestinationLB.appendChild(month);
		fileDestinationLB.appendChild(day);

		fileNameLB.getChildren().clear();
		Listitem select1 = new Listitem ("Select", "");
		Listitem category1 = new Listitem("$category", "$category");
		Listitem name1 = new Listitem("$name", "$name");
		Listitem date1 = new Listitem("$date", "$date");
		Listitem title1 = new Listitem("$title", "$title");
		Listitem time1 = new Listitem("$time", "$time");
		Listitem year1 = new Listitem("$year", "$year");
		Listitem month1 = new Listitem("$month", "$month");
		Listitem day1 = new Listitem("$day", "$day");
		fileNameLB.appendChild(select1);
		fileNameLB.appendChild(category1);
		fileNameLB.appendChild(name1);
		fileNameLB.appendChild(date1);
		fileNameLB.appendChild(title1);
		fileNameLB.appendChild(time1);
		fileNameLB.appendChild(year1);
		fileNameLB.appendChild(month1);
		fileNameLB.appendChild(day1);

		if (inputStr.length()>0) {
			String[] inputArray = inputStr.split("&");
			for (int i=0; i<inputArray.length;i++){
				String[] thisInput = inputArray[i].split("=");
				// Names starting with objects, group-filter or summary-type@ get no token.
				if (thisInput[0].startsWith("objects") || thisInput[0].startsWith("group-filter") || thisInput[0].startsWith("summary-type@"))
					continue;
				String paramStr = "$inputs." + thisInput[0];
				String displayLabel = paramStr;
				if(paramStr.startsWith("$inputs.summary-type")) {
					displayLabel = paramStr.replace("summary-type", "point-size");
				}
				fileDestinationLB.appendItem(displayLabel, paramStr);
				fileNameLB.appendItem(displayLabel, paramStr);
			}
		}
	}
	@SuppressWarnings("unchecked")
	private List<PropertyDef> getRequiredProps(FunctionContainer view, List<PropertyDef> reqProps) {
		Collections.sort(reqProps, new Comparator<PropertyDef>() {
		    @Override
		    public int compare(PropertyDef o1, PropertyDef o2) {
		        return ( (o1.getName()+o1.getFunction().getName()).compareTo(o2.getName()+o2.getFunction().getName()) );
		    }
		});
		
		synchronized(view) {
			UIUtils.removeDuplicatesAndSharedProperties(reqProps);
		}
		return reqProps;
	}
	/**
	 * Clears the rows and parses inputStr into params. It recomputes the required properties and
	 * rebuilds evalContext from an id-to-type-name map plus inputStr. Then it adds one row per
	 * grouped property, with a label at child 0 and a LabelEditor seeded from params at child 1.
	 */
	private void showViewInputEditRows(FunctionContainer view, String inputStr) {
		inputRows.getChildren().clear();
		
		Map<String, Object> params = ServletUtils.convertQueryStringToMap(inputStr);
		
		Map<String,Object> initialContext = new HashMap<String,Object> ();
		// object-type is the only parameter converted into the context that getRuntimeProps
		// receives.
		if(params.containsKey("object-type")) {
			initialContext.put("object-type", PropertyUtils.toObject("", PropertyDef.OBJECT_TYPE, (String)params.get("object-type"), false));
		}
		List<PropertyDef> reqProps = getRequiredProps(view, FunctionUtils.getRuntimeProps(view, initialContext));
		Map<String, String> requiredProps = new HashMap<String, String>();
		for(PropertyDef pd : reqProps) {
	        requiredProps.put(pd.getId(), PropertyDef.getString(pd.getType()));
	    }
		
		evalContext = ServletUtils.buildEvalContext(requiredProps, inputStr);
		
		final List<PropertyDef> sortedPropDefs = UIUtils.groupRequiredProps(reqProps);

		for (final PropertyDef pd : sortedPropDefs) {
        	        		     
	        Row row = new Row();						
	        row.setParent(inputRows);		        
	        new Label(pd.getDisplayName()).setParent(row);
	        
			final LabelEditor le  = new LabelEditor((String)params.get(pd.getId()), pd.getType());
			
			
			le.setHflex("true");
		    // Each change writes the event data into evalContext under the property id, so OK can
		    // serialize edits without reading the editors.
		    le.addEventListener(Events.ON_CHANGE, new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
				   Object objval = event.getData();
				   evalContext.put(pd.getId(), objval);
				}
		    });

		    // A group-filter@<id> parameter is shown only as the editor's tooltip.
		    if(params.get("group-filter@"+pd.getId()) != null) {
		    	le.setTooltiptext((String)params.get("group-filter@"+pd.getId()));
		    }
		    
		    le.setParent(row);
		}
			
	}
	@SuppressWarnings("unchecked")
	public void onClick$okB(Event ev) throws UnsupportedEncodingException {
		// A directory is required unless delivery is e-mail only; a file name is required for PDF,
		// Word and CSV.
		if(deliveryOptionRG.getSelectedItem() != emailR && StringUtils.isEmpty(fileDirectoryTB.getValue())) {
			showEmptyTextboxMessage("file directory");
			return;
		}
		Radio formatSelection = formatRG.getSelectedItem();
		if((formatSelection == pdfR || formatSelection == wordR || formatSelection == csvR) && StringUtils.isEmpty(fileNameTB.getValue())) {
			showEmptyTextboxMessage("file name");
			return;
		}
		
		Map<?,?> reqProps = view.getRequiredProperties();

		if (reqProps!=null && !reqProps.isEmpty()) {
	    	// Relies on showViewInputEditRows putting the editor at child index 1 of every row.
	    	List<Component> rows = inputRows.getChildren();
	    	for(Component row : rows) {
	    		LabelEditor le = (LabelEditor)row.getChildren().get(1);
	    		le.checkValid();
    		}
		}	
		
		if (!isNew) { // Checking whether the instance has unique inputs. If there are duplicates, return error message
			if (evalContext != null) {
				inputStr = UIUtils.getPublisherExportParams(view.getRequiredProperties(), evalContext);
			}
			
			// On edit, unchanged inputs skip the length limit and the uniqueness check.
			// sortedOriginalInputStr comes from getPublisherExportParams, so a match needs
			// inputStr in that same form; it is rebuilt from evalContext above for that.
			if (inputStr.isEmpty() || inputStr.equals(sortedOriginalInputStr)) {
				setNewValues(t, false);
				self.setAttribute("target", t);
				self.detach();
				return;
			}
			
			// Changed inputs must pass the length and uniqueness checks before the target is
			// updated.
			try {
				validateInput();
			} catch (IllegalInputException iie) {
				showInputErrorMessage(iie);
				return;
			}
			
			// The passed target is updated in place and handed back through the "target"
			// attribute.
			setNewValues(t, false);
			self.setAttribute("target", t);
			self.detach();
			
		} else if (createNewInstance()){
			self.detach();
		}
		
	}
	/**
	 * Throws IllegalInputException when inputStr exceeds 1024 characters or matches any target's
	 * inputs. Each target's inputs are rebuilt into a context and reserialized first, so both
	 * sides compare in getPublisherExportParams form. The loop variable t hides the field.
	 */
	private void validateInput(){
		if (inputStr.length()>1024) {
			throw new IllegalInputException ("Inputs Too Long", "The combined input string is too long.");
		}		
		for (ReportTarget t : targets) {
			Map<String,Object> inputContext = ServletUtils.buildEvalContext(view.getRequiredProperties(),t.getInputs());
			String s = UIUtils.getPublisherExportParams(view.getRequiredProperties(), inputContext);
			if (inputStr.equals(s)) {
				throw new IllegalInputException (DUPLICATE_INPUT_ERROR, "Those inputs already exist for another destination and they should be unique. Ensure the inputs are unique or update the other instance.");
			}
		}
	}
	
	public void onClick$leftArrow1BTN (Event ev) {
		// Appends the chosen token to the directory with "/", e.g. "/reports" plus "$year" gives
		// "/reports/$year". If getText throws WrongValueException, the error is cleared and the
		// token alone replaces the text.
		Listitem selectedItem = fileDestinationLB.getSelectedItem();
		if (selectedItem != null){
			String newText = (String)selectedItem.getValue();
			try {
				if (!fileDirectoryTB.getText().isEmpty()) {
					newText = fileDirectoryTB.getText() + "/" + newText;
				}
			} catch (WrongValueException e) {
				fileDirectoryTB.clearErrorMessage();
			}
			fileDirectoryTB.setText(newText);
		}
	}

	public void onClick$leftArrow2BTN (Event ev) {
		// Always joins with a space, e.g. "report" plus "$date" gives "report $date", and an empty
		// box gives " $date". A WrongValueException clears the error and leaves only the token.
		Listitem selectedItem = fileNameLB.getSelectedItem();
		if (selectedItem != null){
			String newText = (String)selectedItem.getValue();
			try {
				newText = fileNameTB.getText() + " " + newText;
			} catch (WrongValueException e) {
				fileNameTB.clearErrorMessage();
			}
			fileNameTB.setText(newText);
		}
	}

	public void onClick$cancelB(Event ev) {	
		self.detach();
	}

	// for the delivery option radio button group
	public void onCheck$deliveryOptionRG(Event ev) {
		// E-mail only disables the directory controls and file-only disables the e-mail box; the
		// other two options enable both.
		Radio selectedOption = deliveryOptionRG.getSelectedItem();
		boolean emailSelected = selectedOption == emailR;
		boolean fileSelected = selectedOption == fileR;
		fileDirectoryTB.setDisabled(emailSelected);
		leftArrow1BTN.setDisabled(emailSelected);
		fileDestinationLB.setDisabled(emailSelected);
		emailDestinationTB.setDisabled(fileSelected);
		if (emailSelected) {
			fileDirectoryTB.clearErrorMessage(true);
		} else { //File, file and e-mail, or web link selected
			if (fileSelected)
				emailDestinationTB.clearErrorMessage(true);
			fileDirectoryTB.invalidate();
			// Refills the directory from the target's stored destination, else the current text,
			// else the configured export target.
			if (t != null && !StringUtils.isEmpty(t.getFileDestination())) {
				fileDirectoryTB.setValue(t.getFileDestination());
			} else if (fileDirectoryTB.getText()!= null && fileDirectoryTB.getText().length() > 0){
				fileDirectoryTB.setValue(fileDirectoryTB.getText());
			} else {
				fileDirectoryTB.setValue(config.getPublisherExportTarget());
			}
		}
	}

	// for the format radio button group
	public void onCheck$formatRG(Event ev) {
		Radio selectedFormat = formatRG.getSelectedItem();
		boolean htmlSelected = selectedFormat == htmlR;

		// HTML disables the file name controls and clears their error. For other formats, an
		// invalid file name is reset to the configured default.
		fileNameTB.setDisabled(htmlSelected);
		leftArrow2BTN.setDisabled(htmlSelected);
		fileNameLB.setDisabled(htmlSelected);
		if (htmlSelected) {
			fileNameTB.clearErrorMessage(true);
		} else if(!fileNameTB.isValid()) {
			fileNameTB.setText(config.getPublisherExportFileName());
		}

	}

	private void setNewValues(ReportTarget target, boolean isNew) {
		Radio deliveryOption = deliveryOptionRG.getSelectedItem();
		// Each radio value must match an enum name; Format.valueOf throws IllegalArgumentException
		// otherwise.
		target.setRepOption(ReportTarget.ReportOption.getEnum((String)deliveryOption.getValue()));
		// The destination of the channel not in use is stored as an empty string.
		target.setFileDestination(deliveryOption!=emailR?fileDirectoryTB.getText():"");
		target.setEmailDestination(deliveryOption!=fileR?emailDestinationTB.getText():"");
		target.setTitle(titleTB.getText());
		Radio selectedFormat = formatRG.getSelectedItem();
		target.setFormat(ReportTarget.Format.valueOf((String)selectedFormat.getValue()));
		target.setFileName(selectedFormat!=htmlR?fileNameTB.getText():"");
		// Inputs come from evalContext, not inputStr, so edits made in the rows are included.
		target.setInputs(UIUtils.getPublisherExportParams(view.getRequiredProperties(), evalContext));
		target.setEnabled(Boolean.parseBoolean((String)enableRG.getSelectedItem().getValue()));		
	}
	private boolean createNewInstance() {
		Map<?,?> reqProps = view.getRequiredProperties();

		// A view with required inputs refuses an instance whose inputs are empty.
		if (reqProps!=null && !reqProps.isEmpty() && inputStr.isEmpty()) {
			showNullInputMessage();
			return false;
		}
	
		try {
			validateInput();
		} catch (IllegalInputException iie) {
			showInputErrorMessage(iie);
			return false;
		}
		
		// setNewValues overwrites these constructor values; the schedule id links the target to
		// its schedule.
		ReportTarget newTarget = new ReportTarget(titleTB.getValue(), fileDirectoryTB.getValue(), emailDestinationTB.getValue());
		newTarget.setScheduleId(s.getId());
		setNewValues(newTarget, true);

		self.setAttribute("target", newTarget);
		// isNewTarget marks the returned target as created rather than edited.
		self.setAttribute("isNewTarget", Boolean.TRUE);
		return true;
	}
	private void showInputErrorMessage(IllegalInputException iie) {
		// Failures showing the message box are logged, message at warn and stack trace at debug,
		// and not rethrown.
		try {
			Messagebox.show(
					iie.getFullDescription(), 
					iie.getShortDescription(),
					Messagebox.OK, "z-messagebox-icon z-messagebox-error");
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("",e);
		}
	}
	private void showNullInputMessage() {
		try {
			Messagebox.show(
					"The inputs for the instance are empty. You need to set required inputs to create an instance", 
					"No Input Error",
					Messagebox.OK, "z-messagebox-icon z-messagebox-error");
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("",e);
		}
	}
	/**
	 * For "file name" it shows "file name is empty. Please enter a valid file name." titled "file
	 * name error".
	 */
	private void showEmptyTextboxMessage(String s) {
		try {
			Messagebox.show(
					s + " is empty. Please enter a valid " + s + ".", 
					s + " error",
					Messagebox.OK, "z-messagebox-icon z-messagebox-error");
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("",e);
		}
	}
}
