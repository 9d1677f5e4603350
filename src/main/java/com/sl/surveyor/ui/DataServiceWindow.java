/*
 * Provides the ZK controller for a settings form with three jobs: editing the messaging broker
 * URL, user and password, setting whether this instance runs as a data service, and switching
 * service synchronization on or off. doAfterCompose gates the window on the CONFIGURE_OPTIONS
 * privilege, fills the form from the combined config properties, and registers a DesktopObserver
 * for DataServiceStatusEvent, so that update() refreshes the status labels. cleanup removes that
 * same observer. The update button validates the input and, when the data-service box is checked,
 * test-connects with a throwaway MQClient. It then writes the properties and restarts messaging.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.event.DataServiceStatusEvent;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.pdr.MQClient;
import com.sl.surveyor.pdr.SurveyorDataService;
import com.sl.surveyor.utils.StringUtils;

import jakarta.jms.JMSSecurityException;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.WrongValuesException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Textbox;

public class DataServiceWindow extends SurveyorForwardComposer implements Observer {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(DataServiceWindow.class.getName());

    /**
     * Upper limit of 60 applied to both the user name and the password, checked after trimming.
     */
    private static final int MAX_NAME_LENGTH = 60;

    private Textbox brokerURITB;
    private Textbox userTB;
    private Textbox passwordTB;
    private Checkbox serverCB;
    private Button synchronizationB;
    private Label serviceStatusL;
    private Label dasInstancesL;
    private Label serviceSynchronizationL;
    /**
     * Kept as a field so that cleanup removes the same listener instance registered in
     * doAfterCompose.
     */
    private DesktopObserver dObs;

    private Row enableRow;
    private Row dasInstancesR;

    public DataServiceWindow() {

    }

    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);
        ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.CONFIGURE_OPTIONS);

        populateForm();

        /********* listeners ******************************************************************/

        userTB.addEventListener("onChanging", new EventListener<Event>() {

            // Typing in either credential box clears the error marks on both, because a rejected
            // login marks both fields at once.
            public void onEvent(Event event) throws Exception {
                userTB.clearErrorMessage();
                passwordTB.clearErrorMessage();
            }
        });

        passwordTB.addEventListener("onChanging", new EventListener<Event>() {

            public void onEvent(Event event) throws Exception {
                userTB.clearErrorMessage();
                passwordTB.clearErrorMessage();
            }
        });

        /** refresh the status fields when the data service status changes **/
        dObs = new DesktopObserver(self.getDesktop(), this);
        // Status events reach update() through this observer, which keeps the status labels
        // current while the window is open.
        Events.addEventListener(DataServiceStatusEvent.class, dObs);

    }     //end of doAfterCompose

    private void populateForm() throws WrongValueException {

        Properties props = App.getConfig().getCombinedProps();
        // The label text and the button caption are set as a pair; onClick$synchronizationB
        // decides the current state by comparing the label with "Enabled", so these strings must
        // stay in step.
        if (App.getConfig().isServiceSynchronized()) {
            serviceSynchronizationL.setValue("Enabled");
            synchronizationB.setLabel("Disable Synchronization");
        } else {
            serviceSynchronizationL.setValue("Disabled");
            synchronizationB.setLabel("Enable Synchronization");
        }

        // The box is checked only when the property equals "true", ignoring case; a missing
        // property leaves it unchecked.
        serverCB.setChecked("true".equalsIgnoreCase(props.getProperty("messaging.data-service")));
        brokerURITB.setValue(props.getProperty("messaging.broker.url").trim());
        // The user name falls back to "surveyor" when the property is absent.
        userTB.setValue(props.getProperty("messaging.broker.user", "surveyor").trim());

        String password = App.getConfig().getMessagingBrokerPassword();
        passwordTB.setValue(password.trim());

        // On a DAS instance the row is hidden and the box forced on, so both the status display
        // and the update handler always treat it as a data service.
        if (App.isDas()) {
            //hide the enable option for an app that is running as a DataService
            enableRow.setVisible(false);
            serverCB.setChecked(true);
        }
        // Runs last so the status reflects the final checkbox state.
        updateStatusFields();

    }

    private void updateStatusFields() {
        // "Not started" remains whenever the data-service box is unchecked.
        serviceStatusL.setValue("Not started");
        if (serverCB.isChecked()) {
            SurveyorDataService dataService = App.getDataService();
            if (dataService != null && dataService.isConnected()) {
                String msg = "Connected to Broker";
                // "Leader" is added only when more than one instance is known; for example, a
                // leader during an election shows "Connected to Broker. Leader. Election in
                // progress".
                if (dataService.getInstances().size() > 1 && dataService.isLeader()) {
                    msg += ". Leader";
                }
                if (dataService.isElectionInProgress()) {
                    msg += ". Election in progress";
                }
                serviceStatusL.setValue(msg);
                // The instance row appears only with two or more instances; with one instance the
                // old label text stays but is hidden.
                dasInstancesR.setVisible(dataService.getInstances().size() > 1);
                if (dataService.getInstances().size() > 1) {
                    // TreeSet sorts the instances and drops duplicates; its "[a, b]" form loses
                    // the brackets, leaving "a, b".
                    dasInstancesL.setValue(
                            new TreeSet<>(dataService.getInstances())
                                    .toString()
                                    .replace("[", "").replace("]", ""));
                }
            } else {
                // Covers both a missing data service and one that exists but is not connected.
                serviceStatusL.setValue("Unable to connect");
            }
        }
    }

    public void onClick$synchronizationB(Event ev) throws InterruptedException {
        StringBuilder sb = new StringBuilder();
        sb.append("Enabled");
        // Any label value other than "Enabled" counts as disabled, so the click enables it; the
        // new state is persisted immediately through the config.
        if (serviceSynchronizationL.getValue().contentEquals(sb)) {
            App.getConfig().setServiceSynchronize(false);
            serviceSynchronizationL.setValue("Disabled");
            synchronizationB.setLabel("Enable Synchronization");
        } else {
            App.getConfig().setServiceSynchronize(true);
            serviceSynchronizationL.setValue("Enabled");
            synchronizationB.setLabel("Disable Synchronization");
        }
    }

    public void onClick$closeB(Event ev) throws InterruptedException {
        // Closing reuses the inherited exit handler.
        super.onClick$exitMI(ev);
    }

    public void onClick$updateB(Event ev) throws InterruptedException {

        // Stale error marks from a previous attempt are removed before validating again.
        userTB.clearErrorMessage();
        brokerURITB.clearErrorMessage();
        passwordTB.clearErrorMessage();
        Config config = App.getConfig();

        String broker = brokerURITB.getValue().trim();
        String user = userTB.getValue().trim();
        String password = passwordTB.getValue().trim();

        // The length limits apply whether or not the box is checked; a thrown WrongValueException
        // marks the field and ends the handler with nothing saved.
        if (user.length() > MAX_NAME_LENGTH) {
            throw new WrongValueException(userTB, "User names cannot exceed " + MAX_NAME_LENGTH + " characters in length");
        }
        if (password.length() > MAX_NAME_LENGTH) {
            throw new WrongValueException(passwordTB, "Passwords cannot exceed " + MAX_NAME_LENGTH + " characters in length");
        }

        // isConnected becomes true only after a successful test connection, and okToCreateIt only
        // when the user answers YES after a non-security failure.
        boolean isDataService = serverCB.isChecked();
        boolean okToCreateIt = false;
        boolean isConnected = false;

        if (isDataService) {

            // Broker, user and password are required only when acting as a data service.
            if (StringUtils.isEmpty(broker)) {
                throw new WrongValueException(brokerURITB, "This is a required field.");
            }

            if (StringUtils.isEmpty(user)) {
                throw new WrongValueException(userTB, "This is a required field.");
            }

            if (StringUtils.isEmpty(password)) {
                throw new WrongValueException(passwordTB, "This is a required field.");
            }

            // This client exists only to test the settings; the finally block disconnects it on
            // every path, including a rejected login.
            MQClient mqc = new MQClient(broker, user, password);
            try {
                mqc.connect();
                isConnected = true;
            } catch (JMSSecurityException jse) {
                // Bad credentials mark both fields and abort, so no setting is saved.
                throw new WrongValuesException(new WrongValueException[]{
                    new WrongValueException(userTB, "Username or password is incorrect."),
                    new WrongValueException(passwordTB, "Username or password is incorrect.")});
            } catch (Exception e) {
                // NO is the default button; answering NO leaves every setting unchanged.
                int response = Messagebox.show("Could not establish a connection with the broker:\n" + e.getMessage()
                        + " Would you like to apply these broker settings anyway?",
                        "Connect Broker",
                        Messagebox.YES | Messagebox.NO,
                        Messagebox.QUESTION, Messagebox.NO);
                if (response == Messagebox.YES) {
                    okToCreateIt = true;
                }
            } finally {
                mqc.disconnect();
            }
        }

        // The flag is saved when the box is unchecked (turning the service off needs no broker
        // check), or when the test passed or was overridden.
        if (!isDataService || isConnected || okToCreateIt) {
            config.setPropValue("messaging.data-service", "" + isDataService);
        }

        // Broker settings are written and messaging restarted only in the checked case; unchecking
        // the box saves the flag alone without a restart. The password is stored through
        // StringUtils.encode.
        if (isConnected || okToCreateIt) {
            config.setPropValue("messaging.broker.url", broker);
            config.setPropValue("messaging.broker.user", user);
            config.setPropValue("messaging.broker.password", StringUtils.encode(password));
            // Messaging is shut down before it is initialised again so that the new properties
            // take effect.
            App.shutdownMessaging();
            try {
                App.initMessaging();
                // Reloading the form shows the saved values and the fresh connection status.
                populateForm();
                // A data service that exists but did not connect counts as a failure, which skips
                // the success message.
                if (App.getDataService() != null && !App.getDataService().isConnected()) {
                    throw new Exception("Connection Error.");
                }
                Messagebox.show("Dataservice settings have been updated.",
                        "Update Data Service",
                        Messagebox.OK, Messagebox.INFORMATION);
            } catch (Exception e) {
                logger.debug(e);
                // When the user already chose to apply settings without a connection, the error
                // dialog is suppressed; the exception is still logged at debug level.
                if (!okToCreateIt) {
                    Messagebox.show("Could not start messaging: " + e.getMessage(),
                            "Messaging Error",
                            Messagebox.OK, Messagebox.ERROR);
                }
            }
        }

    }

    @Override
    public void cleanup() {
        super.cleanup();
        Events.removeEventListener(dObs);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Called through the DesktopObserver when the data service status changes.
        updateStatusFields();
    }

}
