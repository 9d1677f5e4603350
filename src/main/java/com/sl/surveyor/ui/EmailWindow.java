/*
 * Provides the ZK controller for the SMTP settings window. populateForm copies the configured
 * SmtpServer into the fields and disables the update button; every change handler enables it
 * again. The update handler builds a new SmtpServer and, when email is enabled, sends a test
 * message to the from address. Failures are turned into readable messages, and the user may force
 * the save anyway. updateServer stores the server, adjusts the buttons and fires an
 * EmailServerUpdateEvent asynchronously.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.email.SmtpServer;
import com.sl.surveyor.event.Events;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Button;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Textbox;

/**
 * UI logic for window to enter email Server and account
 */
public class EmailWindow extends SurveyorForwardComposer {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(EmailWindow.class.getName());

    /**
     * Radio pair: populateForm checks exactly one of them, and only enabledR is read on update.
     */
    private Radio enabledR;
    private Radio disabledR;
    private Textbox serverTB;
    private Intbox portIB;
    private Textbox userTB;
    private Textbox passwordTB;
    private Textbox displayNameTB;
    private Textbox fromAddressTB;
    private Textbox secureConnectionTypeTB;
    private Listbox requiresAuthLB;
    private Listbox useSecureConnectionLB;
    private Button updateB;
    private Button clearB;

    public EmailWindow() {

    }

    @SuppressWarnings("unchecked")
    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);
        ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.CONFIGURE_OPTIONS);

        populateForm();

    }

    private void populateForm() throws WrongValueException {

        SmtpServer s = App.getConfig().getSmtpServer();
        enabledR.setChecked(s.isEnabled());
        disabledR.setChecked(!s.isEnabled());
        serverTB.setValue(s.getSmtpHost());
        portIB.setValue(s.getPort());
        userTB.setValue(s.getUser());
        passwordTB.setValue(s.getPassword());
        displayNameTB.setValue(s.getFromDisplayName());
        // setRawValue sets the text without running the field's constraint, so a stored value the
        // textbox would reject still loads.
        fromAddressTB.setRawValue(s.getFromAddress());
        secureConnectionTypeTB.setRawValue(s.getSecureConnectionType());

        // Item 0 means yes and item 1 means no; the values assigned below give each item a Boolean
        // that the update handler casts, so each list needs at least two items.
        if (s.isRequiresAuthorization()) {
            requiresAuthLB.setSelectedIndex(0);
        } else {
            requiresAuthLB.setSelectedIndex(1);
        }
        requiresAuthLB.getItemAtIndex(0).setValue(true);
        requiresAuthLB.getItemAtIndex(1).setValue(false);

        if (s.useSecureConnection()) {
            useSecureConnectionLB.setSelectedIndex(0);
        } else {
            useSecureConnectionLB.setSelectedIndex(1);
        }
        useSecureConnectionLB.getItemAtIndex(0).setValue(true);
        useSecureConnectionLB.getItemAtIndex(1).setValue(false);

        // Disabled after loading so an unchanged form cannot be resubmitted.
        updateB.setDisabled(true);

    }

    /**
     * Enable the update button if certain fields get updated.
     */
    public void onChanging$serverTB(Event e) {
        updateB.setDisabled(false);
    }

    /**
     * Every change handler ends in onChanging$serverTB, some of them by way of this one, and all
     * they do is enable the update button.
     */
    public void onChanging$fromAddressTB(Event e) {
        onChanging$serverTB(e);
    }

    public void onChanging$displayNameTB(Event e) {
        onChanging$fromAddressTB(e);
    }

    public void onCheck$enabledR(Event e) {
        onChanging$fromAddressTB(e);
    }

    public void onCheck$disabledR(Event e) {
        onChanging$fromAddressTB(e);
    }

    public void onSelect$requiresAuthLB(Event e) {
        onChanging$fromAddressTB(e);
    }

    public void onChanging$portIB(Event e) {
        onChanging$fromAddressTB(e);
    }

    public void onChanging$passwordTB(Event e) {
        onChanging$fromAddressTB(e);
    }

    public void onChanging$userTB(Event e) {
        onChanging$fromAddressTB(e);
    }

    public void onChanging$secureConnectionTypeTB(Event e) {
        onChanging$serverTB(e);
    }

    public void onSelect$useSecureConnectionLB(Event e) {
        onChanging$serverTB(e);
    }

    public void onClick$clearB(Event ev) throws InterruptedException {
        if (Messagebox.show("Clear and remove all email settings?", "Clear", Messagebox.YES | Messagebox.NO,
                Messagebox.QUESTION) == Messagebox.YES) {
            // Clearing replaces the stored server with a default SmtpServer and reloads the form;
            // the clear button stays disabled until the next save.
            App.getConfig().setSMTPServer(new SmtpServer());
            populateForm();
            clearB.setDisabled(true);
        }
    }

    public void onClick$updateB(Event ev) throws InterruptedException {

        boolean enabled = enabledR.isChecked();
        String server = serverTB.getValue();
        String user = userTB.getValue();
        String pass = passwordTB.getValue();
        String fromAddress = fromAddressTB.getValue();
        String displayName = displayNameTB.getValue();
        // The Boolean values come from the list items set in populateForm.
        boolean requiresAuth = (Boolean) requiresAuthLB.getSelectedItem().getValue();
        boolean useSecureConnection = (Boolean) useSecureConnectionLB.getSelectedItem().getValue();
        String secureConnectionType = secureConnectionTypeTB.getValue();
        Integer port = portIB.getValue();

        // Only the port is checked here; the other fields reach SmtpServer as entered.
        if (port == null) {
            throw new WrongValueException(portIB, "This is a required field");
        }

        String error = null;

        SmtpServer newServer = new SmtpServer(user, pass, fromAddress, displayName, server, requiresAuth, port);
        newServer.setUseSecureConnection(useSecureConnection);
        newServer.setSecureConnectionType(secureConnectionType);
        newServer.setEnabled(enabled);

        // A test email is sent only when email is enabled; disabled settings are saved without
        // contacting the server.
        if (enabled) {
            try {
                //test to see if we can send a message
                newServer.sendEmail(fromAddress, "Test Email",
                        "Email configured correctly",
                        "text/plain");
            } catch (SendFailedException e) {
                // Walks the nested exceptions for a clearer message; for example, a
                // MessagingException whose cause is UnknownHostException gives "The SMTP server
                // could not be found."
                error = e.getMessage();
                Exception nextEx = e.getNextException();
                if (nextEx instanceof AuthenticationFailedException) {
                    error = "Authentication error. Please check user/password.";
                } else if (nextEx instanceof MessagingException) {
                    MessagingException me = (MessagingException) nextEx;
                    error = me.getMessage();
                    if (me.getNextException() instanceof UnknownHostException) {
                        error = "The SMTP server could not be found.";
                    } else if (me.getNextException() instanceof ConnectException) {
                        error = "The host refused the connection. Please check the port number.";
                    } else if (me.getNextException() != null) {
                        error = me.getNextException().getMessage();
                        logger.debug("", me.getNextException());
                    }
                }
            } catch (UnsupportedEncodingException e) {
                error = e.getMessage();
                e.printStackTrace();
            } catch (MessagingException e) {
                // Must come after the SendFailedException catch, since SendFailedException is a
                // subclass of MessagingException.
                error = e.getMessage();
            }
        }

        // Any error leads to a confirmation with NO as the default; NO leaves the config unchanged
        // and the update button enabled.
        if (error != null) {

            int response = Messagebox.show("Email Server Connection Error: " + error + "\n Would you like to force this update?",
                    "Update Email Settings",
                    Messagebox.YES | Messagebox.NO,
                    Messagebox.QUESTION,
                    Messagebox.NO);
            if (response == Messagebox.YES) {
                updateServer(newServer, "Email settings updated.");
            }

        } else {
            // The success message mentions the test email only when one was sent.
            updateServer(newServer, "Email settings updated."
                    + (enabled ? " A test email was successfully sent from this account." : ""));
        }
    }

    private void updateServer(SmtpServer newServer, String message) throws InterruptedException {
        App.getConfig().setSMTPServer(newServer);
        updateB.setDisabled(true);
        clearB.setDisabled(false);
        Messagebox.show(message);
        // Listeners learn of the new settings asynchronously, after the confirmation dialog has
        // been shown.
        Events.throwEventAsynch(new EmailServerUpdateEvent());
    }

}
