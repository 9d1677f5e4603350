package com.sl.surveyor.event;

/**
 * View model observer pattern -fired if mode changed
 */
public class SystemModeEvent extends Event<Object> {
}
