package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

/**
 * This event is triggered when a object types platform is inherited
 * regardless of the resulting platform.
 */
public class PlatformInheritenceEvent extends Event {
    
    private Platform platform;
    
    /**
     * The platform may be null, and getPlatform then returns null.
     */
    public PlatformInheritenceEvent(Platform p) {
        platform = p;
    }
    
    /**
     * Will return null if inherit platform is null
     */
    public Platform getPlatform() {
        return platform;
    }
}
