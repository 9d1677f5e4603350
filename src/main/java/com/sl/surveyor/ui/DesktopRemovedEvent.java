package com.sl.surveyor.ui;

import com.sl.surveyor.event.Event;

import org.zkoss.zk.ui.Desktop;

/**
 * Event carrying a Desktop that has been removed.
 */
public class DesktopRemovedEvent extends Event<Desktop> {

    /**
     * The removed Desktop becomes the event source.
     */
    public DesktopRemovedEvent(Desktop source) {
        super(source);
    }

}
