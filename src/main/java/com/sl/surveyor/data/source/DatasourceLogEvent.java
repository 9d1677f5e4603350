/*
 * Carries an event message for a datasource together with a cleared flag, and both can be changed
 * after construction; toString reports the message text, or "no message" when it is null, followed
 * by the flag.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.log.EventMessage;

public class DatasourceLogEvent extends DatasourceEvent
{
    private EventMessage message;
    /**
     * Starts false, and only setCleared changes it.
     */
    private boolean cleared;
    public DatasourceLogEvent(Datasource ds, EventMessage msg)
    {
        super(ds);
        this.message = msg;
    }
    
    public EventMessage getMessage()
    {
        return message;
    }
    public void setMessage(EventMessage message)
    {
        this.message = message;
    }
 

    @Override
    public String toString()
    {
        if(message!=null)
        {
            return super.toString()+": "+message.getMessage()+", cleared: "+cleared;
        }
        else
        {
            return super.toString()+": no message, cleared: "+cleared;    
        }
    }

    public void setCleared(boolean cleared)
    {
        this.cleared = cleared;
    }

    public boolean isCleared()
    {
        return cleared;
    }
}
