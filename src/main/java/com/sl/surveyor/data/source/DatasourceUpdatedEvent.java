/*
 * Pairs a datasource with an event message that can be replaced later; toString appends the
 * message text, or "no message." when the message is null.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.log.EventMessage;

public class DatasourceUpdatedEvent extends DatasourceEvent
{
    private EventMessage message;
    public DatasourceUpdatedEvent(Datasource ds, EventMessage msg)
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
            return super.toString()+": "+message.getMessage();
        else
            return super.toString()+": no message.";
    }
}
