/*
 * Backs the licensing dialog: after composition it checks the LICENSING privilege, titles the
 * window with the lower-cased local host name and copies the current License into labels. When the
 * user enters a key and presses Update or Enter, the key goes to validateLicenseKey. That method
 * either applies and stores the key, announces it with a LicenseEvent and refreshes the labels, or
 * returns a message for the failure. The hardware id button opens a modal dialog and, when the
 * stored id changes, may re-apply the stored install key.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.utils.ExpiredDateException;
import com.sl.surveyor.utils.InvalidKeyException;
import com.sl.surveyor.utils.License;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.UnlicensedException;
import com.sl.surveyor.utils.UnlicensedHostException;
import com.sl.surveyor.utils.UnsupportedProductException;

import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class LicenseWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	
	/**
	 * None of these is assigned in this class. The handlers treat them as already holding the
	 * page's components, matched by field name.
	 */
	private Label typeL;
	private Hbox licensedToHB;
	private Label licensedToL;
	private Label serverL;
	private Textbox licenseTB;
	private Label expiresL;
	private Hbox countHB;
	private Label countL;
	
	private Hbox hardwareIdHB;
	private Label hardwareIdL;
	private Button hardwareIdB;
	
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.LICENSING);
		
		License l = Licensing.getLicense();
		
		window.setTitle("Licensing for " + InetAddress.getLocalHost().getHostName().toLowerCase());

		showLicense(l);
		
	}
	
	/**
	 * A null license leaves every label as composed. An expiry of null shows "N/A", and a count of
	 * -1 hides the count row, while a count of 5 shows "5".
	 */
	private void showLicense(License l) {
		if (l != null) {
			String expiresText = "N/A";
			Date expirationDate = l.getExpires();
			if (null != expirationDate) {
				expiresText = DateFormat.getDateInstance().format(expirationDate);
			}
			expiresL.setValue(expiresText);
			typeL.setValue(l.getTypeDisplay());
			licensedToL.setValue(l.getInfo());
			licensedToHB.setVisible(!l.isElraTia());
			serverL.setValue(l.getHost());
			if (l.getCount() != -1) {
				countL.setValue("" + l.getCount());
			}
			countHB.setVisible(l.getCount() != -1);
			String hardwareId = App.getConfig().getHardwareId();
			if (null != hardwareId) {
				hardwareIdL.setValue(hardwareId);
			}
		}
		
	}
	
	public void onClick$cancelB(Event ev) throws InterruptedException {
		// Closing goes through an onClose event rather than a direct detach.
		Events.postEvent("onClose", self, null);
	}
	
	/**
	 * Returns null on success and a message otherwise. The key is stored in the config only after
	 * applyLicense returns without throwing, so a rejected key never replaces the stored one.
	 */
	private String validateLicenseKey(String key) {
		ResourceBundle msgs = ResourceBundle.getBundle("messages");
		String error = null;
		try {
			Licensing.applyLicense(key);
			App.getConfig().setInstallKey(key);
			LicenseEvent le = new LicenseEvent();
			le.setLicensed(true);
			com.sl.surveyor.event.Events.throwEventAsynch(le);
			Messagebox.show("License Updated!\nYour license key has been accepted.", App.getConfig().getAppName(),
					Messagebox.OK, "z-messagebox-icon z-messagebox-information");
			showLicense(Licensing.getLicense());
			ZKUtils.logUserAction("update license");
		} catch (ExpiredDateException e) {
			error = msgs.getString("license.expired_on") + " : " +
					DateFormat.getDateInstance(DateFormat.MEDIUM).
					format(e.getExpiryDate());
		} catch (UnlicensedHostException e) {
			// A message carried by the exception is preferred over the generic bundle text.
			String detailedMessage = e.getMessage();
			if (null != detailedMessage) {
				error = detailedMessage;
			} else {
				error = msgs.getString("license.invalid_host");
			}
		} catch (InvalidKeyException e) {
			// A configured license error message, when set, overrides the bundle text.
			if (App.getConfig().getLicenseErrorMsg() != null) {
				error = App.getConfig().getLicenseErrorMsg();
			} else {
				error = msgs.getString("license.invalid_key");
			}
		} catch (UnsupportedProductException upe) {
			error = msgs.getString("license.unsupported_product");
		} catch (UnlicensedException ule) {
			error = ule.getMessage();
		}
		return error;
	}
	
	public void onClick$hardwareIdB(Event ev) throws InterruptedException {
		String currentHardwareId = App.getConfig().getHardwareId();
		// Null ids are treated as empty, so going from null to an empty id counts as no change.
		if (null == currentHardwareId) {
			currentHardwareId = "";
		}
		Window hardwareIdWindow = (Window) Executions.createComponents("hardware_id.zul", null, null);
		ZKUtils.doModal(hardwareIdWindow);
		// see if the hardware id has changed
		String newHardwareId = App.getConfig().getHardwareId();
		if (null == newHardwareId) {
			newHardwareId = "";
		}
		
		if (!currentHardwareId.equals(newHardwareId)) {
			hardwareIdL.setValue(newHardwareId);
			License license = Licensing.getLicense();

			if (license != null && App.isSurveyor()) {
				// The stored install key is re-applied only for a FULL license where
				// isElraTia() is true. A failure is shown and sends licensed=false.
				if (license.isElraTia() && "FULL".equals(license.getType())) {
					String errorMsg = validateLicenseKey(App.getConfig().getInstallKey());
					if (null != errorMsg) {
						Messagebox.show(errorMsg, 
								"Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
						LicenseEvent le = new LicenseEvent();
						le.setLicensed(false);
						com.sl.surveyor.event.Events.throwEventAsynch(le);
					}
				}
			}
		}
	}
	
	public void onClick$updateB(Event ev) throws InterruptedException {
		// The key is trimmed before use. On success validateLicenseKey has already shown its
		// confirmation, so only the window is closed here.
		String error = validateLicenseKey(licenseTB.getValue().trim());
		if (error != null) {
			Messagebox.show(error, "Error", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
		} else {
			onClick$cancelB(null);
		}
		
	}
	
	/**
	 * Pressing Enter in the key box acts like Update.
	 */
	public void onOK$licenseTB(Event e) throws InterruptedException {
		onClick$updateB(e);
	}
	
}
