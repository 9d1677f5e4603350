/*
 * Drives a change-password dialog for the logged-in user, whose name comes from the current
 * execution's principal. After composition the window is titled with that name and guarded by a
 * CHANGE_PASSWORD privilege check. Pressing OK verifies the current password through Users, runs
 * the new one through a fixed chain of rules, and stores it only if every rule passes. Success and
 * Cancel both close the dialog through the same handler.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.security.Users;
import com.sl.surveyor.App;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;

public class PasswordWindow extends SurveyorForwardComposer {
	private static final long serialVersionUID = 1L;
			
	private Textbox passwordTB, password1TB, password2TB;

	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		window.setTitle("Update password for "+Executions.getCurrent().getUserPrincipal().getName());
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.CHANGE_PASSWORD);
	}

    public void onClick$okB() throws Exception {
		
		String error = null;
		// Inputs are trimmed first, so leading or trailing spaces never count toward length or
		// character classes, and a space counts as special only inside the password.
		String currentPass = passwordTB.getValue().trim();
		String pass1 = password1TB.getValue().trim();
		String pass2 = password2TB.getValue().trim();
		
		// Errors left from an earlier attempt are cleared before any new check can raise one.
		passwordTB.clearErrorMessage();
		password1TB.clearErrorMessage();
		password2TB.clearErrorMessage();
		
		String user = Executions.getCurrent().getUserPrincipal().getName();	
		Users users = Users.getInstance();
		// A null stored password means Users does not know the principal, so no other check runs.
		if (users.getPassword(user)==null){
			Messagebox.show("Could not match current user", "Error Updating Password", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		
		if (!users.checkPassword(user, currentPass)) {
			// The failure counter lives on the shared App config; once it passes 5, that is on the
			// sixth wrong current password since its last reset, it is zeroed and the session is
			// logged out instead of a field error being shown.
			App.getConfig().changePasswordFailCount++;
			if (App.getConfig().changePasswordFailCount>5) {
				App.getConfig().changePasswordFailCount = 0;
				ZKUtils.logout(self);
				return;
			}
			throw new WrongValueException(passwordTB, "Invalid Password");
		}
		
		// Each rule throws on failure, so only the first broken rule in this order is reported,
		// shown on both new-password boxes.
		if (!pass1.equals(pass2)){
			String err = "Passwords must match";
			WrongValueException e1 = new WrongValueException(password1TB, err);
			WrongValueException e2 = new WrongValueException(password2TB, err);
			throw new WrongValuesException(new WrongValueException[]{e1, e2});
		}
		
		if (pass1.length()==0){
			String err = "Cannot set an empty password";
			WrongValueException e1 = new WrongValueException(password1TB, err);
			WrongValueException e2 = new WrongValueException(password2TB, err);
			throw new WrongValuesException(new WrongValueException[]{e1, e2});
		}
		
		if (pass1.equals(currentPass)){
			String err = "Your new password cannot equal your old password";
			WrongValueException e1 = new WrongValueException(password1TB, err);
			WrongValueException e2 = new WrongValueException(password2TB, err);
			throw new WrongValuesException(new WrongValueException[]{e1, e2});
		}
		
		if (pass1.length()<8) {
			String err = "Password must be at least 8 characters in length";
			WrongValueException e1 = new WrongValueException(password1TB, err);
			WrongValueException e2 = new WrongValueException(password2TB, err);
			throw new WrongValuesException(new WrongValueException[]{e1, e2});
		}
		
		
		boolean containsUpperCaseChar = false;
		boolean containsLowerCaseChar = false;		
		boolean containsDigit = false;
		boolean containsSpecialChar = false; 
		
		
		// Character tests accept non-ASCII letters and digits too; for "Passw0rd!" upper comes
		// from P, lower from a, and digit from 0.
		for (int i = 0; i < pass1.length(); i++) {
			if (Character.isUpperCase(pass1.charAt(i)))
				containsUpperCaseChar = true;
			if (Character.isLowerCase(pass1.charAt(i)))
				containsLowerCaseChar = true;
	    	if (Character.isDigit(pass1.charAt(i)))
	    		containsDigit = true;
	    }
	    
	    // Special characters must come from this fixed ASCII punctuation list, and the scan stops
	    // at the first hit, which for "Passw0rd!" is "!".
	    for (String s : new String[] { "!", " ", "#", "$", "%", "&", "'", "(", ")", "*", 
	    "+", ",", "-", ".", "/", ":", ";", "<", "=", ">", "?", "@", 
	    "[", "]", "\\", "^", "_", "`", "{", "|", "}", "~", "\"" }) 
	    	if (pass1.contains(s)) {
	    		containsSpecialChar = true;
	    		break;
	    	}
		    
		

	    
		if (!containsUpperCaseChar || !containsLowerCaseChar || !containsDigit || !containsSpecialChar) {
			String err = "Passwords must contain an upper case, a lower case, a numeric and a special character";
			WrongValueException e1 = new WrongValueException(password1TB, err);
			WrongValueException e2 = new WrongValueException(password2TB, err);
			throw new WrongValuesException(new WrongValueException[]{e1, e2});
		}
		
		try {
			users.updatePassword(user, pass1);
			ZKUtils.logUserAction("update user password");
			Messagebox.show("Password Changed! \nYou must use it when you next log in", "Update Password", Messagebox.OK, Messagebox.INFORMATION);
			onClick$cancelB();
		} catch (Exception e) {
			error = e.getMessage() != null ? e.getMessage() : "Could not update password";
			Messagebox.show(error, "Error", Messagebox.OK, Messagebox.ERROR);
		}
    }
    
    public void onClick$cancelB() {
    	window.detach();
    	// onClose is posted after detaching so listeners on the window still learn it was closed.
    	Events.postEvent("onClose", window, null);
    }
    
}
