/*
 * Builds the admin desktop in stages: headless and role checks first, then the menubar from the
 * MANAGERS table, the status bar and, for a valid "open" parameter, a posted event that opens one
 * manager. Every menu item and that event lead to showManager. showManager first asks handleStatus
 * whether the system is ready, then either brings back the window kept in openWindows for that
 * name or creates the manager's page with the arguments from getArgs. The mode check timer repeats
 * handleStatus, which logs out on shutdown and shows a busy mask during a restore or snapshot.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.SystemStatus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Window;

/**
 * Composer of the admin desktop (/admin/index.zul). Its menus open every manager window, one
 * window per page, overlapped on the desktop; "?open=&lt;name&gt;" (as the filters send, e.g.
 * open=Datasources) opens that manager at once. The status bar shows the licence and the system
 * mode.
 */
public class AdminDesktopWindow extends GenericForwardComposer<Component> {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(AdminDesktopWindow.class);

	/** A manager: its menu, its label and its page. */
	static final class Manager {
		final String menu;
		final String label;
		final String page;

		Manager(String menu, String label, String page) {
			this.menu = menu;
			this.label = label;
			this.page = page;
		}
	}

	/** The managers by the name used in "?open=" and as menu item id (name + "MI"). */
	static final Map<String, Manager> MANAGERS = new LinkedHashMap<String, Manager>();

	static {
		add("Views", "Views", "Views", "/admin/manage_views.zul");
		add("PickLists", "Views", "Pick Lists", "/admin/manage_enums.zul");
		add("Intervals", "Views", "Intervals", "/admin/manage_intervals.zul");
		add("HtmlTemplates", "Views", "HTML Templates", "/admin/manage_html_templates.zul");
		add("ChartStyle", "Views", "Chart Style", "/admin/chart_style.zul");
		add("TableStyle", "Views", "Table Style", "/admin/table_style.zul");
		add("StyleCSS", "Views", "Edit style.css", "/admin/edit_css.zul");
		add("UserCSS", "Views", "Edit user.css", "/admin/edit_css.zul");
		add("Groups", "Data", "Groups", "/admin/manage_groups.zul");
		add("Datasources", "Data", "Datasources", "/admin/manage_datasources.zul");
		add("Modules", "Data", "Modules", "/admin/manage_metrics.zul");
		add("Libraries", "Data", "Libraries", "/admin/manage_libraries.zul");
		add("Spreadsheets", "Data", "Spreadsheets", "/admin/manage_spreadsheets.zul");
		add("InternalDB", "Data", "Internal Database Query", "/admin/internal_db_query.zul");
		add("RemoteData", "Data", "Data Service Console", "/admin/remote_data.zul");
		add("ModelLoad", "Data", "Data Service Load Test", "/admin/model_load.zul");
		add("Schedules", "Publisher", "Schedules", "/admin/manage_schedules.zul");
		add("Email", "Publisher", "Email Queue", "/admin/manage_email.zul");
		add("EmailServer", "Publisher", "Email Server", "/admin/email_server.zul");
		add("Users", "Admin", "Users and Roles", "/admin/users.zul");
		add("Preferences", "Admin", "Preferences", "/admin/manage_preferences.zul");
		add("SystemMode", "Admin", "System Mode", "/admin/system_mode.zul");
		add("Backup", "Admin", "Backup and Restore", "/admin/backup.zul");
		add("License", "Admin", "Licence", "/admin/license.zul");
		add("Logging", "Admin", "Logging", "/admin/logging.zul");
		add("DynamicLogging", "Admin", "Log Levels", "/admin/dynamic_logging.zul");
		add("LogExport", "Admin", "Export Logs", "/admin/log_export.zul");
		add("Jobs", "Admin", "Jobs", "/admin/jobs.zul");
		add("Packages", "Admin", "Import Package", "/admin/import_package.zul");
		add("DataService", "Admin", "Data Service", "/admin/data_service.zul");
		add("About", "Help", "About", "/admin/about.zul");
	}

	/**
	 * Called only from the static block; a repeated name would replace the earlier Manager but
	 * keep its original position in the map.
	 */
	private static void add(String name, String menu, String label, String page) {
		MANAGERS.put(name, new Manager(menu, label, page));
	}

	/**
	 * Wired by the composer from the page components with the same ids; modeI and licenseL are
	 * filled by updateStatusBar, and the timers fire the onTimer$ handlers below.
	 */
	private Menubar menubar;
	private Image modeI;
	private Label licenseL;
	private Timer modeCheckTimer;
	private Timer oauthSessionHeartbeatTimer;

	/**
	 * Open manager windows by manager name for this desktop. An entry is removed when its window
	 * closes, and a detached window still found here is treated as closed by showManager.
	 */
	private final Map<String, Window> openWindows = new HashMap<String, Window>();

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		// Checked before super.doAfterCompose, so in headless mode nothing is wired and the page
		// is left through the redirect.
		if (App.isHeadless()) {
			Executions.sendRedirect("/das/index.zul");
			return;
		}
		super.doAfterCompose(comp);

		// A user without admin UI roles is redirected to the main desktop before any menu is built
		// or any action is logged.
		if (!ZKUtils.isAllowedAdminUI(ZKUtils.getCurrentRoles())) {
			Executions.sendRedirect("/index.zul");
			return;
		}

		ZKUtils.logUserAction("admin desktop created", self.getDesktop().getId());
		self.getDesktop().setAttribute("userName", ZKUtils.getUserName());
		// the managers' DesktopObservers get bus events only on a desktop with server push
		self.getDesktop().enableServerPush(true);

		// Example: app name "X" with display id "2.1" gives the page title "X v2.1 Admin"; the
		// window title then adds the logged-in user.
		String title = App.getConfig().getAppName() + " v" + CurrentVersion.getDisplayId() + " Admin";
		comp.getPage().setTitle(title);
		if (comp instanceof Window) {
			((Window) comp).setTitle(title + " - Logged in as " + ZKUtils.getUserName());
		}

		// Needs menubar, which super.doAfterCompose has wired by now.
		buildManagerMenus();
		updateStatusBar();
		ZKUtils.configureOAuthSessionHeartbeatTimer(oauthSessionHeartbeatTimer);

		// Logout runs in its own event, which onClick$logoutMI posts after clearing the close
		// confirmation.
		comp.addEventListener("onLogout", new EventListener<Event>() {
			@Override
			public void onEvent(Event event) throws Exception {
				ZKUtils.logout(self);
			}
		});

		String open = Executions.getCurrent().getParameter("open");
		// A missing or unknown name is ignored, so only keys of MANAGERS, such as "Datasources",
		// open anything.
		if (open != null && MANAGERS.containsKey(open)) {
			// opened as an event, where a message box may be shown, not while the page is being built
			comp.addEventListener("onOpenManager", new EventListener<Event>() {
				@Override
				public void onEvent(Event event) throws Exception {
					showManager((String) event.getData());
				}
			});
			// Runs after this composition has finished, with the manager name as the event data.
			Events.postEvent("onOpenManager", comp, open);
		}
	}

	/** Adds one menu item per manager to the menu named like its group ("<group>Menu"). */
	private void buildManagerMenus() {
		Map<String, Menupopup> popups = new HashMap<String, Menupopup>();
		for (Map.Entry<String, Manager> e : MANAGERS.entrySet()) {
			final String name = e.getKey();
			Manager m = e.getValue();
			// There is one Menupopup per group; it is looked up once and cached in popups for the
			// rest of the loop.
			Menupopup mp = popups.get(m.menu);
			if (mp == null) {
				// A menu declared in the page is reused: for example, group "Views" looks for the
				// id "viewsMenu". Otherwise a menu with that id is created and appended to the
				// menubar.
				Menu menu = (Menu) self.getFellowIfAny(m.menu.toLowerCase() + "Menu");
				if (menu == null) {
					menu = new Menu(m.menu);
					menu.setId(m.menu.toLowerCase() + "Menu");
					menu.setParent(menubar);
				}
				// A menu declared in the page may come without a popup, so one is added when it is
				// missing.
				mp = menu.getMenupopup();
				if (mp == null) {
					mp = new Menupopup();
					mp.setParent(menu);
				}
				popups.put(m.menu, mp);
			}
			Menuitem mi = new Menuitem(m.label);
			// The id is the name plus "MI", e.g. "DatasourcesMI", which makes each item reachable
			// by id.
			mi.setId(name + "MI");
			mi.setParent(mp);
			mi.addEventListener("onClick", new EventListener<Event>() {
				@Override
				public void onEvent(Event event) throws Exception {
					showManager(name);
				}
			});
		}
	}

	/** The arguments a manager page needs when it is opened. */
	private Map<String, Object> getArgs(String name) throws IOException {
		// Most managers get an empty map; only the two CSS editors and the internal database query
		// receive arguments.
		Map<String, Object> args = new HashMap<String, Object>();
		if ("StyleCSS".equals(name) || "UserCSS".equals(name)) {
			// StyleCSS edits style.css and UserCSS edits user.css, both in the web root. A missing
			// file opens as empty text, still editable.
			File css = new File(App.getWebRoot(), "StyleCSS".equals(name) ? "style.css" : "user.css");
			args.put("cssFile", css);
			args.put("readOnly", Boolean.FALSE);
			args.put("text", css.exists() ? FileUtils.readFileToString(css, StandardCharsets.UTF_8) : "");
		} else if ("InternalDB".equals(name)) {
			// The read-only internal datasource is preferred; only when there is none does it fall
			// back to App.getInternalDataSource(true, false).
			args.put("datasource", App.getInternalReadOnlyDataSource() != null ? App.getInternalReadOnlyDataSource()
					: App.getInternalDataSource(true, false));
		}
		return args;
	}

	/**
	 * Opens the manager, or brings its open window to the front; there is one window per manager.
	 */
	public void showManager(final String name) throws IOException {
		// Checked first, so no manager opens while the system restores, takes a snapshot or shuts
		// down.
		if (!handleStatus()) {
			return;
		}
		Manager m = MANAGERS.get(name);
		Window win = openWindows.get(name);
		// A window still attached to a page or a parent is shown again, un-minimized and focused.
		// One that was closed or detached is replaced by a new one below.
		if (win != null && (win.getPage() != null || win.getParent() != null)) {
			win.setMinimized(false);
			win.setVisible(true);
			win.focus();
			return;
		}
		try {
			// An IOException from getArgs reading a CSS file is not caught here and goes to the
			// caller. Runtime failures while creating the page are logged and shown in a message
			// box.
			win = (Window) Executions.createComponents(m.page, null, getArgs(name));
		} catch (RuntimeException e) {
			logger.warn("Could not open " + m.page, e);
			Messagebox.show("Could not open " + m.label + ": " + e.getMessage(), "Admin", Messagebox.OK, Messagebox.ERROR);
			return;
		}
		// A page that yields no root component leaves nothing to record or show.
		if (win == null) {
			return;
		}
		openWindows.put(name, win);
		// Removing the entry on close lets the next showManager create a fresh window.
		win.addEventListener("onClose", new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				openWindows.remove(name);
			}
		});
		// When the created window has no page yet, it is attached to this desktop's page before
		// being shown.
		if (win.getPage() == null) {
			win.setPage(self.getPage());
		}
		// A page that sets its own width keeps it; otherwise 900px is used.
		if (win.getWidth() == null) {
			win.setWidth("900px");
		}
		win.setClosable(true);
		win.setSizable(true);
		win.setMaximizable(true);
		// Overlapped, so several managers can float over the desktop at once; it is centred and
		// focused afterwards.
		win.doOverlapped();
		win.setPosition("center");
		win.focus();
		ZKUtils.logUserAction("open " + m.label);
	}

	public void onClick$switchDesktopMI(Event e) {
		// Clearing the close confirmation first lets the redirect leave the page without a browser
		// prompt.
		Clients.confirmClose(null);
		ZKUtils.logUserAction("Switch to Dashboards Desktop");
		Executions.sendRedirect("/index.zul");
	}

	public void onClick$helpMI(Event e) {
		// Opens the help in a new browser window; the admin desktop stays open.
		Executions.getCurrent().sendRedirect("/help/index.htm", "_blank");
	}

	public void onClick$logoutMI(Event e) {
		Clients.confirmClose(null);
		// Posted rather than called, so the logout runs in the onLogout listener added in
		// doAfterCompose, after this click is handled.
		Events.postEvent("onLogout", self, null);
	}

	public void onTimer$modeCheckTimer(Event e) {
		// The status bar is refreshed only while the system is ready; otherwise handleStatus has
		// already logged out or shown the busy mask.
		if (handleStatus()) {
			updateStatusBar();
		}
	}

	public void onTimer$oauthSessionHeartbeatTimer(Event e) {
		// The timer event itself keeps the HTTP session alive.
	}

	/** False (and logs out while shutting down) when the application is not ready. */
	private boolean handleStatus() {
		SystemStatus.Status status = App.getSystemStatus().getStatus();
		if (status == SystemStatus.Status.SHUTTING_DOWN) {
			// The mode timer is stopped before logging out, so it fires no further checks on this
			// desktop.
			modeCheckTimer.stop();
			ZKUtils.logout(self);
			return false;
		}
		if (status == SystemStatus.Status.RESTORING || status == SystemStatus.Status.SNAPSHOT) {
			// The busy mask stays until a later check finds the system ready and clears it below.
			Clients.showBusy(status == SystemStatus.Status.RESTORING ? "Restoring" : "Creating Snapshot");
			return false;
		}
		Clients.clearBusy();
		return true;
	}

	private void updateStatusBar() {
		DashboardDesktopWindow.updateStatusBar(modeI, licenseL);
	}
}
