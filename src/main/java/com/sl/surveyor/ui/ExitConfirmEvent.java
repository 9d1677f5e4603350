/*
 * Event carrying a single configChanged flag that records whether the configuration changed; the
 * flag is false unless set.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.event.Event;

public class ExitConfirmEvent extends Event<Object> {
    public boolean isConfigChanged() {
        return configChanged;
    }

    public void setConfigChanged(boolean configChanged) {
        this.configChanged = configChanged;
    }

    boolean configChanged;
}
