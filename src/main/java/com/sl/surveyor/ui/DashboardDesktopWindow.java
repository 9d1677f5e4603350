/*
 * Runs the dashboards desktop as a ZK composer. After the page is composed, it reads the
 * open-dashboard limit, sets the titles and builds a category/view tree filtered by the user's
 * privileges. Opening a view adds a closable tab holding a window created from dashboard.zul.
 * viewWindows tracks those windows for the limit and the unsaved-work check, and otherWindows
 * caches auxiliary dialogs by ZUL path. handleStatus gates most actions on system status: during a
 * restore it tears everything down and starts waitForReadyTimer, whose handler rebuilds the tree
 * and restarts modeCheckTimer once the system is READY.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.utils.Licensing;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;

public class DashboardDesktopWindow extends GenericForwardComposer {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(DashboardDesktopWindow.class);

    /**
     * Id given to the context popup and set as the context of every view tree item, so
     * right-clicking a view shows its "Open" menu.
     */
    private static final String POPUP_VIEW = "viewPopup";

    /**
     * GenericForwardComposer wires these fields to the page components whose ids match the field
     * names, and routes events to methods named event$componentId.
     */
    private Image modeI;
    private Label licenseL;


    private Menuitem passwordMI;


    private Tree viewTree;
    private Treechildren rootTC;


    private Tabbox tabBox;
    private Tabs tabs;
    private Tabpanels tabPanels;
    private Timer modeCheckTimer;
    private Timer oauthSessionHeartbeatTimer;
    private Timer waitForReadyTimer;

    /**
     * Open dashboard windows: added in openViewClicked, removed when their tab closes or during a
     * restore; its size is compared with maxOpenViewWindows.
     */
    private Collection<SurveyorWindow> viewWindows;
    /**
     * Default limit, replaced only by a parseable "dashboards.max.open" value of at least 1.
     */
    private int maxOpenViewWindows = 20;
    /**
     * Auxiliary dialogs keyed by ZUL path, so each one exists at most once at a time.
     */
    private Map<String, Window> otherWindows;

    @Override
    public void doAfterCompose(Component comp) throws Exception {
        // The headless check comes before super.doAfterCompose, so nothing is wired or built
        // before the redirect.
        if (App.isHeadless()) {
            Executions.sendRedirect("/das/index.zul");
            return;
        }

        super.doAfterCompose(comp);

        final String MAX_OPEN_DASHBOARDS = "dashboards.max.open";
        String maxOpenViewWindowsStr =
                App.getConfig().getCombinedProps().getProperty(MAX_OPEN_DASHBOARDS);
        // Example: "5" sets the limit to 5; "0" is ignored and the limit stays 20; "abc" logs a
        // warning and also keeps 20.
        if (null != maxOpenViewWindowsStr) {
            try {
                int maxOpenViewWindows = Integer.parseInt(maxOpenViewWindowsStr);
                if (maxOpenViewWindows >= 1) {
                    this.maxOpenViewWindows = maxOpenViewWindows;
                }
            } catch (Exception e) {
                logger.warn("Invalid value for \"" + MAX_OPEN_DASHBOARDS + "\" property: "
                        + maxOpenViewWindowsStr);
            }
        }

        // Both collections must exist before buildViewTree or any view opening uses them.
        viewWindows = new ArrayList<>();
        otherWindows = new HashMap<>();

        ZKUtils.logUserAction("dashboards desktop created", self.getDesktop().getId());

        self.getDesktop().setAttribute("userName", ZKUtils.getUserName());

        // Stays empty if the local host name cannot be resolved, so the title ends with "on ".
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e1) {
        }

        final String title = App.getConfig().getAppName() + " v" + CurrentVersion.getDisplayId()
                + " Dashboards on " + hostname;

        // Set the HTML page's title to this window's title.
        comp.getPage().setTitle(title);
        // Set this ZUL window's title.
        ((Window) comp).setTitle(title + " - Logged in as " + ZKUtils.getUserName());

        // Only users in the "__local__" role who also hold CHANGE_PASSWORD get an enabled password
        // menu item.
        boolean canChangePassword = Executions.getCurrent().isUserInRole("__local__")
                && ZKUtils.isAllowed(UserPrivileges.Privilege.CHANGE_PASSWORD);
        passwordMI.setDisabled(!canChangePassword);

        // The popup is attached to this window so that the POPUP_VIEW context set on view tree
        // items refers to a component on this page.
        self.appendChild(createViewPopup());

        buildViewTree();

        updateStatusBar();

        ZKUtils.configureOAuthSessionHeartbeatTimer(oauthSessionHeartbeatTimer);

        Map<String, String[]> queryParams = Executions.getCurrent().getParameterMap();
        logQueryParams(queryParams);

        // Both parameters are required. The callback first selects the matching tree node, then
        // opens the view with the requested inputs and run flag.
        if (queryParams.containsKey("category") && queryParams.containsKey("view")) {
            ZKUtils.loadRequestedView(queryParams, new ZKUtils.LaunchAction() {
                @Override
                public void launch(ViewInfo view, String categoryName,
                        Map<String, Object> userInputs, boolean run, boolean maximize)
                        throws InterruptedException {
                    openViewNode(categoryName, view.getName());
                    openViewClicked(view, userInputs, run);
                }
            });
        }

        // Receives the event that onClick$logoutMI posts after the user confirms.
        comp.addEventListener("onLogout", new EventListener<Event>() {
            @Override
            public void onEvent(Event event) throws Exception {
                ZKUtils.logout(self);
            }
        });

        if (App.getConfig().getExitConfirm()) {
            // Prompt the user to confirm before closing browser tab or
            // redirecting to an external site.
            Clients.confirmClose("Are you sure you wish to leave Surveyor?");
        } else {
            // Clear any previous "confirmed close".
            Clients.confirmClose(null);
        }
    }

    /**
     * Only the first category with a matching name is opened. The search stops there even if the
     * view is not found, and nothing is selected if no category matches.
     */
    private void openViewNode(String categoryName, String viewName) {
        for (Component rc : rootTC.getChildren()) {
            Treeitem catItem = (Treeitem) rc;
            if (((ViewCategory) catItem.getValue()).getName().equals(categoryName)) {
                catItem.setOpen(true);
                for (Component c : catItem.getTreechildren().getChildren()) {
                    Treeitem viewItem = (Treeitem) c;
                    if (((ViewInfo) viewItem.getValue()).getName().equals(viewName)) {
                        viewTree.setSelectedItem(viewItem);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Clearing before rebuilding avoids duplicate category nodes and picks up changed privileges
     * or views.
     */
    public void onClick$refreshMI(Event event) {
        rootTC.getChildren().clear();
        buildViewTree();
    }

    /**
     * The TreeSet orders categories by the shared comparator. Users with ALL_VIEWS see every
     * category that has enabled views; others see only privileged categories that have enabled
     * views.
     */
    private void buildViewTree() {
        ViewStore vs = App.getViews();
        Collection<ViewCategory> sortedVisibleCategories =
                new TreeSet<ViewCategory>(UIUtils.VEIW_CATEGORY_COMPARATOR);

        if (ZKUtils.isAllowed(UserPrivileges.Privilege.ALL_VIEWS)) {
            for (ViewCategory vc : vs.getCategories()) {
                if (vc.hasEnabledViews()) {
                    sortedVisibleCategories.add(vc);
                }
            }
        } else {
            for (ViewCategory vc : vs.getCategories()) {
                if (ZKUtils.isPriviledgeCategory(vc.getName()) && vc.hasEnabledViews()) {
                    sortedVisibleCategories.add(vc);
                }
            }
        }

        for (ViewCategory vc : sortedVisibleCategories) {
            createCategoryTreeNode(vc).setParent(rootTC);
        }

    }

    /**
     * Builds a collapsed category node whose children are the enabled views the user may open, in
     * comparator order. A category can therefore appear with no children if none of its enabled
     * views is permitted.
     */
    private Treeitem createCategoryTreeNode(ViewCategory category) {
        Treeitem catTI = new Treeitem();
        catTI.setValue(category);
        catTI.setOpen(false);

        Treerow catTR = new Treerow();
        catTR.setParent(catTI);
        catTR.setStyle("white-space: nowrap");

        Treecell catTCell = new Treecell(category.getName());
        catTCell.setParent(catTR);
        catTCell.setStyle("color: #212121");

        Treechildren catTC = new Treechildren();
        catTC.setParent(catTI);

        List<ViewInfo> sortedViews = new ArrayList<ViewInfo>(category.getViews());
        Collections.sort(sortedViews, UIUtils.VEIW_INFO_COMPARATOR);

        for (final ViewInfo vi : sortedViews) {
            if (ZKUtils.isAllowed(UserPrivileges.Privilege.ALL_VIEWS)
                    || ZKUtils.isPermttedView(category.getName(), vi.getName())) {
                if (vi.isEnabled()) {
                    createViewTreeNode(vi).setParent(catTC);
                }
            }
        }

        // Clicking a category toggles it open or closed, but only when the current selection is a
        // category, not a view.
        catTI.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                Treeitem selectedItem = viewTree.getSelectedItem();
                if (selectedItem != null) {
                    Object value = selectedItem.getValue();
                    if (value instanceof ViewCategory) {
                        selectedItem.setOpen(!selectedItem.isOpen());
                    }
                }
            }
        });

        return catTI;
    }

    /**
     * Returns true and warns the user when the limit is reached: with a limit of 20, the 21st open
     * attempt is refused while 20 windows are tracked.
     */
    private boolean isMaxOpenDashboards() {
        int count = viewWindows.size();
        boolean status = (count >= maxOpenViewWindows);
        if (status) {
            Messagebox.show("No more than " + maxOpenViewWindows
                    + " dashboards may be open at one time.",
                    "Dashboards", Messagebox.OK,
                    Messagebox.EXCLAMATION);
        }
        return status;
    }

    private Treeitem createViewTreeNode(final ViewInfo vi) {
        Treeitem viewTI = new Treeitem();
        viewTI.setContext(POPUP_VIEW);
        viewTI.setValue(vi);

        Treerow viewTR = new Treerow();
        viewTR.setParent(viewTI);

        Treecell viewTCell = new Treecell(vi.getName());
        viewTCell.setParent(viewTR);
        viewTCell.setStyle("color: #212121");

        // A plain click opens the view immediately unless the open limit is reached.
        viewTI.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                if (!isMaxOpenDashboards()) {
                    openViewClicked(vi, null, false);
                }
            }
        });

        return viewTI;
    }

    /**
     * Checks run in order: system status first (which may tear down the desktop), then maintenance
     * mode (which also refreshes the status icon), then the view permission again, because the
     * tree may be older than the user's current privileges.
     */
    private void openViewClicked(final ViewInfo vi, final Map<String, Object> inputs,
            final boolean run) throws InterruptedException {
        if (!handleStatus()) {
            return;
        }
        if (updateStatusBar() == SystemStatus.Mode.MAINTENANCE) {
            Messagebox.show(App.getSystemStatus().getReason(), "In Maintenance Mode", Messagebox.OK,
                    Messagebox.EXCLAMATION);
            return;
        }

        if (ZKUtils.isAllowed(UserPrivileges.Privilege.ALL_VIEWS)
                || ZKUtils.isPermttedView(vi.getCategory().getName(), vi.getName())) {
            final Tab tab = new Tab(vi.getName());
            tab.setClosable(true);
            // The tab and its panel are appended at the same position in tabs and tabPanels, which
            // is how the Tabbox links each tab to its panel.
            tab.setParent(tabs);
            tab.addEventListener("onClose", new EventListener() {
                @Override
                public void onEvent(Event event) throws Exception {
                    // The panel's first child is the dashboard window added below; removing it
                    // from viewWindows frees a slot under the limit.
                    Tab target = (Tab) event.getTarget();
                    Tabpanel panel = target.getLinkedPanel();
                    DashboardWindow w = (DashboardWindow) panel.getFirstChild();
                    viewWindows.remove(w);
                }
            });

            Tabpanel tabPanel = new Tabpanel();
            // Keep only a small top padding.
            tabPanel.setStyle("padding:4px 0px 0px 0px;");
            tabPanel.setParent(tabPanels);

            // Each tab works on its own copy of the view, loaded separately, so the tree's
            // ViewInfo is not the one the dashboard uses.
            ViewInfo windowVI = vi.copy(true, true);
            App.getViews().loadView(windowVI);

            SurveyorWindow w =
                    (SurveyorWindow) Executions.createComponents("dashboard.zul", null, null);
            // These attributes are set before the window is attached; DashboardWindow.onCreate
            // reads "dashboardDesktop" to reach handleStatus.
            w.setAttribute("view", windowVI);
            w.setAttribute("inputs", inputs);
            w.setAttribute("run", run);
            w.setAttribute("dashboardDesktop", this);
            w.setMaximized(true);
            w.setMaximizable(false);
            w.setMinimizable(false);
            w.setClosable(false);
            w.setBorder(false);

            // Remove padding to maximize space for dashboard content.
            w.setStyle("padding:0px");

            w.setParent(tabPanel);

            // Counting the window here is what isMaxOpenDashboards and isOkToLeaveDesktop rely on.
            viewWindows.add(w);

            tabBox.setSelectedTab(tab);

            ZKUtils.logUserAction("open dashboard", windowVI.toLogString());
        } else {
            Messagebox.show("You no longer have access to this view. "
                    + "Please refresh the views from the file menu.", "Insufficient View Privilege",
                    Messagebox.OK, Messagebox.EXCLAMATION);
        }
    }

    /**
     * The confirm-close prompt is cleared before logging out, and the logout itself happens in the
     * onLogout listener registered in doAfterCompose.
     */
    public void onClick$logoutMI() throws InterruptedException {
        if (isOkToLeaveDesktop("Logout")) {
            // Clear confirm close dialog, so we don't get redirected twice.
            Clients.confirmClose(null);
            Events.postEvent("onLogout", self, null);
        }
    }

    public void onClick$helpMI() throws InterruptedException {
        // Open the help pages in a new browser tab.
        Executions.getCurrent().sendRedirect("/help/index.htm", "_blank");
    }

    public void onClick$aboutMI() {
        showWindow("/admin/about.zul");
    }

    public void onClick$passwordMI() {
        showWindow("/admin/update_password.zul");
    }

    /**
     * The status and unsaved-work checks must both pass; the confirm-close prompt is cleared
     * before the redirect so the browser does not ask again.
     */
    public void onClick$switchDesktopMI() throws InterruptedException {
        if (handleStatus()
                && isOkToLeaveDesktop("Switch to Admin Desktop")) {
            // Clear confirm close dialog before redirecting to the admin desktop.
            Clients.confirmClose(null);
            ZKUtils.logUserAction("Switch to Admin Desktop");
            Executions.sendRedirect("/admin/index.zul");
        }
    }

    /**
     * Does nothing unless debug logging is enabled.
     */
    private void logQueryParams(Map<String, String[]> queryParams) {
        if (logger.isDebugEnabled()) {
            logger.debug("Query Parameters:");
            for (Map.Entry<String, String[]> entry : queryParams.entrySet()) {
                logger.debug("  Key = " + entry.getKey());
                for (String value : entry.getValue()) {
                    logger.debug("    Value = " + value);
                }
            }
        }
    }

    /**
     * Handles a launch event forwarded from the component with id dashboardWindow, opening the
     * requested view through the same path as the page's own query parameters.
     */
    public void onLaunch$dashboardWindow(Event e) throws Exception {
        Map<String, String[]> queryParams = ZKUtils.getQueryParamsFromLaunchRequest(e);
        logQueryParams(queryParams);
        if (queryParams != null) {
            ZKUtils.loadRequestedView(queryParams, new ZKUtils.LaunchAction() {
                @Override
                public void launch(ViewInfo view, String categoryName,
                        Map<String, Object> userInputs, boolean run, boolean maximize)
                        throws InterruptedException {
                    openViewNode(categoryName, view.getName());
                    openViewClicked(view, userInputs, run);
                }
            });
        }
    }

    /**
     * Reuses the cached dialog unless it is no longer attached (no page and no parent). A reused
     * dialog is un-minimized; a new one is placed on this page as an overlapped window. Either way
     * it gets focus.
     */
    private void showWindow(final String zulFile) {
        if (handleStatus()) {
            Window win = otherWindows.get(zulFile);
            final boolean createNew = win == null || win.getPage() == null && win.getParent() == null;
            if (createNew) {
                win = (Window) Executions.createComponents(zulFile, null, null);
                otherWindows.put(zulFile, win);

                // Closing detaches the dialog and drops it from the cache, so the next request
                // creates a fresh one.
                win.addEventListener("onClose", new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        Window win = (Window) e.getTarget();
                        win.detach();
                        otherWindows.remove(zulFile);
                    }
                });
            }

            if (!createNew) {
                win.setMinimized(false);
            } else {
                win.setPage(self.getPage());
                win.doOverlapped();
            }
            win.focus();
        }
    }

    /**
     * Returns true without asking when no open dashboard reports unfinished work; otherwise it
     * returns true only if the user answers YES.
     */
    private boolean isOkToLeaveDesktop(String action) throws InterruptedException {
        boolean ok = true;
        for (SurveyorWindow win : viewWindows) {
            if (win.isUnfinishedWorkInProgress()) {
                ok = false;
                break;
            }
        }

        if (ok) {
            return true;
        }

        int reponse = Messagebox.show("Unsaved work/jobs will be lost. Continue?", action, Messagebox.YES
                | Messagebox.NO, Messagebox.EXCLAMATION);
        return reponse == Messagebox.YES;
    }

    /**
     * The status bar is refreshed only when handleStatus reports the desktop ready.
     */
    public void onTimer$modeCheckTimer() {

        if (handleStatus()) {
            updateStatusBar();
        }
    }

    public void onTimer$oauthSessionHeartbeatTimer() {
        // Intentionally empty: the timer event itself keeps the HTTP session alive.
    }

    /**
     * 
     * @return true if desktop ready, else false
     */
    boolean handleStatus() {
        // SHUTTING_DOWN logs the user out. RESTORING shows a busy overlay, stops the mode check,
        // detaches every dashboard and dialog, clears the tree and starts polling for READY.
        // SNAPSHOT only shows a busy overlay. Any other status clears the overlay and returns
        // true.
        SystemStatus.Status status = App.getSystemStatus().getStatus();
        logger.debug("DashboardDesktopWindow Event " + status);

        if (status == SystemStatus.Status.SHUTTING_DOWN) {
            modeCheckTimer.stop();
            ZKUtils.logout(self);
            return false;
        } else if (status == SystemStatus.Status.RESTORING) {

            Clients.showBusy("Restoring");

            modeCheckTimer.stop();

            {
                // Removing through the iterator empties the collections without a
                // ConcurrentModificationException.
                Iterator<SurveyorWindow> iter = viewWindows.iterator();
                while (iter.hasNext()) {
                    SurveyorWindow window = iter.next();
                    window.detach();
                    iter.remove();
                }
            }

            {
                Iterator<Map.Entry<String, Window>> iter = otherWindows.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Window> entry = iter.next();
                    Window window = entry.getValue();
                    window.detach();
                    iter.remove();
                }
            }

            rootTC.getChildren().clear();

            waitForReadyTimer.start();
            return false;
        } else if (status == SystemStatus.Status.SNAPSHOT) {
            // modeCheckTimer keeps running here, so a later tick clears the overlay once the
            // status changes.
            Clients.showBusy("Creating Snapshot");
            return false;
        } else {
            Clients.clearBusy();
            return true;
        }
    }

    /**
     * Called when system is in READY state after restore operation.
     */
    public void onTimer$waitForReadyTimer(ForwardEvent event) {
        // Any status other than READY leaves the timer running, so this handler keeps polling.
        if (App.getSystemStatus().getStatus() == SystemStatus.Status.READY) {
            waitForReadyTimer.stop();
            buildViewTree();
            Clients.clearBusy();
            modeCheckTimer.start();
        }
    }

    private SystemStatus.Mode updateStatusBar() {
        return updateStatusBar(modeI, licenseL);
    }

    /**
     * Returns MAINTENANCE without touching the components if the application has not started. Any
     * mode other than MAINTENANCE and NOSCHEDULING shows the online icon.
     */
    static SystemStatus.Mode updateStatusBar(Image modeI, Label licenseL) {
        if (!App.isStarted()) {
            return SystemStatus.Mode.MAINTENANCE;
        }

        SystemStatus.Mode mode = App.getSystemStatus().getMode();
        switch (mode) {
            case MAINTENANCE:
                modeI.setSrc("/images/Red Arrow Down 16 n p.png");
                modeI.setTooltiptext("Surveyor is in maintenance mode. " + App.getSystemStatus().getReason());
                break;
            case NOSCHEDULING:
                modeI.setSrc("/images/Blue Arrow Right 16 n p.png");
                modeI.setTooltiptext("Surveyor scheduling is disabled.");
                break;
            default:
                modeI.setSrc("/images/Green Arrow Up 16 n p.png");
                modeI.setTooltiptext("Surveyor is online.");
                break;
        }

        // Update the status bar
        licenseL.setValue(Licensing.getLicenseForDisplay());

        return mode;
    }

    /**
     * Used by the context menu: only view items open a dashboard, and only below the open limit.
     */
    private void openView() throws InterruptedException {
        Treeitem selectedItem = viewTree.getSelectedItem();

        if (selectedItem != null) {
            Object value = selectedItem.getValue();
            if (value instanceof ViewInfo && !isMaxOpenDashboards()) {
                openViewClicked((ViewInfo) value, null, false);
            }
        }
    }

    private Component createViewPopup() {
        Menupopup ret = new Menupopup();
        ret.setId(POPUP_VIEW);

        Menuitem mi = new Menuitem("Open");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
                openView();
            }
        });


        return ret;
    }
}
