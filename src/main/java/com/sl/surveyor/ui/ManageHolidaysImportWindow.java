package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;

/**
 * Backs a dialog window that shows holidays from a chosen calendar and allows
 * them to be imported into the app configuration.
 */
public class ManageHolidaysImportWindow extends SurveyorForwardComposer {
	/**
	 * Fixed serialization version for this composer.
	 */
	private static final long serialVersionUID = 0x1L;

	/**
	* When ZK injects components for this page, it will first inject the auto-wired
	* ones, the initialize can use these objects without null checks. It will then
	* call doAfterCompose(), which sub-classes should ALWAYS override and call this
	* super.doAfterCompose() first, but then wire their manual components, etc.
	*/

	/* Inject all auto-wired GUI components for this page */
	private Listbox fileLB, holidaysLB;

	/* Non-GUI objects */
	private HolidayUtil.SurveyorHolidayState holidayState;

	public ManageHolidaysImportWindow() { }

	/*
	 * Initialization
	 */

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);

		holidayState = HolidayUtil.loadSurveyorConfig();

		Map<String, String> nameToCalendarFile = HolidayUtil.buildNameToCalendarFile();
		// Index 0 is a placeholder prompt, not a calendar, and is selected by default below.
		new Listitem("Choose a Calendar").setParent(fileLB);
		for(Map.Entry<String, String> entry : nameToCalendarFile.entrySet()) {
			new Listitem(entry.getKey(), entry.getValue()).setParent(fileLB);
		}
		
		fileLB.setSelectedIndex(0);
	}

	/*
	 * Event Handlers
	 */
	
	public void onSelect$fileLB(Event e) throws JAXBException, IOException {
		holidaysLB.getItems().clear();
		
		// An index below 1 means the placeholder or nothing is selected, so the holiday list stays
		// empty.
		if(fileLB.getSelectedIndex() < 1) return;
		
		// Holidays are listed for the current calendar year only.
		HolidayUtil.populateHolidayListbox(holidaysLB, holidayState, (String)fileLB.getSelectedItem().getValue(), Calendar.getInstance().get(Calendar.YEAR), false);
	}
	
	public void onClick$okB(Event ev) throws JAXBException, IOException {
		// Saves and flags "changed" only when at least one holiday was added.
		if(HolidayUtil.addSelectedHolidays(holidayState, holidaysLB.getSelectedItems())) {
			HolidayUtil.saveHolidays(holidayState);
			self.setAttribute("changed", Boolean.TRUE);
		}
		
		// The window closes whether or not anything was saved.
		self.detach();	//Close window
	}
}
