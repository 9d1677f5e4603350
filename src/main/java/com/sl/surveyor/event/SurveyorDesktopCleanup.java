/*
 * When ZK destroys a desktop, this logs the user action and removes every desktop-bound listener
 * for it from Events. It then throws a DesktopRemovedEvent synchronously so that the remaining
 * listeners can react.
 */
package com.sl.surveyor.event;

import com.sl.surveyor.ui.DesktopRemovedEvent;
import com.sl.surveyor.ui.ZKUtils;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.util.DesktopCleanup;

/**
 * A cleanup to be executed when a desktop is removed from Surveyor.
 */
public class SurveyorDesktopCleanup implements DesktopCleanup {

  private static final Logger logger = Logger.getLogger(SurveyorDesktopCleanup.class);

  @Override
  public void cleanup(Desktop desktop) throws Exception {

    ZKUtils.logUserAction((String) desktop.getAttribute("userName"), "destroying desktop", desktop.getId());

    // Removing the listeners first means the event thrown next never tries to schedule work on the
    // desktop that is being destroyed.
    Events.removeEventListeners(desktop);
    Events.throwEvent(new DesktopRemovedEvent(desktop));
  }
}
