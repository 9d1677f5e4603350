/*
 * Composer for a status page that shows system, broker and datasource details as rows in a grid.
 * populateForm rebuilds the rows at compose time, every ten seconds through a repeating timer, and
 * on refresh. Each group's open state is saved as a window attribute keyed by its label, so a
 * rebuild restores what the user had expanded. Menu handlers download the log file, switch the app
 * mode to "cm" and redirect to the admin page, or log out by posting the onLogout event handled by
 * the listener added in doAfterCompose.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.utils.Licensing;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Group;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Window;

public class DasHeadlessWindow extends GenericForwardComposer {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(DasHeadlessWindow.class);

	private Timer timer;
	private Timer oauthSessionHeartbeatTimer;
	private Window window;
	Menuitem dasMI;
	Menuitem logsMI;
	
	public DasHeadlessWindow() {
	}

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		
		// The dasMI menu item is visible only in development mode.
		if(App.getConfig().isDevelopment()){
			dasMI.setVisible(true);
		}else{
			dasMI.setVisible(false);
		}
		
		// window must be set before populateForm runs, because createGroup and the open/close
		// listener read its attributes.
		window = (Window) comp;
		ZKUtils.logUserAction("Headless window created", self.getDesktop()
				.getId());
		self.getDesktop().setAttribute("userName", ZKUtils.getUserName());

		// update window title, making sure that hostname is added
		String hostname = "<Unknown>";
		try {
			// If the local hostname cannot be resolved, the title keeps "<Unknown>".
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
		}
		((Window) comp).setTitle(hostname + " - Logged in as "	+ ZKUtils.getUserName());

		// update page title
		comp.getPage().setTitle(App.getConfig().getAppName());

		// logging out
		comp.addEventListener("onLogout", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				ZKUtils.logout(self);
			}
		});

		populateForm();

		ZKUtils.configureOAuthSessionHeartbeatTimer(oauthSessionHeartbeatTimer);

		// The timer repeats every 10000 ms, and each tick rebuilds the form.
		timer.setDelay(10000);
		timer.start();
		timer.setRepeats(true);
		timer.addEventListener("onTimer", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				populateForm();
			}
		});
	}

	public void onTimer$oauthSessionHeartbeatTimer() {
		// Handler for the OAuth session heartbeat timer; nothing to do here
	}

	public void onClick$refreshMI() {
		populateForm();
	}

	public void onClick$logsMI() {
		try {
			// The log is read from logs/surveyor.log, two directories above the web root, and sent
			// as a plain-text download. Read failures are only logged.
			byte[] content = FileUtils.readFileToByteArray(new File(
					App.getWebRoot().getParentFile().getParentFile(),
					"logs/surveyor.log"));
			Filedownload.save(content, "text/plain", "surveyor.log.txt");
		} catch (IOException e) {
			logger.warn("Error downloading logs", e);
		}
	}
	
	public void onClick$dasMI() {
		App.getConfig().setAppMode("cm");
		Executions.sendRedirect("/admin/index.zul");
	}

	private void populateForm() {
		// Until the system reports READY, nothing is rebuilt and the grid keeps its previous rows.
		if (App.getSystemStatus().getStatus() != SystemStatus.Status.READY) {
			return;
		}
		Rows rows = (Rows) ((Window) self).getFellow("rows");
		// Clearing first makes every call a full rebuild rather than an append.
		rows.getChildren().clear();

		// Listens to open close events and saves their state as attribute
		EventListener<Event> openCloseListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				Group group = (Group) event.getTarget();
				window.setAttribute(group.getLabel(), group.isOpen());
			}
		};

		Group statusG = createGroup("Status", openCloseListener);
		Group brokerG = createGroup("Broker", openCloseListener);
		Group datasourcesG = createGroup("Datasources", openCloseListener);

		statusG.setParent(rows);
		// An empty row follows the Status group header.
		Row statusRow = new Row();		
		statusRow.setParent(rows);
		addRow("Version Id", CurrentVersion.getBuildTag(), rows);
		addRow("License", Licensing.getLicenseForDisplay(), rows);
		// The JVM uptime is in milliseconds and is formatted as words with leading and trailing
		// zero units dropped: 2 h 5 min becomes "2 hours 5 minutes".
		addRow("Up Time", ""+ DurationFormatUtils.formatDurationWords(
				ManagementFactory.getRuntimeMXBean().getUptime(), true, true),
								 rows);

		if (App.getDataService() != null) {
			addRow(rows, "Job Queue (Running Count)", "" + App.getDataService().getRunningQueueJobCount());
			addRow(rows, "UI Queue (Running Count)", "" + App.getDataService().getRunningQueueUiCount());
			addRow(rows, "Request Queue (Running Count)", "" + App.getDataService().getRunningQueueRequestCount());
			addRow(rows, "Control Topic (Running Count)", "" + App.getDataService().getRunningTopicControlCount());
		}

		addRow("Number of Views", "" + App.getViews().getTotalViewCount(), rows);
		addRow("Number of Groups", "" + (App.getGroups().getGroups().size() - 2), rows);
		
		Collection<String> moduleNames = new HashSet<String>();
		for(Module m : App.getData().getModules().values()){
			moduleNames.add(m.getName());
		}
		// The HashSet drops repeated module names. Its string form is a bracketed, comma-separated
		// list in no fixed order, such as "[a, b]".
		addRow("Active Modules", "" + moduleNames, rows);
		
		// log4j gives null when this logger has no level set directly, which shows as "null".
		addRow("Log Level", "" + org.apache.log4j.Logger.getLogger("com.sl.surveyor").getLevel(), rows);


		brokerG.setParent(rows);

		if (App.getDataService() != null) {
			String brokerUrl = App.getDataService().getClientQueueRequest().getURL();
			addRow("Broker", brokerUrl, rows);
			boolean isBrokerConnected = App.getDataService().isConnected();
			addRow("Broker Status", (isBrokerConnected ? "Connected"
					: "Unable to Connect"), rows);
			// The broker user is shown only in development mode, and instances and leader only
			// while connected.
			if (App.getConfig().isDevelopment()) {
				addRow("User", "" + App.getDataService().getClientQueueRequest().getUserName(), rows);
			}
			if (isBrokerConnected) {
				addRow("Instances", App.getDataService().getInstances()
						.toString(), rows);
				addRow("Leader", "" + App.getDataService().isLeader(), rows);
			}
		} else {
			addRow("Broker Status",
					"Unable to Connect. Data Service does not exist.", rows);
		}

		datasourcesG.setParent(rows);
		for (Datasource ds : App.getData().getDatasources().values()) {
			addRow(ds.getName(), ds.getStatus().toString(), rows);
		}
	}

	/**
	 * This overload, with rows first, wraps the left label in an Hlayout; the other overload puts
	 * both labels straight into the row.
	 */
	private void addRow(Rows rows, String leftLabel, String rightLabel) {
		Row r = new Row();
		Hlayout hb = new Hlayout();
		new Label(leftLabel).setParent(hb);
		hb.setParent(r);
		new Label(rightLabel).setParent(r);
		r.setParent(rows);
	}

	/**
	 * Restores the group's open state from the window attribute saved by the onOpen listener, but
	 * only if a Boolean was stored; otherwise the group keeps its default state.
	 */
	private Group createGroup(String label,	EventListener<Event> openCloseListener) {
		Group ret = new Group(label);
		ret.addEventListener("onOpen", openCloseListener);
		if (window.getAttribute(ret.getLabel()) instanceof Boolean) {
			ret.setOpen((Boolean) window.getAttribute(ret.getLabel()));
		}
		return ret;
	}

	private void addRow(String propName, String value, Rows rows) {
		Row r = new Row();
		new Label(propName).setParent(r);
		new Label(value).setParent(r);
		r.setParent(rows);
	}

	public void onClick$logoutMI() throws InterruptedException {
		// Clears the browser's leave-page confirmation, then posts onLogout to this component.
		Clients.confirmClose(null);
		Events.postEvent("onLogout", self, null);
	}
}
