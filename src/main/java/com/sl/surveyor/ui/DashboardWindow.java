/*
 * Runs a dashboard inside a dashboards-desktop tab as a PreviewWindow variant. It delegates
 * readiness checks to the desktop's handleStatus, which also runs after every wait-timer tick, and
 * leaves its title empty.
 */
package com.sl.surveyor.ui;

import org.apache.log4j.Logger;

public class DashboardWindow extends PreviewWindow {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(DashboardWindow.class);

    private DashboardDesktopWindow dashboardDesktop;

    @Override
    public void onCreate() throws Exception {
        // Comes from the attribute set in openViewClicked; checkNotReady dereferences it.
        dashboardDesktop = (DashboardDesktopWindow) getAttribute("dashboardDesktop");

        super.onCreate();
    }

    @Override
    public boolean isDashboard() {
        return true;
    }

    @Override
    protected boolean checkNotReady() {
        return !dashboardDesktop.handleStatus();
    }

    @Override
    public void waitTimerEvent() throws InterruptedException {
        logger.trace("In waitTimerEvent()");
        super.waitTimerEvent();

        // The result is ignored; the call only triggers handleStatus's side effects.
        checkNotReady();
    }

    @Override
    protected void setPreviewWindowTitle() {
        setTitle("");
    }

}
