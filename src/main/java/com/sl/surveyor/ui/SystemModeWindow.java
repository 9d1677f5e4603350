/*
 * Composer for a dialog that shows and changes the system mode and its reason, gated by the
 * SYSTEM_MODE privilege. Composition selects the radio for the current mode and fills in the
 * reason. OK maps the chosen radio back to a mode and, only when the mode or reason differs,
 * updates the system status, logs the action and fires a SystemModeEvent asynchronously. OK and
 * Cancel both then close the window.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.event.SystemModeEvent;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Textbox;

public class SystemModeWindow extends SurveyorForwardComposer
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger( SystemModeWindow.class );

	private Radio maintenanceR;
	private Radio onlineR;
	private Radio disableScheduleR;
	private Radiogroup modeRG;
	private Textbox reasonTB;

	public SystemModeWindow()
	{
	}

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);

		ZKUtils.addPrivilegeCheck( window, UserPrivileges.Privilege.SYSTEM_MODE );

		SystemStatus ss = App.getSystemStatus();
		// MAINTENANCE and NOSCHEDULING have their own radios; any other mode shows as online.
		if ( ss.getMode() == SystemStatus.Mode.MAINTENANCE )
		{
			maintenanceR.setChecked(true);
		}
		else if ( ss.getMode() == SystemStatus.Mode.NOSCHEDULING )
		{
			disableScheduleR.setChecked(true);
		}
		else
		{
			onlineR.setChecked(true);
		}

		reasonTB.setText( ss.getReason() );
	}

	public void onClick$okB() throws Exception
	{
		SystemStatus ss = App.getSystemStatus();
		SystemStatus.Mode oldMode = ss.getMode();
		String newReason = reasonTB.getText().trim();
		String oldReason = ss.getReason();

		// ONLINE is used whenever neither the maintenance nor the no-scheduling radio is selected.
		SystemStatus.Mode newMode = SystemStatus.Mode.ONLINE;
		if ( modeRG.getSelectedItem() == maintenanceR )
		{
			newMode = SystemStatus.Mode.MAINTENANCE;
		}
		else if ( modeRG.getSelectedItem() == disableScheduleR )
		{
			newMode = SystemStatus.Mode.NOSCHEDULING;
		}

		// The new reason is trimmed before the comparison, so old "x" against typed "x " counts as
		// unchanged.
		if ( ( oldMode != newMode ) || ( !oldReason.equals(newReason) ) )
		{
			// update mode, throw mode event to force recalculation

			App.getSystemStatus().updateMode( newMode, newReason );
			ZKUtils.logUserAction( "update system mode" );
			Events.throwEventAsynch( new SystemModeEvent() );
		}

		onClick$cancelB();
	}

	public void onClick$cancelB()
	{
		// The window is detached first, then onClose is queued for it.
		window.detach();
		org.zkoss.zk.ui.event.Events.postEvent("onClose", window, null);
	}
}
