/*
 * Emailer event with no EmailRecord payload and no constructor arguments of its own.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

public class EmailerUpdateEvent extends Event {
}
