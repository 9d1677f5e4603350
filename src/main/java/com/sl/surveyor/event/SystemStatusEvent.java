package com.sl.surveyor.event;

import com.sl.surveyor.SystemStatus;

/**
 * View model observer pattern, fired to notify of status update.
 */
public class SystemStatusEvent extends Event<SystemStatus.Status> {
  /**
   * The new status is carried as the event payload.
   */
  public SystemStatusEvent(SystemStatus.Status m) {
    super(m);
  }
}
