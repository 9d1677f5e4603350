package com.sl.surveyor.ui;

import com.sl.surveyor.event.Event;

/**
 * An EmailServerUpdateEvent is used to notify the App that the email server settings have been updated.
 */
public class EmailServerUpdateEvent extends Event<Object> {

}
