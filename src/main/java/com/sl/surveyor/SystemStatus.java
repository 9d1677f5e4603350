/*
 * Tracks two separate states. The Mode is kept as config properties and read again on each getMode
 * call. The lifecycle Status lives only in memory, starts at INITIALIZING and is swapped
 * atomically. updateStatus can announce a changed status with a SystemStatusEvent.
 */
package com.sl.surveyor;

import com.sl.surveyor.event.Events;
import com.sl.surveyor.event.SystemStatusEvent;

import java.util.concurrent.atomic.AtomicReference;

public class SystemStatus
{

    public enum Mode
    {
        ONLINE,
        MAINTENANCE,
        NOSCHEDULING;
    }

    public enum Status
    {
        INITIALIZING,
        READY,
        SHUTTING_DOWN,
        RESTORING,
        SNAPSHOT
    }

    Config conf;

    private final AtomicReference<Status> currentStatus;

    public SystemStatus(final Config config)
    {
        conf = config;
        currentStatus = new AtomicReference<Status>(Status.INITIALIZING);
    }

    public String getReason()
    {
        // This default text is returned when no reason has been set.
        return conf.getCombinedProps().getProperty("system.mode.reason", "Under maintenance. Surveyor will be back online shortly.");
    }

    public Mode getMode()
    {
        final String modeStr = conf.getCombinedProps().getProperty("system.mode", "ONLINE");
        Mode mode;
        // Matching ignores case: "maintenance" gives MAINTENANCE, while an absent or unknown value
        // such as "offline" falls back to ONLINE.
        if (modeStr.equalsIgnoreCase(Mode.MAINTENANCE.toString()))
        {
            mode = Mode.MAINTENANCE;
        }
        else if (modeStr.equalsIgnoreCase(Mode.NOSCHEDULING.toString()))
        {
            mode = Mode.NOSCHEDULING;
        }
        else
        {
            mode = Mode.ONLINE;
        }
        return mode;
    }

    public void updateMode(final Mode newMode, final String reason)
    {
        if (newMode == Mode.ONLINE)
        {
            conf.setPropValue("system.mode", Mode.ONLINE.toString());
        }
        else if (newMode == Mode.NOSCHEDULING)
        {
            conf.setPropValue("system.mode", Mode.NOSCHEDULING.toString());
        }
        else
        {
            // Any other value, including a null newMode, is stored as MAINTENANCE.
            conf.setPropValue("system.mode", Mode.MAINTENANCE.toString());
        }
        // The reason is stored for every mode, ONLINE included.
        conf.setPropValue("system.mode.reason", reason);
    }

    public Status getStatus()
    {
        return currentStatus.get();
    }

    public Status updateStatus(final Status newStatus, final boolean fireEvent)
    {
        // getAndSet swaps atomically, so each concurrent caller gets its own previous value. The
        // event fires only on a real change: READY to READY fires nothing.
        final Status previous = currentStatus.getAndSet(newStatus);

        if (newStatus != previous && fireEvent)
        {
            Events.throwEvent(new SystemStatusEvent(newStatus));
        }

        return previous;
    }
}
