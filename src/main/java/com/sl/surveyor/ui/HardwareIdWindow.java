/*
 * Lets the user pick one network interface's MAC address as the application's hardware id. After
 * composition, the list is filled with every interface that reports a hardware address, showing
 * its name, display name, formatted MAC and whether it is up. Selecting a row enables the OK
 * button. OK stores the chosen address with a W- prefix in the app config, logs the choice and
 * closes the window.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;

/**
 * Implements the functionality for the hardware id selector window.
 */
public class HardwareIdWindow extends SurveyorForwardComposer {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(HardwareIdWindow.class);
    /**
     * Used after super.doAfterCompose and never assigned in this class, so they rely on the
     * superclass having set them.
     */
    private Listbox macLB;
    private Button okB;

    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);

        // The select listener is added only when listing succeeded. After a failure, selecting a
        // row does not enable okB.
        if (initMACListBox()) {
            macLB.addEventListener("onSelect", new EventListener() {
                @Override
                public void onEvent(Event ev) throws Exception {
                    okB.setDisabled(false);
                }
            });
        }
    }

    public void onClick$okB() throws InterruptedException {
        // The value is the uppercase, colon-separated MAC from createListitem; for example,
        // 0A:1B:2C:3D:4E:5F is stored as W-0A:1B:2C:3D:4E:5F. The choice is logged even when the
        // value is null.
        String macAddress = macLB.getSelectedItem().getValue();
        if (null != macAddress) {
            App.getConfig().setHardwareId("W-" + macAddress);
        }
        ZKUtils.logUserAction("select hardware id", macAddress);
        self.detach();
    }

    /**
     * Returns false if enumeration throws a SocketException, which can also come from
     * getHardwareAddress or isUp inside the loop. Rows added before the failure stay in the list,
     * and an error box is shown.
     */
    private boolean initMACListBox() {
        boolean status = true;

        try {
            Enumeration<NetworkInterface> net = NetworkInterface.getNetworkInterfaces();
            while (net.hasMoreElements()) {
                NetworkInterface element = net.nextElement();
                byte[] macAddressBytes = element.getHardwareAddress();
                // Interfaces that report no hardware address are skipped.
                if (null != macAddressBytes) {
                    createListitem(element, macAddressBytes, element.isUp());
                }
            }
        } catch (SocketException se) {
            status = false;
            logger.error("Error retrieving all of the network interface MAC addresses: " + se.getMessage());
        }

        if (!status) {
            Messagebox.show("Unable to retrieve all of the network interface MAC addresses",
                    App.getConfig().getAppName(),
                    Messagebox.OK,
                    "z-messagebox-icon z-messagebox-error");
        }

        return status;
    }

    /**
     * Each byte becomes two hex digits, joined by colons. A byte formatted with %02x is treated as
     * unsigned, so -1 prints as ff. For example, bytes 0x0a and 0x1b give 0a:1b, which is
     * uppercased to 0A:1B. That string is both the item's value and its third cell.
     */
    private void createListitem(NetworkInterface ni, byte[] macAddressBytes, boolean up) {
        // Format the byte[] MAC address into something more user-friendly.
        StringBuilder sb = new StringBuilder(macAddressBytes.length * 2);
        for (int index = 0; index < macAddressBytes.length; index++) {
            byte b = macAddressBytes[index];
            sb.append(String.format("%02x", b));
            if (index < macAddressBytes.length - 1) {
                sb.append(":");
            }
        }

        // Add the MAC address, network interface name and display name
        // along with an indication as to whether the interface is up
        // to the list being presented to the user.
        String name = ni.getName();
        String description = ni.getDisplayName();
        String macAddress = sb.toString().toUpperCase();
        String upFlag = up ? "Yes" : "No";
        Listitem li = new Listitem();
        li.setValue(macAddress);

        Listcell nameLC = new Listcell(name);
        nameLC.setParent(li);

        Listcell descriptionLC = new Listcell(description);
        descriptionLC.setParent(li);

        Listcell macLC = new Listcell(macAddress);
        macLC.setParent(li);

        Listcell upLC = new Listcell(upFlag);
        upLC.setParent(li);

        li.setParent(macLB);
    }
}
